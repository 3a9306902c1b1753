package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.DAMInfoFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapping;
import com.mitevan.epim.shared.model.BpubMappingDetail;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.StringUtils;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class PubUtil {


	private static DAMInfoFacade damInfoFacade = DAMInfoFacade.getInstance();


	private static AdminFacade adminf_=AdminFacade.getInstance();
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");

	private static int PUB_ITEM_CACHE_SIZE=1000;
	private static final Object historyLock = new Object();


	public HashMap<String, String> getCreateReportViewSql(BpubContext pubContext, Bsession bsession) throws Exception{
		HashMap<String, String> retHash=new HashMap<>();
		String childRepoName=null;
		StringBuffer headerSqlBuf=new StringBuffer();
		StringBuffer tableSqlBuf=new StringBuffer();

		//get parameters
		PubDamInfo damInfo=damInfoFacade.getDamInfo(false);
		//construct rootNode
		PubRepLinkrelNode rootNode=setupPubRepLinkrelNode(pubContext, null, null, null, null, null, false, damInfo, bsession, null);
		if (rootNode!=null && rootNode.getPubXmlAttrHash()!=null){
			StringBuffer headerFromBuf=new StringBuffer();
			StringBuffer headerJoinBuf=new StringBuffer();
			headerSqlBuf.append(rootNode.getPubCmRepLinkrel().getShortName()
					+".item_id as [InternalRecordId]");
			getSqlStringsForCreateView(rootNode, headerSqlBuf, headerFromBuf, headerJoinBuf, true);

			String dmFileNameStr=damInfo.getDamMasterAttrFilePath();
			dmFileNameStr+=" as "+ getImageURLPreviewColName();
			// The select keyword and the image preview column are prepended only after the column
			// list is built, so the preview column comes first.
			headerSqlBuf.insert(0, "select dm."+dmFileNameStr+", ");
			String headerMainId=getHeaderMainIdSelect(rootNode);
			headerSqlBuf.append(", "+headerMainId);
			headerSqlBuf.append(" from "+headerFromBuf
					+","
					+ "B_SNAPSHOT_"+damInfo.getLinkRepo().getMasterRepository().getRepositoryId()+" dl, "
					+ "B_SNAPSHOT_"+damInfo.getMasterRepo().getMasterRepository().getRepositoryId()+" dm "
					+" where ");
			String conditionStr=null;
			// Only primary key sequences 1 to 5 have a matching link field. Any other sequence
			// adds no join condition.
			Iterator<Long> nodeIter=rootNode.getLinkedRepo().getPkFormatAttrMap().keySet().iterator();
			while (nodeIter.hasNext()){
				String damLinkPKFName=null;
				Long seq=nodeIter.next();
				switch (seq.intValue()){
				case 1:
					damLinkPKFName=damInfo.getDamLinkAttrFNamePk1();
					break;
				case 2:
					damLinkPKFName=damInfo.getDamLinkAttrFNamePk2();
					break;
				case 3:
					damLinkPKFName=damInfo.getDamLinkAttrFNamePk3();
					break;
				case 4:
					damLinkPKFName=damInfo.getDamLinkAttrFNamePk4();
					break;
				case 5:
					damLinkPKFName=damInfo.getDamLinkAttrFNamePk5();
					break;
				default:
				}
				BformatAttr fmtAttr=rootNode.getLinkedRepo().getPkFormatAttrMap().get(seq);

				if (damLinkPKFName!=null && fmtAttr!=null){
					if (conditionStr==null){
						conditionStr="";
					}else{
						conditionStr+=" and ";
					}
					// The record key is cast to varchar so it compares with the text key stored in
					// the link table dl.
					conditionStr+="cast("+rootNode.getPubCmRepLinkrel().getShortName()+"."+"F_"+fmtAttr.getFormatAttrId()+" as varchar)=dl."+damLinkPKFName;
				}
				//construct sub report sql
				StringBuffer tableFromBuf=new StringBuffer();
				StringBuffer tableJoinBuf=new StringBuffer();

				if (rootNode.getChildNode()!=null){
					tableSqlBuf.append(rootNode.getChildNode().getPubCmRepLinkrel().getShortName()+".item_id as [TableId]");
				}

				getSqlStringsForCreateView(rootNode, tableSqlBuf, tableFromBuf, tableJoinBuf, false);
				if (rootNode.getChildNode()!=null){
					childRepoName=rootNode.getChildNode().getLinkedRepo().getMasterRepository().getName();
					BlinkRelationship link=rootNode.getChildNode().getPubCmRepLinkrel().getBlinkRelationship();
					Iterator<BlinkJoinCondition> linkIter=link.getBlinkJoinConditions().iterator();
					boolean firstOne=true;
					while (linkIter.hasNext()){
						BlinkJoinCondition join=linkIter.next();
						if (tableJoinBuf.length()!=0){
							tableJoinBuf.append(" and ");
						}
						tableJoinBuf.append(rootNode.getPubCmRepLinkrel().getShortName()+"."+"F_"+join.getBformatAttrByParentFormatAttrId().getFormatAttrId()
								+"="+rootNode.getChildNode().getPubCmRepLinkrel().getShortName()+"."+"F_"+join.getBformatAttrByChildFormatAttrId().getFormatAttrId()+" "
								);
						// Only the first join condition supplies the child column exposed as
						// mainID.
						if (firstOne){
							//also need add the main id
							if (tableSqlBuf.length()!=0){
								tableSqlBuf.append(", ");
							}
							tableSqlBuf.append(rootNode.getChildNode().getPubCmRepLinkrel().getShortName()+"."+"F_"+join.getBformatAttrByChildFormatAttrId().getFormatAttrId()+" as [mainID]");
							firstOne=false;
						}
					}
				}

				//end of construct subreport

				headerSqlBuf.append(conditionStr
						+" and "+"dl."+damInfo.getDamLinkAttrFNamePriority()+"=1"
						+" and "+damInfo.getDamLinkAttrFNameRepoName()+" = '"+String.valueOf(rootNode.getLinkedRepo().getMasterRepository().getName()).replace("'", "''")+"'"
						+" and "+"dl."+damInfo.getLinkToMasterJoinAttrFNameInLink()+" = dm."+damInfo.getLinkToMasterJoinAttrFNameInMaster()
						)
						;

				if (headerJoinBuf.length()!=0){
					headerSqlBuf.append(" and "+headerJoinBuf);
				}
				// The select keyword is prepended after the columns are collected, the same way as
				// for the header.
				tableSqlBuf.insert(0, "select ");
				tableSqlBuf.append(" from "+tableFromBuf+" where ");
				tableSqlBuf.append(tableJoinBuf);

			}
			// Callers read the result by these four keys. Table_node stays null when the root has
			// no child.
			retHash.put("Root_node", rootNode.getLinkedRepo().getMasterRepository().getName());
			retHash.put("Root_sql", headerSqlBuf.toString());

			retHash.put("Table_node", childRepoName);
			retHash.put("Table_sql", tableSqlBuf.toString());

			return retHash;
		}
		// Null is returned when no root node or no XML attribute map could be built.
		return null;
	}

	
	/**
	 * This walks the node tree recursively. The header pass keeps only preview main column types
	 * and follows parents only. The table pass keeps the other column types and also follows the
	 * child chain, so the sub report covers the child repositories.
	 */
	private void getSqlStringsForCreateView(PubRepLinkrelNode node, StringBuffer sqlBuf, StringBuffer fromBuf, StringBuffer conditionBuf, boolean forHeader){
		if (node==null || sqlBuf==null || fromBuf==null ) return;;
		Iterator<?> iter=node.getPubXmlAttrHash().values().iterator();
		while (iter.hasNext()){
			BpubXmlAttr xmlAttr=(BpubXmlAttr)iter.next();
			if (
					(forHeader && EPIMConstants.getPubXmlAttrPrivewMainColumnSet().contains(xmlAttr.getColumnType())) ||
					(!forHeader && (!EPIMConstants.getPubXmlAttrPrivewMainColumnSet().contains(xmlAttr.getColumnType())))
			)
			{
				if (sqlBuf.length()!=0){
					sqlBuf.append(",");
				}
				// For the table pass, the columns whose aliases are getPreviewColName(17), (18)
				// and (19) are preceded by a literal holding the attribute name. The trailing
				// comma is needed because the value column follows.
				if (!forHeader && xmlAttr.getColumnAlias().equals(getPreviewColName(17))){
					BformatAttr fa=xmlAttr.getBformatAttr();
					// Single quotes are doubled so the attribute name stays a valid SQL string
					// literal.
					sqlBuf.append("'"+String.valueOf(fa.getName()).replace("'", "''")+"' as Col1Hdr,");
				} else if (!forHeader && xmlAttr.getColumnAlias().equals(getPreviewColName(18))) {
					BformatAttr fa=xmlAttr.getBformatAttr();
					sqlBuf.append("'"+String.valueOf(fa.getName()).replace("'", "''")+"' as Col2Hdr,");
				} else if (!forHeader && xmlAttr.getColumnAlias().equals(getPreviewColName(19))) {
					BformatAttr fa=xmlAttr.getBformatAttr();
					sqlBuf.append("'"+String.valueOf(fa.getName()).replace("'", "''")+"' as ColLastHdr,");
				}
				sqlBuf.append(node.getPubCmRepLinkrel().getShortName()+"."+node.getPubXmlAttrFNameHash().get(xmlAttr.getPubXmlAttrId())
						+" as ["+xmlAttr.getColumnAlias()+"]");
			}
		}
		if (fromBuf.length()!=0){
			fromBuf.append(",");
		}
		// Each node adds its snapshot table aliased by its short name, so short names must be
		// unique across the tree or the FROM list gets duplicate aliases.
		fromBuf.append("B_SNAPSHOT_"+node.getLinkedRepoInMap().getMasterRepository().getRepositoryId()+" "+node.getPubCmRepLinkrel().getShortName());
		if (node.getParentLinkNodeList()!=null){
			iter=node.getParentLinkNodeList().iterator();
			while (iter.hasNext()){
				PubRepLinkrelNode parentNode=(PubRepLinkrelNode)iter.next();
				BlinkRelationship link=parentNode.getPubCmRepLinkrel().getBlinkRelationship();
				Iterator<BlinkJoinCondition> linkIter=link.getBlinkJoinConditions().iterator();
				while (linkIter.hasNext()){
					BlinkJoinCondition join=linkIter.next();
					if (conditionBuf.length()!=0){
						conditionBuf.append(" and ");
					}
					conditionBuf.append(parentNode.getPubCmRepLinkrel().getShortName()+"."+"F_"+join.getBformatAttrByParentFormatAttrId().getFormatAttrId()
							+"="+node.getPubCmRepLinkrel().getShortName()+"."+"F_"+join.getBformatAttrByChildFormatAttrId().getFormatAttrId()+" "
							);
				}
				// The joins to a parent are written before recursing into it, so the parent's own
				// parents are appended after it.
				getSqlStringsForCreateView(parentNode, sqlBuf, fromBuf, conditionBuf, forHeader);
			}
		}
		if (!forHeader && node.getChildNode()!=null){
			getSqlStringsForCreateView(node.getChildNode(), sqlBuf, fromBuf, conditionBuf, forHeader);
		}
	}

	/**
	 * Replaces the output buffer of the given output with an empty one.
	 * @param pubOutput
	 * @throws Exception
	 */
	public void clearStringBuffer(PubOutput pubOutput) throws Exception {
		// A null buffer is left null instead of being created.
		if(pubOutput!=null){
			if(pubOutput.getOutputBuf()!=null){
				pubOutput.setOutputBuf(new StringBuffer());
			}
		}
	}

	/**
	 * The method lock only excludes callers on the same instance, while the static historyLock
	 * serializes count updates across all PubUtil instances. A null count counts as zero, so null
	 * plus 5 stores 5 and 10 plus 5 stores 15.
	 */
	public synchronized void updateHistoryItemCount(BjobHistory jobHistory, int numUpdates, Bsession bsession) throws Exception {
		synchronized (historyLock) {
			if(jobHistory.getProcessingCount()==null){
				jobHistory.setProcessingCount(new Long(numUpdates));
			}
			else{
				jobHistory.setProcessingCount(new Long(jobHistory.getProcessingCount()+numUpdates));
			}
			jobHistory= CatalogPublishEngine.historyFacade.storeJobHistory(jobHistory, bsession);
		}
	}
	
	
	/* This method will go though XQL xpath elements and find the format attributes used by each link record.
	 * Those used format attributes will be set under PubXmlAttr of its corresponding RepLinkrelNode, so they can get
	 * the corresponding data in each node.
	 */
	public void addXmlAttrToAllNode(PubSpecObj pubSpecObj, BpubContext pubContext, PubRepLinkrelNode rootNode, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash, Bsession bsession) throws Exception {
		// Only context groups of type 2 add anything; all other contexts leave the nodes
		// unchanged.
		if (pubContext==null || rootNode==null) return ;
		
		if(pubContext.getBpubContextGroup()!=null && 
				pubContext.getBpubContextGroup().getGroupType()!=null && 
				pubContext.getBpubContextGroup().getGroupType().intValue() == 2){

			//syndication, get all xpath in all mappings to see if there is any format attribute need by any alignfield xpath
			addXmlAttrToAllNodeForSyndTemplate(pubSpecObj, pubContext, rootNode, repLinkRelInfoHash, bsession);
		}
	}
	
	
	public void addXmlAttrToAllNodeForSyndTemplate(PubSpecObj pubSpecObj, BpubContext pubContext, PubRepLinkrelNode rootNode, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash, Bsession bsession) throws Exception{
		if (pubContext==null || pubContext.getBpubContextMappings()==null) return ;
		BpubContextMapping mapping=null;
		if (pubContext.getBpubContextMappings()!=null && pubContext.getBpubContextMappings().size()!=0){
			// Only the first mapping returned by the iterator is scanned.
			mapping=(BpubContextMapping)pubContext.getBpubContextMappings().iterator().next();
		}
		if (mapping==null || mapping.getBpubMappingDetails()==null || mapping.getBpubMappingDetails().size()==0) return;
		//key is shortname
		HashMap<String, Set<BformatAttr>> xmlAttrHash=new HashMap<>();
		Iterator<BpubMappingDetail> iter=mapping.getBpubMappingDetails().iterator();
		while (iter.hasNext()){
			BpubMappingDetail mappingDetail=iter.next();
			PubMappingDetailObj pubMappingDetailObj=parseAndSetElementValue(pubSpecObj, mappingDetail, true, false, null, repLinkRelInfoHash, null, bsession);

			if (pubMappingDetailObj==null) continue;
			//key1=shortname, key2=xmlTag
			HashMap<String, HashMap<String, PubElementDataObj>>  dataHash=pubMappingDetailObj.getDataHash();
			Iterator<String> detailIter=dataHash.keySet().iterator();
			while (detailIter.hasNext()){
				String linkShortName=detailIter.next();
				// Blank short names are skipped because they cannot match a node.
				if (linkShortName==null || linkShortName.trim().length()==0) continue;
				Set<BformatAttr>  xmlAttrSet=xmlAttrHash.get(linkShortName);
				if (xmlAttrSet==null){
					xmlAttrSet=new HashSet<>();
					xmlAttrHash.put(linkShortName, xmlAttrSet);
				}
				HashMap<String, PubElementDataObj>  eleHash=(HashMap<String, PubElementDataObj>)pubMappingDetailObj.getDataHash().get(linkShortName);
				Iterator<PubElementDataObj> eleIter=eleHash.values().iterator();
				while (eleIter.hasNext()){
					PubElementDataObj elementData=eleIter.next();
					if (elementData==null || elementData.getFormatAttr()==null) continue;
					// The set collapses a format attribute that several mapping details use for
					// the same link.
					xmlAttrSet.add(elementData.getFormatAttr());
				}
			}
		}
		//now need to add the xml attribute for each node.
		addXmlAttrToNode(rootNode, xmlAttrHash);

    }
	/**
	 * Every node reached gets a fresh map, even an empty one, replacing whatever it held before.
	 * Entries are keyed by format attribute id, so attributes with the same id collapse to one.
	 */
	public void addXmlAttrToNode(PubRepLinkrelNode node, HashMap<String, Set<BformatAttr>> xmlAttrHash) throws Exception{
		if (node==null || xmlAttrHash==null) return;
		Set<BformatAttr>  xmlAttrSet=xmlAttrHash.get(node.getPubCmRepLinkrel().getShortName());
		HashMap<Long, BformatAttr> fmtAttrHash=new HashMap<>();
		if (xmlAttrSet!=null){
			Iterator<BformatAttr> iter=xmlAttrSet.iterator();
			while (iter.hasNext()){
				BformatAttr fmtAttr=iter.next();
				fmtAttrHash.put(fmtAttr.getFormatAttrId(), fmtAttr);
			}
		}
		node.setPubXmlAttrFormatAttrHash(fmtAttrHash);

		//now process parent
		if (node.getParentLinkNodeList()!=null){
			Iterator<PubRepLinkrelNode> iter=node.getParentLinkNodeList().iterator();
			while (iter.hasNext()){
				PubRepLinkrelNode pNode=iter.next();
				addXmlAttrToNode(pNode, xmlAttrHash);
			}
		}
		//now goes to child
		addXmlAttrToNode(node.getChildNode(), xmlAttrHash);
	}


    /**
     * The default of PUB_ITEM_CACHE_SIZE is returned when the property is missing, is not an
     * integer, or the lookup throws. A missing property logs both the undefined and the invalid
     * message, because the null is dereferenced inside the inner try.
     */
    public int getItemCacheSize(Bsession bsession){
		int itemCacheSize=PUB_ITEM_CACHE_SIZE;
		try{
			BserverProperty serverProp=adminf_.getServerProperty("PublishItemCacheSize", bsession);
			if(serverProp==null) {
				logger.severe("[searchPopulation:process] undefined SERVER_PROPERTY_KEY_PUB_ITEM_CACHE_SIZE ");
				;
			}
    		try {
	    		Integer value=new Integer (serverProp.getPropertyValue());
	    		itemCacheSize=value.intValue();
			} catch (Exception e) {
				logger.severe("[searchPopulation:process] invalid SERVER_PROPERTY_KEY_PUB_ITEM_CACHE_SIZE ");
				;
			}
		}catch (Exception e){
			itemCacheSize=PUB_ITEM_CACHE_SIZE;
		}
		return itemCacheSize;
	} 


	/**
	 * The choice depends on the group type first and then the type code. Group type 2 and codes 3,
	 * 4 and 5 build the node with the flag true. A null code, 0 or 2 builds it with false. Codes
	 * 1, 11, 13, 22 and 23 go through PubXmlUtil. Code 12 and any other code return null.
	 */
	public PubRepLinkrelNode getRootNode(
			BpubContext pubContext,
			PubDamInfo damInfo,
			PubSpecObj pubSpecObj,
			MasterDetailObject rootRepoObj, 
			List<String> outputImageOrder,
			Long userRepoTypeInd, 
			HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash,
			Bsession bsession,
			PrintWriter logFileWriter) throws Exception{
		PubRepLinkrelNode rootNode=null;
		
		PubXmlUtil pubXmlUtil = new PubXmlUtil();
		
		if (pubContext.getBpubContextGroup()!=null && 
				pubContext.getBpubContextGroup().getGroupType()!=null && 
				pubContext.getBpubContextGroup().getGroupType().intValue() == 2){

			rootNode=setupPubRepLinkrelNode(pubContext, rootRepoObj, pubSpecObj, outputImageOrder, repLinkRelInfoHash, userRepoTypeInd, true, damInfo, bsession, logFileWriter);
		}
		
		else if (pubContext.getTypeCode()!=null && pubContext.getTypeCode().intValue()!=0 && pubContext.getTypeCode().intValue()!=2){

			if (pubContext.getTypeCode().intValue()!=1 && pubContext.getTypeCode().intValue()!=23){

				if(pubContext.getTypeCode().intValue() ==22) {

				    rootNode=pubXmlUtil.setupPubRepLinkrelNodeInXml(pubContext, rootRepoObj, pubSpecObj, repLinkRelInfoHash, userRepoTypeInd, damInfo, bsession, logFileWriter);

				}  else if(pubContext.getTypeCode().intValue() ==11) {
				
	                new CatalogPublishXmlDemandWare(logFileWriter, bsession);
	 
	                rootNode=pubXmlUtil.setupPubRepLinkrelNodeInXml(pubContext, rootRepoObj, pubSpecObj, repLinkRelInfoHash, userRepoTypeInd, damInfo, bsession, logFileWriter);

				} else if(pubContext.getTypeCode().intValue() ==12) {

	                new CatalogPublishXmlDemandWare(logFileWriter, bsession);

				} else if(pubContext.getTypeCode().intValue() ==13) {

				    rootNode=pubXmlUtil.setupPubRepLinkrelNodeInXml(pubContext, rootRepoObj, pubSpecObj, repLinkRelInfoHash, userRepoTypeInd, damInfo, bsession, logFileWriter);

				}
				else if (pubContext.getTypeCode().intValue()==3 ||
						pubContext.getTypeCode().intValue()==4 ||
						pubContext.getTypeCode().intValue()==5){
					rootNode=setupPubRepLinkrelNode(pubContext, rootRepoObj, pubSpecObj, null, repLinkRelInfoHash, userRepoTypeInd, true, damInfo, bsession, logFileWriter);
				}
			}
			else {
			    rootNode=pubXmlUtil.setupPubRepLinkrelNodeInXml(pubContext, rootRepoObj, pubSpecObj, repLinkRelInfoHash, userRepoTypeInd, damInfo, bsession, logFileWriter);
			}
		}
		else {

			rootNode=setupPubRepLinkrelNode(pubContext, rootRepoObj, pubSpecObj, outputImageOrder, repLinkRelInfoHash, userRepoTypeInd, false, damInfo, bsession, logFileWriter);
		}


		return rootNode;
	}

	/**
	 * Null, not an empty list, is returned for a missing or blank value.
	 */
	public List<String> getRepeatableAttrData(CustomFormatAttrValue cfa, BformatAttr fmtAttr){
		Vector<String> valList=null;
		if (cfa==null || cfa.getValue()==null || cfa.getValue().trim().length()==0) {
			return valList;
		}

		return getRepeatableAttrData(cfa.getValue(), fmtAttr);
	}
	private List<String> getRepeatableAttrData(String value, BformatAttr fmtAttr){
		Vector<String> valList=null;
		if (value==null || value.length()==0 || fmtAttr==null) return valList;

		// The default comma separator is written back into the format attribute, so later calls on
		// that attribute see it too.
		if (fmtAttr.getRepeatSeparator()==null || fmtAttr.getRepeatSeparator().length()==0){
			fmtAttr.setRepeatSeparator(",");
		}

		String textQualifier="\"";
		boolean isHierarchy=false;
		// Hierarchy parsing is requested only when the indicator is exactly 1.
		if (fmtAttr.getHierarchyInd()!=null && fmtAttr.getHierarchyInd().intValue()==1 ){
			isHierarchy=true;
		}
		valList=StringUtils.parseString2(value, fmtAttr.getRepeatSeparator(), textQualifier, isHierarchy, false);

		return valList;
	}

	
}
