/*
 * Sends exported files to a target chosen by a transmission option: FTP, SFTP, Amazon S3, a local
 * copy or WebDAV. transmitFile checks its inputs and reads optional JSON settings from the option:
 * temp-name upload, zip extraction and renaming. It expands zip sources into a temporary folder
 * when asked, then hands each resulting file to the branch for the option's type code. WebDAV
 * uploads go through uploadToWebDav over HTTP or through an external executable, and a split mode
 * separates price files from catalog files and uploads them to two URLs. Steps append readable
 * lines to a per-instance log buffer that callers read back with getTransmissionLog, while
 * configuration is read once into static fields when the class loads.
 */
package com.mitevan.epim.shared.util;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BtransmissionOption;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.UUID;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.exec.ShutdownHookProcessDestroyer;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.jackrabbit.webdav.DavConstants;
import org.apache.jackrabbit.webdav.client.methods.DavMethod;
import org.apache.jackrabbit.webdav.client.methods.PropFindMethod;
import org.json.JSONObject;

public class TransmitCatalog {
    /**
     * Holds every line passed to writeLog for this instance, in order. No method in this class
     * clears it, so one instance collects the log of each transmission it performs.
     */
    private StringBuffer transmitLog_  = new StringBuffer();
    
    //EPIM env manager
    private static EnvironmentManager env  = EnvironmentManager.getInstance();
    /**
     * Path of the known-hosts file the SFTP branch loads. The default "known_hosts" is a relative
     * path, so it resolves against the process working directory.
     */
    private static String KNOWN_HOSTS  = env.getConfig("sftp.known.hosts", "known_hosts");
    
    //EPIM Log env
    private static EPIMLogManager logManager  = EPIMLogManager.getInstance();
    /**
     * These static fields are filled once, when the class is loaded, so configuration changed
     * after that point is not seen by this class.
     */
    private static EPIMLogger logger  = logManager.getLogger("com.mitevan.epim.facade");
    
    // final static
    private final static String FILE_SEPARATOR = System.getProperty("file.separator");
    /**
     * Platform line separator that writeLog appends after each entry, for example "\n" on Unix and
     * "\r\n" on Windows.
     */
    private final static String CRLF = System.getProperty("line.separator");
    /**
     * Only the exact value "1" turns on splitting for WebDAV uploads flagged for the split target,
     * which sends catalog files and price files to two different URLs. Any other value uploads
     * everything to one URL.
     */
    private final static String splitDemandwareFile  = env.getConfig(
        "publish.demandware.xml.transmit.split", "1");
    /**
     * Path appended to the server URL for catalog uploads in split mode. The default is "catalog".
     */
    private final static String catalogDemandwarePath  = env.getConfig(
        "publish.demandware.xml.transmit.catalog.path", "catalog"); // default value
    /**
     * Path appended to the server URL for price-book uploads in split mode. The default is
     * "pricebook".
     */
    private final static String pricebookDemandwarePath  = env.getConfig(
        "publish.demandware.xml.transmit.pricebook.path", "pricebook"); // default value
    
    /**
     * Only the first character is tested. A 1, Y, y, T or t sends WebDAV uploads through the
     * external executable instead of the built-in HTTP client.
     */
    private final static String useExternalWebdavApp  = env.getConfig(
        "use.external.webdav", "0");
    /**
     * Path of the executable run for external WebDAV uploads. It receives four arguments, in
     * order: URL, user name, password, and a file or folder path.
     */
    private final static String externalWebdavAppCmdScript  = env.getConfig(
        "external.webdav.utility.executable");
    /**
     * Watchdog timeout in milliseconds for the external executable. Zero, a negative number or an
     * unparsable value lets the process run with no limit.
     */
    private final static String externalWebdavAppCmdTimeoutStr  = env.getConfig(
        "external.webdav.utility.timeout", "0");
    
    /*
     * AWS S3 properties
     */
    private final static String AWSBucketName  = env.getConfig("amazon.s3.AWSBucketName");
    /**
     * This value, the bucket name above and the settings below are fallbacks: the S3 branch uses
     * one of them only when the option's JSON lacks the matching key or holds an empty string for
     * it.
     */
    private final static String AWSFolderName  = env.getConfig("amazon.s3.AWSDAMRootFolder");
    /**
     * Read by its upper-cased first character: 1, T or Y makes the S3 branch use the SDK's default
     * credential lookup instead of the access key and secret key.
     */
    private final static String AWSIsRoleBasedAuth = env.getConfig("amazon.s3.isRoleBasedAuth");
    private final static String AWSAccessKey  = env.getConfig("amazon.s3.AWSAccessKey");
    private final static String AWSSecretKey  = env.getConfig("amazon.s3.AWSSecretKey");
    private final static String AWSRegion = env.getConfig("amazon.s3.AWSRegion");
    /**
     * The address of an S3-compatible service; when empty the client reaches Amazon's own.
     */
    private final static String AWSEndpoint = env.getConfig("amazon.s3.endpoint");
    
    /**
     * Returns everything appended through writeLog since this instance was created, joined with
     * the platform line separator.
     */
    public String getTransmissionLog() {
        return transmitLog_.toString();
        
    }
    
    /**
     * Appends one entry plus the line separator. A null argument is appended as the text "null" by
     * string concatenation.
     */
    public void writeLog(String log) {
        transmitLog_.append(log + CRLF);
        
    }
    
    /**
     * Copies one file through NIO channels, creating or truncating the destination. An IOException
     * is logged and rethrown, and the finally block still tries to close all four handles.
     */
    public void copyFile(String srcFileName, String dstFileName) throws IOException {
        logger.fine("copyFile  [" + srcFileName + "] to [" + dstFileName + "]");
        writeLog(MessageHelper.formatMessage(env.getMessageByLocale("transmit.catalog.copy.transmit", null), srcFileName, dstFileName));
        
        FileChannel srcChannel  = null;
        FileChannel dstChannel  = null;
        FileInputStream srcF  = null;
        FileOutputStream dstF  = null;
        
        try {
            logger.fine("open channel [" + srcFileName + "]");
            srcF  = new FileInputStream(srcFileName);
            srcChannel = srcF.getChannel();
            
            logger.fine("open channel [" + dstFileName + "]");
            dstF = new FileOutputStream(dstFileName);
            dstChannel = dstF.getChannel();
            
            logger.fine("start transfer of [" + srcFileName + "] to [" + dstFileName + "]");
            
            // transfer in chunks of 64Mb - 32Kb
            int maxCount = (64 * 1024 * 1024) - (32 * 1024);
            long size = srcChannel.size();
            long position = 0;
            while (position < size) {
                // transferTo may move fewer bytes than requested, so position advances by the
                // count it returns. The loop ends once the size read before copying has been
                // reached, and an empty source skips the loop and leaves an empty destination.
                position += srcChannel.transferTo(position, maxCount, dstChannel);
            }
            logger.fine("transferred file");
        } catch (IOException ex) {
            logger.severe(ex);
            throw(ex);
            
        } finally {
            // Each handle is closed in its own try with the failure ignored, so one failing close
            // does not stop the remaining ones from running.
            if (srcChannel != null) {
                try {srcChannel.close();} catch (Exception ex) {}
                
            }
            
            if (dstChannel != null) {
                try {dstChannel.close();} catch (Exception ex) {}
                
            }
            
            if (srcF != null) {
                try {srcF.close();} catch (Exception ex) {}
                
            }
            
            if (dstF != null) {
                try {dstF.close();} catch (Exception ex) {}
                
            }
            
        }
        
    }
    
