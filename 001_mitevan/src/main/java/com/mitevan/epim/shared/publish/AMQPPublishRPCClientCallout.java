/*
 * Forwards publish callouts to a remote handler as JSON request and reply messages over an AMQP
 * queue. Each overridden callout first checks, case-insensitively, whether its message name is in
 * configuredMethodList. If it is, the callout builds a PublicationCustDetail with the job and
 * publication context ids from the base class, serializes it with Gson, sends it through
 * AMQPClientHelper to queueName and decodes the reply into another PublicationCustDetail. Unlisted
 * callouts return null, 0 or false without sending anything. The queue, the method list, setJobId
 * and setPubContextId should all be set before any callout, since every request carries them.
 */
package com.mitevan.epim.shared.publish;

import com.mitevan.epim.shared.catalog.PubSpecObj;
import com.mitevan.epim.shared.catalog.PubTotal;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.util.AMQPClientHelper;
import com.mitevan.epim.shared.util.CatalogException;
import com.google.gson.Gson;

import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * This is the RPC client call out methods implementation. 
 *
 * Each callout is forwarded as a JSON message to the configured queue, but only
 * when its method name is found in the configured method list.
 * 
 */
public class AMQPPublishRPCClientCallout  extends BaseCustomPublishAction {
	
	/**
	 * Target queue for every RPC request; it stays empty until initRpcCallSetting or setQueueName
	 * supplies a name.
	 */
	private String queueName = "";
	/**
	 * Message names of the callouts to forward. For the three processPublishedData overloads these
	 * names differ from the Java method name, so each overload can be enabled separately.
	 */
	private ArrayList<String> configuredMethodList = new ArrayList<String>();
	
	
	public AMQPPublishRPCClientCallout() {
		
	}

