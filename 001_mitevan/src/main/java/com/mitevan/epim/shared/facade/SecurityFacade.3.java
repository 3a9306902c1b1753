package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BattrSecurity;
import com.mitevan.epim.shared.model.BattrSecurityFilter;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.BitemSecurityFilter;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BobjSecurity;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.ObjectSecurityObject;
import com.mitevan.epim.shared.util.CatalogException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 *
 * Provides access to Catalog security functions.
 *
 */
public class SecurityFacade extends BaseFacade {

	/**
	 * Every method opens its own CustomHibernateSession from this factory and calls closeIfLocal
	 * on it in finally.
	 */
	private SessionFactory factory;

	/**
	 * Stamps the session's logout time and commits. Any failure is thrown as a CatalogException,
	 * so the method only ever returns true.
	 */
	public boolean logout(Bsession bsession) throws CatalogException{

		boolean returnValue = false;
		Transaction trx = null;
		// Starts empty so the error argument has a value even when a failure comes before the
		// login is read.
		String userName = new String();
		CustomHibernateSession chSession = null;

		try{
			chSession = new CustomHibernateSession(factory);
			Session session  = chSession.getSession();

			getLogger().log(Level.INFO, "Enter");

			trx = session.beginTransaction();

			userName = bsession.getBuser().getLogin();
			getLogger().log(Level.INFO, "userName: " + userName);

			// update bsession with logout datetime
			Date dt = new Date();
			bsession.setLogoutDatetime(new Timestamp(dt.getTime()));

			session.update(bsession);

			DataAccessHelper.commitHibernateTrx(trx);


			returnValue = true;

		} catch (Exception e){
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee){
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			Object [] vargs = new Object[1];
			vargs[0] = userName;

			throw new CatalogException("security.facade",
					"security.facade.error.logout", vargs, e, bsession);

		} finally{

			try
			{
				if ( chSession != null) {
					// A failure while closing is also rethrown as a CatalogException with the
					// logout message key and the user name.
					chSession.closeIfLocal();
				}
			} catch (Exception e)
			{
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object [] vargs = new Object[1];
				vargs[0] = userName;

				throw new CatalogException("security.facade",
						"security.facade.error.logout", vargs, e,bsession);
			}

		}

		getLogger().log(Level.INFO, "Exit");

		return returnValue;
	}

	/**
	 * Userm type 0 selects a user; any other value selects a group. Besides the id match, the
	 * criteria test the user and group columns for null.
	 */
	public List<BobjSecurity> getObjectSecurityForUserOrGroup(int userOrGroupId, int userType, Bsession bsession) throws Exception {

		List<BobjSecurity> objSecurityList = new ArrayList<BobjSecurity>();
		CustomHibernateSession chSession = null;

		try {
			chSession = new CustomHibernateSession(factory);
			Session session  = chSession.getSession();

			getLogger().log(Level.INFO, "Enter - userOrGroupId: " + userOrGroupId + " userType: " + userType);

			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();

			// user type 0 is a user, anything else a group
			if (userType == 0) {

				SearchCriteria mySearchCriteria = new SearchCriteria("buser.userId", "=", new Long(userOrGroupId));
				searchCriteria.add(mySearchCriteria);

				mySearchCriteria = new SearchCriteria("buser.userId", " IS NULL", null);
				mySearchCriteria.setGroupSameKeys(false);
				searchCriteria.add(mySearchCriteria);

				mySearchCriteria = new SearchCriteria("bgroup.groupId", " IS NULL", null);
				searchCriteria.add(mySearchCriteria);

			} else {

				SearchCriteria mySearchCriteria = new SearchCriteria("bgroup.groupId", "=", new Long(userOrGroupId));
				searchCriteria.add(mySearchCriteria);

				mySearchCriteria = new SearchCriteria("bgroup.groupId", " IS NULL", null);
				mySearchCriteria.setGroupSameKeys(false);
				searchCriteria.add(mySearchCriteria);

				mySearchCriteria = new SearchCriteria("buser.userId", " IS NULL", null);
				searchCriteria.add(mySearchCriteria);
			}
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

			// An empty sort list leaves the row order to the query.
			objSecurityList = (List<BobjSecurity>)DataAccessHelper.executeQuery(
					bsession, session, new BobjSecurity(), searchCriteria, sortCriteria);

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

			Object [] vargs = new Object[1];
			vargs[0] = new Long(userOrGroupId);

			throw new CatalogException("security.facade",
					"security.facade.error.getObjectSecurityForUserOrGroup", vargs, e, bsession);
		} finally {
			try {
				if ( chSession != null) {
					// A failure while closing is rethrown with the same message key and id as a
					// query failure.
					chSession.closeIfLocal();
				}

			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

				Object [] vargs = new Object[1];
				vargs[0] = new Long(userOrGroupId);

				throw new CatalogException("security.facade",
						"security.facade.error.getObjectSecurityForUserOrGroup", vargs, e, bsession);
			}
		}

		getLogger().log(Level.INFO, "Exit");

		return objSecurityList;
	}