    /**
     * Copies a file into the destination directory, logging the progress
     */
    public void downloadFile(String filename, String fileDir, String destination) throws IOException {
        logger.fine("started downloadFile of [" + filename + "]");
        
        // The destination directory and any missing parent directories are created before copying
        // starts.
        File localDirectory = new File(destination); 
        if (!localDirectory.isDirectory()) {  // check to see if the download directory exists, create if not
            localDirectory.mkdirs(); 
        } 
        
        // Passing the path through File normalises it, which drops a trailing separator before one
        // is added back when the output name is built.
        destination = localDirectory.getPath();
        String fileSeparator  = System.getProperty("file.separator");
        // fileDir is joined to filename with no separator added, so it must already end with one.
        // For example, "/in/" and "a.xml" give "/in/a.xml".
        FileInputStream fis  = new FileInputStream(fileDir + filename);
        File outputFile  = new File(destination + fileSeparator + filename);
        FileOutputStream fos  = new FileOutputStream(outputFile);
        int i  = 0;
        
        writeLog(MessageHelper.formatMessage(env.getMessageByLocale("transmit.catalog.copy.transmit", null), fileDir + filename, destination + fileSeparator + filename));
        
        // available() stands in for the file size here, and the progress thresholds below are
        // computed from it.
        long bytesAvailable  = fis.available(), bytesDone  = 0;
        // Worked numbers: for a 1,000-byte file, the 25%, 50% and 75% entries are logged when the
        // counter reaches 250, 500 and 750.
        long onequarter  = bytesAvailable / 4, onehalf = bytesAvailable / 2, threequarters = onequarter * 3;
        
        writeLog(MessageHelper.formatMessage(env.getMessageByLocale("transmit.catalog.copy.bytes", null), String.valueOf(bytesAvailable)));
        
        // Copies one byte per read and write call, with no buffering, so that the byte counter can
        // hit each threshold exactly.
        while ((i = fis.read()) != -1) {
            fos.write(i);
            bytesDone++;
            
            if (bytesDone == onequarter) {
                writeLog(MessageHelper.formatMessage(env.getMessageByLocale("transmit.catalog.copy.bytes.done", null), "25%"));
                
            } else if (bytesDone == onehalf) {
                writeLog(MessageHelper.formatMessage(env.getMessageByLocale("transmit.catalog.copy.bytes.done", null), "50%"));
                
            } else if (bytesDone == threequarters) {
                writeLog(MessageHelper.formatMessage(env.getMessageByLocale("transmit.catalog.copy.bytes.done", null), "75%"));
                
            }
            
        }
        
        fis.close();
        fos.close();
    }
    
    /**
     * TransmitFile to a specified source
     **/
    public boolean transmitFile(Collection<String> sourceFiles, String sourceFilePath
        , BtransmissionOption transObj) {
        
        // Delegates with the split flag off, so WebDAV uploads made through this overload always
        // go to a single URL.
        return transmitFile(sourceFiles, sourceFilePath, transObj, false);
        
    }
    
