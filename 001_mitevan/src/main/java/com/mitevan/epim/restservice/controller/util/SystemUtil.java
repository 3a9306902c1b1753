/*
 * Serves the system REST endpoints by turning request parameters into facade calls and facade
 * results into DTOs. Jobs are listed, deleted and patched through JobsFacade, configuration and
 * message bundles are read through envMgr, and migration maps and migration jobs go through
 * MigrationFacade. The system check runs each named check in its own try block, so one failing
 * part yields an ERROR row while the others still run. The EPX checks share a login helper and a
 * small HTTP helper. The migration methods all work from the MIGRATION_TYPES table, which fixes
 * both the labels clients send and the order of the maps returned to them.
 */
package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.RestConstants;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.EPXTaskDTO;
import com.mitevan.epim.restservice.model.JobHistoryDTO;
import com.mitevan.epim.restservice.model.LabelValueDTO;
import com.mitevan.epim.restservice.model.LanguageDTO;
import com.mitevan.epim.restservice.model.MigrateInLabelDTO;
import com.mitevan.epim.restservice.model.MigrateInObjDTO;
import com.mitevan.epim.restservice.model.MigrateOutLabelDTO;
import com.mitevan.epim.restservice.model.MigrateOutObjDTO;
import com.mitevan.epim.restservice.model.PagedArrayListDTO;
import com.mitevan.epim.restservice.model.ReportAttrFilterParamDTO;
import com.mitevan.epim.restservice.model.ReportLinkedContentParamDTO;
import com.mitevan.epim.restservice.model.ReportRepoStatusParamDTO;
import com.mitevan.epim.restservice.model.ServerPropertyDTO;
import com.mitevan.epim.restservice.model.SimpleListDTO;
import com.mitevan.epim.restservice.model.SystemStatusDTO;
import com.mitevan.epim.shared.crypto.CryptoHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.MigrationFacade;
import com.mitevan.epim.shared.facade.RemoteFacade;
import com.mitevan.epim.shared.facade.ReportFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.TransmissionOptionFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobAbort;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BmigrationObj;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtransmissionOption;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomSnapshotValueList;
import com.mitevan.epim.shared.model.extensions.JobHistoryObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.service.JobController;
import com.mitevan.epim.shared.util.DataCache;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.MigrationConstants;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.PagedArrayList;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.json.JSONObject;
import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

/**
 * Logic behind SystemController: jobs, transmissions, server and shared configuration, caches,
 * system checks, languages, messages, EPX tasks, migration and the home-page reports.
 */
public class SystemUtil extends BaseUtil {

	/**
	 * Each SystemUtil gets its own handles from getNewInstance for the first six facades, while
	 * FmtAttrManager and MigrationFacade come from getInstance; no other state is kept between
	 * calls.
	 */
	private AdminFacade af_ = AdminFacade.getNewInstance();
	private JobsFacade jf_ = JobsFacade.getNewInstance();
	private HistoryFacade hf_ = HistoryFacade.getNewInstance();
	private ReportFacade reportf_ = ReportFacade.getNewInstance();
	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	private RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();
	private FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	private MigrationFacade mf_ = MigrationFacade.getInstance();

	public SystemUtil() {
		super();
	}

	/**
	 * One page of jobs. The dates are in the input date format (server property InputDateFormat).
	 * abortInd true lists only aborted jobs.
	 */
	public PagedArrayListDTO<JobHistoryDTO> getJobList(ArrayList<Long> statusList, Long jobType, Long repositoryId,
			String startDate, String endDate, Long who, boolean abortInd, Long page, Long pageSize,
			String sortBy, boolean sortAsc, Bsession bs) throws Exception {
		// A null or empty date string leaves the bound null, and a non-empty one must match the
		// input date format or parse throws ParseException to the caller.
		Date start = null;
		if (startDate != null && startDate.length() != 0)
			start = ControllerUtil.getInputDateFormat().parse(startDate);
		Date end = null;
		if (endDate != null && endDate.length() != 0)
			end = ControllerUtil.getInputDateFormat().parse(endDate);

		// The boolean abortInd is passed on as 1L or 0L; the other filters, paging and sorting go
		// to the facade as given, and the page of JobHistoryObject is copied to DTOs with the
		// session.
		PagedArrayList<JobHistoryObject> jobList = jf_.getPagedJobList(statusList, jobType, repositoryId, start, end,
				who, abortInd ? 1L : 0L, page, pageSize, sortBy, sortAsc, bs);
		return ObjCopyUtil.copyObj(jobList, bs);
	}

	public void deleteJobList(List<Long> jobIdList, Bsession bs) throws Exception {
		// Jobs are loaded and deleted one at a time in list order, so when an id is not found the
		// jobs before it have already been deleted and the rest are left untouched.
		for (Long jobId : jobIdList) {
			Bjob job = jf_.getJob(jobId, bs);
			if (job == null)
				throw new ObjNotFoundException("Job", jobId);
			jf_.deleteJob(job, bs);
		}
	}

