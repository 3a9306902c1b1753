package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BrepositoryGroup;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Facade for master repository lookups through Hibernate, and for building column and index DDL
 * for the B_SNAPSHOT_<repositoryId> tables.
 */
public class RepositoryFacade extends BaseFacade
{
	private SessionFactory factory = null;
		
	/**
	 * Builds a map from master repository id to its display name in the session's language.
	 * @param masterRepositoryIdList
	 * @param bsession
	 * @return
	 * @throws CatalogException
	 */
	public HashMap<Long, String> getRepositoryMasterIdToNameMap(ArrayList<Long> masterRepositoryIdList, Bsession bsession) throws CatalogException
	{
		HashMap<Long, String> repositoryMasterIdToNameMap = new HashMap<Long, String>();
		
		// A null or empty id list returns an empty map without opening a session. This also keeps
		// the query from ending up with an empty "IN ()" list.
		if (masterRepositoryIdList != null && masterRepositoryIdList.size() > 0)
		{
			StringBuffer masterRepositoryIdBuf = new StringBuffer();
			
			// Ids are joined with commas, a comma only once the buffer holds text. For example,
			// [3, 17] becomes "3,17". A null element throws NullPointerException here, before the
			// try block, so it is not wrapped in CatalogException.
			for (Long masterRepositoryId : masterRepositoryIdList)
			{
				if (masterRepositoryIdBuf == null)
				{
					masterRepositoryIdBuf = new StringBuffer();
				}
				else if (masterRepositoryIdBuf.length() > 0)
				{
					masterRepositoryIdBuf.append(",");
				}
				masterRepositoryIdBuf.append(masterRepositoryId.toString());
			}
			
			CustomHibernateSession chSession = null;
			
			try
			{
				final String METHOD_NAME = "Enter - ";
				getLogger().finest(METHOD_NAME);
				
				chSession = new CustomHibernateSession(factory);
				Session session = chSession.getSession();
				
				StringBuffer sqlStrBuf = new StringBuffer("from BmasterRepository as obj where ");
				sqlStrBuf.append(" obj.masterRepositoryId IN (");
				// The ids are Long values, so only their numeric text goes into the query.
				sqlStrBuf.append(masterRepositoryIdBuf.toString());
				sqlStrBuf.append(") ");
				sqlStrBuf.append(" order by name");
				
	            Query query = session.createQuery(sqlStrBuf.toString());
	               
	            List<BmasterRepository> masterRepositoryList = query.list();
	            if (masterRepositoryList != null && masterRepositoryList.size() > 0)
	            {
	            	Iterator<BmasterRepository> masterRepositoryIterator = masterRepositoryList.iterator();
	            	BmasterRepository masterRepository = null;
	            	// The session language is read once and used for every name, so bsession must
	            	// be non-null whenever rows come back.
	            	String curLangExt = bsession.getLanguage();
	            	while (masterRepositoryIterator.hasNext())
	            	{
	            		masterRepository = (BmasterRepository)masterRepositoryIterator.next();
	            		String name = masterRepository.getName(curLangExt);
	            		// Without a tab name, the plain name is used. With a tab name, a grouped
	            		// repository shows "Group - Tab", and " (Name)" is added when tab and name
	            		// differ ignoring case. For example, group "Parts", tab "Bolts" and name
	            		// "Fasteners" give "Parts - Bolts (Fasteners)".
	            		if (masterRepository.getTabName(curLangExt) == null)
	            		{
	            			name = masterRepository.getName(curLangExt);
	            		}
	            		else
	            		{
	            			name = masterRepository.getTabName(curLangExt);
	            			if (masterRepository.getBrepositoryGroup() != null)
	            			{
	            				name = masterRepository.getBrepositoryGroup().getName(curLangExt) + " - " + masterRepository.getTabName(curLangExt);
	            			}

	            			if (!masterRepository.getTabName(curLangExt).equalsIgnoreCase(masterRepository.getName(curLangExt)))
	            			{
	            				name = name + " (" + masterRepository.getName(curLangExt) +")";
	            			}
	            		}
	            		// Ids with no matching row get no entry. The map is a HashMap, so the
	            		// "order by name" of the query is not kept.
	            		repositoryMasterIdToNameMap.put(masterRepository.getMasterRepositoryId(), name);
	            	}//end while iterator.hasnext
	            }//end if list size >0
			}
			catch(Exception e)
			{
				getLogger().severe("EXCEPTION: " + e.getMessage());
				getLogger().severe(e);
				// CatalogException passes through unchanged. Any other exception is wrapped with
				// its message as the only argument.
				if (e instanceof CatalogException)
				{
					throw (CatalogException)e;
				}
				else
				{
					Object[] vargs = new Object[1];
					vargs[0] = e.getMessage();
					throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryMasterIdToGroupMap", vargs, e, bsession);
				}
			}
			finally
			{
				try
				{
					if (chSession != null)
					{
						// This runs on every path. A failure while closing is thrown as
						// CatalogException, which replaces any exception already leaving the try
						// block.
						chSession.closeIfLocal();
					}
				}
				catch(Exception e)
				{
					getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
					Object[] vargs = new Object[1];
					vargs[0] = e.getMessage();
					throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryMasterIdToGroupMap", vargs, e, bsession);
				}
			}
		}
		
		return repositoryMasterIdToNameMap;
	}
		