    /**
     *  Transmission types: FTP, SFTP, AmazonS3, Copy and WEBDAV.
     *  The transmission info is saved in the object. (sent in directly or retrieved by FACADE)
     *  Callers should provide a valid transmit option object.  <br>
     *  Return true if transmission is successful
     */
    public boolean transmitFile(Collection<String> sourceFiles, String sourceFilePath
        , BtransmissionOption transObj, boolean isWebDavDemandware ) {
        // result starts false and only a branch sets it. The three guard cases below just log an
        // error and fall through to return false.
        boolean result = false;
        if (sourceFiles == null || sourceFiles.size() <= 0) {// nothing to move, return false
            
            writeLog(env.getMessageByLocale("transmit.catalog.error.file", null));
            logger.info(env.getMessageByLocale("transmit.catalog.error.file", null));
        } else if (sourceFilePath == null || sourceFilePath.trim().length() == 0) {
            // source directory is not correct, return false
            writeLog(env.getMessageByLocale("transmit.catalog.error.file", null));
            logger.info(env.getMessageByLocale("transmit.catalog.error.file", null));
            
        } else if (transObj == null || transObj.getTransTypeCode()  == null) {
            // The same message covers a missing option and an option without a type code. An
            // unrecognised type code passes this guard but matches no branch, so the method
            // returns false with no entry in the transmission log.
            writeLog(env.getMessageByLocale("transmit.catalog.error.method", null));
            logger.info(env.getMessageByLocale("transmit.catalog.error.method", null));
            
        } else {
            try {
                // Settings come from the JSON text in the option's property data. Absent or
                // unparsable JSON yields an empty object, so every getPropVal below returns null
                // and each optional feature stays off.
                JSONObject propData = getProps(transObj);
                
                // Temp-name upload is on only for the exact value "1". When it is on and no
                // extension is given, "temp" is used, so "cat.xml" is first written as
                // "cat.xml.temp" and then renamed to "cat.xml".
                String transmitTempNameExtInd  = getPropVal(propData, "transmitTempNameExtInd");
                boolean transmitTempNameExtIndBool  = transmitTempNameExtInd != null && transmitTempNameExtInd.equals("1") ? true : false;
                
                String transmitTempNameExt  = getPropVal(propData, "transmitTempNameExt");
                if (transmitTempNameExtIndBool && (transmitTempNameExt == null || transmitTempNameExt.length() == 0)) {
                    transmitTempNameExt = "temp";
                } 
                if (!transmitTempNameExtIndBool) {
                    transmitTempNameExt = null;
                } 
                
                // With extraction on, each source ending in ".zip" is unpacked and its entries are
                // sent instead of the archive itself. Matching is case-sensitive, so ".ZIP" is
                // sent as one file.
                String extarctZipInd  = getPropVal(propData, "extarctZipInd");
                boolean extarctZipIndBool  = extarctZipInd != null && extarctZipInd.equals("1") ? true : false;
                
                // With renaming on, destination names are built from renameFile plus the source
                // file's extension. The loops below add a number when one source yields several
                // files.
                String renameFileInd  = getPropVal(propData, "renameFileInd");
                boolean renameFileIndBool  = renameFileInd != null && renameFileInd.equals("1") ? true : false;
                
                String renameFile  = getPropVal(propData, "renameFile");
                
                // Type codes are compared case-sensitively, so "ftp" matches none of the branches
                // and the method returns false.
                if (transObj.getTransTypeCode().equals("FTP")) {
                    /** ftp **/
                    writeLog("transmitFile type= ftp");
                    logger.info("transmitFile type= ftp");
                    // FTP starts with result true. It turns false when an upload or rename fails,
                    // and refusals before the loop return false directly.
                    result = true;
                    
                    FTPClient ftp  = null;
                    InputStream inputStream  = null;
                    OutputStream outputStream  = null;
                    try {
                        // A missing or empty port defaults to 21. A non-numeric port throws, and
                        // the catch of this branch returns false.
                        Integer ftpPort   = new Integer(transObj.getFtpPort() != null && transObj.getFtpPort().length() != 0 ? transObj.getFtpPort() : "21");
                        int port  = ftpPort.intValue();
                        
                        int reply  = 0;
                        String replyMsg  = null;
                        
                        ftp = new FTPClient();
                        ftp.connect(transObj.getFtpServerName(), port);
                        replyMsg = ftp.getReplyString();
                        reply = ftp.getReplyCode();
                        
                        // Any connection reply outside the 2xx completion range counts as a
                        // refusal.
                        if (!FTPReply.isPositiveCompletion(reply)) {
                            ftp.disconnect();
                            
                            writeLog("FTP server refused connection. " + replyMsg);
                            return false;
                            
                        }

                        String ftpUserName  = transObj.getFtpUsername();
                        // A missing or blank user name becomes "anonymous", and other names are
                        // trimmed. The result is written back into the caller's option object.
                        if (ftpUserName == null) {
                            transObj.setFtpUsername("anonymous");
                        } else if (ftpUserName.trim().equals("")) {
                            //set up the user as anonymous
                            transObj.setFtpUsername("anonymous");
                        } else {
                            transObj.setFtpUsername(ftpUserName.trim());
                            
                        }
                        
                        boolean success  = ftp.login(transObj.getFtpUsername(), transObj.getFtpPassword());
                        replyMsg = ftp.getReplyString();
                        reply = ftp.getReplyCode();
                        
                        if (!success) {
                            ftp.disconnect();
                            writeLog("FTP server login failure. " + replyMsg);
                            return false;
                            
                        }
                        
                        // A null mode throws here, which ends in the catch below and returns
                        // false. Any value other than "ascii", case and spaces ignored, selects
                        // binary.
                        if (transObj.getFtpMode().trim().toLowerCase().equals("ascii")) {
                            ftp.setFileType(FTP.ASCII_FILE_TYPE);
                        } else {
                            // anything other than ASCII is sent as binary
                            ftp.setFileType(FTP.BINARY_FILE_TYPE);
                            
                        }
                        
                        // Passive mode is used for any non-null, non-zero indicator.
                        if (transObj.getFtpPassiveInd() != null && transObj.getFtpPassiveInd().longValue() != 0) {
                            ftp.enterLocalPassiveMode();
                        } else {
                            // Default is using Active mode connection.
                            ftp.enterLocalActiveMode();
                            
                        }
                        
                        // change to the publish directory, if given
                        if (transObj.getFtpDirectory() != null && transObj.getFtpDirectory().length() > 0) {
                            // A relative directory is made absolute, for example "out" becomes
                            // "/out", and the change is stored back into the option.
                            if (transObj.getFtpDirectory().charAt(0) != '/') {
                                transObj.setFtpDirectory("/" + transObj.getFtpDirectory());
                                
                            }
                            
                            //  change dir
                            success = ftp.changeWorkingDirectory(transObj.getFtpDirectory());
                            
                            // (assume press file directory is already existed)
                            if (!success) {
                                replyMsg = ftp.getReplyString();
                                ftp.logout();
                                ftp.disconnect();
                                
                                writeLog("FTP failed to change to working directory. " + replyMsg);
                                return false;
                            }
                            
                        }
                        
                        // Each source name is resolved against sourceFilePath. A zip source may
                        // expand to several files, and all of them go into the current remote
                        // directory.
                        for (String sourceFileName : sourceFiles) {
                            
                            ArrayList<File> filesToCopy  = new ArrayList<File>();
                            String outputPath  = null;
                            if (extarctZipIndBool
                                && sourceFileName.endsWith(".zip")) {
                                // deal with zip file
                                /**
                                 * get root output path to unzip to
                                 * dump extract files into output path
                                 * delete temporary path after transmission
                                 **/
                                outputPath = FileUtility.getValidPathString(env.getConfig("export.output.path"));
                                // Each archive gets a fresh UUID folder under the export output
                                // path, so repeated or overlapping extractions do not mix. The
                                // folder is removed once that archive's entries have been sent.
                                outputPath += FileUtility.getValidPathString(UUID.randomUUID().toString());
                                
                                String zipFile = FileUtility.getValidPathString(sourceFilePath) + sourceFileName;
                                
                                filesToCopy = ZipUtility.unZipIt(zipFile, outputPath);
                                
                            } else {
                                String zipFile = FileUtility.getValidPathString(sourceFilePath) + sourceFileName;
                                
                                filesToCopy.add(new File(zipFile));
                                
                            }
                            
                            // Numbering example: with renameFile "cat" and three extracted XML
                            // files, the names are cat_1.xml, cat_2.xml and cat_3.xml. A single
                            // file gets cat.xml with no suffix.
                            int increm = 1;
                            for (File file : filesToCopy) {
                                String destFileName  = file.getName();
                                if (renameFileIndBool) {
                                    String ext  = FilenameUtils.getExtension(file.getPath());
                                    String incremStr  = "";
                                    if (filesToCopy.size() > 1) {
                                        incremStr = "_" + increm;
                                        increm++;
                                        
                                    }
                                    destFileName = renameFile + incremStr + "." + ext;
                                }
                                
                                String destTemp  = destFileName;
                                if (transmitTempNameExtIndBool) {
                                    destTemp = destFileName + "." + transmitTempNameExt;
                                }
                                // When temp-name upload is on, the data is stored under the temp
                                // name, and the final name appears only after the rename below
                                // succeeds.
                                inputStream = new FileInputStream(file);
                                outputStream = ftp.storeFileStream(destTemp);
                                byte[] bytesIn = new byte[4096];
                                int read = 0;
                                while ((read = inputStream.read(bytesIn)) != -1) {
                                    outputStream.write(bytesIn, 0, read);
                                }
                                
                                inputStream.close();
                                // Both streams must be closed before completePendingCommand, which
                                // reads the server's final reply for this transfer.
                                outputStream.close();
                                
                                success = ftp.completePendingCommand();
                                
                                //using storeFileStream(fileName) methods
                                //Please see explanations in the JavaDocs of these methods within the APIs :
                                //  org.apache.commons.net.ftp.FTPClient
                                if (!success) {
                                    replyMsg = ftp.getReplyString();
                                    writeLog("FTP failed to upload file" + file.getName() + ". " + replyMsg);
                                    // A failed transfer makes the whole call return false, but the
                                    // loop moves on to the next file and skips the rename for this
                                    // one.
                                    result = false;
                                    continue;
                                }
                                
                                if (transmitTempNameExtIndBool) {
                                    success = ftp.rename(destTemp, destFileName);
                                    
                                    if (!success) {
                                        replyMsg = ftp.getReplyString();
                                        writeLog("FTP failed to rename file" + file.getName() + ". " + replyMsg);
                                        result = false;
                                    }
                                }
                            }
                            // Failures while deleting the extraction folder are ignored.
                            if (extarctZipIndBool
                                && sourceFileName.endsWith(".zip")
                                && outputPath != null) {
                                // delete temorary folder
                                try {
                                    FileUtility.deleteFile(outputPath);
                                    
                                } catch (Exception e){}
                            }
                        }
                        
                    } catch(Exception e){
                        // Any exception in the FTP branch logs its text and returns false. The
                        // finally block still logs out and disconnects.
                        e.printStackTrace();
                        
                        writeLog(env.getMessageByLocale("transmit.catalog.error.failed", null));
                        writeLog(e.toString());
                        return false;
                        
                    }finally{
                        // Runs on every exit path, including early returns. The isConnected check
                        // skips clients that were already disconnected.
                        if(ftp != null && ftp.isConnected()){
                            try { ftp.logout(); ftp.disconnect();
                            } catch(IOException ex) { ex.printStackTrace();
                            }
                        }
                    }
                    
                } else if (transObj.getTransTypeCode().equals("SFTP")) {
                    /**
                     * SFTP
                     */
                    writeLog("transmitFile type= sftp");
                    logger.info("transmitFile type= sftp");
                    
                    Session session  = null;
                    Channel channel  = null;
                    ChannelSftp sftpChannel  = null;
                    
                    try {
                        JSch jsch = new JSch();
                        
                        // A missing or empty port defaults to 22 for SFTP.
                        Integer ftpPort  = new Integer(transObj.getFtpPort() != null && transObj.getFtpPort().length() != 0 ? transObj.getFtpPort() : "22");
                        int port  = ftpPort.intValue();
                        
                        String ftpUserName  = transObj.getFtpUsername();
                        if (ftpUserName  == null) {
                            transObj.setFtpUsername("anonymous");
                        } else if(ftpUserName.trim().equals("")) {
                            //set up the user as anonymous
                            transObj.setFtpUsername("anonymous");
                        } else {
                            transObj.setFtpUsername(ftpUserName.trim());
                            
                        }
                        
                        // The key file and passphrase come from the option's JSON. A missing
                        // passphrase becomes an empty string before it is handed to JSch.
                        String privateKey  = getPropVal(propData, "keyFile");
                        String passphrase  = getPropVal(propData, "keyPassphrase");
                        
                        if (passphrase  == null) {
                            passphrase = "";
                            
                        }
                        
                        jsch.setKnownHosts(KNOWN_HOSTS);
                        
                        // Key authentication is added only when a key file is named. When that
                        // name points to an existing file, its absolute path is used.
                        if (privateKey  != null && privateKey.length() > 0) {
                            String absoluteFilePathPrivatekey  = "./";
                            File tmpFileObject  = new File(privateKey);
                            if (tmpFileObject.exists()
                                && tmpFileObject.isFile()) {
                                absoluteFilePathPrivatekey = tmpFileObject.getAbsolutePath();
                                
                            }
                            jsch.addIdentity(absoluteFilePathPrivatekey, passphrase);
                            
                        }
                        
                        Properties config  = null;
                        // verify the server host key against the known hosts file
                        config = new Properties(); 
                        // Strict checking makes session.connect fail for a host absent from
                        // KNOWN_HOSTS or one whose key differs from the recorded key.
                        config.put("StrictHostKeyChecking","yes");
                        
                        session = jsch.getSession(transObj.getFtpUsername(), transObj.getFtpServerName(), port);
                        
                        // A password is set only when it is non-empty, so key-only logins work
                        // with no password configured.
                        if ( transObj.getFtpPassword() != null && transObj.getFtpPassword().length() > 0) {
                            session.setPassword(transObj.getFtpPassword());
                            
                        }
                        
                        if (config != null) {
                            session.setConfig(config);
                            
                        }
                        
                        session.connect();
                        channel = session.openChannel("sftp");
                        channel.setInputStream(System.in);
                        channel.setOutputStream(System.out);
                        channel.connect();
                        sftpChannel = (ChannelSftp) channel;
                        
                        // change to the publish directory, if given
                        String remoteDir  = transObj.getFtpDirectory();
                        if (remoteDir != null && remoteDir.length() > 0) {
                            // A relative remote directory gets a leading slash, as in the FTP
                            // branch, and the change is stored back into the option.
                            if (remoteDir.charAt(0) != '/') {
                                transObj.setFtpDirectory("/" + transObj.getFtpDirectory());
                                
                            }
                            
                            sftpChannel.cd(transObj.getFtpDirectory());
                            
                        }
                        
                        
                        for (String sourceFileName : sourceFiles) {
                            
                            ArrayList<File> filesToCopy  = new ArrayList<File>();
                            String outputPath  = null;
                            if (extarctZipIndBool
                                && sourceFileName.endsWith(".zip")) {
                                // deal with zip file
                                /**
                                 * get root output path to unzip to
                                 * dump extract files into output path
                                 * delete temporary path after transmission
                                 **/
                                outputPath = FileUtility.getValidPathString(env.getConfig("export.output.path"));
                                outputPath += FileUtility.getValidPathString(UUID.randomUUID().toString());
                                
                                String zipFile = FileUtility.getValidPathString(sourceFilePath) + sourceFileName;
                                
                                filesToCopy = ZipUtility.unZipIt(zipFile, outputPath);
                                
                            } else {
                                String zipFile = FileUtility.getValidPathString(sourceFilePath) + sourceFileName;
                                
                                filesToCopy.add(new File(zipFile));
                                
                            }
                            
                            int increm = 1;
                            for (File file : filesToCopy) {
                                String destFileName  = file.getName();
                                if (renameFileIndBool) {
                                    String ext  = FilenameUtils.getExtension(file.getPath());
                                    String incremStr  = "";
                                    if (filesToCopy.size() > 1) {
                                        incremStr = "_" + increm;
                                        increm++;
                                        
                                    }
                                    destFileName = renameFile + incremStr + "." + ext;
                                }
                                
                                String destTemp  = destFileName;
                                if (transmitTempNameExtIndBool) {
                                    destTemp = destFileName + "." + transmitTempNameExt;
                                }
                                
                                // OVERWRITE replaces an existing remote file of the same name.
                                int mode  = ChannelSftp.OVERWRITE;
                                
                                InputStream fis  = new FileInputStream(file);
                                sftpChannel.put(fis, destTemp, mode);
                                fis.close();
                                
                                if (transmitTempNameExtIndBool) {
                                    // A failed SFTP rename throws, unlike a failed FTP rename, so
                                    // it ends the whole SFTP transfer with false.
                                    sftpChannel.rename(destTemp, destFileName);
                                }
                            }
                            if (extarctZipIndBool
                                && sourceFileName.endsWith(".zip")
                                && outputPath != null) {
                                // delete temorary folder
                                try {
                                    FileUtility.deleteFile(outputPath);
                                    
                                } catch (Exception e){}
                            }
                            
                        }
                        
                        // result becomes true only after every source has been sent. Any exception
                        // above leaves it false and skips the remaining files.
                        result = true;
                        
                    } catch(Exception e){
                        // This catch writes nothing to the transmission log, so for a failed SFTP
                        // transfer the log holds only the type entry.
                        System.out.println(e);
                        e.printStackTrace();
                    }finally {
                        // The SFTP channel and the session are closed in this order whether or not
                        // the transfer succeeded.
                        if(sftpChannel != null){
                            sftpChannel.exit();
                        }
                        if(channel != null){
                            channel.disconnect();
                        }
                        if(session != null){
                            session.disconnect();
                        }
                    }
                    
                } else if (transObj.getTransTypeCode().equals("AmazonS3")) {
                    /**
                     * AmazonS3
                     */
                    writeLog("transmitFile type= AmazonS3");
                    logger.info("transmitFile type= AmazonS3");
                    // S3 also starts with result true. Any upload exception reaches the catch of
                    // this branch, which returns false.
                    result = true;
                    
                    AmazonS3 s3Client  = null;
                    
                    try {
                        // Each S3 setting prefers the option's JSON value and falls back to the
                        // static configuration when the key is missing or empty.
                        String accessKey  = getPropVal(propData, "AccessKey");
                        if (accessKey  == null || accessKey.length() == 0) {
                            accessKey = AWSAccessKey;
                        }
                        String secretKey  = getPropVal(propData, "SecretKey");
                        if (secretKey  == null || secretKey.length() == 0) {
                            secretKey = AWSSecretKey;
                        }
                        String region  = getPropVal(propData, "Region");
                        if (region  == null || region.length() == 0) {
                            region = AWSRegion;
                        }
                        String bucketName  = getPropVal(propData, "BucketName");
                        if (bucketName  == null || bucketName.length() == 0) {
                            bucketName = AWSBucketName;
                        }
                        String folderName  = getPropVal(propData, "FolderName");
                        if (folderName  == null || folderName.length() == 0) {
                            folderName = AWSFolderName;
                        }
                        
                        String isRoleBasedStr  = getPropVal(propData, "isRoleBased");
                        if (isRoleBasedStr  == null || isRoleBasedStr.length() == 0) {
                            isRoleBasedStr = AWSIsRoleBasedAuth;
                        }
                        // When neither the JSON nor the configuration gives a value, role-based
                        // authentication stays off and the access key and secret key are used.
                        boolean isRoleBased  = false;
                        if (isRoleBasedStr != null && isRoleBasedStr.length() > 0 ) {
                            char c  = isRoleBasedStr.toUpperCase().charAt(0);
                            //TRUE, true, or other starting with Y, T or 1 is true
                            if (c == '1' || c == 'T' || c == 'Y') {
                                isRoleBased = true;
                            }
                        }
                        
                        AWSCredentials credentials  = null;
                        if (isRoleBased) {
                            // Initializes a AmazonS3Client based on role based IAM user
                            s3Client = new AmazonS3Client();
                            logger.fine("AmazonS3: s3Client using role base");
                        } else {
                            // Create a new BasicAWSCredentials with our keys,
                            //   then create a new S3Client with those credentials.
                            credentials  = new BasicAWSCredentials(accessKey, secretKey);
                            s3Client = new AmazonS3Client(credentials);
                            logger.fine("AmazonS3: s3Client using credentials");
                            
                        }
                        // A configured endpoint replaces the SDK's default S3 address for all
                        // uploads made by this client.
                        if (AWSEndpoint != null && AWSEndpoint.length() > 0) {
                            s3Client.setEndpoint(AWSEndpoint);
                        }
                        
                        // Folder example: "exports\\daily" becomes "exports/daily/". With no
                        // folder at all, "/" is used, so object keys look like "/cat.xml".
                        if (folderName  != null && folderName.length() > 0 ) {
                            folderName = StringUtils.replace(folderName, "\\", "/");
                            if (folderName.charAt(folderName.length() - 1) != '/') {
                                // ensure trailing separator
                                folderName += "/";
                            }
                        }
                        else {
                            folderName = "/";
                        }
                        for (String sourceFileName : sourceFiles) {
                            
                            ArrayList<File> filesToCopy  = new ArrayList<File>();
                            String outputPath  = null;
                            if (extarctZipIndBool
                                && sourceFileName.endsWith(".zip")) {
                                // deal with zip file
                                /**
                                 * get root output path to unzip to
                                 * dump extract files into output path
                                 * delete temporary path after transmission
                                 **/
                                outputPath = FileUtility.getValidPathString(env.getConfig("export.output.path"));
                                outputPath += FileUtility.getValidPathString(UUID.randomUUID().toString());
                                
                                String zipFile = FileUtility.getValidPathString(sourceFilePath) + sourceFileName;
                                
                                filesToCopy = ZipUtility.unZipIt(zipFile, outputPath);
                                
                            } else {
                                String zipFile = FileUtility.getValidPathString(sourceFilePath) + sourceFileName;
                                
                                filesToCopy.add(new File(zipFile));
                                
                            }
                            
                            int increm = 1;
                            for (File file : filesToCopy) {
                                String destFileName  = file.getName();
                                if (renameFileIndBool) {
                                    String ext  = FilenameUtils.getExtension(file.getPath());
                                    String incremStr  = "";
                                    if (filesToCopy.size() > 1) {
                                        incremStr = "_" + increm;
                                        increm++;
                                        
                                    }
                                    destFileName = renameFile + incremStr + "." + ext;
                                }
                                
                                try {
                                    logger.fine("Uploading a new object to S3 from a file");
                                    // The object key is the normalised folder plus the destination
                                    // name, for example "exports/cat.xml". Temp-name upload is not
                                    // applied to S3.
                                    PutObjectRequest request = new PutObjectRequest(bucketName, folderName + destFileName, file);
                                    s3Client.putObject(request);
                                    
                                } catch (AmazonServiceException ase) {
                                    writeLog("S3 failed to upload file" + file.getName());
                                    writeLog("Caught an AmazonServiceException, which means your request made it "
                                        + "to Amazon S3, but was rejected with an error response"
                                        + " for some reason.");
                                    writeLog("Error Message:    " + ase.getMessage());
                                    writeLog("HTTP Status Code: " + ase.getStatusCode());
                                    writeLog("AWS Error Code:   " + ase.getErrorCode());
                                    writeLog("Error Type:       " + ase.getErrorType());
                                    writeLog("Request ID:       " + ase.getRequestId());
                                    
                                    logger.severe("Caught an AmazonServiceException, which means your request made it "
                                        + "to Amazon S3, but was rejected with an error response"
                                        + " for some reason.");
                                    logger.severe("Error Message:    " + ase.getMessage());
                                    logger.severe("HTTP Status Code: " + ase.getStatusCode());
                                    logger.severe("AWS Error Code:   " + ase.getErrorCode());
                                    logger.severe("Error Type:       " + ase.getErrorType());
                                    logger.severe("Request ID:       " + ase.getRequestId());
                                    
                                    // Rethrowing stops the loop at the first rejected object.
                                    // Objects uploaded before it stay in the bucket.
                                    throw ase;
                                    
                                } catch (AmazonClientException ace) {
                                    writeLog("S3 failed to upload file" + file.getName());
                                    writeLog("Caught an AmazonClientException, which means the client encountered "
                                        + "an internal error while trying to "
                                        + "communicate with S3, "
                                        + "such as not being able to access the network.");
                                    writeLog("Error Message: " + ace.getMessage());
                                    
                                    writeLog("Caught an AmazonClientException, which means the client encountered "
                                        + "an internal error while trying to "
                                        + "communicate with S3, "
                                        + "such as not being able to access the network.");
                                    writeLog("Error Message: " + ace.getMessage());
                                    
                                    // Client-side errors are logged and rethrown the same way, so
                                    // the first failure also ends the S3 branch with false.
                                    throw ace;
                                    
                                }
                                
                            }
                            if (extarctZipIndBool
                                && sourceFileName.endsWith(".zip")
                                && outputPath != null) {
                                // delete temorary folder
                                try {
                                    FileUtility.deleteFile(outputPath);
                                    
                                } catch (Exception e){}
                            }
                            
                        }
                        
                    } catch(Exception e){
                        e.printStackTrace();
                        
                        writeLog(env.getMessageByLocale("transmit.catalog.error.failed", null));
                        writeLog(e.toString());
                        
                        return false;
                        
                    }
                    
                } else if (transObj.getTransTypeCode().equals("Copy")) {
                    writeLog("transmitFile type= copy");
                    logger.info("transmitFile type= copy");
                    
                    // Destination paths below are built by plain concatenation with this value, so
                    // the file name is appended directly to whatever it returns.
                    String destination  = FileUtility.getValidPathString(transObj.getLocalDirectory());
                    
                    // A missing or empty local directory only logs an error, which leaves result
                    // false.
                    if (destination != null && destination.length() > 0) {
                        
                        for (String fileName : sourceFiles) {
                            String source  = FileUtility.getValidPathString(sourceFilePath) + fileName;
                            
                            ArrayList<File> filesToCopy  = new ArrayList<File>();
                            String outputPath  = null;
                            if (extarctZipIndBool
                                && fileName.endsWith(".zip")) {
                                // deal with zip file
                                /**
                                 * get root output path to unzip to
                                 * dump extract files into output path
                                 * delete temporary path after transmission
                                 **/
                                outputPath = FileUtility.getValidPathString(env.getConfig("export.output.path"));
                                outputPath += FileUtility.getValidPathString(UUID.randomUUID().toString());
                                
                                filesToCopy = ZipUtility.unZipIt(source, outputPath);
                                
                            } else {
                                filesToCopy.add(new File(source));
                                
                            }
                            
                            int increm = 1;
                            for (File file : filesToCopy) {
                                String dest  = destination + file.getName();
                                if (renameFileIndBool) {
                                    String ext  = FilenameUtils.getExtension(file.getPath());
                                    String incremStr  = "";
                                    if (filesToCopy.size() > 1) {
                                        incremStr = "_" + increm;
                                        increm++;
                                        
                                    }
                                    dest = destination + renameFile + incremStr + "." + ext;
                                }
                                
                                // The copy lands under the temp name and is then renamed. A failed
                                // rename is only logged, so result still ends true and the temp
                                // file stays in place.
                                if (transmitTempNameExtIndBool) {
                                    String destTemp  = dest + "." + transmitTempNameExt;
                                    
                                    // copyFile rethrows I/O errors, which skips the remaining
                                    // files and reaches the outer IOException catch with result
                                    // still false.
                                    copyFile(file.getPath(), destTemp);
                                    File fileTemp  = new File(destTemp);
                                    File fileNew  = new File(dest);
                                    boolean success  = fileTemp.renameTo(fileNew);
                                    if (!success) {
                                        writeLog(env.getMessageByLocale("transmit.catalog.error.rename", null) + " -->" + destTemp + " to " + dest);
                                        
                                    }
                                    
                                }
                                else {
                                    copyFile(file.getPath(), dest);
                                    
                                }
                                
                            }
                            
                            if (extarctZipIndBool
                                && fileName.endsWith(".zip")
                                && outputPath != null) {
                                // delete temorary folder
                                try {
                                    FileUtility.deleteFile(outputPath);
                                    
                                } catch (Exception e){}
                            }
                            
                        }
                        
                        // Set only after every source, including every extracted entry, has been
                        // copied.
                        result = true;
                        
                    } else {
                        writeLog(env.getMessageByLocale("transmit.catalog.error.destination", null));
                        
                    }
                    
                } else if (transObj.getTransTypeCode().equals("WEBDAV")) {
                    /**
                     * WEBDAV
                     */
                    writeLog("transmitFile type= webadav");
                    logger.info("transmitFile type= webadav");
                    
                    writeLog("transmitFile isWebDavDemandware= " + isWebDavDemandware);
                    logger.info("transmitFile isWebDavDemandware= " + isWebDavDemandware);
                    
                    // Split mode returns the split handler's result directly, so the result line
                    // logged at the end of this method is not written for it.
                    if (isWebDavDemandware) {
                        writeLog("transmitFile splitDemandwareFile= " + splitDemandwareFile);
                        logger.info("transmitFile splitDemandwareFile= " + splitDemandwareFile);
                        
                        if (splitDemandwareFile != null && splitDemandwareFile.equals("1")) {
                            return handleDemandware(sourceFiles, sourceFilePath, transObj, result);
                            
                        }                        
                    }
                    
                    // URL example: a directory "/catalogs" has its leading slash dropped and is
                    // appended after the server URL, so no doubled slash is produced.
                    String url  = FileUtility.getValidPathString(transObj.getFtpServerName());
                    String catalogpath  = transObj.getFtpDirectory();
                    if (catalogpath != null && catalogpath.length() > 0) {
                        if (catalogpath.charAt(0) == '/') {
                            // skip the first / to avoid // in the url
                            url += catalogpath.substring(1, catalogpath.length());
                            
                        } else {
                            url += catalogpath;
                            
                        }
                        
                    }
                    
                    url = FileUtility.getValidPathString(url);
                    
                    // WebDAV sends the source files exactly as named. Zip extraction, renaming and
                    // temp names are not applied in this branch.
                    ArrayList<File> fileList  = new ArrayList<File>();
                    for (String fileName : sourceFiles) {
                        String source  = FileUtility.getValidPathString(sourceFilePath) + fileName;
                        
                        fileList.add( new File(source) );
                    }
                    
                    // The same first-character test as in the split handler selects the external
                    // executable over the built-in HTTP client.
                    if (useExternalWebdavApp != null
                        && (useExternalWebdavApp.charAt(0) == '1'
                            || useExternalWebdavApp.charAt(0) == 'Y'
                            || useExternalWebdavApp.charAt(0) == 'T'
                            || useExternalWebdavApp.charAt(0) == 'y'
                            || useExternalWebdavApp.charAt(0) == 't')) {
                        
                        result = uploadToWebDavExternal(url
                            , transObj.getFtpUsername()
                            , transObj.getFtpPassword()
                            , sourceFilePath
                            , fileList);
                        
                    } else {
                        result = uploadToWebDav(url
                            , transObj.getFtpUsername()
                            , transObj.getFtpPassword()
                            , fileList);
                        
                    }
                    
                    // Only this branch logs a success or failure summary itself; the other
                    // branches log failures only.
                    if (result) {
                        writeLog(env.getMessageByLocale("transmit.catalog.done", null));
                        
                    } else {
                        writeLog("File Upload not succesfull. " 
                            + env.getMessageByLocale("transmit.catalog.error.failed", null));
                        
                    }
                    
                }
                
            } catch(NumberFormatException e) {
                // The FTP, SFTP and S3 branches catch their own exceptions, so these handlers see
                // failures from the copy and WebDAV branches. result has not been set true at that
                // point, so the method returns false.
                logger.severe(env.getMessageByLocale("transmit.catalog.error.failed", null), e);
                e.printStackTrace();
                
                writeLog(env.getMessageByLocale("transmit.catalog.error.failed", null));
                writeLog(e.toString());
                
            } catch (HttpException e) {
                logger.severe(env.getMessageByLocale("transmit.catalog.error.failed", null), e);
                e.printStackTrace();
                
                writeLog(env.getMessageByLocale("transmit.catalog.error.failed", null));
                writeLog(e.toString());
                
            } catch (IOException e) {
                logger.severe(env.getMessageByLocale("transmit.catalog.error.failed", null), e);
                e.printStackTrace();
                
                writeLog(env.getMessageByLocale("transmit.catalog.error.failed", null));
                writeLog(e.toString());
                
            } catch (Exception e) {
                logger.severe(env.getMessageByLocale("transmit.catalog.error.failed", null), e);
                e.printStackTrace();
                
                writeLog(env.getMessageByLocale("transmit.catalog.error.failed", null));
                writeLog(e.toString());
                
            }
        }
        logger.info("transmitFile result=" + result);
        return result;
    }
    