	/**
	 * Replaces both settings. The list is copied, so later changes to the caller's list don't
	 * alter which callouts are forwarded, and a null or empty argument leaves an empty list.
	 */
	public void initRpcCallSetting(String queueName, ArrayList<String> configuredMethodList) {
		this.queueName = queueName;
		this.configuredMethodList = new ArrayList<String>();
		if (configuredMethodList != null && configuredMethodList.size() > 0) {
			this.configuredMethodList.addAll(configuredMethodList);
		}
	}
	
	
	/*
	 * 
	 * Asks the remote side which columns of data to exclude from the generated CSV file.
	 * 
	 */
	@Override
	public Set<String> getColumnNamesToBeRemovedFromCSVFile() {
		// Check for configured method
		if (configuredMethodList != null && configuredMethodList.size() > 0) {
	    	for(int i=0;i<configuredMethodList.size();i++){
	    		// The whole list is scanned, so a name listed twice makes a second RPC attempt
	    		// whenever the first attempt yields no result.
	    		if("getColumnNamesToBeRemovedFromCSVFile".equalsIgnoreCase(configuredMethodList.get(i))) {
	    			PublicationCustDetail pubCustDetail = null;
	    			try {
						pubCustDetail = new PublicationCustDetail(this.getJobId(), this.getPubContextId(),
								"getColumnNamesToBeRemovedFromCSVFile");
						Gson gson = new Gson();  
						// The request holds only the job id, the context id and the method name;
						// the column names are expected back in the reply's return list.
						String jsonInString = gson.toJson(pubCustDetail);
						// special case to return non String type return data.
						String jsonStrRet = AMQPClientHelper.getInstance().callRPCMethodViaJsonMessageToQueue(queueName,jsonInString);
						if (jsonStrRet != null && !jsonStrRet.equals("")) {
							PublicationCustDetail returnPubCustDetail = gson.fromJson(jsonStrRet, PublicationCustDetail.class);  
							if (returnPubCustDetail != null) {
								Set<String> columnNamesToBeRemovedFromCSVFile = new HashSet<String>();
								// If the reply carries no return list, HashSet.addAll throws
								// NullPointerException; the catch below prints it and the loop
								// continues.
								columnNamesToBeRemovedFromCSVFile.addAll(returnPubCustDetail.getReturnArrayList());
								return columnNamesToBeRemovedFromCSVFile;
							}
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					}
	    		}
	    	}
	    	// Reached when the name is listed but no attempt produced a usable reply, so callers
	    	// see the same null as when nothing is configured.
	    	return null;
		}
		return null;
	}

	/*
	 * 
	 * Notifies the remote side after publishing, passing the directory and file name;
	 * the returned string is parsed as the result.
	 * 
	 */	
	@Override
	public long postPublish(String fullPathDirToZip, String fileName,PubSpecObj pubSpecObj, BpubContext pubContext) throws Exception {
		// Check for configured method
		if (configuredMethodList != null && configuredMethodList.size() > 0) {
	    	for(int i=0;i<configuredMethodList.size();i++){
	    		// A listed postPublish also sends the zip directory path and the file name along
	    		// with the ids.
	    		if("postPublish".equalsIgnoreCase(configuredMethodList.get(i))) {
	    			PublicationCustDetail pubCustDetail = null;
	    			try {
						pubCustDetail = new PublicationCustDetail(this.getJobId(), this.getPubContextId(),fullPathDirToZip,fileName,
								"postPublish");
						Gson gson = new Gson();  
						String jsonInString = gson.toJson(pubCustDetail);
						String jsonStrRet = AMQPClientHelper.getInstance().callRPCMethodViaJsonMessageToQueue(queueName,jsonInString);
						if (jsonStrRet != null && !jsonStrRet.equals("")) {
							PublicationCustDetail returnPubCustDetail = gson.fromJson(jsonStrRet, PublicationCustDetail.class);  
							if (returnPubCustDetail != null && returnPubCustDetail.getReturnStr() != null && !returnPubCustDetail.getReturnStr().equals("")) {
								// The reply's return string must be a decimal long: "42" gives 42,
								// while text such as "ok" throws NumberFormatException, which is
								// printed before the method falls through to return 0.
								return Long.parseLong(returnPubCustDetail.getReturnStr());
							}
						}
					} catch(Exception ex) {
						// Send, decode and parse failures are printed and not rethrown, so callers
						// see 0 instead of an exception.
						ex.printStackTrace();
					}
	    		}
	    	}
	    	return 0;
		}
		return 0;
	}	
	
    /**
	 * Database table name is passed on so that custom code can operate on it. 
	 * 
	 * @param tableName
	 * @return
	 * @throws CatalogException
	 */
	@Override
	public long processPublishedData(String tableName) throws CatalogException {
		// Check for configured method
		if (configuredMethodList != null && configuredMethodList.size() > 0) {
	    	for(int i=0;i<configuredMethodList.size();i++){
	    		// Enabled by the name processPublishedDataToTable rather than the Java method
	    		// name.
	    		if("processPublishedDataToTable".equalsIgnoreCase(configuredMethodList.get(i))) {
	    			PublicationCustDetail pubCustDetail = null;
	    			try {
						pubCustDetail = new PublicationCustDetail(this.getJobId(), this.getPubContextId(),
								"processPublishedDataToTable");
						// This is the only overload that puts the table name into the request.
						pubCustDetail.setTableName(tableName);;
						Gson gson = new Gson();  
						String jsonInString = gson.toJson(pubCustDetail);
						String jsonStrRet = AMQPClientHelper.getInstance().callRPCMethodViaJsonMessageToQueue(queueName,jsonInString);
						if (jsonStrRet != null && !jsonStrRet.equals("")) {
							PublicationCustDetail returnPubCustDetail = gson.fromJson(jsonStrRet, PublicationCustDetail.class);  
							if (returnPubCustDetail != null && returnPubCustDetail.getReturnStr() != null && !returnPubCustDetail.getReturnStr().equals("")) {
								return Long.parseLong(returnPubCustDetail.getReturnStr());
							}
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					}
	    		}
	    	}
	    	return 0;
		}
		return 0;
	}	
	
	/**
	 * @param fileWriter
	 * @return
	 * @throws CatalogException
	 * 
	 * The string returned by the remote side is written to the given writer.
	 * 
	 */
	@Override
	public long processPublishedData(Writer fileWriter) throws CatalogException {
		// Check for configured method
		if (configuredMethodList != null && configuredMethodList.size() > 0) {
	    	for(int i=0;i<configuredMethodList.size();i++){
	    		// Enabled by the name processPublishedDataToWriter.
	    		if("processPublishedDataToWriter".equalsIgnoreCase(configuredMethodList.get(i))) {
	    			PublicationCustDetail pubCustDetail = null;
	    			try {
						pubCustDetail = new PublicationCustDetail(this.getJobId(), this.getPubContextId(),
								"processPublishedDataToWriter");
						Gson gson = new Gson();  
						String jsonInString = gson.toJson(pubCustDetail);
						String jsonStrRet = AMQPClientHelper.getInstance().callRPCMethodViaJsonMessageToQueue(queueName,jsonInString);
						if (jsonStrRet != null && !jsonStrRet.equals("")) {
							PublicationCustDetail returnPubCustDetail = gson.fromJson(jsonStrRet, PublicationCustDetail.class);  
							if (returnPubCustDetail != null && returnPubCustDetail.getReturnStr() != null && !returnPubCustDetail.getReturnStr().equals("")) {
								// The reply text is written to the caller's writer and flushed.
								// The method returns 0 whether or not anything was written, so the
								// return value doesn't tell the two cases apart.
								fileWriter.write(returnPubCustDetail.getReturnStr());
								fileWriter.flush();
								return 0;
							}
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					}
	    		}
	    	}
	    	return 0;
		}
		return 0;
	}

	/**
	 * @param outputBuf
	 * @return
	 * @throws CatalogException
	 * 
	 * The string returned by the remote side is appended to the given buffer.
	 * 
	 */
	@Override
	public long processPublishedData(StringBuffer outputBuf) throws CatalogException {
		// Check for configured method
		if (configuredMethodList != null && configuredMethodList.size() > 0) {
	    	for(int i=0;i<configuredMethodList.size();i++){
	    		// Enabled by the name processPublishedDataToStringBuffer.
	    		if("processPublishedDataToStringBuffer".equalsIgnoreCase(configuredMethodList.get(i))) {
	    			PublicationCustDetail pubCustDetail = null;
	    			try {
						pubCustDetail = new PublicationCustDetail(this.getJobId(), this.getPubContextId(),
								"processPublishedDataToStringBuffer");
						Gson gson = new Gson();  
						String jsonInString = gson.toJson(pubCustDetail);
						String jsonStrRet = AMQPClientHelper.getInstance().callRPCMethodViaJsonMessageToQueue(queueName,jsonInString);
						if (jsonStrRet != null && !jsonStrRet.equals("")) {
							PublicationCustDetail returnPubCustDetail = gson.fromJson(jsonStrRet, PublicationCustDetail.class);  
							if (returnPubCustDetail != null && returnPubCustDetail.getReturnStr() != null && !returnPubCustDetail.getReturnStr().equals("")) {
								// The reply text is appended to the caller's buffer; an empty or
								// missing reply leaves the buffer unchanged.
								outputBuf.append(returnPubCustDetail.getReturnStr());
								return 0;
							}
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					}
	    		}
	    	}
	    	return 0;
		}
		return 0;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	/**
	 * Returns the internal list itself, unlike the setter below, which copies.
	 */
	public ArrayList<String> getConfiguredMethodList() {
		return configuredMethodList;
	}

	/**
	 * Copies the argument, as initRpcCallSetting does; null or empty leaves an empty list.
	 */
	public void setConfiguredMethodList(ArrayList<String> configuredMethodList) {
		this.configuredMethodList = new ArrayList<String>();
		if (configuredMethodList != null && configuredMethodList.size() > 0) {
			this.configuredMethodList.addAll(configuredMethodList);
		}
	}

	/**
	 * 
	 * Sends a job completion notification with the publication totals to the target system.
	 * 
	 */	
	@Override
	public boolean jobCompleteNotification(String fullPathDirToZip,String fileName,PubSpecObj pubSpecObj, BpubContext pubContext, PubTotal pubTotal)
			throws Exception {
		// Check for configured method
				if (configuredMethodList != null && configuredMethodList.size() > 0) {
			    	for(int i=0;i<configuredMethodList.size();i++){
			    		// Enabled by the name jobCompleted, not by the Java method name.
			    		if("jobCompleted".equalsIgnoreCase(configuredMethodList.get(i))) {
			    			PublicationCustDetail pubCustDetail = null;
			    			try {
			    				// We at least need jobId and pubContextId
								pubCustDetail = new PublicationCustDetail(this.getJobId(), this.getPubContextId(),
										"jobCompleted");
								// Totals, file name and directory are sent only when pubTotal is
								// given; otherwise the request carries just the ids, the method
								// name, the type code and the publication name.
								if(pubTotal != null) {
									pubCustDetail.setItemTotal(pubTotal.getItemTotal());
									pubCustDetail.setErrCount(pubTotal.getErrCount());
									pubCustDetail.setProcesCount(pubTotal.getProcesCount());
									// A name with no ".zip" anywhere in it gets that suffix
									// appended: "export" becomes "export.zip", while "export.zip"
									// is sent unchanged.
									if (fileName != null) {
										pubCustDetail.setFileName(fileName);
										//make sure it's set to zip file name correctly
										if (fileName.lastIndexOf(".zip") == -1)
											pubCustDetail.setFileName(fileName + ".zip");
									}
									pubCustDetail.setFullPathDirToZip(fullPathDirToZip);
								}
								// A null pubContext makes these calls throw; the catch prints the
								// exception and the method ends up returning false.
								if (pubContext.getTypeCode() != null)
									pubCustDetail.setPubTypeCode(pubContext.getTypeCode().toString());
								pubCustDetail.setPubName(pubContext.getName());
								Gson gson = new Gson();  
								String jsonInString = gson.toJson(pubCustDetail);
								// special case to return non String type return data.
								String jsonStrRet = AMQPClientHelper.getInstance().callRPCMethodViaJsonMessageToQueue(queueName,jsonInString);
								if (jsonStrRet != null && !jsonStrRet.equals("")) {
									PublicationCustDetail returnPubCustDetail = gson.fromJson(jsonStrRet, PublicationCustDetail.class);  
									// Any reply that Gson decodes to a non-null object counts as
									// success; its contents are not inspected.
									if (returnPubCustDetail != null) 
										return true;
								}
							} catch(Exception ex) {
								ex.printStackTrace();
							}
			    		}
			    	}
			    	// False covers both a listed name with no usable reply and a failed call; the
			    	// base class default for this callout returns true instead.
			    	return false;
				}
				return false;
	}
}