	/**
	 * Maps each master repository id to its group. Repositories without a group, and ids with no
	 * matching row, get no entry. A null or empty list returns an empty map.
	 */
	public HashMap<Long, BrepositoryGroup> getRepositoryMasterIdToGroupMap(ArrayList<Long> masterRepositoryIdList, Bsession bsession) throws CatalogException
	{
		HashMap<Long, BrepositoryGroup> repositoryMasterIdToGroupMap = new HashMap<Long, BrepositoryGroup>();
		
		if (masterRepositoryIdList != null && masterRepositoryIdList.size() > 0)
		{
			StringBuffer masterRepositoryIdBuf = new StringBuffer();
			
			for (Long masterRepositoryId : masterRepositoryIdList)
			{
				if (masterRepositoryIdBuf == null)
				{
					masterRepositoryIdBuf = new StringBuffer();
				}
				else if (masterRepositoryIdBuf.length() > 0)
				{
					masterRepositoryIdBuf.append(",");
				}
				masterRepositoryIdBuf.append(masterRepositoryId.toString());
			}
			
			CustomHibernateSession chSession = null;
			
			try
			{
				final String METHOD_NAME = "Enter - ";
				getLogger().finest(METHOD_NAME);
				
				chSession = new CustomHibernateSession(factory);
				Session session = chSession.getSession();
				
				StringBuffer sqlStrBuf = new StringBuffer("from BmasterRepository as obj where ");
				sqlStrBuf.append(" obj.masterRepositoryId IN (");
				sqlStrBuf.append(masterRepositoryIdBuf.toString());
				sqlStrBuf.append(") ");
				sqlStrBuf.append(" order by name");
				
	            Query query = session.createQuery(sqlStrBuf.toString());
	               
	            List<?> masterRepositoryList = query.list();
	            if (masterRepositoryList != null && masterRepositoryList.size() > 0)
	            {
	            	Iterator<?> masterRepositoryIterator = masterRepositoryList.iterator();
	            	BmasterRepository masterRepository = null;
	            	while (masterRepositoryIterator.hasNext())
	            	{
	            		masterRepository = (BmasterRepository)masterRepositoryIterator.next();
	            		
	            		if (masterRepository.getBrepositoryGroup() != null)
	            		{
	            			repositoryMasterIdToGroupMap.put(masterRepository.getMasterRepositoryId(), masterRepository.getBrepositoryGroup());
	            		}
	            	}//end while iterator.hasnext
	            }//end if list size >0
			}
			catch(Exception e)
			{
				getLogger().severe("EXCEPTION: " + e.getMessage());
				getLogger().severe(e);
				if (e instanceof CatalogException)
				{
					throw (CatalogException)e;
				}
				else
				{
					Object[] vargs = new Object[1];
					vargs[0] = e.getMessage();
					throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryMasterIdToGroupMap", vargs, e, bsession);
				}
			}
			finally
			{
				try
				{
					if (chSession != null)
					{
						chSession.closeIfLocal();
					}
				}
				catch(Exception e)
				{
					getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
					Object[] vargs = new Object[1];
					vargs[0] = e.getMessage();
					throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryMasterIdToGroupMap", vargs, e, bsession);
				}
			}
		}
		
		return repositoryMasterIdToGroupMap;
	}
	
