/*
 * Turns admin REST requests into calls on AdminFacade and SecurityFacade, passing the caller's
 * Bsession through. Incoming DTOs are copied onto shared model objects with DtoCopyUtil, and
 * facade results are copied back into DTOs with ObjCopyUtil. The impersonation and language
 * methods change the session's user, primary user id, security context or language in memory, then
 * persist the session through SecurityFacade. The EPX methods read task definitions from
 * EnvironmentManager, log on to the EPX server with a form POST, and cut the session id out of its
 * tagged reply. createWorkItem then posts a work-item request and logs on again once if the JSON
 * reply flags a session error.
 */
package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.CapabilityDTO;
import com.mitevan.epim.restservice.model.EPXTaskDTO;
import com.mitevan.epim.restservice.model.GroupExtDTO;
import com.mitevan.epim.restservice.model.HomeConfigDTO;
import com.mitevan.epim.restservice.model.SessionSettingDTO;
import com.mitevan.epim.restservice.model.UserDTO;
import com.mitevan.epim.restservice.model.UserLangDTO;
import com.mitevan.epim.restservice.model.UserNameDTO;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.model.Bcapability;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BhomeConfig;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomLangObj;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.PagedArrayList;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AdminUtil extends BaseUtil {

  /**
   * sf_ is used only to persist the session after impersonation or language changes; af_, obtained
   * through getNewInstance, serves every admin data lookup and store in this class.
   */
  private SecurityFacade sf_ = SecurityFacade.getInstance();
  private AdminFacade af_ = AdminFacade.getNewInstance();



  /**
   * The EPX settings below are read once when the class loads, so later config changes are not
   * seen by these fields. The URL paths are appended to the base built by initEpxServerBase.
   */
  private static final EnvironmentManager envMgr = EnvironmentManager.getInstance();
  public static final String epxServerHost = envMgr.getConfig("epx.server.host");
  public static final String epxServerPort = envMgr.getConfig("epx.server.port");
  public static final String epxServerGID = envMgr.getConfig("epx.server.gId");
  public static final String epxServerfromApp = envMgr.getConfig("epx.server.fromApp", "epim");

  // tm/apps/enable/epxLogin.jsp
  public static final String epxServerLoginURL =
      envMgr.getConfig("epx.server.login.url", "/tm/apps/enable/epxLogin.jsp");

  public static final String epxServerboxURL = envMgr.getConfig("epx.server.box.url", "/tm/html/tmbox.tbs");

  public static final String epxAdminURL = envMgr.getConfig("epx.server.admin.url", "/tm/html/tm.tas");

  public static final String epxServerWorkItemURL =
      envMgr.getConfig("epx.server.workitem.url", "/tm/html/tmbox.twis");

  public static final String epxServerCreateTaskURL =
      envMgr.getConfig("epx.server.create.task.url", "/tm/html/tm.edss");


  public static final String taskListType = envMgr.getConfig("epx.tasklist.type", "0");

  /*************
   * Get a list of GroupExtDTO object in a paged manner.
   *
   * @param currentPage - the page number.
   * @param rowsPerPage - the number of rows in a page.
   * @param sort - denotes the sort column and order. +/- is used for asc/desc and no sign is
   *        considered asc order. Example: -name, +id, emailAddr, have to pass only one sort
   *        parameter with a + or - denoting asc or desc.
   * @return List<GroupExtDTO>
   * @throws Exception
   */


  public List<GroupExtDTO> getPagedGroupList(Long currentPage,
                                             Long rowsPerPage, String nameFilter, String sort, Bsession bs) throws Exception {
    // Parses the sort parameter. "-name" gives sortBy "name", descending; "+id" gives "id",
    // ascending; "emailAddr" gives "emailAddr", ascending. A null or empty sort leaves sortBy null
    // and ascending.
    String sortBy = null;
    boolean sortAsc = true; // default sort is asc.

    // parse the sort query param and discard the sign symbol.
    if (sort != null && sort.length() > 0) {
      if (sort.startsWith("-")) {
        sortAsc = false;
        sortBy = sort.substring(1);
      } else {
        sortAsc = true; // both + sign and no sign case.
        if (sort.startsWith("+")) {
          sortBy = sort.substring(1);
        } else {
          sortBy = sort;
        }
      }
    }
    // The final int argument is 0 here; getGroupListCount passes 1 with null paging and reads only
    // the total row count.
    PagedArrayList<Bgroup> bObjList =
        af_.getPagedGroupList(currentPage, rowsPerPage, nameFilter, true, sortBy, sortAsc, 0, bs);
    List<GroupExtDTO> objList = new ArrayList<GroupExtDTO>();
    // A null or empty page yields an empty list rather than null, so callers can iterate without a
    // null check.
    if (bObjList == null || bObjList.size() == 0) {
      return objList;
    }
    for (Bgroup bObj : bObjList) {
      GroupExtDTO obj = ObjCopyUtil.copyExtObj(bObj);
      objList.add(obj);
    }
    return objList;
  }


  /******
   * Returns the number of groups matching the name filter.
   *
   * @return Long - the total number of matching groups.
   * @throws Exception
   */
  public Long getGroupListCount(String nameFilter, Bsession bs) throws Exception {
    // No page, row count or sort column is given, and only getTotalRows of the result is used. The
    // method returns null if the facade returns null.
    PagedArrayList<Bgroup> bObjList =
        af_.getPagedGroupList(null, null, nameFilter, true, null, true, 1, bs);
    Long obj = null;
    if (bObjList != null) {
      obj = bObjList.getTotalRows();
    }
    return obj;
  }

  /****
   *
   * 1. if the configuration settings found in userhome and group then return the that list. 2. if
   * not found, check the user group from b_user_group, and loop through and map to inmemory object.
   *
   *
   * @throws Exception
   */
  public List<HomeConfigDTO> getHomeConfigList(Buser user, Bsession bs) throws Exception {
    // objList receives placeholder entries as they are made, and bObjList gathers stored configs
    // that are copied in at the end. Placeholders therefore come before stored configs in the
    // result.
    List<HomeConfigDTO> objList = new ArrayList<HomeConfigDTO>();
    List<BhomeConfig> bObjList = new ArrayList<BhomeConfig>();

    // Start of userHome related settings.
    List<BhomeConfig> list = af_.getAllHomeConfig(user, null, bs);
    // When the user has no stored user-home config, a placeholder is added with the user's full
    // name, UI version "enable2020" and the user id.
    if (list != null && list.size() > 0) {
      bObjList.addAll(list);
    } else {
      HomeConfigDTO obj = new HomeConfigDTO();

      obj.setDisplayName(user.getFirstName() + " " + user.getLastName());
      obj.setUiVersion("enable2020");
      obj.setUserId(user.getUserId());
      objList.add(obj);
    }


    // Group configs are then fetched by user id. If there are none, one placeholder is made per
    // group the user belongs to. For example, a user with no stored configs and two groups gets
    // three placeholders.
    List<BhomeConfig> list2 = af_.getHomeConfigListByUserID(user.getUserId(), bs);
    if (list2 != null && list2.size() > 0) {
      bObjList.addAll(list2);
    } else {
      // get b_usergroup, if available.
      ArrayList<Bgroup> userBGroups = (ArrayList<Bgroup>) af_.getUserGroupList(user.getUserId(), bs);
      if (userBGroups != null) {
        for (int i = 0; i < userBGroups.size(); i++) {
          HomeConfigDTO obj = new HomeConfigDTO();

          obj.setDisplayName(userBGroups.get(i).getName());
          obj.setUiVersion("enable2020");
          obj.setGroupId(userBGroups.get(i).getGroupId());
          objList.add(obj);
        } // end of for loop.
      }
    }


    // When nothing stored was found, only the placeholders are returned.
    if (bObjList == null || bObjList.size() == 0) {
      return objList;
    }

    // group home query - showing the list of group home config.
    for (BhomeConfig bObj : bObjList) {
      // Stored configs are copied with the false flag; getHomeConfigByGroupId copies with true.
      HomeConfigDTO obj = ObjCopyUtil.copyObj(bObj, false);
      objList.add(obj);
    }
    return objList;
  }

  /******
   * Creates a user from the UserDTO object instance. Adds the newly created userId in the
   * DTO instance.
   *
   * @param user -the user object.
   * @throws Exception
   */
  public void createUser(UserDTO user, Bsession bs) throws Exception {
    // The DTO is copied first, then the user id is cleared so that the facade stores a new record
    // and never overwrites one named in the payload.
    Buser bObj = new Buser();
    DtoCopyUtil.copyObj(user, bObj);
    bObj.setUserId(null);
    // The login check runs after the copy but before any group lookup or store, so an empty login
    // fails without touching the database.
    if (user.getLogin() == null || user.getLogin().length() == 0) {
      throw new Exception("Login can not be null.");
    }

    // Each group id in the DTO is resolved to a Bgroup, in the order given, and passed to
    // storeUser with the new user.
    ArrayList<Bgroup> groupList = new ArrayList<Bgroup>();
    if (user.getGroupIdList() != null) {
      for (Long groupId : user.getGroupIdList()) {
        Bgroup group = af_.getGroup(groupId, false, bs);
        groupList.add(group);
      }
    }

    bObj = af_.storeUser(bObj, groupList, bs);
    // The generated id is written back into the caller's DTO so the response can report it.
    user.setUserId(bObj.getUserId());
  }


  /**
   * With isPut, a fresh Buser receives the DTO, so fields absent from the payload take their
   * defaults (full replace). Otherwise the DTO is copied onto the loaded record (partial update).
   */
  public void updateUser(Long userId, UserDTO user, boolean isPut, Bsession bs) throws Exception {
    Buser oldObj = af_.getUser(userId, false, bs);
    if (oldObj == null) {
      throw new ObjNotFoundException("User", userId);
    }
    Buser bObj = null;
    if (isPut) {
      bObj = new Buser();
    } else {
      bObj = oldObj;
    }
    DtoCopyUtil.copyObj(user, bObj);
    // In both modes the id and the creation audit fields are restored from the stored record, so
    // the payload cannot change them.
    bObj.setUserId(userId);
    bObj.setCreatedBy(oldObj.getCreatedBy());
    bObj.setCreationDatetime(oldObj.getCreationDatetime());

    ArrayList<Bgroup> groupList = new ArrayList<Bgroup>();
    if (user.getGroupIdList() != null) {
      for (Long groupId : user.getGroupIdList()) {
        Bgroup group = af_.getGroup(groupId, false, bs);
        groupList.add(group);
      }
    }

    bObj = af_.storeUser(bObj, groupList, bs);
    user.setUserId(bObj.getUserId());
  }




  public boolean updateGroupCapabilites(long groupId, List<CapabilityDTO> capabilitiesDTO,
      Bsession bs) throws Exception {
    // The group is loaded with the true flag; a missing group raises ObjNotFoundException before
    // any capability lookup.
    Bgroup bGroup = af_.getGroup(groupId, true, bs);
    ArrayList<Bcapability> selectedBCapabilityList = new ArrayList<Bcapability>();
    if (bGroup == null) {
      throw new ObjNotFoundException("Group", groupId);
    }
    // Each capability is looked up by both uuid and name, and the resulting list is handed to the
    // facade, whose boolean is returned.
    for (CapabilityDTO curCapabilityDTO : capabilitiesDTO) {
      selectedBCapabilityList.add(af_.getCapability(curCapabilityDTO.getUuid(),
          curCapabilityDTO.getName(), bs));
    }
    return af_.storeGroupCapabilityEW2020(bGroup, selectedBCapabilityList, bs);
  }


  public List<UserLangDTO> getLanguageListForLoginUser(Bsession bs) throws Exception {
    List<UserLangDTO> objList = new ArrayList<UserLangDTO>();
    List<CustomLangObj> allActiveLangList = new ArrayList<CustomLangObj>();

    // populate objList with data here...
    if (EnvironmentManager.getInstance().getMultiLangInd().equals("1")) {

      Blanguage lang = null;

      // Maps the user's assigned languages by extension, so each active language can be checked
      // for membership with one lookup.
      HashMap<String, Blanguage> userLangExtToLangObjMap = new HashMap<>();
      List<Blanguage> userLangList = af_.getUserLanguageList(bs.getBuser(), bs);

      if (userLangList != null) {
        Iterator<Blanguage> iter = userLangList.iterator();
        while (iter.hasNext()) {
          lang = iter.next();
          userLangExtToLangObjMap.put(lang.getExtension(), lang);
        }
      }

      String defLangExt = "";
      CustomLangObj custLangObj = null;

      List<Blanguage> langList = af_.getLanguageList(bs);

      if (langList != null) {
        Iterator<Blanguage> langIter = langList.iterator();
        while (langIter.hasNext()) {
          lang = langIter.next();
          // Languages whose active flag is null or 0 are left out entirely.
          if (lang.getActiveInd() == null || lang.getActiveInd() == 0) { // Skip
                                                                         // any
                                                                         // non-active
                                                                         // language

          } else {
            // Each active language gets the flag "1" if the user has it and "0" otherwise. The
            // default language is forced to "1". Example: active en (default), fr (assigned) and
            // de (not assigned) give en "1", fr "1", de "0".
            if (userLangExtToLangObjMap.get(lang.getExtension()) == null) { // not
                                                                            // for
                                                                            // this
                                                                            // user

              custLangObj = new CustomLangObj(lang, bs.getLanguage(), "0");

            } else {
              custLangObj = new CustomLangObj(lang, bs.getLanguage(), "1");

            }

            allActiveLangList.add(custLangObj);

            if (lang.getDefaultInd() != null && lang.getDefaultInd() == 1) {
              defLangExt = lang.getExtension();
              custLangObj.setUserLangInd("1"); // the default language is always
                                               // included.
            }
          }
        }
      }

      // A missing default language is only reported on stderr; the list is still returned. The
      // inner check repeats the outer multi-language condition.
      if (defLangExt == null || defLangExt.equals("")) {
        if (EnvironmentManager.getInstance().getMultiLangInd().equals("1")) {
          System.err.println("Error: no default Language is set!");
        }
      }
    } // end of MultiLangInd ==true

    if (allActiveLangList == null || allActiveLangList.size() == 0) {
      return objList;
    }

    for (CustomLangObj bObj : allActiveLangList) {
      UserLangDTO obj = ObjCopyUtil.copyObj(bObj);
      objList.add(obj);
    }
    return objList;
  }



  public List<UserDTO> getImpersonateeListByUserId(Long userId, Bsession bs) throws Exception {
    // Stays null when there are no impersonatees, so this method returns null rather than an empty
    // list.
    List<UserDTO> objList = null;

    // if it exist (not null), then need this one for the user security
    // context.
    if (bs.getPrimaryUserId() != null) {
      // While impersonating, the session's user is replaced in memory by the primary user, loaded
      // through the system session. The impersonatee list is then computed under the real user's
      // security context. The session is not stored here.
      Bsession systemSession = DataAccessHelper.getSystemUserSession();
      Buser bObj = af_.getUser(bs.getPrimaryUserId(), false, systemSession);
      bs.setBuser(bObj);
    }

    List<Buser> bObjList = af_.getImpersonateUserList(userId, bs);
    if (bObjList == null || bObjList.size() == 0) {
      return objList;
    }
    objList = new ArrayList<UserDTO>();
    for (Buser bObj : bObjList) {
      UserDTO obj = ObjCopyUtil.copyObj(bObj, false);
      objList.add(obj);
    }
    return objList;
  }

  public void impersonateUser(Long impersonateUserId, Bsession bs) throws Exception {
    Buser impersonateUser = null;
    // primaryUserId is the real logged-in user: either the recorded primary id (already
    // impersonating) or the session's current user. Example: user 5 impersonating 9 has primary 5
    // and current user 9. Requesting 5 fails the first check, requesting 9 fails the second, and
    // requesting 12 continues.
    Long primaryUserId = bs.getPrimaryUserId();

    if (primaryUserId == null) {
      primaryUserId = bs.getBuser().getUserId();
    }


    if (impersonateUserId.longValue() == primaryUserId.longValue()) {
      throw new InvalidParamException("Current login user cann't impersonate himself");
    }

    // for double check, if primary user was originary a impersonate by some
    // other use.
    if (bs.getPrimaryUserId() != null
        && impersonateUserId.longValue() == bs.getBuser().getUserId().longValue()) {
      throw new InvalidParamException(
          "Current login user is already impersonate user with ID " + impersonateUserId);
    }

    // need this for the user security context.
    if (bs.getPrimaryUserId() != null) {
      // Before the permission lookup, the session's user is reset to the primary user so the check
      // runs with the real user's rights.
      Bsession systemSession = DataAccessHelper.getSystemUserSession();
      Buser bObj = af_.getUser(bs.getPrimaryUserId(), false, systemSession);

      if (bObj == null) {
        throw new ObjNotFoundException("User", bs.getPrimaryUserId());
      }

      bs.setBuser(bObj);

    }

    // Any failure, including a facade exception, is turned into an InvalidParamException whose
    // message names the target id.
    try {
      impersonateUser = af_.getImpersonateUser(primaryUserId, impersonateUserId, bs);
      if (impersonateUser == null) {
        throw new InvalidParamException(
            "Current login user cann't impersonate user with ID " + impersonateUserId);
      }

    } catch (Exception ex) {
      throw new InvalidParamException("Current login user cann't impersonate user with ID "
          + impersonateUserId + " Error: " + ex.getMessage());
    }
    // The session now carries the target as its user, the real user as primary id, and the
    // target's security context. The EPX session id is cleared, and the session is persisted.
    bs.setBuser(impersonateUser);
    bs.setPrimaryUserId(primaryUserId);

    bs.setSecurityContextValue(impersonateUser.getSecurityContextValue());
    bs.setEpxSessionId(null);
    sf_.storeSession(bs);
  }

  public void impersonateReverse(Bsession bs) throws Exception {

    // Reversing requires an active impersonation, marked by a non-null primary user id.
    if (bs.getPrimaryUserId() == null) {
      throw new InvalidParamException("Current login user is not impersonate any user");
    }
    Bsession systemSession = DataAccessHelper.getSystemUserSession();
    // The primary user is loaded through the system session, because the session still carries the
    // impersonated user's context.
    Buser bObj = af_.getUser(bs.getPrimaryUserId(), false, systemSession);

    if (bObj == null) {
      throw new InvalidParamException(
          "Current login user's id is invalid" + bs.getPrimaryUserId());
    }
    // Restores the real user and its security context, clears the primary id and EPX session id,
    // then persists the session.
    bs.setBuser(bObj);
    bs.setPrimaryUserId(null);
    bs.setSecurityContextValue(bObj.getSecurityContextValue());
    bs.setEpxSessionId(null);

    sf_.storeSession(bs);

  }

  public static OrderedHashMap<String, EPXTaskDTO> getEpxTaskList() throws Exception {
    EnvironmentManager curEnvMgr = EnvironmentManager.getInstance();
    OrderedHashMap<String, EPXTaskDTO> tasks = new OrderedHashMap<String, EPXTaskDTO>();
    String taskList = "";
    // Tasks come from a comma list, for example "a,b". Each id then reads keys such as
    // epx.tasklist.a.name, .flowname, .startingpoint, .workitemname and .workitemdescription. A
    // missing list yields an empty map.
    taskList = curEnvMgr.getConfig("epx.tasklist.tasks", null);
    if (taskList != null && taskList.length() > 0) {
      StringTokenizer st = new StringTokenizer(taskList, ",");
      while (st.hasMoreTokens()) {
        try {
          String taskId = st.nextToken();
          String name = curEnvMgr.getConfig("epx.tasklist." + taskId + ".name");
          String flowname = curEnvMgr.getConfig("epx.tasklist." + taskId + ".flowname");
          String startingpoint = curEnvMgr.getConfig("epx.tasklist." + taskId + ".startingpoint");
          String workitemname = curEnvMgr.getConfig("epx.tasklist." + taskId + ".workitemname");
          String workitemdescription =
              curEnvMgr.getConfig("epx.tasklist." + taskId + ".workitemdescription");
          EPXTaskDTO task = new EPXTaskDTO(taskId, name, flowname, startingpoint, workitemname,
              workitemdescription);
          // Extra request properties come in pairs, epx.tasklist.<task>.props.<prop>.name and
          // .value; a failing pair is skipped silently.
          String proplist = curEnvMgr.getConfig("epx.tasklist." + taskId + ".proplist", null);
          if (proplist != null && proplist.length() > 0) {
            StringTokenizer stprop = new StringTokenizer(proplist, ",");
            while (stprop.hasMoreTokens()) {
              try {
                String propId = stprop.nextToken();
                String key = curEnvMgr.getConfig("epx.tasklist." + taskId + ".props." + propId + ".name");
                String value = curEnvMgr.getConfig("epx.tasklist." + taskId + ".props." + propId + ".value");
                task.setPropMap(key, value);
              } catch (Exception e) {

              }
            }
          }
          // The user and group lists are comma-separated names added one by one to the task; a
          // failing entry is skipped.
          String userList = curEnvMgr.getConfig("epx.tasklist." + taskId + ".userList", null);
          if (userList != null && userList.length() > 0) {
            StringTokenizer stprop = new StringTokenizer(userList, ",");
            while (stprop.hasMoreTokens()) {
              try {
                String userName = stprop.nextToken();
                task.setUserMap(userName);
              } catch (Exception e) {

              }
            }
          }
          String groupList = curEnvMgr.getConfig("epx.tasklist." + taskId + ".groupList", null);
          if (groupList != null && groupList.length() > 0) {
            StringTokenizer stprop = new StringTokenizer(groupList, ",");
            while (stprop.hasMoreTokens()) {
              try {
                String groupName = stprop.nextToken();
                task.setGroupMap(groupName);
              } catch (Exception e) {

              }
            }
          }
          // Any exception while building a task drops only that task; the remaining ids are still
          // processed.
          tasks.put(taskId, task);
        } catch (Exception e) {

        }
      }
      return tasks;
    } else {
      return tasks;
    }
  }


  public String createWorkItem(Bsession bs, String taskId) throws Exception {
    String errMsg = null;
    // The task map is rebuilt from configuration on every call, and the EPX logon is done as the
    // system user before the task id is validated.
    OrderedHashMap<String, EPXTaskDTO> epxTasks = getEpxTaskList();
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
    String webBaseUrl = envMgr.getConfig("webapps.baseUrl");
    String epxServerBase = initEpxServerBase();
    String epxSessionId = logon(bs, webBaseUrl, epxServerBase, true); // true means admin,
                                                                     // which uses the
                                                                     // system user.
    JSONObject finalObj = new JSONObject();
    HashMap<String, String> propsMap = new HashMap<String, String>();

    // A null, empty or unconfigured task id sets an error message and skips the HTTP request.
    if (taskId == null || taskId.length() <= 0 || epxTasks == null
        || !epxTasks.containsKey(taskId)) {
      errMsg = "No task defined";
    } else {
      EPXTaskDTO task = epxTasks.get(taskId);

      propsMap.put("tm_flowname", task.getFlowName());
      propsMap.put("tm_startingpoint", task.getStartingPoint());

      String tm_workitemname = task.getWorkItemName();
      // The work item name gets an underscore and the current time in MM-dd-yyyy HH:mm:ss format
      // appended, so repeated submissions of one task get distinct names.
      tm_workitemname = tm_workitemname + "_" + simpleDateFormat.format(new Date());
      propsMap.put("tm_workitemname", tm_workitemname);

      String tm_workitemdescription = task.getWorkItemDescription();
      // An empty or null description is replaced by a fixed text before it is sent.
      if (tm_workitemdescription == null || tm_workitemdescription.equals("")) { // must
                                                                                // have
                                                                                // description
        tm_workitemdescription = "direct submitted from epim";
      }
      propsMap.put("tm_workitemdescription", tm_workitemdescription);
      // Task properties are added last, so one sharing a name with a tm_ key above replaces that
      // value.
      propsMap.putAll(task.getPropMap());

    }

    StringBuffer retBuf = new StringBuffer();
    String lineStr = "";

    if (errMsg == null) {
      try {
        // retry starts at 2 and drops at the top of each pass, so at most two POSTs are made.
        // After the first, a flagged session error triggers a new logon and another pass. On the
        // second pass retry is 0, so the loop breaks.
        int retry = 2;
        do {
          retry--;

          if (epxSessionId == null) {
            logon(bs, webBaseUrl, epxServerBase, true);
          }

          retBuf = new StringBuffer();
          StringBuffer reqStrBuf = new StringBuffer();
          // The form body holds the EPX session id, fixed application and client type fields, and
          // every property URL-encoded. A null value is sent as an empty string. HashMap order is
          // not fixed, so field order may vary.
          reqStrBuf.append(URLEncoder.encode("sessionid", "UTF-8"));
          reqStrBuf.append("=");
          reqStrBuf.append(URLEncoder.encode(epxSessionId, "UTF-8"));
          reqStrBuf.append("&tm_applicationtype=TM&tm_clienttype=portlet");
          reqStrBuf.append("&tm_fromApp=epim");

          Iterator<String> propsKeyIterator = propsMap.keySet().iterator();
          while (propsKeyIterator.hasNext()) {
            String propertyName = propsKeyIterator.next();

            String val = propsMap.get(propertyName);
            if (val == null) {
              val = "";
            }

            reqStrBuf.append("&");
            reqStrBuf.append(URLEncoder.encode(propertyName, "UTF-8"));
            reqStrBuf.append("=");
            reqStrBuf.append(URLEncoder.encode(val, "UTF-8"));
          }

          String urlString = epxServerBase + epxServerCreateTaskURL;
          URL url = new URL(urlString);
          URLConnection con = url.openConnection();
          con.setDoInput(true);
          con.setDoOutput(true);
          con.setUseCaches(false);
          con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

          // writeBytes keeps only the low byte of each char. The body is URL-encoded and therefore
          // ASCII, so no data is lost.
          DataOutputStream dataOutputStream = new DataOutputStream(con.getOutputStream());
          dataOutputStream.writeBytes(reqStrBuf.toString());
          reqStrBuf = null;
          dataOutputStream.flush();
          dataOutputStream.close();

          InputStream in = con.getInputStream();

          // Reply lines are joined without separators before JSON parsing; a reply that is not
          // JSON throws and ends up in errMsg.
          BufferedReader br = new BufferedReader(new InputStreamReader(in));
          lineStr = br.readLine();
          while (lineStr != null) {
            retBuf.append(lineStr);
            lineStr = br.readLine();
          }

          in.close();

          finalObj = new JSONObject(retBuf.toString());
          
          boolean isSessionError = false;
          // A reply without an epxSessionError boolean counts as no session error, and the loop
          // ends after that pass.
          try {
            isSessionError = finalObj.getBoolean("epxSessionError");
          } catch (Exception e) {
            
          }

          if (retry <= 0 || !isSessionError) {
            break;
          }
          String relog = logon(bs, webBaseUrl, epxServerBase, true);
          if (relog == null) {
            // If the new logon yields null, an error message is attached to the last reply and the
            // loop stops.
            finalObj.put("errorMsg", "Could not establish connection to EPX service");


            break;
          }
          epxSessionId = relog;
        } while (retry > 0);

      } catch (Exception ex) {
        errMsg = ex.getMessage();
      }
    }

    // On success the EPX JSON reply is returned as is; otherwise errorMsg is added to it, for
    // example {"errorMsg":"No task defined"} when the task is unknown.
    if (errMsg == null) {
      return finalObj.toString();
    }

    finalObj.put("errorMsg", errMsg);
    return finalObj.toString();
  }



  public String logon(Bsession bs, String fromAppSessionBaseURL, String epxServerBase,
      boolean isAdmin) {
    String urlString = epxServerBase + epxServerLoginURL;
    String userName = "";
    String errMsg = "";
    StringBuffer retBuf = new StringBuffer();


    // Admin logons use the login "system". Otherwise the session user's login is used, except that
    // "system" in any case is sent as "admin".
    if (isAdmin) {
      userName = "system"; // used admin login
    } else {
      // use the login of the session's user object.
      userName = bs.getBuser().getLogin();
      if (userName.equalsIgnoreCase("system")) {
        userName = "admin";
      }
    }




    try {
      // Posts username, gId, fromApp, the caller's base URL and the local session id as a
      // URL-encoded form to the EPX login path.
      StringBuffer reqStrBuf = new StringBuffer();
      reqStrBuf.append(URLEncoder.encode("username", "UTF-8"));
      reqStrBuf.append("=");
      reqStrBuf.append(URLEncoder.encode(userName, "UTF-8"));
      reqStrBuf.append("&");
      reqStrBuf.append(URLEncoder.encode("gId", "UTF-8"));
      reqStrBuf.append("=");
      reqStrBuf.append(URLEncoder.encode(epxServerGID, "UTF-8"));
      reqStrBuf.append("&");
      reqStrBuf.append(URLEncoder.encode("fromApp", "UTF-8"));
      reqStrBuf.append("=");
      reqStrBuf.append(URLEncoder.encode(epxServerfromApp, "UTF-8"));

      reqStrBuf.append("&");
      reqStrBuf.append(URLEncoder.encode("fromAppSessionBaseURL", "UTF-8"));
      reqStrBuf.append("=");
      reqStrBuf.append(URLEncoder.encode(fromAppSessionBaseURL, "UTF-8"));

      reqStrBuf.append("&");
      reqStrBuf.append(URLEncoder.encode("fromAppSessionId", "UTF-8"));
      reqStrBuf.append("=");
      reqStrBuf.append(URLEncoder.encode(bs.getSessionId().toString(), "UTF-8"));

      getLogger().info("Login url:" + urlString);

      URL url = new URL(urlString);
      URLConnection con = url.openConnection();
      con.setDoInput(true);
      con.setDoOutput(true);
      con.setUseCaches(false);
      con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

      DataOutputStream dataOutputStream = new DataOutputStream(con.getOutputStream());
      dataOutputStream.writeBytes(reqStrBuf.toString());
      reqStrBuf = null;
      dataOutputStream.flush();
      dataOutputStream.close();

      InputStream in = con.getInputStream();

      BufferedReader dataInputStream = new BufferedReader(new InputStreamReader(in));
      // The reply is joined into one string without line breaks, then searched for tagged values.
      String lineStr = dataInputStream.readLine();
      while (lineStr != null) {
        retBuf.append(lineStr);
        lineStr = dataInputStream.readLine();
      }
      errMsg = retBuf.toString();
      in.close();

      // The response is expected to contain <sessionid>, <statusCode> and <statusMsg> elements.
      String debugMsg = "";
      String epxsession = "";
      String statusCode = "";
      String statusMsg = "";

      try {
        debugMsg += "Logon Retrun Message:" + errMsg + ", \r\n";
        // The offsets 11 and 12 are the lengths of the opening tags "<sessionid>", "<statusMsg>"
        // and "<statusCode>". Example:
        // "<sessionid>abc</sessionid><statusCode>100</statusCode><statusMsg>OK</statusMsg>" gives
        // session "abc" and status "100". A missing tag makes substring throw, and the generic
        // unrecognized-results text is returned.
        int start = errMsg.indexOf("<sessionid>");
        int end = errMsg.indexOf("</sessionid>");
        int begin = start + 11;
        debugMsg += "sessionid = [string.substring(" + begin + "," + end + ")]=";
        epxsession = errMsg.substring(begin, end);
        debugMsg += epxsession + "\r\n";

        start = errMsg.indexOf("<statusCode>");
        end = errMsg.indexOf("</statusCode>");
        begin = start + 12;
        debugMsg += "statusCode = [string.substring(" + begin + "," + end + ")]=";
        statusCode = errMsg.substring(begin, end);
        debugMsg += statusCode + "\r\n";

        start = errMsg.indexOf("<statusMsg>");
        end = errMsg.indexOf("</statusMsg>");
        begin = start + 11;
        debugMsg += "statusMsg = [string.substring(" + begin + "," + end + ")]=";
        statusMsg = errMsg.substring(begin, end);
        debugMsg += statusMsg + "\r\n";

        // Only status "100" continues to return the session id. Any other status returns the
        // server's status message text in its place.
        if (statusCode != null && statusCode.equals("100")) {// status code 100
                                                             // indicates a
                                                             // successful logon
          ;
        } else {
          return statusMsg;
        }


        if (isAdmin) {
          return epxsession;
        } else {
          return epxsession;
        }
      } catch (Exception e) {
        getLogger().severe(e);
        getLogger().info(debugMsg);
        return "EPX Server returned unrecognized results";
      }
    } catch (Exception ex) {
      getLogger().severe(ex);
      return "Cannot connect to EPX server. Either EPX server is down or network is unavailable.";
    }
  }


  public static String initEpxServerBase() {
    String urlString = "";

    urlString = "http://" + epxServerHost + ":" + epxServerPort;

    if (epxServerPort == null || epxServerPort.length() == 0 || epxServerPort.equals("80")) {
      urlString = "http://" + epxServerHost;
    }

    return urlString;
  }


  /**
   * Updates the group order of a given user.
   *
   * @param userId
   * @param groupIdList
   * @param bs
   * @throws Exception
   */
  public void updateUserGroupOrder(Long userId, List<Long> groupIdList, Bsession bs)
      throws Exception {
    // A null list changes nothing. An empty list is still passed to storeUserGroup.
    if (groupIdList == null) {
      return;
    }
    Buser bObj = af_.getUser(userId, false, bs);
    if (bObj == null) {
      throw new ObjNotFoundException("User", userId);
    }

    List<Bgroup> groupList = new ArrayList<Bgroup>();

    // Group ids are resolved under the system session, not the caller's. An unknown id aborts
    // before anything is stored, and list order is kept as given.
    Bsession systemSession = DataAccessHelper.getSystemUserSession();
    for (Long groupId : groupIdList) {
      Bgroup group = af_.getGroup(groupId, false, systemSession);
      if (group == null) {
        throw new ObjNotFoundException("Group", groupId);
      }
      groupList.add(group);
    }

    af_.storeUserGroup(bObj, groupList, bs);

  }


  public HomeConfigDTO getHomeConfigByGroupId(Long groupId, String uiVersion, Bsession bs)
      throws Exception {
    // The group must exist. Its home config is fetched for the requested UI version and copied
    // with the true flag.
    Bgroup group = af_.getGroup(groupId, false, bs);
    if (group == null) {
      throw new ObjNotFoundException("Group", groupId);
    }
    BhomeConfig bObj = af_.getHomeConfig(null, group, bs, uiVersion);
    return ObjCopyUtil.copyObj(bObj, true);
  }




  /**
   * Changes only the impersonation indicator. With isPut, a new Buser carrying just the id, the
   * indicator and the creation fields is stored. Otherwise the loaded record is stored with the
   * new indicator. The facade store used here takes no group list.
   */
  public void updateUser(Long userId, Long impersonateInd, boolean isPut, Bsession bs)
      throws Exception {
    Buser oldObj = af_.getUser(userId, false, bs);
    if (oldObj == null) {
      throw new ObjNotFoundException("User", userId);
    }
    Buser bObj = null;
    if (isPut) {
      bObj = new Buser();
    } else {
      bObj = oldObj;
    }

    bObj.setUserId(userId);
    bObj.setImpersonateInd(impersonateInd);
    bObj.setCreatedBy(oldObj.getCreatedBy());
    bObj.setCreationDatetime(oldObj.getCreationDatetime());

    bObj = af_.storeUser(bObj, bs);

  }

  public List<UserNameDTO> getUserNameList(Bsession bs) throws Exception {
    List<UserNameDTO> userNameList = new ArrayList<UserNameDTO>();
    // Builds one DTO per entry of the facade's id-to-login map, in the map's key order; a null map
    // yields an empty list.
    OrderedHashMap<Long, String> userIdToNameMap = af_.getUserLoginMap(bs);
    if (userIdToNameMap == null) {
      return userNameList;
    }
    for (Long id : userIdToNameMap.keySet()) {
      UserNameDTO user = new UserNameDTO();
      user.setUserId(id);
      user.setLogin(userIdToNameMap.get(id));
      userNameList.add(user);
    }
    
    return userNameList;
  }


  /**
   * Updates the current login user's session setting.
   *
   * @param sessionSetting
   * @param bs
   * @throws Exception
   */

  public void updateCurrentSessionSetting(SessionSettingDTO sessionSetting, Bsession bs)
      throws Exception {
    // A null language id leaves the session untouched and stores nothing.
    if (sessionSetting.getLanguageId() != null) {

      boolean isSystemUser = DataAccessHelper.isSystemUser(bs.getBuser(), bs);

      Blanguage lang = null; 

      Logger.getLogger("userId from Bsession :" + bs.getBuser().getUserId());
      // System users choose from the facade's system language hash, and other users from
      // DataCacheManager's per-user hash. The id must appear in that set.
      if (isSystemUser) { 
        HashMap<Long, Blanguage> langHash = af_.getLanguageHashForSystemUser(bs);
        if (langHash != null) {
          lang = langHash.get(sessionSetting.getLanguageId());
        }
      } else {
        HashMap<Long, Blanguage> langHash = DataCacheManager.getUserLangHash(bs);

        if (langHash != null) {
          lang = langHash.get(sessionSetting.getLanguageId());
        }

      }

      // For the error text, the language is loaded under the system session, so an id outside the
      // user's set still shows its name. An unknown id shows "Invalid Language ID".
      if (lang == null) {
        Bsession systemSession = DataAccessHelper.getSystemUserSession();
        Blanguage thisLang = af_.getLanguage(sessionSetting.getLanguageId(),
            systemSession);
        String langName = "Invalid Language ID";
        if (thisLang != null) {
          langName = thisLang.getName();
        }

        throw new InvalidParamException(
            "Language " + langName + " is invalid for this user.");
      }

      // the default language is stored as a null session language.
      if (lang.getDefaultInd() != null && lang.getDefaultInd() == 1) {
        bs.setLanguage(null);
      } else {
        // A non-default language is stored by its extension, and the session is persisted after
        // either branch.
        bs.setLanguage(lang.getExtension());
      }


      sf_.storeSession(bs);

    }

  }
  
  
}