	/**
	 * ABORT sets the job's abort indicator (the running job checks it), END ends the job
	 * (status cancelled, no next run), RESTART puts it back in the queue (status new).
	 */
	public void patchJobList(List<Long> jobIdList, RestConstants.JobAction action, Bsession bs) throws Exception {
		// Each job is loaded and stored on its own, in list order; a missing job or a job without
		// an abort record stops the loop with an exception after the earlier jobs were already
		// stored.
		for (Long jobId : jobIdList) {
			Bjob job = jf_.getJob(jobId, bs);
			if (job == null)
				throw new ObjNotFoundException("Job", jobId);
			switch (action) {
			case ABORT:
				BjobAbort jobAbort = job.getBjobAbort();
				// Only a job that has a BjobAbort record can be aborted; the flag is set on that
				// record and stored with the job through storeJobAndValidationHistory, passing
				// null in place of a history.
				if (jobAbort == null)
					throw new InvalidParamException("Job " + jobId + " cannot be aborted.");
				jobAbort.setAbortInd(1L);
				jf_.storeJobAndValidationHistory(job, null, true, bs);
				break;
			case END:
				// Clearing the next execution time together with the cancel status is what this
				// action stores; RESTART only changes the status and leaves the next execution
				// time as it was.
				job.setStatus((long) EPIMConstants.JOB_STATUS_CANCEL);
				job.setNextExecutionTime(null);
				jf_.storeJob(job, bs);
				break;
			case RESTART:
				job.setStatus((long) EPIMConstants.JOB_STATUS_NEW);
				jf_.storeJob(job, bs);
				break;
			}
		}
	}

	/**
	 * Sends the job's file again; the error text of a failed send is thrown.
	 */
	public void transmissionFile(Long jobId, Long transmissionId, Bsession bs) throws Exception {
		// The facade reports a failed send as a non-null message rather than an exception, so it
		// is rethrown here as a plain Exception carrying that text.
		String errMsg = hf_.transmitFile(jobId, transmissionId, bs);
		if (errMsg != null)
			throw new Exception(errMsg);
	}

	/**
	 * @return the transmission options, label = name, id1 = option id.
	 */
	public List<LabelValueDTO> getTransmissionOptionList(Bsession bs) throws Exception {
		// A null option list from the facade gives an empty result rather than null; the third
		// LabelValueDTO value is always null here.
		List<LabelValueDTO> objList = new ArrayList<LabelValueDTO>();
		ArrayList<BtransmissionOption> options = TransmissionOptionFacade.getInstance().getTransmissionOptionList(bs);
		if (options != null) {
			for (BtransmissionOption option : options) {
				objList.add(new LabelValueDTO(option.getName(), option.getTransmissionOptionId(), null));
			}
		}
		return objList;
	}

	/**
	 * @return the names of the character sets this server supports.
	 */
	public List<String> getFileEncodingList(Bsession bs) throws Exception {
		// The keys of the JVM's available charset map, so the list is sorted by canonical name and
		// aliases are not included.
		return new ArrayList<String>(Charset.availableCharsets().keySet());
	}

	public List<ServerPropertyDTO> getServerPropertyList(String type, Bsession bs) throws Exception {
		// A null list from the facade gives an empty list; each property is copied to a DTO one by
		// one.
		List<ServerPropertyDTO> objList = new ArrayList<ServerPropertyDTO>();
		List<BserverProperty> bObjList = af_.getServerPropertyList(type, bs);
		if (bObjList != null) {
			for (BserverProperty bObj : bObjList) {
				objList.add(ObjCopyUtil.copyObj(bObj));
			}
		}
		return objList;
	}