	/**
	 * Maps each group id to its master repositories, in the name order the query returns. Group
	 * ids with no repositories get no entry.
	 */
	public HashMap<Long, ArrayList<BmasterRepository>> getRepositoryGroupIdToMastersMap(ArrayList<Long> repositoryGroupIdList, Bsession bsession) throws CatalogException
	{
		HashMap<Long, ArrayList<BmasterRepository>> repositoryGroupIdToMastersMap = new HashMap<Long, ArrayList<BmasterRepository>>();
				
		if (repositoryGroupIdList != null && repositoryGroupIdList.size() > 0)
		{
			StringBuffer groupIdBuf = new StringBuffer();
			
			for (Long groupId : repositoryGroupIdList)
			{
				if (groupIdBuf == null)
				{
					groupIdBuf = new StringBuffer();
				}
				else if (groupIdBuf.length() > 0)
				{
					groupIdBuf.append(",");
				}
				groupIdBuf.append(groupId.toString());
			}
			
			CustomHibernateSession chSession = null;
			
			try
			{
				final String METHOD_NAME = "Enter - ";
				getLogger().finest(METHOD_NAME);
				
				chSession = new CustomHibernateSession(factory);
				Session session = chSession.getSession();
				
				StringBuffer sqlStrBuf = new StringBuffer("from BmasterRepository as obj where ");
				// The filter is on the group id reached through the brepositoryGroup association,
				// not on the master repository id.
				sqlStrBuf.append(" obj.brepositoryGroup.repositoryGroupId IN (");
				sqlStrBuf.append(groupIdBuf.toString());
				sqlStrBuf.append(") ");
				sqlStrBuf.append(" order by name");
				
	            Query query = session.createQuery(sqlStrBuf.toString());
	               
	            List<?> masterRepositoryList = query.list();
	            ArrayList<BmasterRepository> curMasterRepoList = null;
	            if (masterRepositoryList != null && masterRepositoryList.size() > 0)
	            {
	            	Iterator<?> masterRepositoryIterator = masterRepositoryList.iterator();
	            	BmasterRepository masterRepository = null;
	            	
					Long groupId = null;
	            	while (masterRepositoryIterator.hasNext())
	            	{
	            		masterRepository = (BmasterRepository)masterRepositoryIterator.next();
	            		groupId = null;
	            		if (masterRepository.getBrepositoryGroup() != null) { groupId = masterRepository.getBrepositoryGroup().getRepositoryGroupId(); }
	            		
	            		if (groupId != null)
	            		{
		            		// The list for a group is created and stored on its first member, then
		            		// appended to.
		            		curMasterRepoList = repositoryGroupIdToMastersMap.get(groupId);
		            		if (curMasterRepoList == null)
		            		{
		            			curMasterRepoList = new ArrayList<BmasterRepository>();
		            			repositoryGroupIdToMastersMap.put(groupId, curMasterRepoList);
		            		}
		            		curMasterRepoList.add(masterRepository);
	            		}
	            	}//end while iterator.hasnext
	            }//end if list size >0
			}
			catch(Exception e)
			{
				getLogger().severe("EXCEPTION: " + e.getMessage());
				getLogger().severe(e);
				if (e instanceof CatalogException)
				{
					throw (CatalogException)e;
				}
				else
				{
					Object[] vargs = new Object[1];
					vargs[0] = e.getMessage();
					throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryGroupIdToMastersMap", vargs, e, bsession);
				}
			}
			finally
			{
				try
				{
					if (chSession != null)
					{
						chSession.closeIfLocal();
					}
				}
				catch(Exception e)
				{
					getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
					Object[] vargs = new Object[1];
					vargs[0] = e.getMessage();
					throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryGroupIdToMastersMap", vargs, e, bsession);
				}
			}
		}
		
		return repositoryGroupIdToMastersMap;
	}
	
	/**
	 * "ID" in any case becomes "ID_ATTR". Spaces become underscores and slashes are dropped, so
	 * "Part No/Rev" gives "Part_NoRev". A null name throws NullPointerException.
	 */
	private static String makeFriendlyName(String name)
	{
		if (name.equalsIgnoreCase("ID"))
		{
			name = "ID_ATTR";
		}
		String retName = name.replaceAll(" ", "_");
		retName = retName.replaceAll("/", "");
		return retName;
	}

	
	public String constructColumnSql(BformatAttr col, int maxCharSize, Bsession bsession) throws Exception
	{
		// Columns are named by attribute id here, for example "F_42".
		return constructColumnSql(col, maxCharSize, false, bsession);
	}
	
