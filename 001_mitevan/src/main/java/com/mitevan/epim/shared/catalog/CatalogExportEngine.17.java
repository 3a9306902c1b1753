package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BdesignElement;
import com.mitevan.epim.shared.model.BdynAssoc;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BpubContextMapping;
import com.mitevan.epim.shared.model.BpubMappingDetail;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BstyleMap;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.StringUtils;
import com.mitevan.epim.shared.util.XMLUtils;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

/**
 * Writes one publication context as an XML document through a PrintWriter. The text is built in
 * StringBuffer chunks and written as it goes, so memory use stays bounded by one chunk rather than
 * by the whole export.
 */
public class CatalogExportEngine {
	
	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static EPIMLogger logger = CatalogExportEngine.logManager.getLogger("com.mitevan.epim.io");
	
	/**
	 * This is the platform line separator, not a fixed CR LF pair. On Unix-like hosts it is a
	 * single "\n", so the export's line endings depend on the server it runs on.
	 */
	protected static final String CRLF = System.getProperty("line.separator");
	/**
	 * The core bsession object for running the pub engine.
	 */
	protected Bsession bsession;
	
	/**
	 * Exports the publication context data to XML.
	 * @param exportWriter
	 * @param pubContext
	 * @param pubEngine
	 * @param itemStateIdToNameMap
	 * @param session
	 * @throws Exception
	 */	
	private void doExportPubContextToXmlFile(PrintWriter exportWriter, BpubContext pubContext, 
			CatalogPublishEngine pubEngine, HashMap<Long, String> itemStateIdToNameMap, Bsession session) throws Exception {
		
		//variables we use during export
		String val = "";
    	// The document goes out in these chunks: the header and context fields; then the map rep
    	// list plus the opening pubContextMappingList tag; then one chunk per mapping; then the
    	// closing tags. The buffer is replaced after each write so text is never written twice.
    	StringBuffer sb = new StringBuffer();

    	// The creation time is always in GMT, whatever the server's zone, and is formatted as
    	// MM/dd/yyyy HH:mm:ss with a 24-hour clock.
    	Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));	    	
    	String currentTime = StringUtils.formatDate(calendar.getTime(), "MM/dd/yyyy HH:mm:ss");
		
	    //xml version for the export file
	    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	    sb.append(CRLF);
	    sb.append("<!--" + env.getMessageByLocale("product.version", session) + "-->");
	    sb.append(CRLF);
		sb.append("<pubContext>");
	    sb.append(CRLF);
	
	    //header
	    sb.append("<header>");
	    sb.append(CRLF);
	    sb.append(XMLUtils.formatElement("creationDateTime", currentTime));
	    sb.append("</header>");
	    sb.append(CRLF);
	
	    //pubcontext
	    
	    sb.append(XMLUtils.formatElement("pubContextGroupName", pubContext.getBpubContextGroup().getName()));
	    sb.append(XMLUtils.formatElement("name", pubContext.getName()));
	    sb.append(XMLUtils.formatElement("description", pubContext.getDescription()));
	    
	    val = "";
	    if(pubContext.getBformatAttr() != null) val = pubContext.getBformatAttr().getName();
	    sb.append(XMLUtils.formatElement("taxonomyFmtAttrName", val));
	    
	    val = "";
	    if(pubContext.getBcodeSetByTaxonomyCodeSetId() != null) 
	    	val = pubContext.getBcodeSetByTaxonomyCodeSetId().getName();
	    sb.append(XMLUtils.formatElement("taxonomyCodeSetName", val));
	    
	    val = "";
	    if(pubContext.getBcodeSetByExtendedCodeSetId() != null)
	    	val = pubContext.getBcodeSetByExtendedCodeSetId().getName();
	    sb.append(XMLUtils.formatElement("extendedCodeSetName", val));
	    
	    val = "";
	    if(pubContext.getBmasterRepository() != null) val = pubContext.getBmasterRepository().getName();
	    sb.append(XMLUtils.formatElement("iconRepositoryName", val));
	    
	    val = "";
	    if(pubContext.getCustomCalloutClass() != null) val = pubContext.getCustomCalloutClass();
	    sb.append(XMLUtils.formatElement("customCalloutClass", val));
	
	    // Unlike the other context fields, pubTypeCode falls back to "0" rather than an empty
	    // value when the type code is null.
	    val = String.valueOf(0);
	    if(pubContext.getTypeCode() != null) val = pubContext.getTypeCode().toString();
	    sb.append(XMLUtils.formatElement("pubTypeCode", val));
	    
	    val = "";
	    if(pubContext.getTaxonomyLocationInd() != null) val = pubContext.getTaxonomyLocationInd().toString();
	    sb.append(XMLUtils.formatElement("taxonomyLocationInd", val));
	    
	    val = "";
	    if(pubContext.getAliasFormatInd() != null) val = pubContext.getAliasFormatInd().toString();
	    sb.append(XMLUtils.formatElement("aliasFormatInd", val));
	
	    val = "";
	    if(pubContext.getValidationLevelInd() != null) val = pubContext.getValidationLevelInd().toString();
	    sb.append(XMLUtils.formatElement("validationLevelInd", val));
	    
	    val = "";
	    if(pubContext.getBstyleMap() != null) val = pubContext.getBstyleMap().getName();
	    sb.append(XMLUtils.formatElement("previewStyleMap", val));
	    
	    // The header and context fields are written and flushed before the map reps are built, so
	    // this part is already on the writer if a later step throws.
	    writeExportFile(sb.toString(),exportWriter);
	    flushExportFile(exportWriter);
	    
	    sb = new StringBuffer();
	    
	    //output mapreps
	    sb.append("<pubContextMapRepList>");
	    sb.append(CRLF);
	    if(pubContext.getBpubContextMapReps() != null && pubContext.getBpubContextMapReps().size() > 0)    
		{
	        Iterator<BpubContextMapRep> pubContextMapRepIterator = pubContext.getBpubContextMapReps().iterator();
	        BpubContextMapRep pubContextMapRep = null;
	        
	        while(pubContextMapRepIterator.hasNext()) 
	        {
	     	   sb.append("<pubContextMapRep>");
	     	   sb.append(CRLF);
	     	   pubContextMapRep = (BpubContextMapRep)pubContextMapRepIterator.next();
	     	   
	     	   val = "";
	     	   if(pubContextMapRep.getBmasterRepository() != null)val = pubContextMapRep.getBmasterRepository().getName(); 
	     	   sb.append(XMLUtils.formatElement("BmasterRepository_name", val));
	     	   
	     	   val = "";
	     	   if(pubContextMapRep.getBlinkRelationship() != null) val = pubContextMapRep.getBlinkRelationship().getName();
	     	   sb.append(XMLUtils.formatElement("BlinkRelationship_name", val));
	     	   
	     	   val = "";
	     	   if(pubContextMapRep.getBformatAttr() != null) val = pubContextMapRep.getBformatAttr().getName();
	     	   sb.append(XMLUtils.formatElement("rootRepoImageFmtAttrName", val));
	     	   
	     	   val = "";
	     	   if(pubContextMapRep.getImageMaxCount() != null) val = pubContextMapRep.getImageMaxCount().toString();
	     	   sb.append(XMLUtils.formatElement("rootRepoImageMaxCount", val));
	     	   
	     	   val = "";
	     	   if(pubContextMapRep.getShortName() != null) val = pubContextMapRep.getShortName();
	     	   sb.append(XMLUtils.formatElement("rootRepoShortName", val));
	     	   
	     	   val = "";
	     	   if(pubContextMapRep.getDynAssocId() != null)
	     	   {
	     		   try 
	     		   {
	     			   BdynAssoc dynAssoc = ProfileFacade.getInstance().getDynAssocLite(pubContextMapRep.getDynAssocId(), session);
	     			   if(dynAssoc != null) val = dynAssoc.getName();
	     		   }
	     		   catch(Exception ex) 
	     		   {
	     			   logger.severe(ex);
	     		   }
	     	   }
     		   // rootRepoDynAssocName is always emitted. It is empty when there is no dyn assoc
     		   // id, when the lookup returns null, or when the lookup throws. A lookup failure is
     		   // logged and the export carries on.
     		   sb.append(XMLUtils.formatElement("rootRepoDynAssocName", val));
     		   
		       val = "";
     	       if(pubContextMapRep.getSplitFileInd() != null) val = pubContextMapRep.getSplitFileInd().toString(); 
     	       sb.append(XMLUtils.formatElement("rootRepoSplitFileInd", val));
     	       
     	       val = "";
     	       if(pubContextMapRep.getUuid() != null) val = pubContextMapRep.getUuid(); 
     	       sb.append(XMLUtils.formatElement("rootRepoUuid", val));
     	       
     	       val = "";
     	       if(pubContextMapRep.getDynControlAttrList() != null) val = pubContextMapRep.getDynControlAttrList(); 
     	       sb.append(XMLUtils.formatElement("rootRepoDynControlAttrList", val));
     	       
     	       val = "";
     	       if(pubContextMapRep.getDynAttrCsDescInd() != null) val = String.valueOf(pubContextMapRep.getDynAttrCsDescInd());
     	       sb.append(XMLUtils.formatElement("rootRepoDynControlAttrCSDescInd", val));
     	       
     	       Set<BpubXmlAttr> pubXmlAttrSet = pubContextMapRep.getBpubXmlAttrs();
     	       Iterator<BpubXmlAttr> xmlAttrSetIterator = null;
     		   BpubXmlAttr curXmlAttr = null;
     		   
     		   //only the attributes that belong to the root repository itself
     		   ArrayList<BpubXmlAttr> rootRepoXmlAttrList = new ArrayList<BpubXmlAttr>();
     		   // Only attributes with no link relation count as root attributes. Attributes tied
     		   // to a link relation are written later, under that link relation's own
     		   // pubXmpAttrList.
     		   if(pubXmlAttrSet != null && pubXmlAttrSet.size() > 0)
     		   {
     			  xmlAttrSetIterator = pubXmlAttrSet.iterator();
     			  curXmlAttr = null;
     			  while(xmlAttrSetIterator.hasNext())
     			  {
     				  curXmlAttr = xmlAttrSetIterator.next();
     				  if(curXmlAttr.getBpubCmRepLinkrel() == null) 
     				  	 rootRepoXmlAttrList.add(curXmlAttr);
     			  }
     		   }

     	       // The pubXmpAttrList wrapper is left out entirely when there are no root
     	       // attributes. The pubCmRepLinkrelList below, by contrast, is always written, even
     	       // when it is empty.
     	       if(rootRepoXmlAttrList.size() > 0)
     	       {
     		      sb.append("<pubXmpAttrList>");
     		      sb.append(CRLF);
     		      xmlAttrSetIterator = rootRepoXmlAttrList.iterator();
     		      val = "";
     		      while(xmlAttrSetIterator.hasNext())
     		      {
     			     curXmlAttr = xmlAttrSetIterator.next();
     			     sb.append("<pubXmpAttr>");
     			     sb.append(CRLF);
     			     val = "";
     			     if(curXmlAttr.getBformatAttr() != null) val = curXmlAttr.getBformatAttr().getBprofile().getName();
     			     sb.append(XMLUtils.formatElement("xmlAttrProfileName", val));
     			     
     			     val = "";
     			     if(curXmlAttr.getBformatAttr()!=null) {
     			    	 val = curXmlAttr.getBformatAttr().getName();
     			     }
     			     else if (curXmlAttr.getItemStateColumn() != null) {
     			    	 val = itemStateIdToNameMap.get(curXmlAttr.getItemStateColumn());
     			    	 if (val == null) val = "";
     			     }
     			     sb.append(XMLUtils.formatElement("xmlAttrFmtAttrName", val));
     			     
     			     val = "";
     			     if(curXmlAttr.getColumnPosition() != null) val = curXmlAttr.getColumnPosition().toString();
     			     sb.append(XMLUtils.formatElement("xmlAttrColumnPosition", val));
     			     
     			     // Column type defaults to "0" rather than empty, and the link relation
     			     // attributes below do the same.
     			     val = "0";
     			     if(curXmlAttr.getColumnType() != null) val = curXmlAttr.getColumnType().toString();
     			     sb.append(XMLUtils.formatElement("xmlAttrColumnType", val));
     			     
     			     val = curXmlAttr.getColumnAlias();
     			     if(val == null) val = "";
     			     sb.append(XMLUtils.formatElement("xmlAttrColumnAlias", val));
     			     
     			     val = curXmlAttr.getImageContextName();
     			     if(val == null) val = "";
     			     sb.append(XMLUtils.formatElement("xmlAttrImageContextName", val));
     			     
     			     val = "";
     			     if(curXmlAttr.getImageContextPriority() != null) val = curXmlAttr.getImageContextPriority().toString();
     			     sb.append(XMLUtils.formatElement("xmlAttrImageContextPriority", val));
     			     
     			     val = curXmlAttr.getImageTypeName();
     			     if(val == null) val = "";
     			     sb.append(XMLUtils.formatElement("xmlAttrImageTypeName", val));
     			     
     			     val = "";
     			     if(curXmlAttr.getAttrTypeInd() != null) val = curXmlAttr.getAttrTypeInd().toString();
     			     sb.append(XMLUtils.formatElement("xmlAttrAttrTypeInd", val));
     			     
     			     sb.append("</pubXmpAttr>");
     			     sb.append(CRLF);
     		      }
     		      sb.append("</pubXmpAttrList>");
     		      sb.append(CRLF);
     	       }
     	       
     	       //link rel list
     	       sb.append("<pubCmRepLinkrelList>");
     	       sb.append(CRLF);
     	       if(pubContextMapRep.getBpubCmRepLinkrels()!=null&&pubContextMapRep.getBpubCmRepLinkrels().size()>0){
     	    	   BpubCmRepLinkrel pubCmRepLinkrel=null;
     	    	   Iterator<BpubCmRepLinkrel> pubCmRepLinkrelsIterator=pubContextMapRep.getBpubCmRepLinkrels().iterator();
     	    	   while(pubCmRepLinkrelsIterator.hasNext()){
     	    		   pubCmRepLinkrel=pubCmRepLinkrelsIterator.next();
     	    		   sb.append("<pubCmRepLinkrel>");
     	     	       sb.append(CRLF);
     	     	       
     	     	       val="";
     	     	       if(pubCmRepLinkrel.getBlinkRelationship() != null)val = pubCmRepLinkrel.getBlinkRelationship().getName();
     	     	       sb.append(XMLUtils.formatElement("BlinkRelationship_name", val));
     	     	       
     	     	       sb.append(XMLUtils.formatElement("typeCode", pubCmRepLinkrel.getTypeCode()));
     	     	       sb.append(XMLUtils.formatElement("shortName", pubCmRepLinkrel.getShortName()));
     	     	       val = "";
     	     	       if(pubCmRepLinkrel.getBformatAttr() != null) val = pubCmRepLinkrel.getBformatAttr().getName();
     	     	       sb.append(XMLUtils.formatElement("imageFmtAttrName", val));
     	     	       
     	     	       val = "";
     	     	       if(pubCmRepLinkrel.getImageMaxCount() != null) val = pubCmRepLinkrel.getImageMaxCount().toString();
     	     	       sb.append(XMLUtils.formatElement("imageMaxCount", val));
     	     	       
     	     	       val = "";
     	    	       if(pubCmRepLinkrel.getSplitFileInd() != null) val = pubCmRepLinkrel.getSplitFileInd().toString(); 
     	    	       sb.append(XMLUtils.formatElement("splitFileInd", val));
     	     	       
     	     	       val = "";
     	     	       if(pubCmRepLinkrel.getDynAssocId() != null)
     	      	       {
     	      		   try 
     	      		   {
     	      			   BdynAssoc dynAssoc = ProfileFacade.getInstance().getDynAssocLite(pubCmRepLinkrel.getDynAssocId(), session);
     	      			   if(dynAssoc != null) val = dynAssoc.getName();
     	      		   }
     	      		   catch(Exception ex) 
     	      		   {
     	      			   logger.severe(ex);
     	      		   }
     	      	       }
     	       		   // Same rule as rootRepoDynAssocName: the element is always written, and it
     	       		   // is empty when there is no id, the lookup returns null, or the lookup
     	       		   // fails.
     	       		   sb.append(XMLUtils.formatElement("dynAssocName", val));
     	       		   
     	       		   val = "";
    	       	       if(pubCmRepLinkrel.getUuid() != null) val = pubCmRepLinkrel.getUuid(); 
    	       	       sb.append(XMLUtils.formatElement("uuid", val));
    	       	       
    	       	       val = "";
    	       	       if(pubCmRepLinkrel.getPrevUuid() != null) val = pubCmRepLinkrel.getPrevUuid(); 
    	       	       sb.append(XMLUtils.formatElement("prevUuid", val));
    	       	       
    	       	       val = "";
    	       	       if(pubCmRepLinkrel.getDynControlAttrList() != null) val = pubCmRepLinkrel.getDynControlAttrList(); 
    	       	       sb.append(XMLUtils.formatElement("dynControlAttrList", val));
    	       	       
    	       	       pubXmlAttrSet = pubCmRepLinkrel.getBpubXmlAttrs();
    	    	       xmlAttrSetIterator = null;
    	    		   curXmlAttr = null;
    	    		   // Every attribute of the link relation is written here. There is no item
    	    		   // state fallback, so xmlAttrFmtAttrName is empty when an attribute has no
    	    		   // format attribute.
    	    		   if(pubXmlAttrSet != null && pubXmlAttrSet.size() > 0){
	    	    		      sb.append("<pubXmpAttrList>");
	    	    		      sb.append(CRLF);
	    	    		      xmlAttrSetIterator = pubXmlAttrSet.iterator();
	    	    		      curXmlAttr = null;
	    	    		      while(xmlAttrSetIterator.hasNext())
	    	    		      {
	    	    			     curXmlAttr = xmlAttrSetIterator.next();
	    	    			     sb.append("<pubXmpAttr>");
	    	    			     sb.append(CRLF);
	    	    			     val = "";
	    	    			     if(curXmlAttr.getBformatAttr() != null) val = curXmlAttr.getBformatAttr().getBprofile().getName();
	    	    			     sb.append(XMLUtils.formatElement("xmlAttrProfileName", val));
	    	    			     
	    	    			     val = "";
	    	    			     if(curXmlAttr.getBformatAttr() != null) val = curXmlAttr.getBformatAttr().getName();
	    	    			     sb.append(XMLUtils.formatElement("xmlAttrFmtAttrName", val));
	    	    			     
	    	    			     val = "";
	    	    			     if(curXmlAttr.getColumnPosition() != null) val = curXmlAttr.getColumnPosition().toString();
	    	    			     sb.append(XMLUtils.formatElement("xmlAttrColumnPosition", val));
	    	    			     
	    	    			     val = "0";
	    	    			     if(curXmlAttr.getColumnType() != null) val = curXmlAttr.getColumnType().toString();
	    	    			     sb.append(XMLUtils.formatElement("xmlAttrColumnType", val));
	    	    			     
	    	    			     val = curXmlAttr.getColumnAlias();
	    	    			     if(val == null) val = "";
	    	    			     sb.append(XMLUtils.formatElement("xmlAttrColumnAlias", val));
	    	    			     
	    	    			     val = curXmlAttr.getImageContextName();
	    	    			     if(val == null) val = "";
	    	    			     sb.append(XMLUtils.formatElement("xmlAttrImageContextName", val));
	    	    			     
	    	    			     val = "";
	    	    			     if(curXmlAttr.getImageContextPriority() != null) val = curXmlAttr.getImageContextPriority().toString();
	    	    			     sb.append(XMLUtils.formatElement("xmlAttrImageContextPriority", val));
	    	    			     
	    	    			     val = curXmlAttr.getImageTypeName();
	    	    			     if(val == null) val = "";
	    	    			     sb.append(XMLUtils.formatElement("xmlAttrImageTypeName", val));
	    	    			     
	    	    			     val = "";
	    	    			     if(curXmlAttr.getAttrTypeInd() != null) val = curXmlAttr.getAttrTypeInd().toString();
	    	    			     sb.append(XMLUtils.formatElement("xmlAttrAttrTypeInd", val));
	    	    			     
	    	    			     sb.append("</pubXmpAttr>");
	    	    			     sb.append(CRLF);
	    	    		      }
	    	    		      sb.append("</pubXmpAttrList>");
	    	    		      sb.append(CRLF);
	    	     	       }
	    	     	       sb.append("</pubCmRepLinkrel>");
	     	        	   sb.append(CRLF);
     	    	   }
     	       }
     	       sb.append("</pubCmRepLinkrelList>");
     	       sb.append(CRLF);
   
     	       sb.append("</pubContextMapRep>");
     	       sb.append(CRLF);
	        }
	     }
	     sb.append("</pubContextMapRepList>");
	     sb.append(CRLF);
	     
   	     // The opening pubContextMappingList tag goes out with the map rep chunk and the closing
   	     // tag goes out at the end. The element is therefore always present, even when no mappings
   	     // load.
   	     sb.append("<pubContextMappingList>");
	     sb.append(CRLF);
	     
	     writeExportFile(sb.toString(), exportWriter);
    	 flushExportFile(exportWriter); 
	     sb = new StringBuffer();
	     
    	 ArrayList<BpubContextMapping> pcMappingList = null;
    	 BpubMappingDetail pubMappingDetail = null;
    	 try 
    	 {
    		 // If the mapping list fails to load, the error is only printed and the context is
    		 // exported with an empty mapping list.
    		 pcMappingList = (ArrayList<BpubContextMapping>)PubFacade.getInstance().getPubContextMappingList(pubContext,
    				 false, session);
    	 }
    	 catch (Exception ex) 
    	 {
    		 ex.printStackTrace();
    	 }	 
	     
    	 if(pcMappingList != null && pcMappingList.size() > 0) 
    	 {
    		  // Mapping details are fetched in one call per batch of 200 mappings, and the last
    		  // partial batch is fetched when pos reaches totalNum. For example, 450 mappings give
    		  // fetches at 200, 400 and 450, with batch sizes 200, 200 and 50. At an exact
    		  // multiple such as 400, both conditions are true at pos 400, but it is still a
    		  // single fetch.
    		  int batchSize = 200;
    		  int pos = 0;
    		  int totalNum = pcMappingList.size();
    		  
    		  HashMap<Long, ArrayList<BpubMappingDetail>> pcMappingIdToDetailListMap = new HashMap<Long, ArrayList<BpubMappingDetail>>();
    		  
    		  Iterator<BpubContextMapping> iterator = pcMappingList.iterator();
    		  BpubContextMapping pcMapping = null;
    		  BstyleMap styleMap = null;
    		  String styleMapName = null;
    		  ArrayList<BpubContextMapping> tmpMapingList = new ArrayList<BpubContextMapping>();
    		  HashMap<String, HashMap<Long, BdesignElement>> styleMapNameToDesignElementMapMap = 
    			  new HashMap<String, HashMap<Long, BdesignElement>>();
    		  HashMap<Long, BdesignElement> designElementMap = null;
    		  //mapping details are loaded and written in batches
    		  while(iterator.hasNext())
    		  {
    			  pcMapping = iterator.next();
    			  tmpMapingList.add(pcMapping);
                  pos++;
                  if( (pos % batchSize == 0) || (pos == totalNum) ) 
                  {
                	  try {
                		  // A failed fetch leaves the map from the previous batch in place, or the
                		  // initial empty map for the first batch. Mappings of this batch not
                		  // found in it are written without a pubMappingDetailList.
                		  pcMappingIdToDetailListMap = PubFacade.getInstance().getPubContextMappingIdToDetailListMap(tmpMapingList, session);
                	  }
                	  catch (Exception ex) {
                		  ex.printStackTrace();
                	  }	 
                	
                	 Iterator<BpubContextMapping> mappingInfoIterator = tmpMapingList.iterator();
              		 BpubContextMapping pubContextMapping = null;
              		 while(mappingInfoIterator.hasNext())
              		 {
              			pubContextMapping = mappingInfoIterator.next();
              		    ArrayList<BpubMappingDetail> pubMappingDetailList = pcMappingIdToDetailListMap.get(pubContextMapping.getPubContextMappingId());
              		    
              		    designElementMap = null;
              		    
              		    // Design elements are cached per style map name, keyed by design element
              		    // id, so each style map is loaded at most once per export.
              		    styleMap = pubContextMapping.getBstyleMap();
              		    styleMapName = "";
              		    if(styleMap != null) 
              		    {
              		    	styleMapName = styleMap.getName();
              		    	designElementMap = styleMapNameToDesignElementMapMap.get(styleMapName);
              		    	if(designElementMap == null)
              		    	{
              		    		designElementMap = new HashMap<Long, BdesignElement>();
              		    		// The cache entry is stored before the load is attempted. A failed
              		    		// load therefore leaves an empty map cached under that name, and
              		    		// it is not retried for later mappings.
              		    		styleMapNameToDesignElementMapMap.put(styleMapName, designElementMap);
              		    		try 
              		    		{
              		    			// This load uses the bsession field, not the session parameter
              		    			// that the other facade calls here receive.
              		    			styleMap = PubFacade.getInstance().getStyleMap(styleMap.getStyleMapId(), bsession);
              		    			BdesignElement deObj = null;
              		    			Iterator<BdesignElement> iter = styleMap.getBdesignElements().iterator();
              		    			while(iter.hasNext())
              		    			{
              		    				deObj = (BdesignElement)iter.next();
              		    				designElementMap.put(deObj.getDesignElementId(), deObj);
              		    			}
              		    		}
              		    		catch (Exception ex) 
              		    		{
              		    			ex.printStackTrace();
              		    		}	 
              		    	}
              		    }
              		    
			          // A mapping without a style map gets an empty map, so the size comparison
			          // below never sees null.
			          if(designElementMap == null)
			        	  designElementMap = new HashMap<Long, BdesignElement>();
              		    
              		    // Each mapping is built in its own buffer and written and flushed right
              		    // away.
              		    sb = new StringBuffer();

              	        sb.append("<pubContextMapping>");
              	        sb.append(CRLF);
         		    	sb.append(XMLUtils.formatElement("codeSetNodeValue", pubContextMapping.getCodeSetNodeValue()));
         		    	// defaultRootInd is "1" only when the stored value is exactly 1. Null and
         		    	// every other value are written as "0".
         		    	if(pubContextMapping.getDefaultRootInd() != null && pubContextMapping.getDefaultRootInd() == 1) {
         		    		sb.append(XMLUtils.formatElement("defaultRootInd", "1"));
         		    	} else {
         		    		sb.append(XMLUtils.formatElement("defaultRootInd", "0"));	
         		    	}
         		    	val = "";
         		    	if(pubContextMapping.getBstyleMap() != null) val = pubContextMapping.getBstyleMap().getName();
         		    	sb.append(XMLUtils.formatElement("BstyleMap_name", val));
         		    	val = "";
         		    	if(pubContextMapping.getExtendedNodeValue() != null) val = pubContextMapping.getExtendedNodeValue();
         		    	sb.append(XMLUtils.formatElement("extendedNodeValue", val));
             		    // A mapping with no details at all gets no pubMappingDetailList, and no
             		    // missing-element padding is attempted for it.
             		    if(pubMappingDetailList != null && pubMappingDetailList.size() > 0) 
             		    {
             		    	//need to cover the case where we don't have the same number of mapping details as the style map
              		       	if(pubMappingDetailList.size() < designElementMap.size())
              		       	{
              		    		addMissingEmptyElementDetailMapping(pubContext, pubContextMapping, pubMappingDetailList, designElementMap, bsession);	
              		    	}	
             		    	
             		    	sb.append("<pubMappingDetailList>");
             	            sb.append(CRLF);
                		    Iterator<BpubMappingDetail> mappingDetailIterator = pubMappingDetailList.iterator();
                		    while(mappingDetailIterator.hasNext()) 
                		    {
                			    pubMappingDetail = (BpubMappingDetail)mappingDetailIterator.next();
	                		    sb.append("<pubMappingDetail>");
	                		    sb.append(CRLF);
	                		    val = "";
	                		    if(pubMappingDetail.getBdesignElement() != null) 
	                		     	    val = pubMappingDetail.getBdesignElement().getElementName();
	                		    sb.append(XMLUtils.formatElement("BdesignElement_elementName", val));
	                		    sb.append(XMLUtils.formatElement("elementDisplayName", pubMappingDetail.getElementDisplayName()));
	                		    // elementFormula is written after conversion through the publish
	                		    // engine, while sqlFormula is written exactly as stored.
	                		    String formula = convertFormulaToDisplayName(pubEngine, pubMappingDetail.getElementFormula()); 
	                		    sb.append(XMLUtils.formatElement("elementFormula", formula));
	                		    sb.append(XMLUtils.formatElement("sqlFormula", pubMappingDetail.getSqlFormula()));
	                		    sb.append(XMLUtils.formatElement("formulaInd", pubMappingDetail.getFormulaInd()));
	                		    // dataRequiredInd defaults to "0" when null, but seqNum defaults
	                		    // to empty.
	                		    val = "0";
	                		    if(pubMappingDetail.getDataRequiredInd()!=null) val = pubMappingDetail.getDataRequiredInd().toString();
	                		    sb.append(XMLUtils.formatElement("dataRequiredInd", val));
	                		    val = "";
	                		    if(pubMappingDetail.getSeqNum() != null) val = pubMappingDetail.getSeqNum().toString();
	                		    sb.append(XMLUtils.formatElement("seqNum", val));
	                		    
	                		    sb.append(XMLUtils.formatElement("iconPriorityList", pubMappingDetail.getIconPriorityList()));
	                		    sb.append("</pubMappingDetail>");
	                		    sb.append(CRLF);
                		    }
                		    sb.append("</pubMappingDetailList>");
                		    sb.append(CRLF);
            		    }
              		    sb.append("</pubContextMapping>");
                		sb.append(CRLF);
                 	    writeExportFile(sb.toString(), exportWriter);
                 	    flushExportFile(exportWriter);
              		 }

              		 // A fresh list is started so the next batch fetches only its own mappings.
              		 tmpMapingList = new ArrayList<BpubContextMapping>();
              	 }
    		  }
    	 }

    	 // These closing tags end the document. No line separator follows the final </pubContext>.
    	 sb = new StringBuffer();
    	 sb.append("</pubContextMappingList>");
    	 sb.append(CRLF);
    	 sb.append("</pubContext>");
    	 writeExportFile(sb.toString(), exportWriter);
    	 flushExportFile(exportWriter);
	}

}