    /**
     * generate folder that identify process using current time stamp and
     * a random number
     **/
    private static synchronized String getTempFolder() {
        // Produces names like "e_<milliseconds>_<n>/" with n from 0 to 9999. The trailing
        // separator lets callers append further names directly.
        Double d  = new Double(Math.random() * 10000);
        return "e_" + System.currentTimeMillis() + "_" + d.intValue() + FILE_SEPARATOR;
    }
    
    /**
     *  Split Demandware target
     */
    private boolean handleDemandware(Collection<String> sourceFiles, String sourceFilePath
            , BtransmissionOption transObj, boolean result) throws HttpException, IOException {
        // Sorts price files and catalog files into two temporary subfolders, uploads the catalog
        // first and the price book only if that succeeded, then deletes the temporary copies. The
        // incoming result value is overwritten.
        writeLog("transmitFile handleDemandware");
        logger.info("transmitFile handleDemandware");

        String url  = FileUtility.getValidPathString(transObj.getFtpServerName());
        // Both URLs share the server URL and differ only in the configured catalog and price-book
        // paths.
        String catalogUrl  = url + catalogDemandwarePath;
        String pricebookUrl  = url + pricebookDemandwarePath;
        
        catalogUrl = FileUtility.getValidPathString(catalogUrl);
        pricebookUrl = FileUtility.getValidPathString(pricebookUrl);
        
        HashMap<String, String> splitFiles  = new HashMap<String, String>();
        
        sourceFilePath = FileUtility.getValidPathString(sourceFilePath);
        // The temporary tree is created inside the source directory, with "catalog" and "price"
        // subfolders below it.
        String outputPath  = sourceFilePath + getTempFolder();

        logger.info("[handleDemandware] outputPath=" + outputPath);
        String tempCatalogOutputPath  = outputPath + FILE_SEPARATOR + "catalog";
        logger.info("[handleDemandware] tempCatalogOutputPath=" + tempCatalogOutputPath);
        String tempPriceOutputPath  = outputPath + FILE_SEPARATOR + "price";
        logger.info("[handleDemandware] tempPriceOutputPath=" + tempPriceOutputPath);
        
        File catalogDest  = new File(tempCatalogOutputPath);
        File priceDest  = new File(tempPriceOutputPath);
        
        catalogDest.mkdirs();
        priceDest.mkdirs();
        
        ArrayList<File> catalogfileList  = new ArrayList<File>();
        ArrayList<File> pricefileList  = new ArrayList<File>();
        ArrayList<File> filestoDelete  = new ArrayList<File>();
        
        for (String fileName : sourceFiles) {
            // Archives are unpacked into the temporary folder, and each entry is moved into the
            // price or catalog subfolder, so the extracted file no longer sits at its first
            // location.
            if (fileName.endsWith(".zip")) {
                ArrayList<File> uzf  = ZipUtility.unZipIt(sourceFilePath + fileName, outputPath);
                
                for (File file : uzf) {
                    // A name containing "MAPPrice", "MSRPPrice" or "ConsumerPrice" anywhere counts
                    // as a price file, for example "store_MSRPPrice.xml". Every other name is
                    // treated as catalog.
                    if (file.getName().contains("MAPPrice")
                        || file.getName().contains("MSRPPrice")
                        || file.getName().contains("ConsumerPrice")) {
                        
                        logger.info("[handleDemandware] price file =" + file.getAbsolutePath());
                        
                        File nPriceDest   = new File(priceDest, file.getName());
                        logger.info("[handleDemandware] nPriceDest =" + nPriceDest.getAbsolutePath());
                        
                        FileUtils.moveFileToDirectory(file, priceDest, true);
                        
                        pricefileList.add(nPriceDest);
                        filestoDelete.add(nPriceDest);
                        
                    } else {
                        logger.info("[handleDemandware] catalog file =" + file.getAbsolutePath());
                        
                        File nCatalogDest  = new File(catalogDest, file.getName());
                        logger.info("[handleDemandware] nCatalogDest =" + nCatalogDest.getAbsolutePath());
                        
                        FileUtils.moveFileToDirectory(file, catalogDest, true);
                        
                        catalogfileList.add(nCatalogDest);
                        filestoDelete.add(nCatalogDest);
                        
                    }
                    filestoDelete.add(file);
                }
                
                // The whole temporary folder is queued for deletion once for each archive
                // processed.
                filestoDelete.add(new File(outputPath)); // delete folder and files
                continue;
            }
            splitFiles.put(sourceFilePath + fileName, fileName);
            
            if (fileName.contains("MAPPrice")
                || fileName.contains("MSRPPrice")
                || fileName.contains("ConsumerPrice")) {
                
                String source  = FileUtility.getValidPathString(sourceFilePath) + fileName;
                
                logger.info("[handleDemandware] price source =" + source);
                
                File f   = new File(source);
                File nPriceDest   = new File(priceDest, f.getName());
                logger.info("[handleDemandware] nPriceDest =" + nPriceDest.getAbsolutePath());
                
                // Plain sources are copied, not moved, so the originals in the source directory
                // are left untouched.
                FileUtils.copyFileToDirectory(f, priceDest);
                
                pricefileList.add(nPriceDest);
                filestoDelete.add(nPriceDest);
                
            } else {
                String source  = FileUtility.getValidPathString(sourceFilePath) + fileName;
                
                logger.info("[handleDemandware] catalog source =" + source);
                
                File f   = new File(source);
                
                File nCatalogDest  = new File(catalogDest, f.getName());
                logger.info("[handleDemandware] nCatalogDest =" + nCatalogDest.getAbsolutePath());
                
                FileUtils.copyFileToDirectory(f, catalogDest);
                
                catalogfileList.add(nCatalogDest);
                filestoDelete.add(nCatalogDest);
                
            }
            
        }
        
        if (useExternalWebdavApp != null
            && (useExternalWebdavApp.charAt(0) == '1'
                || useExternalWebdavApp.charAt(0) == 'Y'
                || useExternalWebdavApp.charAt(0) == 'T'
                || useExternalWebdavApp.charAt(0) == 'y'
                || useExternalWebdavApp.charAt(0) == 't')) {
            logger.info("transmitFile uploadToWebDavExternal catalogUrl=" + catalogUrl
                + "\r\nUsername=" + transObj.getFtpUsername()
                + "\r\nPassword=****");
            
            // External mode passes the whole catalog subfolder path in one call, while built-in
            // mode sends the listed files one by one.
            result = uploadToWebDavExternal(catalogUrl
                , transObj.getFtpUsername()
                , transObj.getFtpPassword()
                , tempCatalogOutputPath);
            
        } else {
            logger.info("transmitFile uploadToWebDav catalogUrl=" + catalogUrl
                + "\r\nUsername=" + transObj.getFtpUsername()
                + "\r\nPassword=****");
            
            result = uploadToWebDav(catalogUrl
                , transObj.getFtpUsername()
                , transObj.getFtpPassword()
                , catalogfileList);
        }
        
        // The price book is uploaded only when the catalog upload succeeded, so a catalog failure
        // leaves the price files unsent.
        if (result) {
            if (useExternalWebdavApp != null
                && (useExternalWebdavApp.charAt(0) == '1'
                    || useExternalWebdavApp.charAt(0) == 'Y'
                    || useExternalWebdavApp.charAt(0) == 'T'
                    || useExternalWebdavApp.charAt(0) == 'y'
                    || useExternalWebdavApp.charAt(0) == 't')) {
                logger.info("transmitFile uploadToWebDavExternal pricebookUrl=" + pricebookUrl
                    + "\r\nUsername=" + transObj.getFtpUsername()
                    + "\r\nPassword=****");

                result = uploadToWebDavExternal(pricebookUrl
                    , transObj.getFtpUsername()
                    , transObj.getFtpPassword()
                    , tempPriceOutputPath);
                
            } else {
                logger.info("transmitFile uploadToWebDav pricebookUrl=" + pricebookUrl 
                    + "\r\nUsername=" + transObj.getFtpUsername()
                    + "\r\nPassword=****");

                result = uploadToWebDav(pricebookUrl
                    , transObj.getFtpUsername()
                    , transObj.getFtpPassword()
                    , pricefileList);
            }
            
            if (result) {
                writeLog(env.getMessageByLocale("transmit.catalog.done", null));
                logger.info(env.getMessageByLocale("transmit.catalog.done", null));

            }
            else {
                writeLog("Price book File Upload not succesful. " 
                    + env.getMessageByLocale("transmit.catalog.error.failed", null));
                logger.info("Price book File Upload not succesful. " 
                    + env.getMessageByLocale("transmit.catalog.error.failed", null));
            }
            
        } else {
            writeLog("Catalog File Upload not succesfull. " 
                + env.getMessageByLocale("transmit.catalog.error.failed", null));
            logger.info("Catalog File Upload not succesfull. " 
                + env.getMessageByLocale("transmit.catalog.error.failed", null));
        }
        
        // clean up 
        try { // folders
            // Subfolders are removed first, then each queued path. Files inside those subfolders
            // are usually gone by then, and the exists() check skips them.
            FileUtils.deleteQuietly(catalogDest);
        } catch (Exception e4) {}
        try {
            FileUtils.deleteQuietly(priceDest);
        } catch (Exception e5) {}
        
        for (File file : filestoDelete) { // files
            try {
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception e) {
                try {
                    if (file.exists()) {
                        // deleteOnExit is reached only when delete throws. A delete that simply
                        // returns false is not retried.
                        file.deleteOnExit();
                    }
                } catch (Exception e1) {}
            }
        }
        return result;
    }
    