	/**
	 * This method is used to construct the String for an individual column.  If this is an SQL Server database, then
	 * repeatable attributes (columns) are created as VARCHAR(MAX).
	 *  
	 * @param col A format attribute
	 * @param maxCharSize Max size for a CHAR field
	 * @param useFriendlyName Whether to name the column after the format attribute name instead of the attribute Id
	 * @param bsession The user's session
	 * @return The string containing the column definition
	 * @throws Exception
	 */
	public String constructColumnSql(BformatAttr col, int maxCharSize, boolean useFriendlyName, Bsession bsession) throws Exception
	{
		String sql = "";
		String dataType = col.getDataType();
		String name = "F_" + col.getFormatAttrId(); 
		if (useFriendlyName) { name = RepositoryFacade.makeFriendlyName(col.getName()); }
		
		// An attribute with no data type is reloaded through ProfileFacade. From here on, the
		// size, scale and repeatable flag come from the reloaded object, but the name was built
		// from the one passed in.
		if (dataType == null)
		{
			ProfileFacade profileFacade = ProfileFacade.getInstance();
			col = profileFacade.getFormatAttr(col.getFormatAttrId(), bsession);
			dataType = col.getDataType();		
		}
		
		//Repeatable attributes are always stored as varchar
		if (col.getRepeatableInd() != null && col.getRepeatableInd().intValue() == 1)
		{
			// A repeatable attribute becomes VARCHAR whatever its declared type, and returns
			// early. On SQL Server it is MAX, otherwise maxCharSize, so 4000 gives a length of
			// (4000).
			dataType = DataAccessHelper.convertColumnDataType("VARCHAR");
			sql += name + " " + dataType;
			if (DataAccessHelper.isSQLServer)
			{
				sql += "(MAX)";
			}
			else
			{
				sql += "(" + maxCharSize + ")";
			}
			
			getLogger().log(Level.FINE, col.getName() + " - DataType: " + col.getDataType() + " - DataType: " + dataType);			
			return sql;
		}
		
		//Time and date types are mapped to the database's timestamp and datetime types
		if (dataType.toUpperCase().indexOf("TIME") >= 0)
		{
			dataType = DataAccessHelper.getTimestampType();
		}
		else if (dataType.toUpperCase().indexOf("DATE") >= 0)
		{
			dataType = DataAccessHelper.getDatetimeType();
		}
		else
		{
			//Other types are mapped to the database's column type
			dataType = DataAccessHelper.convertColumnDataType(dataType);
		}
		
		//if the datatype is null or empty the dataset doesn't need this column 
		if (dataType != null && !dataType.equals(""))
		{
			sql += name + " ";
			sql += dataType;
	
			// This substring match covers every type containing CHAR, such as VARCHAR or NCHAR.
			if (dataType.toUpperCase().indexOf("CHAR") >= 0)
			{
				Long colLength = col.getAttributeSize();
				// getAttributeSize() must be non-null here, since it is unboxed in the
				// comparisons.
				if (DataAccessHelper.isSQLServer)
				{
					// With maxCharSize 255, a size of 100 gives (100), while a size of 0 or 255
					// and above gives (MAX).
					if (colLength < maxCharSize && colLength != 0)
					{
						sql += "(" + colLength + ")";
					}
					else
					{
						sql += "(MAX)";
					}
				}
				else
				{
					// Other databases clamp the size to maxCharSize, so 500 with a maximum of 255
					// gives (255). A size of 0 is written as (0).
					if (colLength > maxCharSize) { colLength = new Long(maxCharSize); }
					
					sql += "(" + colLength + ")";
				}
			}
			// add precision and scale for decimal and numeric columns 
			//so that there are no overflow errors when numbers are inserted into these columns
			else if (dataType.equalsIgnoreCase("decimal") 
					|| dataType.equalsIgnoreCase("numeric") 
					|| dataType.equalsIgnoreCase("currency") 
					|| dataType.equalsIgnoreCase("float"))
			{
				Long colScale = col.getAttributeScale();
				Long colPrecision = col.getAttributePrecision();
				// Null or zero counts as unset. Precision defaults to 38, and scale to 2 for
				// currency or 4 otherwise, for example "(38,4)". Because of this, an explicit
				// scale of 0 cannot be produced.
				if (colPrecision == null || colPrecision.intValue() == 0)
				{
					colPrecision = new Long(38);
				}
				
				if (colScale == null || colScale.intValue() == 0)
				{
					if (dataType.equalsIgnoreCase("currency"))
					{
						colScale = new Long(2);
					}
					else
					{
						colScale = new Long(4);
					}
				}
				
				sql += "(" + colPrecision.intValue() + "," + colScale.intValue() + ")";
			}
			
			getLogger().log(Level.FINE, col.getName() + " - DataType: " + col.getDataType() + " - DataType: " + dataType);
		}
		else
		{
			getLogger().log(Level.FINE,"// Skipping " + col.getName() + " - DataType: " + col.getDataType() + " - DataType: " + dataType);			
		}

		return sql;
	}

	

