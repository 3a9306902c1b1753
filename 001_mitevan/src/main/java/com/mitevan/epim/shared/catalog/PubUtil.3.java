package com.mitevan.epim.shared.catalog;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.util.IOUtils;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BassocGroup;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

public class PubUtil {
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
	private static EnvironmentManager env = EnvironmentManager.getInstance();
	
	public static int ORACLE_VARCHAR_MAX = 4000;
	
	String AWSBucketName = null;
	AmazonS3 s3Client = null;
	
	public void copyImageFile(PubSpecObj pubSpecObj, String imageInputFilePath, 
			String imageOutputFilePath, 
			String imageType,
			String fileName, 
			String fullPathDirToZip,
			HashSet<String> outputImageSet, 
			HashSet<String> outputImagePathSet) throws Exception{
		
		logger.fine( "copyImageFile: imageInputFilePath=" + imageInputFilePath);
		logger.fine( "copyImageFile: fileName=" + fileName);
		logger.fine( "copyImageFile: imageOutputFilePath=" + imageOutputFilePath);
		//if not publish image, return
		if(pubSpecObj == null || pubSpecObj.isZipImage() == false){
			return;
		}
	
		//if file name is empty, return
		if(fileName == null || fileName.trim().length() == 0){
			return;
		}
		
		String sourceFileName = fileName;
		//input path
		if(imageInputFilePath != null){
			if(!imageInputFilePath.endsWith("\\") && !imageInputFilePath.endsWith("/")){
				if(s3Client == null)
					imageInputFilePath += "\\";
				else
					imageInputFilePath += "/";
			}
			
			sourceFileName = imageInputFilePath + sourceFileName;
		}
		
		String outputFileName = fileName;
		//output path
		if(imageOutputFilePath != null){
			if(!imageOutputFilePath.endsWith("\\") && !imageOutputFilePath.endsWith("/")){
				imageOutputFilePath += "\\";
			}
			
			outputFileName = imageOutputFilePath + outputFileName;
		}
		
		logger.log(Level.INFO, "Copy ImageFile from " + sourceFileName + " to " + outputFileName);
		
		String saveOutputFileName = outputFileName;
		
		//if this is already copied, return
		if(outputImageSet != null && outputImageSet.contains(outputFileName)){
			return;
		}
		
		if(outputImageSet == null){
			outputImageSet = new HashSet<String>();
		}
		
		String outputImagePath = imageOutputFilePath;
		
		if(outputImagePath == null){
			outputImagePath = "";
		}
		
		int dirDelimiter = fileName.lastIndexOf("\\");
		//get delimiter for unix
		if(dirDelimiter < 0){
			dirDelimiter = fileName.lastIndexOf("/");
		}
		
		if(dirDelimiter > 0){
			outputImagePath = outputImagePath + fileName.substring(0, dirDelimiter); 
		}
		
		//create output directory structure if needed
		if(outputImagePathSet != null && !outputImagePathSet.contains(outputImagePath)){
			if(outputImagePath == null || outputImagePath.length() == 0){
				//do not create
			}else{
				File fullPathDir = new File(fullPathDirToZip + outputImagePath);
				fullPathDir.mkdirs();
			}
		}
		
		outputFileName = fullPathDirToZip + outputFileName; 

		FileChannel source = null;
	    FileChannel destination = null;
	    FileInputStream fis = null;
	    FileOutputStream fos = null;
	    S3ObjectInputStream objectContent = null;
	    S3Object object = null;
		
		try {
			if(s3Client == null){
				logger.fine( "copyImageFile: s3Client is null copy from folder");
				logger.fine( "copyImageFile: sourceFileName = " + sourceFileName);
				logger.fine( "copyImageFile: outputFileName = " + outputFileName);
				File inFile = new File(sourceFileName);
				File outFile = new File(outputFileName);
				
				fis = new FileInputStream(inFile);
				source = fis.getChannel();
		        if (!outFile.exists()) {
		            outFile.createNewFile();
		        }
		        
		        fos = new FileOutputStream(outFile);
		        destination = fos.getChannel();
		        destination.transferFrom(source, 0, source.size());
		        logger.fine( "copyImageFile: file copied to " + outFile);
			}else{
				logger.fine( "copyImageFile: s3Client download from s3");
				logger.fine( "copyImageFile: sourceFileName = " + sourceFileName);
				logger.fine( "copyImageFile: outputFileName = " + outputFileName);
				//replace \ with /
				sourceFileName = StringUtils.replace(sourceFileName, "\\", "/");
				logger.fine( "copyImageFile: sourceFileName = " + sourceFileName);
				GetObjectRequest request = new GetObjectRequest(AWSBucketName, sourceFileName);
				object = s3Client.getObject(request);
				objectContent = object.getObjectContent();
				fos = new FileOutputStream(outputFileName);
				IOUtils.copy(objectContent, fos);
				logger.fine( "copyImageFile: s3Client downloaded to " + outputFileName);
			}
			
	        logger.fine( "copyImageFile: done saveOutputFileName " + saveOutputFileName);
	        outputImageSet.add(saveOutputFileName);
		} catch (FileNotFoundException e) {
			throw new Exception("Error: File " + sourceFileName + " not found.");
		} catch (IOException ie) {
			throw new Exception("Error: Error copy file " + sourceFileName + " to " + outputFileName + ": " + ie.getMessage());
		} catch (Exception e){
			throw new Exception("Error: Error copy file " + sourceFileName + " to " + outputFileName + ": " + e.getMessage());
		} finally {
	        if(source != null){
				try{
					source.close();
				}catch(Exception sEx){
					
				}
			}			
	        
	        if(destination != null){
				try{
					destination.close();
				}catch(Exception sEx){
					
				}
			}			
	        
	        if(fos != null){
				try{
					fos.close();
				}catch(Exception sEx){
					
				}
			}			
	        
	        if(fis != null){
				try{
					fis.close();
				}catch(Exception sEx){
					
				}
			}	
	        
	        if (objectContent != null){
	        	try {
	        		objectContent.close();
				}catch(Exception sEx){
					
				}
	        }
	        
	        if (object != null) {
	        	try {
	        		object.close();
	        	}catch(Exception sEx){
					
				}
	        }
		}
		
	}
	