    /**
     * Upload files to webdav under the same directory.
     **/
    private boolean uploadToWebDav(String uri, String username, String password, ArrayList<File> files) throws HttpException, IOException {
        // The target URI sets the host for the client's requests, and the same host configuration
        // keys the per-host connection limit below.
        HostConfiguration hostConfig  = new HostConfiguration();
        logger.info("uri=" + uri);
        hostConfig.setHost(uri);
        // MultiThreadedHttpConnectionManager create connection pool to manage 
        // multiple HttpClient creation and busy HttpClient
        HttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
        HttpConnectionManagerParams params  = new HttpConnectionManagerParams();
        // The pool allows up to 20 connections to the target host. Each method here releases its
        // connection right after use.
        int maxHostConnections  = 20;
        logger.info("maxHostConnections=" + maxHostConnections);
        params.setMaxConnectionsPerHost(hostConfig, maxHostConnections);
        connectionManager.setParams(params);
        
        HttpClient client  = new HttpClient(connectionManager);
        client.setHostConfiguration(hostConfig);
        logger.info("username=" + username);
        
        // Credentials are offered for any host and realm, and only when a user name is given.
        // Otherwise requests go out without authentication.
        if(username != null && username.length() > 0) {
            logger.info("password=****");
            UsernamePasswordCredentials creds  = new UsernamePasswordCredentials(username, password);
            client.getState().setCredentials(AuthScope.ANY, creds);
            
        }
        
        //create DAV access check
        logger.info("DavConstants.DEPTH_1=" + DavConstants.DEPTH_1);
        // A PROPFIND of depth 1 on the target collection serves as an access check. If it does not
        // succeed, no file is sent, and exceptions it throws reach the caller.
        DavMethod method  = new PropFindMethod(uri, DavConstants.PROPFIND_ALL_PROP, DavConstants.DEPTH_1);
        logger.info("executeMethod");
        client.executeMethod(method);
        boolean sucess = method.succeeded();
        logger.info("sucess=" + sucess);
        int statusCode  = method.getStatusCode();
        logger.info("statusCode=" + statusCode);
        String statusText  = method.getStatusText();
        logger.info("statusText=" + statusText);
        logger.info("method releaseConnection");
        // The check's connection goes back to the pool before the uploads begin.
        method.releaseConnection();
        
        if (sucess) {
            logger.info("writing files");
            int badCnt = 0;
            // write each file to the webdav server
            for (File f : files) {
                FileInputStream fis = null;
                try {
                    logger.info("PutMethod=" + uri + f.getName());
                    // Each file is PUT at the URI plus its own name, for example ".../catalog/"
                    // plus "cat.xml" gives ".../catalog/cat.xml".
                    PutMethod putmethod    = new PutMethod(uri + f.getName());
                    fis  = new FileInputStream(f);
                    RequestEntity requestEntity  = new InputStreamRequestEntity(fis);
                    putmethod.setRequestEntity(requestEntity);
                    client.executeMethod(putmethod);
                    int putStatusCode  = putmethod.getStatusCode();
                    logger.info("putStatusCode=" + putStatusCode);
                    String putStatusText  = putmethod.getStatusText();
                    logger.info("putStatusText=" + putStatusText);
                    logger.info("putmethod releaseConnection");
                    putmethod.releaseConnection();
                    
                    // Statuses 200, 201 and 204 count as a successful upload. Any other status
                    // is counted in badCnt and makes the whole call return false.
                    if (putStatusCode != 201 && putStatusCode != 200 && putStatusCode != 204) {
                        writeLog("Error writing to file:" + f.getName() + " to " + uri + " with status code: " + putStatusCode + ", status text: " + putStatusText);
                        logger.info("Error writing to file:" + f.getName() + " to " + uri + " with status code: " + putStatusCode + ", status text: " + putStatusText);
                        badCnt++;
                    }
                    
                } catch (Exception e) {
                    writeLog("Error writing to file:" + f.getName() + " to " + uri + ": " + e.toString());
                    logger.severe(e);
                    badCnt++;
                } finally {
                    // The file stream is closed after each attempt. An IOException from this close
                    // escapes the loop and reaches the caller.
                    if (fis != null) fis.close();
                    
                }
                
            }
            
            logger.info("badCnt=" + badCnt);
            // Every file is attempted even after a failure, and a single failed file makes the
            // whole call return false.
            if(badCnt > 0) {
                return false;
                
            }
            
            return true;
            
        } else {
            writeLog("Error connecting to " + uri + " with status code: " + statusCode + ", status text: " + statusText);
            logger.info("Error connecting to " + uri + " with status code: " + statusCode + ", status text: " + statusText);
            
            return false;
            
        }
        
    }
    
