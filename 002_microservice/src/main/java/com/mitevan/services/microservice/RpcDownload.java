/*
 * Resolves a download request to a file on disk and answers with a link to it. processRequest
 * reads fileType and fileName from the JSON body and rejects names that are absolute or climb
 * above their base, using isRelativeFileName. It then picks a base directory for the fileType from
 * static fields loaded once at class initialization, and appends the name to that directory. When
 * the resulting file exists, the reply carries a relative link naming the file, the type and the
 * first configured slave; otherwise the status is Failed with a message. Every outcome is wrapped
 * in the same response envelope with HTTP status 200.
 */
package com.mitevan.services.microservice;

import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.services.common.ServicesProperties;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Handles one RPC by overriding processRequest from RpcBase. It has no instance fields, so
 * everything beyond the request arguments comes from the static configuration below.
 */
public class RpcDownload extends RpcBase {
    //
    // Config properties
    //
    private static ServicesProperties servicesProperties = ServicesProperties.getInstance();
    private static String hostName                  =  servicesProperties.getConfig("enable2020.serverName", "enable2020.serverName not defined");

    //
    // Load up paths from the environment manager
    //
    private static EnvironmentManager envMgr                = EnvironmentManager.getInstance();
    /**
     * Each directory string is resolved once, when the class is initialized, from the environment
     * configuration and passed through FileUtility.getValidPathString. processRequest concatenates
     * these strings directly with the requested file name and adds no separator of its own.
     * Several fields read the same key, so different file types can share one directory.
     */
    private static String customJobLogDirectory             = FileUtility.getValidPathString(envMgr.getConfig("custom.log.path"));
    private static String updateAllLogDirectory             = FileUtility.getValidPathString(envMgr.getConfig("syncIn.output.path"));
    private static String replaceAllLogDirectory            = FileUtility.getValidPathString(envMgr.getConfig("syncIn.output.path"));  // repopromote use the syncIn dir
    private static String withdrawLogDirectory              = FileUtility.getValidPathString(envMgr.getConfig("syncIn.output.path"));
    private static String copyDataLogDirectory              = FileUtility.getValidPathString(envMgr.getConfig("syncIn.output.path"));
    private static String importLinksLogDirectory           = FileUtility.getValidPathString(envMgr.getConfig("syncIn.output.path"));
    private static String syncInLogDirectory                = FileUtility.getValidPathString(envMgr.getConfig("syncIn.output.path"));
    private static String syncOutLogDirectory               = FileUtility.getValidPathString(envMgr.getConfig("sync.out.output.path"));
    private static String syncOutDirectory                  = FileUtility.getValidPathString(envMgr.getConfig("sync.out.output.path"));
    private static String validationLogDirectory            = FileUtility.getValidPathString(envMgr.getConfig("validation.output.path"));
    private static String migrationDirectory                = FileUtility.getValidPathString(envMgr.getConfig("epim.migration.path"));
    private static String migrationInLogDirectory           = FileUtility.getValidPathString(envMgr.getConfig("migration.in.output.path"));
    private static String migrationOutLogDirectory          = FileUtility.getValidPathString(envMgr.getConfig("migration.out.output.path"));
    private static String exportDirectory                   = FileUtility.getValidPathString(envMgr.getConfig("export.output.path"));
    private static String exportLogDirectory                = FileUtility.getValidPathString(envMgr.getConfig("export.log.path"));
    private static String publishDirectory                  = FileUtility.getValidPathString(envMgr.getConfig("publish.output.path"));
    private static String publishLogDirectory               = FileUtility.getValidPathString(envMgr.getConfig("publish.log.path"));
    private static String publishLogErrorDirectory          = FileUtility.getValidPathString(envMgr.getConfig("publish.log.path"));
    private static String snapshotLogDirectory              = FileUtility.getValidPathString(envMgr.getConfig("snapshot.log.path"));
    private static String textIndexLogDirectory             = FileUtility.getValidPathString(envMgr.getConfig("text.index.output.path"));
    private static String codeSetLogDirectory               = FileUtility.getValidPathString(envMgr.getConfig("codeSet.log.path"));
    private static String pendingRequestLogDirectory        = FileUtility.getValidPathString(envMgr.getConfig("pendingRequest.output.path"));
    private static String pendingRequestExportDirectory     = FileUtility.getValidPathString(envMgr.getConfig("export.output.path"));
    private static String pendingRequestExportLogDirectory  = FileUtility.getValidPathString(envMgr.getConfig("export.log.path"));
    private static String pendingRequestImportLogDirectory  = FileUtility.getValidPathString(envMgr.getConfig("pendingRequest.output.path"));
    private static String cleanupLogDirectory               = FileUtility.getValidPathString(envMgr.getConfig("cleanup.log.dir"));
    /**
     * A comma-separated list. processRequest uses only its first entry as the serverJndi parameter
     * of the download link; a value without commas is used whole.
     */
    private static String slaveList                         = envMgr.getConfig("job.controller.slave.list", "job.controller.slave.list_notFound");