	/**
	 * Builds a table name from an entity name. The first letter is followed by an underscore, and
	 * an underscore goes before each later capital, all upper case. "BcodeSet" gives "B_CODE_SET".
	 * Characters that are neither upper nor lower case, such as digits, are dropped. Empty input
	 * gives "".
	 */
	private static String getSQLEntityName(String entityName) {

		String retString = "";

		for (int index = 0; index < entityName.length(); index++) {
			char chr = entityName.charAt(index);

			Character c = new Character(chr);

			if (index == 0) {
				retString += c.toString().toUpperCase() + "_";

			} else if (Character.isLowerCase(chr)) {
				retString += c.toString().toUpperCase();

			} else if (Character.isUpperCase(chr)) {
				retString += "_" + c.toString().toUpperCase();
			}
		}

		return retString;
	}

	/**
	 * Builds the id column name from an entity name, skipping its first character. "BcodeSet"
	 * gives "CODE_SET_ID". A one-character name gives "_ID". Other characters are dropped as in
	 * getSQLEntityName.
	 */
	private static String getSQLEntityIdColName(String entityName) {

		String retString = "";

		for (int index = 1; index < entityName.length(); index++) {
			char chr = entityName.charAt(index);

			Character c = new Character(chr);

			if (index == 0) {
				retString += c.toString().toUpperCase();

			} else if (Character.isLowerCase(chr)) {
				retString += c.toString().toUpperCase();

			} else if (Character.isUpperCase(chr)) {
				retString += "_" + c.toString().toUpperCase();
			}
		}

		retString += "_ID";

		return retString;
	}

	/**
	 * Tells whether the session's user is the CREATED_BY of the object's row. Only the first row
	 * is read. No row, or an error while the query runs, gives false.
	 */
	private boolean callerOwnsObject(Bsession bsession, String objName, Long objId) throws Exception {

		ResultSet rs = null;
		CustomDbConnection customConnection = null;

		boolean retValue = false;

		PreparedStatement st = null;
		try {

			getLogger().log(Level.INFO, "Enter");

			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			// hierarchies and taxonomies are stored as code sets
			if (objName.equalsIgnoreCase("Hierarchy") || objName.equalsIgnoreCase("Taxonomy") ){
				objName = "BcodeSet";
			}

			String sql = "select CREATED_BY from " + getSQLEntityName(objName) +
			" where " + getSQLEntityIdColName(objName) +
			" = " + objId;
			st = conn.prepareStatement(sql);

			try{
				rs = st.executeQuery();    // might throw exception
				if (rs.next()){
					int createdBy =  rs.getInt(1);
					// Both sides are compared as int values.
					if (createdBy == bsession.getBuser().getUserId().intValue()) {
						retValue = true;
					}
				}
			} catch (Exception e) {

			}

			getLogger().log(Level.INFO, "Exit");
			conn.commit();

		} catch (Exception e)
		{
			getLogger().log(Level.SEVERE, "Exception: getSecurityForObject: " + e.getMessage());
			throw e;
		}
		finally {
			if( rs!=null){
				try{
					rs.close();
				}catch(Exception e){}
			}
			if( st != null ){
				try{
					st.close();
				}catch(Exception e){}
			}
			try {
				if ( customConnection != null) {
					customConnection.closeIfLocal();
				}
			}catch (Exception e) {
			}
		}
		return retValue;
	}