	private static RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getInstance();
	
	// finds the link in relationshipList that leads from the accessory's child repository
	// back to the repository of accessoryLink
	public BlinkRelationship getReverseAccessoryLink(BlinkRelationship accessoryLink, 
			List<BlinkRelationship> relationshipList, Bsession bsession)
			throws CatalogException {
		
		if(accessoryLink == null || accessoryLink.getBmasterRepository() == null)
			return null;
		
		//parent list should not be null
		if(relationshipList == null || relationshipList.size() == 0)
			return null;
		
		// first find out matching parent node in the parent list
		// then call RLF.getLinkRelationship() to check whether its child repository is the accessory's repository
		BmasterRepository accChildRepo = getChildRepo(accessoryLink);
		
		if(accChildRepo == null)
			return null;
		
		Iterator<BlinkRelationship> iter2 = relationshipList.iterator();
		while(iter2.hasNext()) {
			BlinkRelationship link = iter2.next();
			
			if((link.getBmasterRepository().getRepositoryId()).intValue() == (accChildRepo.getRepositoryId()).intValue()) {
				link = rlf_.getLinkRelationship(link.getLinkRelationshipId(), true, bsession);
				
				BmasterRepository childRepo = getChildRepo(link);
				if(childRepo != null && (childRepo.getRepositoryId()).intValue() == (accessoryLink.getBmasterRepository().getRepositoryId()).intValue()) {
					return link;
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 * Returns the repository of the first child repository of the link, or null if there is none.
	 */
	public BmasterRepository getChildRepo( BlinkRelationship linkRelationship ) {
		if(linkRelationship == null || linkRelationship.getBlinkChildRepositories().size() == 0) {
			return null;
		}
		Iterator<BlinkChildRepository> iter = linkRelationship.getBlinkChildRepositories().iterator();
		BlinkChildRepository linkChildRepository = iter.next();
		return linkChildRepository.getBmasterRepository();
	}
	
	private void setXmlAttrFNameHash(List<BpubXmlAttr> attrList, PubRepLinkrelNode node, BpubContext pubContext)
	{
		LinkedHashMap<Long, BpubXmlAttr> pubXmlAttrHash = new LinkedHashMap<Long, BpubXmlAttr>();
		HashMap<Long, String> attrFNameHash = new HashMap<Long, String>();
		HashMap<BassocGroup, ArrayList<BpubXmlAttr>> assocHash = new HashMap<BassocGroup, ArrayList<BpubXmlAttr>>();
		node.setPubXmlAttrHash(pubXmlAttrHash);
		node.setPubXmlAttrFNameHash(attrFNameHash);
		node.setAssocAttrHash(assocHash);
		
		Set<Long> dispAttrIdSet = new HashSet<Long>();
		node.setDispAttrIdSet(dispAttrIdSet);
		
		if(attrList == null || attrList.size() == 0){
			return;
		}
		
		BpubCmRepLinkrel pubCmRepLinkrel = node.getPubCmRepLinkrel();
		
		Iterator<BpubXmlAttr> iter = attrList.iterator();
		while(iter.hasNext()){
			BpubXmlAttr xmlAttr = iter.next();
			if(xmlAttr.getBformatAttr() == null && xmlAttr.getItemStateColumn() == null){
				continue;
			}
			if(xmlAttr.getBpubCmRepLinkrel() == null || xmlAttr.getBpubCmRepLinkrel().getPubCmRepLinkrelId().intValue() == pubCmRepLinkrel.getPubCmRepLinkrelId().intValue()) 
			{
				if(pubContext.getTypeCode().intValue() == 1 ||
						pubContext.getTypeCode().intValue() == 23 ||
						pubContext.getTypeCode().intValue() == 22 ||
						pubContext.getTypeCode().intValue() == 11 ||
						pubContext.getTypeCode().intValue() == 12 ||
						pubContext.getTypeCode().intValue() == 13) 
					{					
					BformatAttr fmtAttr = xmlAttr.getBformatAttr();
					if (fmtAttr != null) {
						if (fmtAttr.getBassocGroup() != null && fmtAttr.getBassocGroup().getAssocGroupId() != null) {
							ArrayList<BpubXmlAttr> xmlAttrHash = assocHash.get(fmtAttr.getBassocGroup());
							if( xmlAttrHash == null)
							{
								xmlAttrHash = new ArrayList<BpubXmlAttr>();
								assocHash.put(fmtAttr.getBassocGroup() , xmlAttrHash );
							}
							
							dispAttrIdSet.add(xmlAttr.getBformatAttr().getFormatAttrId());
							xmlAttrHash.add(xmlAttr);
							continue;
						}
					}
				}
				
				if(xmlAttr.getBformatAttr() != null){
					attrFNameHash.put(xmlAttr.getPubXmlAttrId(), "F_" + xmlAttr.getBformatAttr().getFormatAttrId());
					dispAttrIdSet.add(xmlAttr.getBformatAttr().getFormatAttrId());
				}
				else if(xmlAttr.getItemStateColumn() != null) {
					dispAttrIdSet.add(xmlAttr.getItemStateColumn());
				}
								
				pubXmlAttrHash.put(xmlAttr.getPubXmlAttrId(), xmlAttr);
			}
		}
	}
	
	private HashMap<String, ArrayList<BpubXmlAttr>> getXmlAttrImageHash(List<BpubXmlAttr> attrList, PubRepLinkrelNode node)
	{
		if(attrList == null || attrList.size() == 0){
			return null;
		}
		BpubCmRepLinkrel pubCmRepLinkrel = node.getPubCmRepLinkrel();
		HashMap<String, ArrayList<BpubXmlAttr> > imageHash = new HashMap<String, ArrayList<BpubXmlAttr> >();
		
		Iterator<BpubXmlAttr> iter = attrList.iterator();
		while(iter.hasNext()){
			BpubXmlAttr xmlAttr = iter.next();
			if(xmlAttr.getBformatAttr() == null && xmlAttr.getItemStateColumn() == null){
				if(xmlAttr.getBpubCmRepLinkrel() != null)
				{
					if(xmlAttr.getBpubCmRepLinkrel().getPubCmRepLinkrelId().intValue() == pubCmRepLinkrel.getPubCmRepLinkrelId().intValue())
					{
						ArrayList<BpubXmlAttr> xmlAttrList = imageHash.get(xmlAttr.getImageContextName());
						if( xmlAttrList == null)
						{
							xmlAttrList = new  ArrayList<BpubXmlAttr>();
							imageHash.put(xmlAttr.getImageContextName(), xmlAttrList);
						}
						xmlAttrList.add(xmlAttr);
					}
				}else if(node.isRootNodeInd())
				{
					ArrayList<BpubXmlAttr> xmlAttrList = imageHash.get(xmlAttr.getImageContextName());
					if( xmlAttrList == null)
					{
						xmlAttrList = new  ArrayList<BpubXmlAttr>();
						imageHash.put(xmlAttr.getImageContextName(), xmlAttrList);
					}
					xmlAttrList.add(xmlAttr);
					
				}
			}
		}
		
		return imageHash;
	}
	
	/**
	 * get the bformatAttr list as long as it is associated with this node
	 * @param attrList
	 * @return
	 */
	private HashMap<Long, BformatAttr> getXmlAttrFormatAttrSet(List<BpubXmlAttr> attrList, BpubCmRepLinkrel pubCmRepLinkrel, boolean isRootNode)
	{
		if(attrList == null || attrList.size() == 0){
			return null;
		}
		
		HashMap<Long, BformatAttr> attrSet = new HashMap<Long, BformatAttr>();
		
		Iterator<BpubXmlAttr> iter = attrList.iterator();
		while(iter.hasNext()){
			BpubXmlAttr xmlAttr = iter.next();
			
			if(xmlAttr.getBpubCmRepLinkrel() != null && xmlAttr.getBpubCmRepLinkrel().getPubCmRepLinkrelId() != null){
				if(!isRootNode &&  pubCmRepLinkrel != null){
					if(xmlAttr.getBpubCmRepLinkrel().getPubCmRepLinkrelId().intValue() == pubCmRepLinkrel.getPubCmRepLinkrelId().intValue()){
						if(xmlAttr.getBformatAttr() != null){
							attrSet.put(xmlAttr.getBformatAttr().getFormatAttrId(), xmlAttr.getBformatAttr());
						}
					}
				}
			}else if(isRootNode){
				if(xmlAttr.getBformatAttr() != null){
					attrSet.put(xmlAttr.getBformatAttr().getFormatAttrId(), xmlAttr.getBformatAttr());
				}
			}
		}
		
		return attrSet;
	}
	
	/**
	 * get the other then bformatAttr list as long as it is associated with this node
	 * @param attrList
	 * @return
	 */
	private Set<Long> getXmlAttrItemStateSet(List<BpubXmlAttr> attrList, BpubCmRepLinkrel pubCmRepLinkrel, boolean isRootNode)
	{
		if(attrList == null || attrList.size() == 0){
			return null;
		}
		
		Set<Long> attrSet = new HashSet<Long>();
		
		Iterator<BpubXmlAttr> iter = attrList.iterator();
		while(iter.hasNext()){
			BpubXmlAttr xmlAttr = iter.next();
			
			if(xmlAttr.getBpubCmRepLinkrel() != null && xmlAttr.getBpubCmRepLinkrel().getPubCmRepLinkrelId() != null){
				if(!isRootNode &&  pubCmRepLinkrel != null){
					if(xmlAttr.getBpubCmRepLinkrel().getPubCmRepLinkrelId().intValue() == pubCmRepLinkrel.getPubCmRepLinkrelId().intValue()){
						if(xmlAttr.getBformatAttr() == null && xmlAttr.getItemStateColumn() != null){
							attrSet.add(xmlAttr.getItemStateColumn());
						}
					}
				}
			}else if(isRootNode){
				if(xmlAttr.getBformatAttr() == null && xmlAttr.getItemStateColumn() != null){
					attrSet.add(xmlAttr.getItemStateColumn());
				}
			}
		}
		
		return attrSet;
	}
	
	// create output table
	private void initOutputTable(PubSpecObj pubSpecObj, String publishTableName, List<String> outputColumnList) throws Exception{
		if(!pubSpecObj.isJob()) {
			return;
		}
		
		String type = "ora.";
		String varcharSize = null;
		PreparedStatement stmt = null;
		boolean isSQLServer = env.getConfig("epim.connection.dialect").trim().indexOf("SQLServer") > 0;
		boolean replaceSpaceInColumnName = false;
		String replaceColumnNameStr = env.getConfig("publish.replace.column.name");
		if("true".equalsIgnoreCase(replaceColumnNameStr) || "yes".equalsIgnoreCase(replaceColumnNameStr)){
			replaceSpaceInColumnName = true;
		}
		String columnNamePrefix = env.getConfig("publish.table.column.name.prefix");
		
		CustomDbConnection customConnection = null;
		Connection conn = null;
		
		try {
			try {
				customConnection = new CustomDbConnection();
				conn = customConnection.getConnection();
			
				if(DataAccessHelper.isPostgreSQL){
					PreparedStatement st = conn.prepareStatement("DROP TABLE IF EXISTS " + getValidColumnName(publishTableName));
					st.execute();
					st.close();
				}else {
					PreparedStatement st = conn.prepareStatement("DROP TABLE [" + getValidColumnName(publishTableName) + "]");
					st.execute();
					st.close();
				}
				
				conn.commit();
			} catch (Exception e) {
				//ignore failures, e.g. when the table did not exist
			}
			
			if(columnNamePrefix == null){
				columnNamePrefix = "";
			}
			
			String sql = null;
			try {
				if(isSQLServer) {
					type = "mssql.";
					varcharSize = "MAX";
				}else {
					varcharSize = String.valueOf(ORACLE_VARCHAR_MAX);
				}
				
				String dataType = env.getConfigProperty("plt.map." + type + "VARCHAR");
				//Long number is 19 in length
				String colSql = "Record_Num BIGINT";
					
				Iterator<String> colIter = outputColumnList.iterator();
				while(colIter.hasNext()) {
					String col = colIter.next();
					if(replaceSpaceInColumnName){
						col = getValidColumnName(columnNamePrefix + col);
					}else {
						col = getValidColumnName(col);
					}
					if(colSql == null) {
						colSql = "[" + col + "] " + dataType + " (" + varcharSize + ") NULL";
					} else {
						colSql += ",[" + col + "] " + dataType + " (" + varcharSize + ") NULL";
					}
				}
				
				sql = "CREATE TABLE [" + getValidColumnName(publishTableName) + "] (" + colSql + ")";
				logger.log(Level.FINE, "Creating output table: " + sql);
				stmt = conn.prepareStatement(sql);
				stmt.execute();
				stmt.close();
				
				conn.commit();
				
				if(DataAccessHelper.isSQLServer) {
					try {
						String sq = "sp_tableoption '[" + getValidColumnName(publishTableName) + "]', 'large value types out of row','ON'";
						stmt = conn.prepareStatement(sq);
						stmt.execute();
						stmt.close();
						conn.commit();
					} catch (Exception e) {
						//do nothing
					}
				}
				
			} catch (Exception ex) {
				throw new Exception("Error creating output table: " + ex.getMessage() + ": " + sql);
			}
		} finally {
			if (stmt != null) {
				stmt.close();
			}
			
			try {
				if(customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {
				
			}
		}
	}
	
	public String getValidColumnName(String colName) {
		String retVal = null;
		
		if(colName == null) {
			return null;
		}
		
		String [] subName = colName.split("]");
		for(int i=0; i<subName.length; i++) {
			if(i == 0) {
				retVal = subName[i];
			}else {
				retVal += "]]" + subName[i];
			}
		}
		
		if(colName.endsWith("]")) {
			retVal += "]]";
		}
		
		return retVal;
	}
	

}