    /**
     * Protected, so instances can only be created from this package or from a subclass.
     */
    protected RpcDownload(){
    }

    /**
     * Checks that the given file name resolves to a location below the directory it is appended to.
     */
    private static boolean isRelativeFileName(String name) {
        // A null name counts as invalid instead of throwing, so the caller reports it as an
        // invalid fileName.
        if (name == null) {
            return false;
        }
        // normalize collapses "." and inner ".." segments before the checks. For example, a/../b
        // becomes b and passes, while a/../../b becomes ../b and is rejected. startsWith compares
        // whole path elements, so a name like ..x is not caught by it. A name with a root, such as
        // /tmp/x, fails the getRoot check. Paths.get can throw for strings the file system cannot
        // parse; that exception reaches the catch in processRequest.
        Path path = Paths.get(name).normalize();
        return path.getRoot() == null && !path.startsWith("..");
    }

    /**
     * Process a request by resolving the requested file and returning a download link for it
     * @param body The body is to contain fileType and fileName
     * @param requestUserLogin
     * @param requestUserId
     * @param ewToken
     * @return the download link and status in the body of a JSONObject
     */
    @Override
    public JSONObject processRequest(JSONObject body, String requestUserLogin, long requestUserId, String ewToken){
        // Starts as Success, and any check below can switch it to Failed. The file-existence step
        // runs only while it is still Success, so the order of the checks decides which message
        // the caller sees.
        String respMessage = null;
        String respStatus = "Success";
        String downloadPath = null;
        // Placeholders only. org.json getString either replaces them or throws when the key is
        // missing, and a throw lands in the catch with status Failed.
        String fileType = "fileType_notFound";
        String fileName = "fileName_notFound";
        String slaveJndi = "job.controller.slave.list_notFound";
        JSONObject response = null;

        HashMap<String, String[]> headers = null;
        // Url that give you download file (if any)
        String url = null;

        try {
            if(body != null) {
                fileType = body.getString("fileType");
                fileName = body.getString("fileName");
                // The slave is chosen before the name is validated. split returns at least one
                // element for a non-null string, so slaves[0] is the whole value when it has no
                // commas.
                String[] slaves = slaveList.split(",");
                if (slaves != null && slaves.length > 0) {
                    slaveJndi = slaves[0];
                }
                // The name is validated before the fileType lookup, so a bad name is reported even
                // when the type is also unknown.
                if (!isRelativeFileName(fileName)) {
                    respMessage = ("fileName not valid=" + fileName);
                    respStatus = "Failed";
                } else if ((fileType != null) && (!fileType.equals(""))) {
                    // Matching ignores case, and the first matching branch wins. Each branch only
                    // sets downloadPath to base directory plus name; for example, an
                    // exportDirectory of /data/export/ and fileName run1.csv give
                    // /data/export/run1.csv. exportFile, generateVariantsFile, customJobOutput and
                    // customJobError all resolve under exportDirectory.
                    if (fileType.equalsIgnoreCase("exportFile")){
                        downloadPath = new StringBuilder(String.valueOf(exportDirectory)).append(fileName).toString();

                    } else if (fileType.equalsIgnoreCase("exportLog")) {
                        downloadPath = new StringBuilder(String.valueOf(exportLogDirectory)).append(fileName).toString();

                    } else if (fileType.equalsIgnoreCase("generateVariantsFile")){
                        downloadPath = new StringBuilder(String.valueOf(exportDirectory)).append(fileName).toString();

                    } else if (fileType.equalsIgnoreCase("generateVariantsLog")) {
                        downloadPath = new StringBuilder(String.valueOf(exportLogDirectory)).append(fileName).toString();

                    } else if (fileType.equalsIgnoreCase("migrationInLog")) {
                        downloadPath = new StringBuilder(String.valueOf(migrationInLogDirectory)).append(fileName).toString();

                    } else if (fileType.equalsIgnoreCase("migrationOutFile")){
                        downloadPath = new StringBuilder(String.valueOf(migrationDirectory)).append(fileName).toString();

                    } else if (fileType.equalsIgnoreCase("migrationOutLog")) {
                        downloadPath = new StringBuilder(String.valueOf(migrationOutLogDirectory)).append(fileName).toString();

                    } else if (fileType.equalsIgnoreCase("publishFile")){
                        downloadPath = new StringBuilder(String.valueOf(publishDirectory)).append(fileName).toString();

                    } else if (fileType.equalsIgnoreCase("publishLog")) {
                        downloadPath = new StringBuilder(String.valueOf(publishLogDirectory)).append(fileName).toString();

                    } else if (fileType.equalsIgnoreCase("publishLogError")) {
                        downloadPath = new StringBuilder(String.valueOf(publishLogDirectory)).append(fileName).toString();  //Uses publish log directory

                    } else if (fileType.equalsIgnoreCase("copyDataLog")) {
                        downloadPath = new StringBuilder(String.valueOf(copyDataLogDirectory)).append(fileName).toString();

                    } else if (fileType.equalsIgnoreCase("importLinksLog")) {
                        downloadPath = new StringBuilder(String.valueOf(importLinksLogDirectory)).append(fileName).toString();

                    } else if (fileType.equalsIgnoreCase ("pendingRequestExportLog")) {
                        downloadPath = new StringBuilder(String.valueOf(pendingRequestExportLogDirectory)).append (fileName).toString ();

                    } else if (fileType.equalsIgnoreCase ("pendingRequestExportFile")) {
                        downloadPath = new StringBuilder(String.valueOf(pendingRequestExportDirectory)).append(fileName).toString();

                    } else if (fileType.equalsIgnoreCase ("pendingRequestLog")) {
                        downloadPath = new StringBuilder(String.valueOf(pendingRequestLogDirectory)).append(fileName).toString();

                    } else if (fileType.equalsIgnoreCase ("pendingRequestImportLog")) {
                        downloadPath = new StringBuilder(String.valueOf(pendingRequestImportLogDirectory)).append(fileName).toString();

                    } else if (fileType.equalsIgnoreCase("replaceAllLog")) {
                        downloadPath = new StringBuilder(String.valueOf(replaceAllLogDirectory)).append(fileName).toString();

                    } else if (fileType.equalsIgnoreCase ("snapshotLog")) {
                        downloadPath = new StringBuilder(String.valueOf(snapshotLogDirectory)).append (fileName).toString ();

                    } else if (fileType.equalsIgnoreCase("syncInLog")) {
                        downloadPath = new StringBuilder(String.valueOf(syncInLogDirectory)).append(fileName).toString();

                    } else if (fileType.equalsIgnoreCase("errorExportFile")) {
                        // errorExportFile, like syncInLog and multiLangImportLog, resolves under
                        // syncInLogDirectory.
                        downloadPath = new StringBuilder(String.valueOf(syncInLogDirectory)).append(fileName).toString();

                    } else if (fileType.equalsIgnoreCase("syncOutLog")) {
                        downloadPath = new StringBuilder(String.valueOf(syncOutLogDirectory)).append(fileName).toString();

                    } else if (fileType.equalsIgnoreCase("syncOutFile")) {
                        downloadPath = new StringBuilder(String.valueOf(syncOutDirectory)).append(fileName).toString();

                    } else if (fileType.equalsIgnoreCase("updateAllLog")) {
                        downloadPath = new StringBuilder(String.valueOf(updateAllLogDirectory)).append(fileName).toString();

                    } else if (fileType.equalsIgnoreCase("validationLog")) {
                        downloadPath = new StringBuilder(String.valueOf(validationLogDirectory)).append(fileName).toString();

                    } else if (fileType.equalsIgnoreCase("validationCorrectionFile")) {
                        downloadPath = new StringBuilder(String.valueOf(validationLogDirectory)).append(fileName).toString();

                    } else if (fileType.equalsIgnoreCase("withdrawLog")) {
                        downloadPath = new StringBuilder(String.valueOf(withdrawLogDirectory)).append(fileName).toString();

                    } else if (fileType.equalsIgnoreCase ("importDynAssocLog")) {
                        // importDynAssocLog, createCodeSetFromRepoLog, copyHierarchyLog and
                        // codeSetImportLog all share codeSetLogDirectory.
                        downloadPath = new StringBuilder(String.valueOf(codeSetLogDirectory)).append (fileName).toString ();

                    } else if (fileType.equalsIgnoreCase ("createCodeSetFromRepoLog")) {
                        downloadPath = new StringBuilder(String.valueOf(codeSetLogDirectory)).append (fileName).toString ();

                    } else if (fileType.equalsIgnoreCase ("copyHierarchyLog")) {
                        downloadPath = new StringBuilder(String.valueOf(codeSetLogDirectory)).append (fileName).toString ();

                    } else if (fileType.equalsIgnoreCase ("multiLangImportLog")) {
                        downloadPath = new StringBuilder(String.valueOf(syncInLogDirectory)).append (fileName).toString ();

                    } else if (fileType.equalsIgnoreCase("textIndexLog")) {
                        downloadPath = new StringBuilder(String.valueOf(textIndexLogDirectory)).append (fileName).toString ();

                    } else if (fileType.equalsIgnoreCase("repoPromoteLog")) {
                        // Shares replaceAllLogDirectory with replaceAllLog; that field is read
                        // from the syncIn output key.
                        downloadPath = new StringBuilder(String.valueOf(replaceAllLogDirectory)).append(fileName).toString();

                    } else if (fileType.equalsIgnoreCase("customJobLog")) {
                        downloadPath = new StringBuilder(String.valueOf(customJobLogDirectory)).append(fileName).toString();

                    } else if (fileType.equalsIgnoreCase("customJobOutput")) {
                        downloadPath = new StringBuilder(String.valueOf(exportDirectory)).append(fileName).toString();

                    } else if (fileType.equalsIgnoreCase("customJobError")) {
                        downloadPath = new StringBuilder(String.valueOf(exportDirectory)).append(fileName).toString();

                    } else if (fileType.equalsIgnoreCase ("codeSetImportLog")) {
                        downloadPath = new StringBuilder(String.valueOf(codeSetLogDirectory)).append(fileName).toString ();

                    } else if (fileType.equalsIgnoreCase ("cleanupLog")) {
                        downloadPath = new StringBuilder(String.valueOf(cleanupLogDirectory)).append(fileName).toString ();

                    } else {
                        // An unrecognised type leaves downloadPath null and sets Failed here, so
                        // the existence check below is skipped.
                        respMessage = ("fileType path unknown=" + fileType);
                        respStatus = "Failed";
                    }
                } else {
                    respMessage = "fileType not defined";
                    respStatus = "Failed";
                }
            } else {
                // Without a body, no slave is selected and slaveJndi keeps its placeholder, but it
                // is not used on this path.
                respMessage = "body not defined";
                respStatus = "Failed";
            }

            // Printed for every request, including failures where downloadPath is still null.
            System.out.println("downloadPath=" + downloadPath);

            // Success here means one of the branches set downloadPath, so the File is never built
            // from null.
            if (respStatus.equals("Success")) {
                File checkFile = new File (downloadPath);
                // Checks the local file system of the host running this code. File.exists is also
                // true for a directory of that name.
                if (checkFile.exists()) {
                    // The link carries the raw fileName and fileType plus the chosen slave, not
                    // the resolved directory path.
                    url = new StringBuilder("/webcm/DisplayFile.mvs?fileName=")
                            .append(fileName).append("&serverJndi=").append(slaveJndi).append("&fileType=").append(fileType).toString();
                    respMessage = "Click on Link to download file";
                } else {
                    // A missing file still yields a url value of "#", and the message names the
                    // full path that was tried.
                    url = "#";
                    respMessage = new StringBuilder("File ").append(downloadPath).append(" not fouund.").toString();
                    respStatus = "Failed";
                }
            }
        } catch (Exception e) {
            // Anything thrown above, including JSON errors for missing keys and unparsable path
            // strings, is turned into a Failed reply with the exception text instead of
            // propagating.
            System.out.println("Unexpected error with download: " + e.getMessage());
            e.printStackTrace();
            respMessage = "Unexpected error with download: " + e.getMessage();
            respStatus = "Failed";
        }

        // org.json drops a key whose value is null, so url is absent from the body whenever the
        // request failed before the existence check.
        JSONObject resp = new JSONObject();
        resp.put("message", respMessage);
        resp.put("url", url);
        resp.put("status", respStatus);

        // prepare the json response
        response = new JSONObject ();
        // The HTTP status is 200 for every outcome; callers must read status inside Body to tell
        // success from failure.
        response.put ("StatusCode", 200);    // HTTP Status code
        // Body holds the inner JSON as a string, not as a nested object.
        response.put ("Body", resp.toString ());
        // Each header name maps to an array of values.
        headers = new HashMap<String, String[]> ();
        headers.put ("content-type", new String[]{"application/json"});
        response.put ("Headers", headers);

        return response;
    }
}
