/*
 * Sets up a JSON output file for a publication job and sends JSON text to one of three places:
 * that file's writer, an in-memory buffer, or an AMQP queue or topic. initJsonFile chooses an
 * encoding and opens the writer, then stores it on the PubOutput; every later write reads the
 * destination back from that object. The field-level writeJson overloads build "name":value
 * fragments and pass them through the synchronized single-string writeJson, which prefers the
 * writer over the output buffer. writeItemJson handles whole item strings: queue-bound output is
 * published, unbatched items go through writeJson, and batched ones go into a buffer the caller
 * supplies.
 */
package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bpublication;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.AMQPClientHelper;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.logging.Level;

public class PubJsonUtil {			
	
	/**
	 * Shared by every instance and used only to store a publication that has no id yet.
	 */
	private static PubFacade pubf_ = PubFacade.getInstance();
	protected static PubUtil pubUtil = new PubUtil();
	
	protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
	private static EnvironmentManager env = EnvironmentManager.getInstance();
	
	public String XML_TAG_REPOSITORY = "repo";
	public String XML_TAG_PROFILE = "profile";
	public String XML_TAG_DATA_MODEL = "dataModel";
	public String XML_TAG_ID = "id";
	public String XML_TAG_PARENT_ID = "parentId";
	public String XML_TAG_PK = "pk";
	public String XML_TAG_SEQUENCE_PIM = "sequencePim";
	public String XML_TAG_PRINT_HIERARCHY = "printHierarchy";
	public String XML_TAG_SORT = "sort";
	public String XML_TAG_NAME = "name";
	
	public final String OUTPUT_TAG_IMAGE_NAME = "image";
	public final String OUTPUT_TAG_IMAGE_FILENAME = "file";
	public final String OUTPUT_TAG_IMAGE_CAPTION = "caption";
	public final String OUTPUT_TAG_IMAGE_CONTEXT = "context";
	public final String OUTPUT_TAG_IMAGE_PRIORITY = "priority";
	
	/**
	 * The file name and directory are recorded even when the spec is not a job, but only a job
	 * opens a file. The directory is joined to the name with no separator, so it must end with
	 * one: "/tmp/out/" plus "cat1" gives "/tmp/out/cat1.json".
	 */
	public PubOutput initJsonFile(
			PubOutput pubOutput,
			PubSpecObj pubSpecObj, 
			String publishFileName, 
			String fullPathDirToZip,
			Bpublication bpublication,
			Bsession bsession, 
			PrintWriter logFileWriter) throws Exception {
		
		logger.log(Level.INFO, "Enter");
	
		pubOutput.setPublishFileName(publishFileName);		
		pubOutput.setFullPathDirToZip(fullPathDirToZip);	
		
		try {
			if (pubSpecObj.isJob()) {
							
				String publishFileFullPath = fullPathDirToZip + publishFileName + ".json";

				logger.log(Level.FINE, "Creating output file " + publishFileFullPath);
				
		 		String outputEncoding = pubSpecObj.getOutputEncoding();
					
				// An encoding on the spec takes priority, and a null or empty one falls back to
				// the configured JSON encoding.
				if (outputEncoding == null || outputEncoding.length() == 0) {	
					outputEncoding = env.getConfig("publish.output.encoding.json");
				}		
				
				Charset cs = null;
				
				if (outputEncoding != null && outputEncoding.trim().length() != 0) {
					// Charset.forName throws for an unknown or illegal name, which is caught and
					// logged, so cs stays null and the default below applies.
					try {			
						cs = Charset.forName(outputEncoding);	
							
						pubUtil.writeLog(logFileWriter, "Output file is in " + outputEncoding + " encoding");
		
					} catch (Exception uee) {							
						logger.severe(MessageHelper.formatMessage(
								env.getMessageByLocale("catalog.error.unsupported.encoding", bsession), outputEncoding));												
					}
				}
				
				// The "invalid" message is written only when a name was given but rejected; with
				// no name at all, only the default-encoding message is logged.
				if (cs == null) {
					if (outputEncoding != null && outputEncoding.trim().length() != 0) {
						pubUtil.writeLog(logFileWriter, "publish.output.encoding is not defined or invalid.  Output file is in " + PubUtil.defaultOutputEncoding + " encoding");				
					}
					
					outputEncoding = PubUtil.defaultOutputEncoding;
					cs = Charset.forName(outputEncoding);
					pubUtil.writeLog(logFileWriter, "Output file is in " + outputEncoding + " encoding");							
					
				}
				
				if (outputEncoding != null && cs != null) {
					if (!outputEncoding.equalsIgnoreCase("UTF-16BE")
						&& outputEncoding.equalsIgnoreCase("UTF-16LE")) {
						
					}
				}
				
				// This creates or truncates the file, and the writer is left open here; whoever
				// finishes the publication has to flush and close it.
				OutputStream os = new FileOutputStream(publishFileFullPath);
						
				Writer wr = new OutputStreamWriter(os, cs);						
					
				pubOutput.setDataWriter(wr);	
				pubOutput.setFileNameFullPath(publishFileFullPath);	
			}	
			
			// This also flushes a writer that was already on the PubOutput when the spec is not a
			// job.
			if (pubOutput.getDataWriter() != null) {
				pubOutput.getDataWriter().flush();
			}
			
			// A publication that already has an id is not stored again, so a second call does not
			// create a second record.
			if (bpublication != null && bpublication.getPublicationId() == null) {
				pubf_.storePublication(bpublication, bsession);		
			}								
			
			return pubOutput;
		} catch (Exception ex) {
			// Any failure, including an encoding or file error, surfaces as a plain Exception
			// carrying only the original message.
			throw new Exception("Error creating output file:" + ex.getMessage());
		}
	}

	
	/**
	 * This method is synchronized on this util instance, so concurrent callers do not interleave
	 * text. The writer wins when both it and the buffer are set; with neither, or with a null
	 * pubOutput, the data is dropped.
	 */
	public synchronized void writeJson(
			String _data, PubOutput pubOutput) throws Exception {
		if (pubOutput != null 
				&& pubOutput.getDataWriter() != null) {													
				pubOutput.getDataWriter().write(_data);
		}	
		else if (pubOutput != null 
				&& pubOutput.getOutputBuf() != null) {
			pubOutput.getOutputBuf().append(_data);
		}					
	}
	