    /**
     * Returns the option's property data parsed as JSON. Null or malformed data gives an empty
     * object, so callers never receive null.
     */
    private static JSONObject getProps(BtransmissionOption curObj) {
        JSONObject data  = new JSONObject();
        try {
            data = new JSONObject(curObj.getPropData());
        } catch (Exception e) {}
        return data;
    }
    /**
     * Returns the string stored under key, or null when the key is missing or its value cannot be
     * read.
     */
    private static String getPropVal(JSONObject data, String key) {
        String val  = null;
        try {
            val = data.getString(key);
        } catch (Exception e) {
        }
        return val;
    }
    
    private  boolean uploadToWebDavExternal(String uri, String username, String password
            , String tempSource, ArrayList<File> files) throws Exception {
        // Several files are copied into one temporary folder so that the executable runs once,
        // with the folder path. One file is passed by its own absolute path, and an empty list
        // returns false without running anything.
        if (files.size() > 1) {
            boolean result  = false;
            /* combine uploads into 1 since the external app does not handle multiple files upload
             * Make temp folder
             * copy files
             * upload files
             * delete temp folder 
             * create temp name
             **/ 
            String tempLocation  = tempSource + getTempFolder();
            // The temporary folder sits under tempSource with a name from getTempFolder, and
            // copyFileToDirectory creates it on the first copy.
            File dest   = new File(tempLocation);
            try {
                for (File file : files) {
                    FileUtils.copyFileToDirectory(file, dest);
                }
                
                result = uploadToWebDavExternal(uri, username, password, tempLocation);
                
            } catch (Exception e) {
                // The exception is rethrown unchanged, and the finally block still deletes the
                // temporary folder first.
                throw(e);
                
            } finally {
                // clean up
                if (dest != null && dest.exists()) {
                    FileUtils.deleteQuietly(dest);
                }
            }
            return result;
        } else if (files.size() == 1) {
            return uploadToWebDavExternal(uri, username, password, files.get(0).getAbsolutePath());
        }
        return false;
    }
    