	/**
	 * Creates the snapshot table indexes for the columns flagged as relational index columns,
	 * then the composite indexes of the repository.
	 *  
	 * @param repositoryId The repository ID
	 * @param cols An Array list of mapping objects or format attributes
	 * @param conn The connection to the data source
	 */
	@SuppressWarnings("resource")
	private void constructSnapshotIndexes(Long repositoryId, ArrayList<?> cols, Connection conn) throws Exception
	{
		getLogger().log(Level.FINE, "Enter - repository ID: " + repositoryId);

		ProfileFacade profileFacade = ProfileFacade.getInstance();
		
        String sql = "";
        // cols may mix BrepositoryFmtAttrMapping and BformatAttr entries. Null entries are
        // skipped.
        Iterator<?> colIter = cols.iterator();
        while (colIter.hasNext())
        {
        	Object obj = colIter.next();
        	if (obj != null)
        	{
		        BformatAttr col = null;
        		if (obj instanceof BrepositoryFmtAttrMapping)
        		{
        			col = ((BrepositoryFmtAttrMapping)obj).getBformatAttr();
        		}
        		else
        		{
        			col = (BformatAttr) obj;
        		}
        		
        		boolean isIndex = false;
        		boolean isCaseInsensitiveIndex = false;
        		isIndex = profileFacade.isFormatAttrRepoRelationalIndexColumn(repositoryId, col.getFormatAttrId());
        		if (DataAccessHelper.isPostgreSQL)
        		{
        			// The case-insensitive flag is only consulted on PostgreSQL, so elsewhere only
        			// the plain index flag counts.
        			isCaseInsensitiveIndex = profileFacade.isFormatAttrRepoPostgresCIRelationalIndexColumn(repositoryId, col.getFormatAttrId());
        		}
        		
        		if (isIndex || isCaseInsensitiveIndex)
        		{
		            // Repository 7 and attribute 42 give index SNAP_7_F_42 on table B_SNAPSHOT_7,
		            // column F_42. Both database branches skip an index that already exists, so
		            // this can run again.
		            String name = "SNAP_" + repositoryId + "_" + "F_" + col.getFormatAttrId().intValue();
		            String tableName = "B_SNAPSHOT_" + repositoryId;
		            String fName = "F_" + col.getFormatAttrId().intValue();
		            if (DataAccessHelper.isSQLServer)
		            {
		            	sql = "IF NOT EXISTS (SELECT name FROM sysindexes where name = '" + name + "') CREATE INDEX " + name + " ON " + tableName + " ( " + fName + " )";
		            }
		            else if (DataAccessHelper.isPostgreSQL)
		            {
		            	sql = "CREATE INDEX IF NOT EXISTS " + name + " ON " + tableName;
		            	// When both flags are set, the lower() expression index is the one built,
		            	// under the same index name.
		            	if (isCaseInsensitiveIndex)
		            	{
		            		sql += " using btree(lower(" + fName + "))";
		            	}
		            	else
		            	{
		            		sql += " ( "+ fName + " )";
		            	}
		            }
		            
		            getLogger().log(Level.FINE, "\nSQL Statement: " + sql);
		            PreparedStatement stmt = conn.prepareStatement(sql);
					stmt.execute();
					stmt.close();
        		}// end if index or case insensitive index is flagged
        	}
        }

        // Composite indexes are built after the single-column ones, and run even when no column
        // was flagged. The connection belongs to the caller and is not closed here.
        constructSnapshotCompositeIndexes(repositoryId, conn);
                
        getLogger().log(Level.FINE, "Exit");
	}
	
}