	/**
	 * A null or empty value writes nothing, so callers must not emit a separating comma for it.
	 * Only the value is escaped, for example name "sku" with value "A1" writes "sku":"A1".
	 */
	public void writeJson(String fieldName, String fieldVal, PubOutput pubOutput) throws Exception {
		if (fieldVal != null && fieldVal.length() != 0) {
			writeJson("\"" + fieldName + "\":" + "\"" + StringUtils.forJson(fieldVal) + "\"", pubOutput);
		}
	}
	
	/**
	 * The comma is written only when the field itself is written, so a skipped empty field leaves
	 * no stray separator.
	 */
	public void writeJson(String fieldName, String fieldVal, boolean prefixedWithComma, PubOutput pubOutput) throws Exception {
		if (fieldVal != null && fieldVal.length() != 0) {
			if (prefixedWithComma) {
				writeJson(",", pubOutput);
			}
			writeJson("\"" + fieldName + "\":" + "\"" + StringUtils.forJson(fieldVal) + "\"", pubOutput);
		}
	}
	
	/**
	 * Here the guard checks the name, not the value, and the char is written unquoted: name "n"
	 * with '7' writes "n":7.
	 */
	public void writeJson(String fieldName, char fieldVal, PubOutput pubOutput) throws Exception {
		if (fieldName != null && fieldName.length() != 0) {
			writeJson("\"" + fieldName + "\":" + fieldVal, pubOutput);
		}
	}
	
	/**
	 * Passing a null suffix means a topic publish uses the bare routing-key prefix.
	 */
	public void writeItemJson(String itemJsonStr, PubOutput pubOutput, StringBuffer outputBuf, boolean isBatchMode) throws Exception {
		writeItemJson(itemJsonStr, pubOutput, outputBuf, null, isBatchMode);
	}
		
	/**
	 * Empty input is ignored. In queue mode this overload sends the item and writes nothing to
	 * the file or buffer.
	 */
	public void writeItemJson(String itemJsonStr, PubOutput pubOutput, StringBuffer outputBuf, String routingKeySubFix, boolean isBatchMode) throws Exception {
		if (itemJsonStr == null || itemJsonStr.length() == 0) {
			return;
		}
		if (pubOutput.isToQueue()) {
			// sent as the ByteArrayOutputStream overload sends it
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(itemJsonStr.getBytes());
			writeItemJson(baos, pubOutput, outputBuf, routingKeySubFix, isBatchMode);
		}
		else {
			// In batch mode the item goes to the outputBuf argument, not to the PubOutput's own
			// buffer, and a null outputBuf drops it.
			if (!isBatchMode) {
				writeJson(itemJsonStr, pubOutput);
			}
			else {
				if (outputBuf != null) {
					outputBuf.append(itemJsonStr);
				}
			}
		}
	}
	
	/**
	 * Routing depends on the queue name: when it is set, the message goes straight to that queue
	 * with the PubOutput's correlation id and the routing key is ignored. Otherwise it is
	 * published to the topic under the prefix plus any non-empty suffix, for example the prefix
	 * followed by "X" when the suffix is "X".
	 */
	public void writeItemJson(ByteArrayOutputStream baos, PubOutput pubOutput, StringBuffer outputBuf, String routingKeySubFix, boolean isBatchMode) throws Exception {
		if (baos == null || baos.size() == 0) {
			return;
		}
		if (pubOutput.isToQueue()) {
			String routingKey = AMQPClientHelper.RECORD_TOPIC_ROUTING_KEY_PREFIX;
			if (routingKeySubFix != null && routingKeySubFix.length() != 0) {
				routingKey += routingKeySubFix;
			}			
			// The whole payload is logged at INFO for every item.
			logger.info("Trigger -- publishItemMessage: " + baos.toString());			
			if (pubOutput.getQueueName() != null && pubOutput.getQueueName().length() != 0) {
				AMQPClientHelper.getInstance().sendExportQueueMessage(pubOutput.getQueueName(), pubOutput.getCorrelationId(), baos);					
			}
			else {
				AMQPClientHelper.getInstance().publishExportTopicMessage(routingKey, baos);
			}
		}
		else {
			if (!isBatchMode) {
				writeJson(baos.toString(), pubOutput);
			}
			else {
				if (outputBuf != null) {
					outputBuf.append(baos.toString());
				}
			}
		}
	}
		
	/**
	 * This flushes only the writer; output that has only a buffer, or a null pubOutput, is left
	 * untouched.
	 */
	public synchronized void flushJson(PubOutput pubOutput) {
		if (pubOutput != null 
				&& pubOutput.getDataWriter() != null) {
			try {							
				pubOutput.getDataWriter().flush();
			}
			catch (Exception se) {}		
		}						
	}
	
}