    private  boolean uploadToWebDavExternal(String uri, String username, String password
            , String filePath) throws HttpException, IOException {
        // Runs the external executable for one file or folder, waits for it, copies its filtered
        // output into the log, and returns true only for exit code 0.
        boolean result = true;
        Executor executor;
        logger.info("[uploadToWebDavExternal] externalWebdavAppCmdScript=" + externalWebdavAppCmdScript);
        if(externalWebdavAppCmdScript != null && externalWebdavAppCmdScript.length() != 0) {
            try {
                File cmdFile  = new File(externalWebdavAppCmdScript);
                // The executable path is checked for existence before anything else. An exception
                // during the check also returns false.
                if (!cmdFile.exists()) {
                    writeLog("[uploadToWebDavExternal] Not a valid path to executable = " + externalWebdavAppCmdScript);
                    logger.info("[uploadToWebDavExternal] Not a valid path to executable = " + externalWebdavAppCmdScript);
                    return false;
                }
            } catch (Exception e){
                writeLog("[uploadToWebDavExternal] Not a valid path to executable = " + externalWebdavAppCmdScript);
                logger.info("[uploadToWebDavExternal] Not a valid path to executable = " + externalWebdavAppCmdScript);
                return false;
            }
            ExecuteWatchdog watchdog  = null;
            CommandLine commandLine  = new CommandLine(externalWebdavAppCmdScript);
            
            // The argument order is fixed as URI, user name, password, path, which is why index 2
            // is masked in the log loop below.
            commandLine.addArgument(uri);
            commandLine.addArgument(username);
            commandLine.addArgument(password);
            commandLine.addArgument(filePath);
            
            for (int i  = 0; i < commandLine.getArguments().length; i++) {
                String arg  = commandLine.getArguments()[i];
                // the third argument is the password
                logger.info("[uploadToWebDavExternal] arg[" + i + "] = " + (i == 2 ? "****" : arg));
            }
            
            executor  = new DefaultExecutor();
            // The executor will treat exit value 1 as normal completion. Success here is still
            // decided from the exit code the result handler records.
            executor.setExitValue(1);

            // Parsing failures keep the timeout at 0, which leads to the watchdog with no limit
            // below.
            long cmdTimeout  = 0;
            try{
                cmdTimeout = Long.parseLong(externalWebdavAppCmdTimeoutStr);
            }catch (NumberFormatException e){
                logger.info("[uploadToWebDavExternal] Not a valid number cmdTimeoutStr = " + externalWebdavAppCmdTimeoutStr);
                //no good timeout passed.  Fallback to no timeout.
                //exe timeout only to be used when there is a problem with the ext app and needs a fail safe to stop tying up the server;
            }
            
            if (cmdTimeout > 0) {
                logger.info("[uploadToWebDavExternal] - cmdTimeout = " + cmdTimeout);
                watchdog  = new ExecuteWatchdog(cmdTimeout);
                executor.setWatchdog(watchdog);
            } else {
                logger.info("[uploadToWebDavExternal] - no cmdTimeout (infinite)");
                // -1 is the watchdog's infinite timeout, so the process is never killed for
                // running too long.
                watchdog  = new ExecuteWatchdog(-1);
                executor.setWatchdog(watchdog);
            }
            logger.info("[uploadToWebDavExternal] - set watchdog");
            
            PrintResultHandler resultHandler  = new PrintResultHandler(watchdog);
            logger.info("[uploadToWebDavExternal] - set print stream");
            ByteArrayOutputStream outputStream  = new ByteArrayOutputStream();
            // With a single stream, both standard output and standard error of the child are
            // collected into the same buffer.
            PumpStreamHandler streamHandler  = new PumpStreamHandler(outputStream);
            // Registers a shutdown hook that kills the child process if the JVM shuts down while
            // it is still running.
            ShutdownHookProcessDestroyer processDestroyer  = new ShutdownHookProcessDestroyer();
            
            executor.setStreamHandler(streamHandler);
            executor.setProcessDestroyer(processDestroyer);
            
            logger.info("[uploadToWebDavExternal] - execute");
            // Passing a result handler makes execute return at once, and waitFor below blocks
            // until the process ends.
            executor.execute(commandLine, resultHandler);
            logger.info("[uploadToWebDavExternal] - after execute");
            
            try{
                resultHandler.waitFor();
            }catch (InterruptedException e){
                //continue
                logger.info("[uploadToWebDavExternal] - InterruptedException " + e.toString());
            }
            String log = "";
            // Output is split on newline, and lines starting with "SLF4J:" are dropped from the
            // log text.
            StringTokenizer st  = new StringTokenizer(outputStream.toString(), "\n");
            while (st.hasMoreTokens()) {
                String l  = st.nextToken();
                if (!l.startsWith("SLF4J:")) {
                    if (l.length() > 1) {
                        if (l.lastIndexOf(10) > 0) {
                            l = l.substring(0, l.length() - 1);
                        }
                    }
                    if (l.length() > 1) {
                        // When a line holds a carriage return past its first character, its last
                        // character is cut. For CRLF output, "done\r" therefore becomes "done".
                        if (l.lastIndexOf(13) > 0) {
                            l = l.substring(0, l.length() - 1);
                        }
                    }
                    
                    log += l + "\r\n";
                }
                
            }
            writeLog(log);
            logger.info(log);
            
            // Exit code 0 means success, and any other code marks the upload as failed.
            if (resultHandler.getExitValue() == 0) {
                writeLog("Upload complete");
                logger.info("Success!");
                
            } else {
                result = false;
                writeLog("Error writing to " + uri);
                
                logger.info("Fail!");
            }
            
        }
        else {
            // With no executable configured, nothing runs and the upload counts as failed.
            writeLog("No command script defined");
            logger.info("No command script defined");
            result = false;
        }
        return result;
    }
    