	/**
	 * Returns permission entries for one object, one per user and one per group, under the keys
	 * "Buser" and "Bgroup". For objName "Buser" or "Bgroup" the map stays empty. An entry is
	 * enabled when that user or group can edit, or when the caller created the object.
	 */
	public HashMap<String, ArrayList<ObjectSecurityObject>> getSecurityForObject(String objName, Long objId, String objDisplayName, Bsession bsession) throws Exception {

		HashMap<String, ArrayList<ObjectSecurityObject>> securityMap = new HashMap<String, ArrayList<ObjectSecurityObject>>();

		CustomHibernateSession chSession = null;

		try{
			chSession = new CustomHibernateSession(factory);
			Session session  = chSession.getSession();

			getLogger().log(Level.INFO, "Enter - objName: "+ objName + " objId: " + objId + " objDisplayName: " + objDisplayName);

			if (!objName.equals("Buser") && !objName.equals("Bgroup")) {

				/* security filters only apply to repositories */
				List<BattrSecurityFilter> attrSecurityFilterList = null;
				List<BitemSecurityFilter> itemSecurityFilterList = null;

				// Filter lists are looked up only for master repositories. For any other object
				// both stay null on every entry.
				if (objName.equals("BmasterRepository")) {
					BmasterRepository master = RepositoryFacade.getInstance().getMasterRepositoryLite(objId, bsession);
					attrSecurityFilterList = getAttrSecurityFilterList(master.getBprofile().getProfileId(),null, bsession);
					itemSecurityFilterList = getItemSecurityFilterList(master.getBprofile().getProfileId(),master.getRepositoryId(), bsession);
				}

				String qryName = objName;
				/* hierarchy and taxonomy security is queried under BcodeSet */
				if (objName.equals("Hierarchy") || objName.equals("Taxonomy") ){
					qryName = "BcodeSet";
				}


				// Computed once for the caller. When true, it enables the entries of all users and
				// groups whatever their own canEdit returns.
				boolean callerOwnsObject = this.callerOwnsObject(bsession, objName, objId);

				//
				// Do for each user
				//

				ArrayList<ObjectSecurityObject> userSecurityList = new ArrayList<ObjectSecurityObject>();

				List<Buser> userList = AdminFacade.getNewInstance().getUserList(bsession);
				for (Iterator<Buser> iterator = userList.iterator(); iterator.hasNext();) {
					Buser user = iterator.next();

					ObjectSecurityObject securityObject = new ObjectSecurityObject();
					if (user.canEdit() || callerOwnsObject == true) {

						securityObject.setEnabled(true);

					}

					securityObject.setAttrSecurityFilterList(attrSecurityFilterList);
					securityObject.setItemSecurityFilterList(itemSecurityFilterList);

					BobjSecurity objSecurity = new BobjSecurity();


					ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
					ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

					SearchCriteria mySearchCriteria = new SearchCriteria("buser.userId", "=", user.getUserId());
					searchCriteria.add(mySearchCriteria);

					mySearchCriteria = new SearchCriteria("buser.userId", " IS NULL", null);
					mySearchCriteria.setGroupSameKeys(false);
					searchCriteria.add(mySearchCriteria);

					mySearchCriteria = new SearchCriteria("bgroup.groupId", " IS NULL", null);
					searchCriteria.add(mySearchCriteria);



					mySearchCriteria = new SearchCriteria("objId", "=", objId);
					searchCriteria.add(mySearchCriteria);

					mySearchCriteria = new SearchCriteria("objName", "=", qryName);
					searchCriteria.add(mySearchCriteria);    				List<BobjSecurity> objSecurityList = (List<BobjSecurity>)DataAccessHelper.executeQuery(    																														  bsession, session, new BobjSecurity(), searchCriteria, sortCriteria);

					ArrayList<SearchCriteria> gsearchCriteria = new ArrayList<SearchCriteria>();
					ArrayList<SortCriteria> gsortCriteria = new ArrayList<SortCriteria>();

					SearchCriteria gmySearchCriteria = new SearchCriteria("buser.userId", " IS NULL", null);
					gsearchCriteria.add(gmySearchCriteria);

					gmySearchCriteria = new SearchCriteria("bgroup.groupId", " IS NULL", null);
					gsearchCriteria.add(gmySearchCriteria);

					// Global rows have no user, no group and no object id. They apply to every
					// object stored under the same name.
					gmySearchCriteria = new SearchCriteria("objId", " IS NULL", null);
					gsearchCriteria.add(gmySearchCriteria);

					gmySearchCriteria = new SearchCriteria("objName", "=", qryName);
					gsearchCriteria.add(gmySearchCriteria);

					List<BobjSecurity> globalSecurityList = (List<BobjSecurity>)DataAccessHelper.executeQuery(    																									  bsession, session, new BobjSecurity(), gsearchCriteria, gsortCriteria);

					// A row is used only when exactly one matches. With no match or several
					// matches, the user gets a new unsaved entry with a zero bitmask.
					if (objSecurityList.size() == 1) {

						objSecurity = objSecurityList.get(0);

					} else {

						objSecurity.setBuser(user);
						objSecurity.setObjId(objId);
						objSecurity.setObjDisplayName(objDisplayName);
						objSecurity.setObjName(objName);
						// New entries carry objName rather than qryName, and zero permissions
						// until the global bits are added.
						objSecurity.setPermissionBitmask(new Long(0));

					}

					/* auto-add global permissions */

					if ((globalSecurityList !=null) && (globalSecurityList.size() > 0)) {

						int globalPrivs = 0;

						for (Iterator<BobjSecurity> it = globalSecurityList.iterator(); it.hasNext();  ) {

							BobjSecurity bos = (BobjSecurity) it.next();
							globalPrivs |= bos.getPermissionBitmask().intValue();
						}

						// Global bits are ORed in, so they can only add permissions. For example,
						// an object mask of 4 with global rows of 1 and 2 gives 7. intValue keeps
						// only the low 32 bits of each mask.
						Long newPermissions = new Long (objSecurity.getPermissionBitmask().intValue() | globalPrivs);
						objSecurity.setPermissionBitmask(newPermissions);
					}

					/* Disable security if this is a globally set privilege */
					if ((objSecurity.getBgroup() == null) && (objSecurity.getBuser() == null)){
						// evict detaches this row from the Hibernate session, so attaching the
						// user to it here for display is not written back to the shared global row
						// when the session flushes.
						session.evict(objSecurity);
						objSecurity.setBuser(user);
						securityObject.setEnabled(false);
					}

					securityObject.setObjSecurity(objSecurity);

					//
					// get existing attribute security object
					//


					BattrSecurity attrSecurity = getAttrSecurity(user.getUserId(), 0, objId, 0, bsession);
					if (attrSecurity!=null) {
						securityObject.setSelectedAttrSecurityFilterId(attrSecurity.getBattrSecurityFilter().getAttrSecurityFilterId());
					}

					// get existing item security object

					BitemSecurity itemSecurity = getItemSecurity(user.getUserId(), 0, objId, 0, bsession);
					if (itemSecurity!=null) {
						securityObject.setSelectedItemSecurityFilterId(itemSecurity.getBitemSecurityFilter().getItemSecurityFilterId());
					}

					// Users with id 1 or below are still processed but are never added to the
					// returned list.
					if (user.getUserId().intValue() > 1) {
						userSecurityList.add(securityObject);
					}
				}

				securityMap.put("Buser", userSecurityList);

				//
				// Do for each group
				//

				ArrayList<ObjectSecurityObject> groupSecurityList = new ArrayList<ObjectSecurityObject>();


				List<Bgroup> groupList = AdminFacade.getNewInstance().getGroupList(bsession);
				for (Iterator<Bgroup> iterator = groupList.iterator(); iterator.hasNext();) {
					Bgroup group = iterator.next();

					ObjectSecurityObject securityObject = new ObjectSecurityObject();
					if (group.canEdit() || callerOwnsObject == true) {
					securityObject.setEnabled(true);
					}

					securityObject.setAttrSecurityFilterList(attrSecurityFilterList);
					securityObject.setItemSecurityFilterList(itemSecurityFilterList);

					BobjSecurity objSecurity = new BobjSecurity();

					ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
					ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

					SearchCriteria mySearchCriteria = new SearchCriteria("bgroup.groupId", "=", group.getGroupId());
					searchCriteria.add(mySearchCriteria);

					mySearchCriteria = new SearchCriteria("bgroup.groupId", " IS NULL", null);
					mySearchCriteria.setGroupSameKeys(false);
					searchCriteria.add(mySearchCriteria);

					mySearchCriteria = new SearchCriteria("buser.userId", " IS NULL", null);
					searchCriteria.add(mySearchCriteria);


					mySearchCriteria = new SearchCriteria("objId", "=", objId);
					searchCriteria.add(mySearchCriteria);

					mySearchCriteria = new SearchCriteria("objName", "=", qryName);
					searchCriteria.add(mySearchCriteria);
					List<BobjSecurity> objSecurityList = (List<BobjSecurity>)DataAccessHelper.executeQuery(
							  bsession, session, new BobjSecurity(), searchCriteria, sortCriteria);

							ArrayList<SearchCriteria> gsearchCriteria = new ArrayList<SearchCriteria>();
							ArrayList<SortCriteria> gsortCriteria = new ArrayList<SortCriteria>();

							SearchCriteria gmySearchCriteria = new SearchCriteria("buser.userId", " IS NULL", null);
							gsearchCriteria.add(gmySearchCriteria);

							gmySearchCriteria = new SearchCriteria("bgroup.groupId", " IS NULL", null);
							gsearchCriteria.add(gmySearchCriteria);

							gmySearchCriteria = new SearchCriteria("objId", " IS NULL", null);
							gsearchCriteria.add(gmySearchCriteria);

							gmySearchCriteria = new SearchCriteria("objName", "=", qryName);
							gsearchCriteria.add(gmySearchCriteria);
							List<BobjSecurity> globalSecurityList = (List<BobjSecurity>)DataAccessHelper.executeQuery(    												  bsession, session, new BobjSecurity(), gsearchCriteria, gsortCriteria);

							// A row is used only when exactly one matches. With no match or
							// several matches, the group gets a new unsaved entry with a zero
							// bitmask.
							if (objSecurityList.size() == 1) {

								objSecurity = objSecurityList.get(0);

							} else {

								objSecurity.setBgroup(group);
								objSecurity.setObjId(objId);
								objSecurity.setObjDisplayName(objDisplayName);
								objSecurity.setObjName(objName);
								objSecurity.setPermissionBitmask(new Long(0));

							}


							/* auto-add global permissions */


							if ((globalSecurityList !=null) && (globalSecurityList.size() > 0)) {

								int globalPrivs = 0;

								for (Iterator<BobjSecurity> it = globalSecurityList.iterator(); it.hasNext();  ) {

									BobjSecurity bos = (BobjSecurity) it.next();
									globalPrivs |= bos.getPermissionBitmask().intValue();
								}
								Long newPermissions = new Long (objSecurity.getPermissionBitmask().intValue() | globalPrivs);
								objSecurity.setPermissionBitmask(newPermissions);
							}

							/* Disable security if this is a globally set privilege */
							if ((objSecurity.getBgroup() == null) && (objSecurity.getBuser() == null)){
								// evict detaches this row from the session, so attaching the group
								// here is not written back to the shared global row on flush.
								session.evict(objSecurity);
								objSecurity.setBgroup(group);
								securityObject.setEnabled(false);
							}

							securityObject.setObjSecurity(objSecurity);

							/* get existing attribute security object */


							BattrSecurity attrSecurity = getAttrSecurity(group.getGroupId(), 1, objId, 0, bsession);
							if (attrSecurity!=null) {
								securityObject.setSelectedAttrSecurityFilterId(attrSecurity.getBattrSecurityFilter().getAttrSecurityFilterId());
							}

							/* get existing item security object */


							BitemSecurity itemSecurity = getItemSecurity(group.getGroupId(), 1, objId, 0, bsession);
							if (itemSecurity!=null) {
								securityObject.setSelectedItemSecurityFilterId(itemSecurity.getBitemSecurityFilter().getItemSecurityFilterId());
							}

							// Groups with id 1 or below are still processed but are never added to
							// the returned list.
							if (group.getGroupId().intValue() > 1) {
								groupSecurityList.add(securityObject);
							}
				}

				securityMap.put("Bgroup", groupSecurityList);

				getLogger().log(Level.INFO, "Exit");
			}

		} catch (Exception e){
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

			Object [] vargs = new Object[2];
			vargs[0] = objName;
			vargs[1] = objId;

			throw new CatalogException("security.facade",
					"security.facade.error.getSecurityForObject", vargs, e, bsession);

		} finally{

			try{
				if (chSession != null) {
					// A failure while closing is rethrown with the same message key, object name
					// and id as a query failure.
					chSession.closeIfLocal();
				}
			}catch (Exception e){
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object [] vargs = new Object[2];
				vargs[0] = objName;
				vargs[1] = objId;

				throw new CatalogException("security.facade",
						"security.facade.error.getSecurityForObject", vargs, e, bsession);
			}
		}

		return securityMap;
	}

}
