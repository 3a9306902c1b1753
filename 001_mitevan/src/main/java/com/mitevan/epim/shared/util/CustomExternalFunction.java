package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.validation.ItemObject;

import java.sql.Connection;
import java.util.List;

import org.hibernate.Session;

/**
 * This interface may be implemented to create a custom external function object.
 */
public interface CustomExternalFunction {

	/**
	 * Implement this method to perform custom processing on an item.
	 * 
	 * @param method - <code>String</code> name of the calling method
	 * @param uniqueId - <code>long</code> id of the item
	 * @param dataType - <code>int</code> data type
	 * @param dataRecord - <code>ItemObject</code> the item
	 * @param diffList - list of <code>RepositoryItemDiff</code> changes
	 */
	public void  doWork(String method, long uniqueId, int dataType, ItemObject dataRecord ,List<RepositoryItemDiff> diffList) throws Exception;
	
	/**
	 * Implement this method to perform custom processing on an item
	 * using the supplied session and connection.
	 * 
	 * @param method - <code>String</code> name of the calling method
	 * @param uniqueId - <code>long</code> id of the item
	 * @param dataType - <code>int</code> data type
	 * @param dataRecord - <code>ItemObject</code> the item
	 * @param diffList - list of <code>RepositoryItemDiff</code> changes
	 * @param session - Hibernate <code>Session</code>
	 * @param conn - database <code>Connection</code>
	 */
	public void  doWork(String method, long uniqueId, int dataType, ItemObject dataRecord ,List<RepositoryItemDiff> diffList, Session session, Connection conn) throws Exception;	
}
