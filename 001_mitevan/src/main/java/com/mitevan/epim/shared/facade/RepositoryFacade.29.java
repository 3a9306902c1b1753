package com.mitevan.epim.shared.facade;

import com.mitevan.epim.ejb.stateless.ServerSSBRemote;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BsummaryAttr;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.ExtendedDefinitionRepoInfo;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.service.ServiceLocator;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.webservice.KeyValuePair;
import com.mitevan.epim.webservice.Property;
import com.mitevan.epim.webservice.RelationMetaData;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.sql.DataSource;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class RepositoryFacade extends BaseFacade
{
	private SessionFactory factory;
	
	public RelationMetaData[] getRelationMetaDataList(Bsession bsession, String parentRepoName, String childRepoName) throws Exception 
	{
		PreparedStatement pst = null;
		ResultSet rs = null;
		ArrayList<RelationMetaData> array = new ArrayList<RelationMetaData>();
		
		CustomDbConnection customConnection = null;
		try
		{
			getLogger().log(Level.FINE,"Enter");
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			DataSource ds = DataAccessManager.getDataSource();
			conn = ds.getConnection();
			// The names are bound as LIKE patterns, so wildcards in either argument can match
			// several repositories. Because of the inner join on lcr.child_repository_id, a
			// relationship with no child repository row never appears in the result.
			String query = new StringBuilder("select lrel.link_relationship_id, lrel.name, lrel.description,lrel.link_type_code,lrel.sub_type_code, ")
					.append(" m1.name as parent_repo_name, ljc.parent_format_attr_id as parent_attr, ")
					.append(" m2.name as child_repo_name, ljc.child_format_attr_id as child_attr  from b_link_relationship lrel")
					.append(" left outer join b_link_join_condition ljc on lrel.link_relationship_id=ljc.link_relationship_id")
					.append(" left outer join b_link_child_repository lcr on lrel.link_relationship_id=lcr.link_relationship_id")
					.append(" inner join b_master_repository m1 on lrel.parent_repository_id=m1.master_repository_id")
					.append(" inner join b_master_repository m2 on lcr.child_repository_id=m2.master_repository_id")					
					.append(" where m1.name like ?")					
					.append("       and m2.name like ?")
					.append(" order by lrel.link_relationship_id")					
					.toString();
			pst = conn.prepareStatement(query);
			// repository names are bound as parameters
			pst.setString(1, parentRepoName);
			pst.setString(2, childRepoName);
			rs = pst.executeQuery();
			long prevLinkRelId = -1;
			RelationMetaData rmd = new RelationMetaData();

			PropertyFacade propertyFacade = PropertyFacade.getInstance();

			while (rs.next())
			{
				long linkRelId = rs.getLong("link_relationship_id");
				// Rows with a null relationship id are skipped. They neither start nor extend a
				// group, and prevLinkRelId is not updated.
				if (rs.wasNull())
				{
					continue;
				}
				// Rows come ordered by link_relationship_id, and one relationship can span several
				// consecutive rows, one per join condition. A new RelationMetaData is started only
				// when the id changes. Later rows of the same id add to the object already in the
				// array, so this grouping depends on the ORDER BY in the query.
				if(prevLinkRelId != linkRelId)
				{
					rmd = new RelationMetaData();
				}
				rmd.setLinkId(new Long(linkRelId));
				rmd.setName(rs.getString("name"));
				rmd.setDescription(rs.getString("description"));
				String typeCode = rs.getString("link_type_code");
				String subTypeCode = rs.getString("sub_type_code");
				rmd.setSubTypeCode(subTypeCode);
				boolean isManual = false;
				// A link_type_code of "0" means JOIN, and any other non-null code means MANUAL.
				// When the code is null, no type is set and the row is treated as a join.
				if(typeCode != null)
				{
					if(typeCode.equalsIgnoreCase("0"))
					{
						rmd.setTypeCode("JOIN");
					}
					else
					{
						rmd.setTypeCode("MANUAL");
						isManual = true;
					}
				}
				// A sub type of "0" records the repository id of the extended attribute definition
				// repository for this session.
				if(subTypeCode != null && subTypeCode.equalsIgnoreCase("0"))
				{

					ExtendedDefinitionRepoInfo extendedDefinitionRepoInfo = new ExtendedDefinitionRepoInfo(bsession);
					MasterRepositoryObject mro = extendedDefinitionRepoInfo.getRepoObj();
					rmd.setExtendedAttrDefRepoId(mro.getMasterRepository().getRepositoryId());
				}
				rmd.setParentRepositoryName(rs.getString("parent_repo_name"));
				// Manual relationships always get the single key ITEM_ID on both sides, replacing
				// anything from earlier rows. Join relationships use the "F_" prefix plus the
				// format attribute id.
				if(isManual)
				{
					KeyValuePair attr = new KeyValuePair("ITEM_ID","ITEM_ID");
					ArrayList<KeyValuePair> keyList = new ArrayList<KeyValuePair>();
					keyList.add(attr);
					KeyValuePair[] attrs = keyList.toArray(new KeyValuePair[keyList.size()]);
					rmd.setParentAttribute(attrs);
				}
				else
				{
					// This is a continuation row of the same relationship. Its parent attribute is
					// appended to the keys collected so far. For example, two rows for link 7 with
					// parent_attr 12 and 15 give parent keys F_12 and F_15.
					if(prevLinkRelId == linkRelId)
					{
						KeyValuePair[] attrs = rmd.getParentAttribute();
						ArrayList<KeyValuePair> arrList = new ArrayList<KeyValuePair>();
						for(int i=0; i<attrs.length; i++)
						{
							arrList.add(attrs[i]);
						}
						String key = new StringBuilder("F_").append(rs.getString("parent_attr")).toString();
						arrList.add(new KeyValuePair(key,key));
						rmd.setParentAttribute(arrList.toArray(new KeyValuePair[arrList.size()]));
					}
					else
					{
						String key = new StringBuilder("F_").append(rs.getString("parent_attr")).toString();
						KeyValuePair attr = new KeyValuePair(key,key);
						ArrayList<KeyValuePair> keyList = new ArrayList<KeyValuePair>();
						keyList.add(attr);
						rmd.setParentAttribute(keyList.toArray(new KeyValuePair[keyList.size()]));
					}
				}
				rmd.setChildRepositoryName(rs.getString("child_repo_name"));
				if(isManual)
				{
					KeyValuePair attr = new KeyValuePair("ITEM_ID","ITEM_ID");
					ArrayList<KeyValuePair> keyList = new ArrayList<KeyValuePair>();
					keyList.add(attr);
					rmd.setChildAttribute(keyList.toArray(new KeyValuePair[keyList.size()]));
				}
				else
				{
					// The child attributes grow the same way as the parent attributes, so the
					// parent and child key arrays stay aligned by position.
					if(prevLinkRelId == linkRelId)
					{
						KeyValuePair[] attrs = rmd.getChildAttribute();
						ArrayList<KeyValuePair> arrList = new ArrayList<KeyValuePair>();
						for(int i=0; i<attrs.length; i++)
						{
							arrList.add(attrs[i]);
						}
						String key = new StringBuilder("F_").append(rs.getString("child_attr")).toString();
						arrList.add(new KeyValuePair(key,key));
						rmd.setChildAttribute(arrList.toArray(new KeyValuePair[arrList.size()]));
					}
					else
					{
						String key = new StringBuilder("F_").append(rs.getString("child_attr")).toString();
						ArrayList<KeyValuePair> keyList = new ArrayList<KeyValuePair>();
						keyList.add(new KeyValuePair(key,key));
						rmd.setChildAttribute(keyList.toArray(new KeyValuePair[keyList.size()]));
					}
				}
				// Properties are fetched only once per relationship, on its first row. This avoids
				// one property query per join-condition row.
				if (rmd.getPropertyList() == null && prevLinkRelId != linkRelId) {
					Property[] propArray = null;
					List<Bproperty> linkRelationshipPropertyList = propertyFacade
							.getPropertyList("BlinkRelationship",
									rmd.getLinkId(), null);
					if (linkRelationshipPropertyList != null
							&& linkRelationshipPropertyList.size() > 0) {
						propArray = new Property[linkRelationshipPropertyList
								.size()];
						int i = 0;
						// convert Properties to Web services Properties
						for (Iterator<Bproperty> lrpIter = linkRelationshipPropertyList
								.iterator(); lrpIter.hasNext();) {
							Bproperty bprop = lrpIter.next();
							Property prop = assignPropertyElements(bprop);
							propArray[i] = prop;
							i++;
						}
					}
					rmd.setPropertyList(propArray);
				}
				// The object goes into the result only on its first row. Later rows change it in
				// place.
				if(prevLinkRelId != linkRelId)
				{
					array.add(rmd);
				}
				prevLinkRelId = linkRelId;
				
			}
			// When nothing matches, the method returns null rather than an empty array.
			if(array.size() > 0)
			{
				RelationMetaData[] datas = array.toArray(new RelationMetaData[array.size()]);
				return datas;
			}
		} 
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception e)
				{
				}
			}
			if (pst != null)
			{
				try
				{
					pst.close();
				}
				catch (Exception e)
				{
				}
			}

			try
			{
				// Closing the connection wrapper is allowed to fail loudly. Close errors on the
				// result set and statement above are ignored.
				if (customConnection != null)
					customConnection.closeIfLocal();
			}
			catch (Exception e)
			{
				throw e;
			}
		}
		return null;
	}

	/**
	 * Copies a Bproperty into a web service Property. Null code set, object id, precision, scale,
	 * size and sequence number become 0. The error array is cleared, and the default value becomes
	 * the property value.
	 */
	private static Property assignPropertyElements(Bproperty bprop) throws Exception
	{
		Property prop = new Property();
		prop.setPropertyId(bprop.getPropertyId()); // propertyId
		if (bprop.getBcodeSet() != null)
			prop.setCodeSetId(bprop.getBcodeSet().getCodeSetId()); // codeSetId
		else
			prop.setCodeSetId(new Long(0));

		prop.setDataType(bprop.getDataType()); // data type
		prop.setErrorArray(null); // error array
		if (bprop.getObjectId() != null)
			prop.setObjectId(bprop.getObjectId()); // object id
		else
			prop.setObjectId(new Long(0));
		prop.setObjectType(bprop.getObjectType()); // object type
		prop.setPropertyName(bprop.getPropertyName());
		if (bprop.getPropertyPrecision() != null)
			prop.setPropertyPrecision(bprop.getPropertyPrecision());
		else
			prop.setPropertyPrecision(new Long(0));
		if (bprop.getPropertyScale() != null)
			prop.setPropertyScale(bprop.getPropertyScale());
		else
			prop.setPropertyScale(new Long(0));
		if (bprop.getPropertySize() != null)
			prop.setPropertySize(bprop.getPropertySize());
		else
			prop.setPropertySize(new Long(0));
		prop.setPropertyValue(bprop.getDefaultValue());

		if (bprop.getSequenceNum() != null)
			prop.setSequenceNum(bprop.getSequenceNum());
		else
			prop.setSequenceNum(new Long(0));
		return prop;
	}
	/**
	 * Uses a drop-snapshot-table indicator of 0 and otherwise delegates to the full overload.
	 */
	public Long makeSnapshotJob(Long repositoryId, String snapshotJobType, Bsession bsession)
			throws CatalogException {
		long dropSnapshotTableInd = 0;
		return makeSnapshotJob(repositoryId, snapshotJobType,
				dropSnapshotTableInd, bsession);
	}
	
	/**
	 * This method will create snapshot table for specified repository Id
	 * 
	 * @param repositoryId
	 * @param snapshotJobType
	 * @param dropSnapshotTableInd
	 * @param bsession
	 * @return Snapshot Table job tracker Id
	 * @throws CatalogException
	 */
	public Long makeSnapshotJob(Long repositoryId, String snapshotJobType,
			long dropSnapshotTableInd, Bsession bsession) throws CatalogException {
		Long jobId = null;
		CustomHibernateSession chSession = null;
		getLogger().log(Level.INFO,"Enter - repositoryId: "+repositoryId+" snapshotJobType: "+snapshotJobType);
		try {
			chSession = new CustomHibernateSession(factory);
			chSession.getSession();
			boolean jobUnderway = false;
			BmasterRepository bmasterRepository = getMasterRepositoryLite(repositoryId, bsession);
			ArrayList<BrepositoryFmtAttrMapping> relationalColumnFormatAttrList = getMasterRepoRelationalColumnList(repositoryId,
					bsession);
			
			// Check to see if column privs need to be checked
			if(!DataAccessHelper.isSystemUser(bsession.getBuser(), bsession))
			{
				Buser sysUser = new Buser();
				sysUser.setUserId(new Long(1));
				sysUser.setLogin("system");
				Bsession sysSession = new Bsession();
				sysSession.setBuser(sysUser);
				ArrayList<BrepositoryFmtAttrMapping> sysRelationalColumnFormatAttrList =
							getMasterRepoRelationalColumnList(repositoryId, sysSession);
				int sysRelationalSize = 0;
				int userRelationalSize = 0;
				if(sysRelationalColumnFormatAttrList != null)
					sysRelationalSize = sysRelationalColumnFormatAttrList.size();
				if(relationalColumnFormatAttrList != null)
					userRelationalSize = relationalColumnFormatAttrList.size();
				if(sysRelationalSize > userRelationalSize)
				{
					Object[] vargs =
					{ bmasterRepository.getName() };
					throw new CatalogException("repository.facade",
							"repository.facade.error.makeSnapshotJob.userPrivs" , vargs, null);
				}
			}
			jobId = storeSnapshotTable( bsession, bmasterRepository,
					relationalColumnFormatAttrList, snapshotJobType,
					dropSnapshotTableInd, null, jobUnderway);
		} catch (Exception e) {
			getLogger().severe(new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			getLogger().severe(e);
			// A CatalogException, such as the privilege error above, is passed on unchanged. Any
			// other exception is wrapped with the repository id.
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			}
			Object[] vargs =
			{ repositoryId };
			throw new CatalogException("repository.facade",
					"repository.facade.error.makeSnapshotJob", vargs, e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE,"EXCEPTION: "+e.getMessage());
				Object[] vargs =
				{ repositoryId };
				throw new CatalogException("repository.facade",
						"repository.facade.error.makeSnapshotJob", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO,"Exit");
		return jobId;
	}

	/**
	 * This method will get the list of the media files on the server.
	 * 
	 * @param bsession
	 * @return list of media files, or null if there are none
	 * @throws CatalogException
	 */
	public ArrayList<String> listMediaFilesOnServer(Bsession bsession) throws CatalogException {
		ArrayList<String> list = null;
		try {
			ServerSSBRemote remote = (ServerSSBRemote) ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
			List<String> resultList = remote.listMediaFiles();
			// These methods return null rather than an empty list when the server reports no
			// entries. The remote result is copied into an ArrayList to match the return type.
			if (resultList != null && resultList.size() > 0) {
				list = new ArrayList<String>();
				list.addAll(resultList);
			}
		} catch (Exception e) {
			getLogger().log(Level.SEVERE,"EXCEPTION: "+e.getMessage());
			Object[] vargs =
			{};
			throw new CatalogException("repository.facade",
					"repository.facade.error.listMediaFilesOnServer", vargs, e, bsession);
		}

		return list;
	}
	
	/**
	 * This method will get the list of the media directories on the server.
	 * 
	 * @param bsession
	 * @return list of media directories, or null if there are none
	 * @throws CatalogException
	 */
	public ArrayList<String> listMediaDirectoriesOnServer(Bsession bsession) throws CatalogException {
		ArrayList<String> list = null;
		try {
			ServerSSBRemote remote = (ServerSSBRemote) ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
			List<String> resultList = remote.listMediaDirectories();
			// Same contract as the media file listing: null when there are no entries.
			if (resultList != null && resultList.size() > 0) {
				list = new ArrayList<String>();
				list.addAll(resultList);
			}
		} catch (Exception e) {
			getLogger().log(Level.SEVERE,"EXCEPTION: "+e.getMessage());
			Object[] vargs =
			{};
			throw new CatalogException("repository.facade",
					"repository.facade.error.listMediaDirectoriesOnServer", vargs, e, bsession);
		}

		return list;
	}

	/**
	 * This method will get the list of link files on the server.
	 * 
	 * @param bsession
	 * @return list of link files, or null if there are none
	 * @throws CatalogException
	 */
	public ArrayList<String> listLinkFilesOnServer(Bsession bsession) throws CatalogException {
		ArrayList<String> list = null;
		try {
			ServerSSBRemote remote = (ServerSSBRemote) ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
			List<String> resultList = remote.listLinkFiles();
			// Same contract as the media file listing: null when there are no entries.
			if (resultList != null && resultList.size() > 0) {
				list = new ArrayList<String>();
				list.addAll(resultList);
			}
		} catch (Exception e) {
			getLogger().log(Level.SEVERE,"EXCEPTION: "+e.getMessage());
			Object[] vargs =
			{};
			throw new CatalogException("repository.facade",
					"repository.facade.error.listLinkFilesOnServer", vargs, e, bsession);
		}

		return list;
	}
	
	/**
	 * This method returns list of Summary attributes for a given repository 
	 * @param repositoryId
	 * @param bsession
	 * @return list of summary attributes sorted by sequence number
	 * @throws Exception
	 */
	public List<BsummaryAttr> getMasterRepoSummaryAttrList(Long repositoryId, Bsession bsession) throws Exception
	{
		List<BsummaryAttr> retList = new ArrayList<BsummaryAttr>();
		// A null repository id returns an empty list without querying.
		if(repositoryId == null) return retList;
		
		CustomHibernateSession chSession = null ;
		try {
			getLogger().finest(new StringBuilder(
				"Enter getMasterRepoSummaryAttrList() - objectId: ").append(repositoryId).toString());
			chSession = new CustomHibernateSession(factory) ;
			Session session = chSession.getSession() ;

			ArrayList<SearchCriteria> scList = new ArrayList<SearchCriteria>();
			ArrayList<SortCriteria> soList = new ArrayList<SortCriteria>();
			SearchCriteria sc = new SearchCriteria( "bmasterRepository.masterRepositoryId", "=", repositoryId);
			scList.add(sc);
			// Results come back in ascending seqNum order.
			SortCriteria so = new SortCriteria("seqNum");
			so.setAscendingOrder(true);
			soList.add(so);
			retList = DataAccessHelper.executeQuery(bsession, session, new BsummaryAttr(), 
														scList, soList);
			
		} catch (Exception ex) {	
			getLogger().log(Level.SEVERE,"EXCEPTION: "+ex.getMessage());
			Object[] vargs = {repositoryId};
			throw new CatalogException("repository.facade",
											"repository.facade.error.getMasterRepoSummaryAttrList", 
											vargs, ex,bsession) ;
		} finally {
			try {
				if(chSession != null)
		        	chSession.closeIfLocal() ;
			}catch (Exception e) {
				getLogger().log(Level.SEVERE,"EXCEPTION: "+e.getMessage());
				Object[] vargs = {repositoryId};
				throw new CatalogException("repository.facade",
						"repository.facade.error.getMasterRepoSummaryAttrList", vargs, e,bsession) ;
			}
		}
		getLogger().log(Level.INFO,"Exit");
		return retList;
	}
	
	
	/**
	 * This method will set the summary attributes for this repository.
	 * @param repository - repository bean
	 * @param summaryAttrList - List of Attributes to be summary
	 * @return List<BsummaryAttr> - of existent summary attributes for this repository
	 * @throws Exception
	 */
	public List<BsummaryAttr> storeMasterRepoSummaryAttrs(BmasterRepository repository, List<BsummaryAttr> summaryAttrList, Bsession bsession)
																 throws Exception
	{
		// The returned list holds the attributes that existed before this call, which this call
		// has just deleted. A null repository returns an empty list without opening a session.
		List<BsummaryAttr> retList = new ArrayList<BsummaryAttr>();
		if(repository == null) return retList;
		
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		getLogger().finest(new StringBuilder(
				"Enter getMasterRepoSummaryAttrList() - objectId: ").append(repository.getRepositoryId()).toString());
		try
		{
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			trx = session.beginTransaction();
			BsummaryAttr sa = null;
			retList = getMasterRepoSummaryAttrList(repository.getMasterRepositoryId(), bsession);
			if(retList != null && retList.size() >0 )
			{
				Iterator<BsummaryAttr> it = retList.iterator();
				while(it.hasNext())
				{
					sa = it.next();
					session.delete(sa);
				}
				// The deletes are flushed before the new rows are saved. This way the old rows are
				// gone from the database before the inserts in the same transaction.
				session.flush();
			}
			// A null list removes every existing summary attribute and adds none.
			if(summaryAttrList != null)
			{
				Iterator<BsummaryAttr> it = summaryAttrList.iterator();
				while(it.hasNext())
				{
					sa = it.next();
					// Clearing the id makes saveOrUpdate treat each entry as a new row rather than
					// an update of an existing one. The caller's objects are modified by this.
					sa.setSummaryAttrId(null);
					session.saveOrUpdate(sa);
				}
			}
			DataAccessHelper.commitHibernateTrx(trx);
		} 
		catch (Exception ex)
		{
			getLogger().log(Level.SEVERE,"EXCEPTION: "+ex.getMessage());
			// A failure while handling the transaction is only logged. This way the original
			// exception is the one wrapped and thrown.
			try{DataAccessHelper.handleSessionException(trx);}
			catch(Exception ee){
				getLogger().severe(new StringBuilder("Session EXCEPTION:  ").append(ee.getMessage()).toString());
			}
			Object[] vargs = {repository.getMasterRepositoryId()};
			throw new CatalogException("repository.facade",
											"repository.facade.error.getMasterRepoSummaryAttrList", 
											vargs, ex,bsession);
		} 
		finally
		{
			try
			{
				if(chSession != null)
		        	chSession.closeIfLocal() ;
			} 
			catch (Exception e){
				getLogger().log(Level.SEVERE,"EXCEPTION: "+e.getMessage());
				Object[] vargs = {repository.getMasterRepositoryId()};
				throw new CatalogException("repository.facade",
						"repository.facade.error.getMasterRepoSummaryAttrList", vargs, e,bsession) ;
			}
		}
		getLogger().log(Level.INFO,"Exit");
		return retList;
	}

}
