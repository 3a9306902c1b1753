package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.validation.BaseCustomCloneAction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Date;

public class TestCustomCloneAction extends BaseCustomCloneAction
{	
	
	/**
	 * Test implementation of the custom clone action.
	 * It prints the repository name and item id, inserts a row into xu_table
	 * through a custom connection, commits and waits five seconds.
	 * Errors while writing are printed and ignored.
	 * 
	 * Be careful not to modify the input item object.
	 * 
	 * @param currentItem Current item object, DO NOT modify!
	 * @return true if an item was given, false if it is null
	 */
	public boolean determineCloneAction(CustomRepositoryItem currentItem) throws Exception
	{		
		boolean returnValue = true;
		if (currentItem != null)
		{
			// print adds no newline, so these outputs run together. The item, its master detail
			// object, master repository and item id must be non-null.
			System.out.print("Repository Name: " + 
				currentItem.getMasterDetailObject().getMasterRepository().getName());				
			System.out.print("item id: " + currentItem.getItemId().intValue());
			CustomDbConnection customConnection = null;
			try
			{											
				customConnection = new CustomDbConnection();
				
				Connection conn = customConnection.getConnection();
				PreparedStatement pst = conn.prepareStatement("insert into xu_table(id, creation_date) values(?,?)");
				// Every call inserts the same id, 12.
				pst.setLong(1, 12);
				Date curDate = new Date();
				pst.setTimestamp(2, new Timestamp(curDate.getTime()));										
				pst.execute();
				pst.close();
				conn.commit();
				// Holds the caller for five seconds after the commit.
				Thread.currentThread().sleep(5000);
			}
			catch (Exception e)
			{
				// Failures in the insert, commit or wait are only printed; the method still
				// returns true.
				System.out.println(e.getMessage());								
			}
			finally
			{
				try
				{
					// Errors while closing are ignored.
					if (customConnection != null)
						customConnection.closeIfLocal();
				}
				catch (Exception e) { }
			}
		}
		else
		{
			System.out.print("ItemObject is null");
			returnValue = false;
		}
		
		return returnValue;
	}
}