    /**
     * Records the child's outcome so that waitFor and getExitValue work, and prints a console line
     * on completion or failure. The watchdog reference lets a timeout be told apart from other
     * failures.
     */
    private class PrintResultHandler extends DefaultExecuteResultHandler {
        private ExecuteWatchdog watchdog;
        
        public PrintResultHandler(ExecuteWatchdog watchdog) {
            this.watchdog = watchdog;
            
        }
        
        /**
         * Marks the process complete with the given exit value straight away. The watchdog stays
         * null, so a later failure is never reported as a timeout.
         */
        public PrintResultHandler(int exitValue) {
            super.onProcessComplete(exitValue);
            
        }
        
        @Override
        public void onProcessComplete(int exitValue) {
            super.onProcessComplete(exitValue);
            
            System.out.println("[resultHandler] The document was successfully printed ...");
        }
        
        @Override
        public void onProcessFailed(ExecuteException e) {
            super.onProcessFailed(e);
            
            // killedProcess is true only when the watchdog stopped the process, so its message is
            // kept apart from ordinary failures.
            if (watchdog != null && watchdog.killedProcess()) {
                System.err.println("[resultHandler] The process timed out");
            } else {
                System.err.println("[resultHandler] The process failed to do : " + e.getMessage());
                
            }
            
        }
        
    }
    
}