	/**
	 * @return every configuration key (sharedConfig) with its current value.
	 */
	public HashMap<String, String> getConfigPropertyKeys() throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		// Each value is read again through getConfig for its key, so the map holds the values as
		// getConfig returns them at call time.
		for (String key : envMgr.getKeys()) {
			map.put(key, envMgr.getConfig(key));
		}
		return map;
	}

	/**
	 * @return the configuration keys starting with prefix, with their values.
	 */
	public HashMap<String, String> getConfigPropertyKeysWtihWildCard(String prefix) throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		// The match is a case-sensitive prefix test; an empty prefix returns every key, like
		// getConfigPropertyKeys.
		for (String key : envMgr.getKeys()) {
			if (key.startsWith(prefix))
				map.put(key, envMgr.getConfig(key));
		}
		return map;
	}

	/**
	 * @return the values of the named configuration keys (null for an unknown key).
	 */
	public HashMap<String, String> getConfigPropertyMap(List<String> configNames, Bsession bs) throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		// Names are looked up as given, so a repeated name gives one entry and an unknown name
		// maps to null rather than being left out.
		for (String key : configNames) {
			map.put(key, envMgr.getConfig(key));
		}
		return map;
	}

	/**
	 * Clears the data cache of this web application.
	 */
	public void clearWebCache(Bsession bs) throws Exception {
		DataCache.clearCache(bs);
	}

	/**
	 * Clears the data cache of the EJB (job) servers.
	 */
	public void clearEjbCache(Bsession bs) throws Exception {
		RemoteFacade.clearRemoteCache(bs);
	}

	/**
	 * Checks each part from what its settings name: EPIM_TOMCAT (this web application),
	 * EPIM_DATABASE (a connection from the pool), EPIM_JBOSS_CONTROLLER (the job controller of this
	 * server has started), EPIM_JBOSS_WORKER (a naming lookup of the JMS connection factory at
	 * jboss.context.url), EPIM_JOB_MONITOR (the job list is read), EPIM_TOMCAT_FILE_SYSTEM (the
	 * upload directory), EPIM_JBOSS_CONTROLLER_FILE_SYSTEM (the folders the jobs write to),
	 * EPX_TOMCAT (the workflow server at epx.server.host and epx.server.port answers), EPX_JBOSS (a
	 * login there as epxUserName / epxPassword), EPX_BIC_MANAGER (a work item of the process flow
	 * epxProcessFlowName, from its start to its end activity, through the connection
	 * AdminUtil.createWorkItem uses) and ENABLE_WEB (fromApp.enable.baseUrl answers). No setting
	 * names the workflow server's file system, so EPX_FILE_SYSTEM is answered as not checked.
	 */
	public List<SystemStatusDTO> getSystemStatusList(List<String> systemCheckList, Map<String, String> epxInfo,
			Bsession bs) throws Exception {
		// A null epxInfo is replaced by an empty map, so every EPX value then falls back to the
		// default passed to epxValue.
		if (epxInfo == null)
			epxInfo = new HashMap<String, String>();
		String epxUser = epxValue(epxInfo, "epxUserName", "admin");
		String epxPassword = epxValue(epxInfo, "epxPassword", "admin");
		String epxBase = "http://" + envMgr.getConfig("epx.server.host") + ":" + envMgr.getConfig("epx.server.port");
		List<SystemStatusDTO> objList = new ArrayList<SystemStatusDTO>();
		for (String check : systemCheckList) {
			// Each check starts as OK and only code that finds a problem changes it; EPIM_TOMCAT
			// therefore stays OK with no message.
			SystemStatusDTO status = new SystemStatusDTO();
			status.setName(check);
			status.setStatus("OK");
			try {
				// Check names are compared ignoring case, and a name that matches none of the
				// branches falls through to the UNKNOWN row at the end.
				if (check.equalsIgnoreCase("EPIM_TOMCAT")) {
					// this request is served by it
				} else if (check.equalsIgnoreCase("EPIM_DATABASE")) {
					// closeIfLocal runs in finally so the connection is handed back even when
					// isValid throws; isValid waits at most 10 seconds, and a null connection
					// counts as ERROR.
					CustomDbConnection customConnection = new CustomDbConnection();
					try {
						Connection conn = customConnection.getConnection();
						status.setStatus(conn != null && conn.isValid(10) ? "OK" : "ERROR");
					} finally {
						customConnection.closeIfLocal();
					}
				} else if (check.equalsIgnoreCase("EPIM_JBOSS_CONTROLLER")) {
					if (!JobController.hasJobControllerInitialized()) {
						status.setStatus("ERROR");
						status.setMessage("The job controller has not started.");
					}
				} else if (check.equalsIgnoreCase("EPIM_JBOSS_WORKER")) {
					// The vendor value prefixes the property keys, so a vendor of jboss reads
					// jboss.context.url, jboss.context.username and jboss.context.pw; the password
					// property is decoded with CryptoHelper before it is passed as the
					// credentials.
					String vendor = envMgr.getConfigProperty("appserver.vendor");
					String url = envMgr.getConfigProperty(vendor + ".context.url");
					Hashtable<String, String> env = new Hashtable<String, String>();
					env.put(Context.INITIAL_CONTEXT_FACTORY, "org.jboss.naming.remote.client.InitialContextFactory");
					env.put(Context.PROVIDER_URL, "http-remoting://" + url);
					env.put(Context.SECURITY_PRINCIPAL, envMgr.getConfigProperty(vendor + ".context.username"));
					env.put(Context.SECURITY_CREDENTIALS, CryptoHelper.getInstance().decodeUsingSecretKey(envMgr.getConfigProperty(vendor + ".context.pw")));
					// The context is closed in finally whether or not the lookup of
					// jms/RemoteConnectionFactory succeeds; a failed lookup throws
					// NamingException, which the outer catch turns into ERROR.
					InitialContext context = new InitialContext(env);
					try {
						context.lookup("jms/RemoteConnectionFactory");
					} finally {
						context.close();
					}
					status.setMessage(url);
				} else if (check.equalsIgnoreCase("EPIM_JOB_MONITOR")) {
					// Page 1 with a page size of 1 and no filters is enough to read the total row
					// count, which becomes the message, for example 42 jobs.
					status.setMessage(jf_.getPagedJobList(null, null, null, null, null, null, 0L, 1L, 1L, null, false, bs).getTotalRows() + " jobs");
				} else if (check.equalsIgnoreCase("EPIM_TOMCAT_FILE_SYSTEM")) {
					// java.io.tmpdir is passed as the fallback value when the upload directory
					// setting is absent.
					checkDirectories(status, envMgr.getConfig("temp.file.base.directory.upload", System.getProperty("java.io.tmpdir")));
				} else if (check.equalsIgnoreCase("EPIM_JBOSS_CONTROLLER_FILE_SYSTEM")) {
					// All five job output and log folders must be writable directories; the first
					// that is not ends the check with its path in the message.
					checkDirectories(status, envMgr.getConfig("export.output.path"), envMgr.getConfig("export.log.path"),
							envMgr.getConfig("syncIn.output.path"), envMgr.getConfig("syncIn.log.path"), envMgr.getConfig("publish.output.path"));
				} else if (check.equalsIgnoreCase("EPX_TOMCAT")) {
					// Any HTTP status that comes back counts as OK, and the code is only shown in
					// the message; only a connection failure or timeout turns into ERROR through
					// the catch.
					status.setMessage(epxBase + " HTTP " + httpCall(epxBase + "/", null, null));
				} else if (check.equalsIgnoreCase("EPX_JBOSS") || check.equalsIgnoreCase("EPX_BIC_MANAGER")) {
					// Both EPX checks log in first; when the login fails epxLogon has already set
					// ERROR and the message, so the work item step is skipped.
					String epxSessionId = epxLogon(epxBase, epxUser, epxPassword, status);
					if (epxSessionId != null && check.equalsIgnoreCase("EPX_BIC_MANAGER")) {
						// Every form value is URL-encoded as UTF-8; the flow name and the start
						// and end activities fall back to their defaults when epxInfo lacks them,
						// and the current date in the work item name keeps each check's item name
						// distinct.
						StringBuilder form = new StringBuilder("sessionid=").append(URLEncoder.encode(epxSessionId, "UTF-8"))
								.append("&tm_applicationtype=TM&tm_clienttype=portlet&tm_fromApp=epim")
								.append("&tm_flowname=").append(URLEncoder.encode(epxValue(epxInfo, "epxProcessFlowName", "Ping-Enable"), "UTF-8"))
								.append("&tm_startingpoint=").append(URLEncoder.encode(epxValue(epxInfo, "epxProcessFlowStartActivity", "Start"), "UTF-8"))
								.append("&tm_endingpoint=").append(URLEncoder.encode(epxValue(epxInfo, "epxProcessFlowEndActivity", "End"), "UTF-8"))
								.append("&tm_workitemname=").append(URLEncoder.encode("System check " + new Date(), "UTF-8"))
								.append("&tm_workitemdescription=").append(URLEncoder.encode("System check", "UTF-8"));
						StringBuffer reply = new StringBuffer();
						httpCall(epxBase + envMgr.getConfig("epx.server.create.task.url", "/tm/html/tm.edss"), form.toString(), reply);
						// The reply is parsed as one JSON object; a reply that is not JSON makes
						// the constructor throw, which the outer catch reports as ERROR.
						JSONObject result = new JSONObject(reply.toString());
						// Either an errorMsg key or a true epxSessionError flag marks failure; in
						// the second case without errorMsg the message reads Session error.
						if (result.has("errorMsg") || result.optBoolean("epxSessionError")) {
							status.setStatus("ERROR");
							status.setMessage(result.optString("errorMsg", "Session error"));
						} else {
							status.setMessage(result.toString());
						}
					}
				} else if (check.equalsIgnoreCase("ENABLE_WEB")) {
					// The configured base URL is requested with a GET, and as with EPX_TOMCAT any
					// returned status is reported as OK with the code in the message.
					String url = envMgr.getConfig("fromApp.enable.baseUrl");
					status.setMessage(url + " HTTP " + httpCall(url, null, null));
				} else {
					status.setStatus("UNKNOWN");
					status.setMessage("Not checked by this server.");
				}
			} catch (Exception e) {
				// The exception's toString, class name plus message, becomes the row message, so
				// one failing check never stops the rest of the list.
				status.setStatus("ERROR");
				status.setMessage(e.toString());
			}
			objList.add(status);
		}
		return objList;
	}

	private static String epxValue(Map<String, String> epxInfo, String key, String defaultValue) {
		// A null or empty value both count as absent, so an empty field sent by the client still
		// gets the default.
		String value = epxInfo.get(key);
		return (value == null || value.length() == 0) ? defaultValue : value;
	}

	/** OK with the free space when each directory is writable, otherwise ERROR naming the first that is not. */
	private static void checkDirectories(SystemStatusDTO status, String... dirs) {
		// For two writable folders a and b the message reads a free bytes: N, b free bytes: M,
		// with the usable space taken from File.getUsableSpace.
		StringBuilder msg = new StringBuilder();
		for (String dirName : dirs) {
			File dir = new File(dirName);
			// A null directory name makes the File constructor throw NullPointerException, which
			// reaches the caller's catch and is reported as ERROR.
			if (!dir.isDirectory() || !dir.canWrite()) {
				status.setStatus("ERROR");
				status.setMessage(dir.getPath() + " is not a writable directory");
				// Returning here drops the free-space text gathered for earlier folders, so an
				// ERROR message names only the failing one.
				return;
			}
			msg.append(msg.length() == 0 ? "" : ", ").append(dir.getPath()).append(" free bytes: ").append(dir.getUsableSpace());
		}
		status.setMessage(msg.toString());
	}

	/** The workflow server's session id of a login as the user, as AdminUtil.logon reads it (status code 100); null and ERROR otherwise. */
	private String epxLogon(String epxBase, String user, String password, SystemStatusDTO status) throws Exception {
		// The gId and fromApp settings fall back to an empty string and epim when absent; every
		// field is URL-encoded as UTF-8.
		String form = "username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")
				+ "&gId=" + URLEncoder.encode(envMgr.getConfig("epx.server.gId", ""), "UTF-8")
				+ "&fromApp=" + URLEncoder.encode(envMgr.getConfig("epx.server.fromApp", "epim"), "UTF-8");
		StringBuffer reply = new StringBuffer();
		httpCall(epxBase + envMgr.getConfig("epx.server.login.url", "/tm/apps/enable/epxLogin.jsp"), form, reply);
		String r = reply.toString();
		// The reply is read as text rather than parsed as XML. The 12 skipped characters are the
		// length of the statusCode start tag, so a reply containing
		// <statusCode>100</statusCode><sessionid>abc</sessionid> returns abc, the 11 skipped after
		// the sessionid start tag being that tag's length.
		int code = r.indexOf("<statusCode>");
		if (code >= 0 && r.startsWith("100", code + 12) && r.indexOf("<sessionid>") >= 0) {
			status.setMessage("Logged in as " + user);
			return r.substring(r.indexOf("<sessionid>") + 11, r.indexOf("</sessionid>"));
		}
		// Any other reply sets ERROR; when it has a statusMsg element the text between its tags,
		// again skipping the 11-character start tag, becomes the message, otherwise the whole
		// reply is shown.
		int msg = r.indexOf("<statusMsg>");
		status.setStatus("ERROR");
		status.setMessage(msg >= 0 ? r.substring(msg + 11, r.indexOf("</statusMsg>")) : "Unrecognized reply: " + r);
		return null;
	}

	/** GET (form null) or form POST; the HTTP status, the body read into reply when given. */
	private static int httpCall(String url, String form, StringBuffer reply) throws Exception {
		// The connection waits at most 10 seconds to connect and 30 seconds for each read.
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(10000);
		con.setReadTimeout(30000);
		if (form != null) {
			// Enabling output and writing the body makes HttpURLConnection send a POST; without a
			// form the request stays a GET.
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = con.getOutputStream()) {
				out.write(form.getBytes("UTF-8"));
			}
		}
		// getResponseCode sends the request and reads the status line; for a 4xx or 5xx status
		// getInputStream then throws IOException, which reaches the caller's catch.
		int code = con.getResponseCode();
		if (reply != null) {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"))) {
				// Lines are appended without their line breaks, so the reply is one string that
				// the callers search or parse as a whole.
				for (String line = in.readLine(); line != null; line = in.readLine())
					reply.append(line);
			}
		}
		con.disconnect();
		return code;
	}

	public JobHistoryDTO getJobHistoryByJobId(Long jobId, Bsession bs) throws Exception {
		// The history is looked up by the job id, and a missing history is reported with that id.
		BjobHistory bObj = hf_.getJobHistory(jobId, bs);
		if (bObj == null)
			throw new ObjNotFoundException("Job history", jobId);
		return ObjCopyUtil.copyObj(bObj);
	}

	/**
	 * Stores the language's new values. With replace (PUT) the group list is replaced by the
	 * given one, an absent list meaning no groups.
	 */
	public void updateLanguage(Long languageId, LanguageDTO languageParam, boolean replace, Bsession bs) throws Exception {
		Blanguage bObj = af_.getLanguage(languageId, bs);
		if (bObj == null)
			throw new ObjNotFoundException("Language", languageId);
		// The DTO values are copied onto the loaded language, then the id from the request path is
		// set again so an id in the body never changes which language is stored.
		DtoCopyUtil.copyObj(languageParam, bObj, bs);
		bObj.setLanguageId(languageId);
		// Each group id is loaded with getGroup in the given order, the result added as returned.
		List<Bgroup> bgroups = new ArrayList<Bgroup>();
		if (languageParam.getBgroupIds() != null) {
			for (Long groupId : languageParam.getBgroupIds()) {
				bgroups.add(af_.getGroup(groupId, false, bs));
			}
		}
		// A PUT always passes the group list, which is empty when no ids were sent; a PATCH passes
		// it only when ids were sent, otherwise the two-argument store is used.
		if (replace || languageParam.getBgroupIds() != null)
			af_.storeLanguage(bObj, bgroups, bs);
		else
			af_.storeLanguage(bObj, bs);
	}

	/**
	 * @return the message texts of the language (its extension names the bundle), or of the
	 *         caller's session language when languageId is null.
	 */
	public HashMap<String, String> getLanguagesMessages(Long languageId, Bsession bs) throws Exception {
		// The session language is the default extension; a given languageId replaces it with that
		// language's extension, or throws when the language does not exist.
		String ext = bs.getLanguage();
		if (languageId != null) {
			Blanguage lang = af_.getLanguage(languageId, bs);
			if (lang == null)
				throw new ObjNotFoundException("Language", languageId);
			ext = lang.getExtension();
		}
		ResourceBundle bundle = envMgr.getMessagesByLanguage(ext, false);
		HashMap<String, String> map = new HashMap<String, String>();
		// A null bundle yields an empty map; otherwise every key the bundle returns is copied with
		// its string value.
		if (bundle != null) {
			for (Enumeration<String> keys = bundle.getKeys(); keys.hasMoreElements();) {
				String key = keys.nextElement();
				map.put(key, bundle.getString(key));
			}
		}
		return map;
	}

	public static OrderedHashMap<String, EPXTaskDTO> getEpxTaskList() throws Exception {
		// Delegates to AdminUtil, which builds the task list.
		return AdminUtil.getEpxTaskList();
	}

	public String createWorkItem(Bsession bs, String taskId) throws Exception {
		// A new AdminUtil is made for each call and does the work.
		return new AdminUtil().createWorkItem(bs, taskId);
	}

	/**
	 * The object types of the migration maps: the label of the REST map, the object type of
	 * MigrationFacade and, for code sets, taxonomies and hierarchies, the object type of their
	 * group (groupInd true). Types come before the code sets and profiles that use them.
	 */
	private static final String[][] MIGRATION_TYPES = {
			{ "Users", "Buser", null }, { "Groups", "Bgroup", null }, { "Data Source", "BrmtDsn", null },
			{ "Sequences", "BtradingPartner", null }, { "Code Sets", "BcodeSet", "BcodeSetType" },
			{ "Taxonomies", "Taxonomy", "TaxonomyType" }, { "Hierarchies", "Hierarchy", "HierarchyType" },
			{ "Profiles", "Bprofile", null }, { "Association Groups", "BassocGroup", null },
			{ "Transmission Options", "BtransmissionOption", null }, { "Attribute Security Filters", "BattrSecurityFilter", null },
			{ "Record Security Filters", "BitemSecurityFilter", null }, { "File Definitions", "BfileDefinition", null },
			{ "Repository Folders", "BrepositoryGroup", null }, { "Repositories", "BmasterRepository", null },
			{ "Export Template Folders", "BpubContextGroup", null }, { "Export Templates", "BpubContext", null },
			{ "Style Map Folders", "BstyleMapGroup", null }, { "Style Maps", "BstyleMap", null },
			{ "Home Configs", "BhomeConfig", null }, { "Import Templates", "BimportConfig", null } };

	/**
	 * The label must match the first column exactly, case included; an unknown label is rejected
	 * with InvalidParamException before any job is stored.
	 */
	private static String[] migrationType(String label) throws Exception {
		for (String[] type : MIGRATION_TYPES) {
			if (type[0].equals(label))
				return type;
		}
		throw new InvalidParamException("Unknown object type " + label);
	}

	/** The entry of list with the object id, or ObjNotFoundException. */
	private static BmigrationObj migrationObj(List<BmigrationObj> list, String label, Long id) throws Exception {
		// A null list or an id not found gives ObjNotFoundException naming the label; entries with
		// a null object id are skipped, and the first matching entry is returned.
		if (list != null) {
			for (BmigrationObj obj : list) {
				if (obj.getObjectId() != null && obj.getObjectId().equals(id))
					return obj;
			}
		}
		throw new ObjNotFoundException(label, id);
	}

	/**
	 * Stores a migration job (type 11 out, 4 in) with its objects; the job XML names the zip and
	 * specification files as JobsFacade.migrateOut and migrateIn read them.
	 */
	private Long storeMigrationJob(String jobTypeCode, ArrayList<BmigrationObj> objList, String zipFileName,
			String specFileName, Bsession bs) throws Exception {
		// One timestamp is used for the job's next execution time, start time and history date, so
		// all three hold the same instant.
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		Bjob job = new Bjob();
		job.setNextExecutionTime(ts);
		job.setJobTypeCode(jobTypeCode);
		job.setStatus(new Long(EPIMConstants.JOB_STATUS_NEW));
		job.setAutoExecuteInd(new Long(0));
		job.setUserId(bs.getBuser().getUserId());
		job.setBatchInd(new Long(0));
		job.setStartTime(ts);
		// The job's additional XML is a single Item element with the zip file name and the
		// specification file name as children, a null specification name being written as empty
		// text.
		Element item = new Element("Item");
		item.addContent(new Element(MigrationConstants.ZIP_FILE_STR).setText(zipFileName));
		item.addContent(new Element(MigrationConstants.MSF_FILE_STR).setText(specFileName == null ? "" : specFileName));
		job.setAdditionalXmlData(new XMLOutputter().outputString(item));

		BjobHistory history = new BjobHistory();
		history.setJobDate(ts);
		history.setUserLogin(bs.getBuser().getLogin());
		history.setUserId(bs.getBuser().getUserId());
		history.setStatus(EPIMConstants.MIGRATION_JOB_QUEUE);
		history.setLogfile(" ");
		history.setProcessingCount(new Long(0));
		// The history's total item count is the number of selected objects, and it starts with
		// zero processed and zero errors under the migration queue status.
		history.setTotalItems(new Long(objList.size()));
		history.setNumItemErrors(new Long(0));
		history.setJobTypeCode(jobTypeCode);
		// Job, history and objects are handed to the facade in one call; the job id is read from
		// the same Bjob object after that call returns.
		jf_.storeJobAndMigrationHistory(job, history, objList, bs);
		return job.getJobId();
	}

	public LinkedHashMap<String, List<MigrateOutLabelDTO>> getMigrateOutObjectMap(Bsession bs) throws Exception {
		// The map is keyed by object type from the second and third columns of MIGRATION_TYPES.
		HashMap<String, ArrayList<BmigrationObj>> outMap = mf_.getMigrationOutHashMap(null, bs);
		LinkedHashMap<String, List<MigrateOutLabelDTO>> map = new LinkedHashMap<String, List<MigrateOutLabelDTO>>();
		for (String[] type : MIGRATION_TYPES) {
			List<MigrateOutLabelDTO> objList = new ArrayList<MigrateOutLabelDTO>();
			// For types with a group column the loop runs i = 2 then i = 1, so for Code Sets the
			// BcodeSetType entries come first with groupInd true and then the BcodeSet entries
			// with groupInd false; other types run only i = 1.
			for (int i = type[2] == null ? 1 : 2; i > 0; i--) {
				List<BmigrationObj> list = outMap.get(type[i]);
				for (int j = 0; list != null && j < list.size(); j++) {
					MigrateOutLabelDTO dto = new MigrateOutLabelDTO();
					dto.setId(list.get(j).getObjectId());
					dto.setLabel(list.get(j).getObjectName());
					dto.setGroupInd(i == 2);
					objList.add(dto);
				}
			}
			// Every label gets an entry, an empty list when nothing of that type exists, and the
			// LinkedHashMap keeps the table's order.
			map.put(type[0], objList);
		}
		return map;
	}

	public Long migrateOut(HashMap<String, List<MigrateOutObjDTO>> migrateObjMap, String zipFileName,
			String specFileName, Bsession bs) throws Exception {
		// A null or empty selection stores no job and returns null.
		if (migrateObjMap == null || migrateObjMap.isEmpty())
			return null;
		// Selected objects are taken from a freshly read out map rather than built from the DTOs,
		// so an id the server no longer has fails the call before the job is stored.
		HashMap<String, ArrayList<BmigrationObj>> outMap = mf_.getMigrationOutHashMap(null, bs);
		ArrayList<BmigrationObj> objList = new ArrayList<BmigrationObj>();
		for (Map.Entry<String, List<MigrateOutObjDTO>> entry : migrateObjMap.entrySet()) {
			String[] type = migrationType(entry.getKey());
			for (MigrateOutObjDTO dto : entry.getValue()) {
				// groupInd picks the group column only for types that have one; for other types it
				// is ignored and the main type is used.
				String objectType = dto.isGroupInd() && type[2] != null ? type[2] : type[1];
				BmigrationObj obj = migrationObj(outMap.get(objectType), entry.getKey(), dto.getId());
				// Every selected object is stored with an include flag of 1.
				obj.setIncludeFlag(new Long(1));
				objList.add(obj);
			}
		}
		return storeMigrationJob("11", objList, zipFileName, specFileName, bs);
	}

	/**
	 * @return the names of the .zip files in the migration folder (epim.migration.path).
	 */
	public List<String> getMigrationInZipFileList(Bsession bs) throws Exception {
		// A null list from the facade becomes an empty list.
		List<String> objList = mf_.listMigrationFilesOnServer(bs);
		return objList == null ? new ArrayList<String>() : objList;
	}

	/**
	 * @return the names of the migration specification files in the migration folder.
	 */
	public List<String> getMigrationInMsfFileList(Bsession bs) throws Exception {
		// A null list from the facade becomes an empty list.
		List<String> objList = mf_.listMigrationSpecificationFilesOnServer(bs);
		return objList == null ? new ArrayList<String>() : objList;
	}

	/**
	 * The objects of the zip file (or of the specification file when one is named); existInd
	 * tells whether an object of that type and name is stored here.
	 */
	public LinkedHashMap<String, List<MigrateInLabelDTO>> getMigrateInObjectMap(String zipFileName, String mfsFileName,
			Bsession bs) throws Exception {
		// The in map describes the chosen files, and the out map the objects stored here, which
		// are used only for the name comparison below.
		HashMap<String, ArrayList<BmigrationObj>> inMap = mf_.getMigrationInHashMap(zipFileName, mfsFileName, bs);
		HashMap<String, ArrayList<BmigrationObj>> outMap = mf_.getMigrationOutHashMap(null, bs);
		LinkedHashMap<String, List<MigrateInLabelDTO>> map = new LinkedHashMap<String, List<MigrateInLabelDTO>>();
		for (String[] type : MIGRATION_TYPES) {
			List<MigrateInLabelDTO> objList = new ArrayList<MigrateInLabelDTO>();
			// As in getMigrateOutObjectMap, group entries come before their members for types with
			// a group column, and every label gets a list.
			for (int i = type[2] == null ? 1 : 2; i > 0; i--) {
				List<BmigrationObj> list = inMap.get(type[i]);
				for (int j = 0; list != null && j < list.size(); j++) {
					MigrateInLabelDTO dto = new MigrateInLabelDTO();
					dto.setId(list.get(j).getObjectId());
					dto.setLabel(list.get(j).getObjectName());
					dto.setGroupInd(i == 2);
					// An object counts as existing when any stored object of the same type has
					// exactly the same name; ids are not compared, and several matches still give
					// a single true.
					List<BmigrationObj> stored = outMap.get(type[i]);
					for (int k = 0; stored != null && k < stored.size(); k++) {
						if (stored.get(k).getObjectName() != null && stored.get(k).getObjectName().equals(dto.getLabel()))
							dto.setExistInd(true);
					}
					objList.add(dto);
				}
			}
			map.put(type[0], objList);
		}
		return map;
	}

	public Long migrateIn(HashMap<String, List<MigrateInObjDTO>> migrateObjMap, String zipFileName,
			String specFileName, Bsession bs) throws Exception {
		// A null or empty selection stores no job and returns null.
		if (migrateObjMap == null || migrateObjMap.isEmpty())
			return null;
		// The objects come from the same zip and specification files that the job XML will name,
		// so the ids in the DTOs must be ids from that map.
		HashMap<String, ArrayList<BmigrationObj>> inMap = mf_.getMigrationInHashMap(zipFileName, specFileName, bs);
		ArrayList<BmigrationObj> objList = new ArrayList<BmigrationObj>();
		for (Map.Entry<String, List<MigrateInObjDTO>> entry : migrateObjMap.entrySet()) {
			String[] type = migrationType(entry.getKey());
			for (MigrateInObjDTO dto : entry.getValue()) {
				String objectType = dto.isGroupInd() && type[2] != null ? type[2] : type[1];
				BmigrationObj obj = migrationObj(inMap.get(objectType), entry.getKey(), dto.getId());
				// The id the entry carried in the read map is cleared, and the include and
				// conflict flags come from the client's choices for that object.
				obj.setMigrationObjId(null);
				obj.setIncludeFlag(dto.getIncludeFlag());
				obj.setConflictResFlag(dto.getConflictResFlag());
				objList.add(obj);
			}
		}
		return storeMigrationJob("4", objList, zipFileName, specFileName, bs);
	}

	/**
	 * Report types: ValidationLevelStatus and ErrorStatus (the repository status report).
	 */
	public OrderedHashMap<String, ArrayList<ArrayList<String>>> getReportForRepositoryStatus(
			ReportRepoStatusParamDTO paramDTO, Bsession bs) throws Exception {
		// A null report type is rejected before any report is built; the type is compared ignoring
		// case.
		if (paramDTO.getReportType() == null)
			throw new InvalidParamException("Unknown report type");
		if (paramDTO.getReportType().equalsIgnoreCase("ValidationLevelStatus"))
			return reportf_.getRepositoryValidationLevelStatusReport(paramDTO.getRepositoryId(),
					paramDTO.getSearchConfigId(), paramDTO.getSavedSetId(), bs);
		// ErrorStatus passes null as the third argument of getRepositoryStatusReport.
		if (paramDTO.getReportType().equalsIgnoreCase("ErrorStatus"))
			return reportf_.getRepositoryStatusReport(paramDTO.getRepositoryId(), paramDTO.getSearchConfigId(), null,
					paramDTO.getSavedSetId(), bs);
		throw new InvalidParamException("Unknown report type " + paramDTO.getReportType());
	}

	public ArrayList<ArrayList<String>> getReportForLinkedContent(ReportLinkedContentParamDTO paramDTO, Bsession bs)
			throws Exception {
		// The link report takes the repository, link, maximum count, search configuration and
		// saved set straight from the parameters.
		return reportf_.getRepoLinkReport(paramDTO.getRepositoryId(), paramDTO.getLinkId(),
				paramDTO.getMaxCount().intValue(), paramDTO.getSearchConfigId(), paramDTO.getSavedSetId(), bs);
	}

	/**
	 * The values of one attribute in the repository with their counts, at most maxCount of them.
	 */
	public SimpleListDTO getReportForAttrFilter(ReportAttrFilterParamDTO paramDTO, Bsession bs) throws Exception {
		// The repository and the attribute are both checked for existence before the value list is
		// read.
		MasterRepositoryObject repo = rf_.getMasterRepository(paramDTO.getRepositoryId(), bs);
		if (repo == null)
			throw new ObjNotFoundException("Repository", paramDTO.getRepositoryId());
		BformatAttr formatAttr = fmtAttrManager.getFormatAttrObj(paramDTO.getAttibuteId());
		if (formatAttr == null)
			throw new ObjNotFoundException("Attribute", paramDTO.getAttibuteId());
		BtextSearchConfig advSearchTsc = null;
		// A null or zero search configuration id means no search configuration is used.
		if (paramDTO.getSearchConfigId() != null && paramDTO.getSearchConfigId().intValue() != 0) {
			advSearchTsc = rf_.getTextSearchConfigById(paramDTO.getSearchConfigId(), bs);
		}
		// A null maxCount reads up to Integer.MAX_VALUE rows from row 0, so all values are
		// returned.
		int endRow = paramDTO.getMaxCount() == null ? Integer.MAX_VALUE : paramDTO.getMaxCount().intValue();
		CustomSnapshotValueList bObj = rdf_.getSnapshotValueList(repo.getMasterRepository(), formatAttr, 0, endRow,
				advSearchTsc, paramDTO.getSavedSetId(), bs, true, null);
		return ObjCopyUtil.copyObj(bObj);
	}

	public PagedArrayListDTO<ServerPropertyDTO> getPagedSharedConfigList(long page, long pageSize, String configName,
			Bsession bs) throws Exception {
		// Only properties of the shared configuration type are listed, filtered by configName as
		// the facade applies it.
		List<String> types = new ArrayList<String>();
		types.add(EPIMConstants.SERVER_PROPERTY_TYPE_SHARED_CONFIG);
		List<ServerPropertyDTO> rows = af_.getPagedSharedConfigList(bs, types, configName, page, pageSize);
		PagedArrayListDTO<ServerPropertyDTO> obj = new PagedArrayListDTO<ServerPropertyDTO>();
		obj.setObjList(new ArrayList<ServerPropertyDTO>(rows));
		obj.setCurrentPage(page);
		obj.setRowsPerPage(pageSize);
		long total = af_.getSharedConfigListTotalCount(bs, types, configName);
		obj.setTotalRows(total);
		// Total pages rounds up: 45 rows at 20 per page gives (45 + 19) / 20 = 3 pages, and 0 rows
		// gives 0 pages.
		obj.setTotalPages((total + pageSize - 1) / pageSize);
		return obj;
	}
}
