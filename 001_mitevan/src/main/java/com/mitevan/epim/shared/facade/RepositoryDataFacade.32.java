package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BrepositoryItemHistory;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.XMLUtils;
import com.mitevan.epim.webservice.SearchCondition;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

public class RepositoryDataFacade extends BaseFacade
{
	private SessionFactory factory;
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	private boolean isSQLServer = DataAccessHelper.isSQLServer();

public Collection<Long> getItemIdList(String selectFromClause,
SearchCondition[] searchList,
boolean ANDIndicator,
boolean useNativeDataTypeBinding,
Bsession bsession)
throws Exception {


	if(getLogger().isLoggable(Level.FINE)) {
		getLogger().fine("Enter with:");
		getLogger().fine("   selectFromClause:"+selectFromClause);

		if(searchList != null)
		    getLogger().fine("   total search conditions:"+searchList.length);
	}

	if(searchList == null)
	    return new ArrayList();


	ResultSet rs = null;
	PreparedStatement pst = null;
	String query=selectFromClause;

	CustomDbConnection customConnection = null;

	try {

	    getLogger().log(Level.FINE,"Enter");
            customConnection = new CustomDbConnection();

            Connection conn = customConnection.getConnection();

	    int count = 0;

            if(searchList != null)
                count  = searchList.length;
            if(count>0)
                query += " WHERE ";

            SearchCondition sc = null;

            handleCaseSensitiveSearch(searchList);

            for(int i = 0 ; i < (count -1); i++)
            {
                sc = searchList[i];
                query = query + buildConditionClause(sc);
                if(ANDIndicator)
                    query = query + " AND ";
                else
                    query = query + " UNION "+ selectFromClause + " WHERE ";
            }

            if(count>0)
                query = query +buildConditionClause(searchList[searchList.length-1]);

	    query = XMLUtils.convertEscapedString(query);

	    if(getLogger().isLoggable(Level.FINE)) {
    	        getLogger().fine("query:"+query);
	    }

            pst = conn.prepareStatement(query);

  	    SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
  	    SimpleDateFormat tf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");


            int j = 1;
	    for(int i=0;i<count;i++)
            {
                sc = searchList[i];
                String dataType = sc.getDataType().trim().toUpperCase();
                String operator = sc.getOperator().trim().toUpperCase();
                if(getLogger().isLoggable(Level.FINE)) {
                  getLogger().fine("parameters:"+j+":datatype:"+dataType+":"+sc.getValue());
                }
                // IS NULL / IS NOT NULL / IN / NOT IN conditions carry no bind parameter
                if( !operator.equalsIgnoreCase(" IS NULL".trim())
                    &&
                    !operator.equalsIgnoreCase(" IS NOT NULL".trim())
		    && !operator.equalsIgnoreCase(" IN ".trim())
		    && !operator.equalsIgnoreCase(" NOT IN ".trim())
		  ) {
			if(useNativeDataTypeBinding && dataType.equalsIgnoreCase("NUMBER")) {
			  	BigDecimal num = new BigDecimal(sc.getValue());
			  	pst.setBigDecimal(j,num);

                  		if(getLogger().isLoggable(Level.FINE)) {
			  	    getLogger().fine("parameters:"+j+":datatype:"+dataType+":"+num);
			  	}
			}
			else if(useNativeDataTypeBinding && dataType.equalsIgnoreCase("DATE")) {
			  	java.util.Date javaDate = df.parse(sc.getValue());
		  	  	pst.setDate(j,new java.sql.Date(javaDate.getTime()));

                  		 if(getLogger().isLoggable(Level.FINE)) {
				    getLogger().fine("parameters:"+j+":datatype:"+dataType+":"+javaDate);
			  	}
			}
			else if(useNativeDataTypeBinding && dataType.equalsIgnoreCase("TIMESTAMP")) {
			  	java.util.Date javaDate = tf.parse(sc.getValue());
		  	  	Timestamp ts = new Timestamp(javaDate.getTime());
			  	pst.setTimestamp(j,ts);

                  		if(getLogger().isLoggable(Level.FINE)) {
			  	    getLogger().fine("parameters:"+j+":datatype:"+dataType+":"+ts);
			  	}
			}
			else {
                        	pst.setString(j, XMLUtils.convertEscapedString(sc.getValue()));
			}
                        j++;
                }
            }


            ArrayList<Long> list = new ArrayList();
	    rs = pst.executeQuery();
	    while(rs.next())
	    {
	      list.add(new Long(rs.getLong(1)));
	    }

	    return list;

	 }catch (Exception e){
            getLogger().severe(e.getMessage());
	    throw e;
        }
	finally
	{
            try {if(rs != null) rs.close(); } catch(Exception es) {}
            try {if(pst != null) pst.close(); } catch(Exception es1){}
            try {if(null != customConnection) customConnection.closeIfLocal();}catch(Exception ec){}
	    getLogger().fine("Exit getItemIdList");
	}


}

public String  buildConditionClause(SearchCondition sc)
{
    String operator = sc.getOperator().trim().toUpperCase();
    String clause = "";
    if(operator.equalsIgnoreCase(" IS NULL".trim())
        ||
       operator.equalsIgnoreCase(" IS NOT NULL".trim())
       )
    {
          clause = sc.getAttributeName() +" "+sc.getOperator();
    }
    else if(operator.equalsIgnoreCase(" IN ".trim()) || operator.equalsIgnoreCase(" NOT IN ".trim()))
          clause = sc.getAttributeName() +" "+sc.getOperator()+sc.getValue();

	  else clause = sc.getAttributeName() +" "+sc.getOperator()+" ?";


    return clause;
}

public String  buildConditionClauseNoBindings(SearchCondition sc)
{
    String operator = sc.getOperator().trim().toUpperCase();
    String clause = "";
    if(operator.equalsIgnoreCase(" IS NULL".trim())
        ||
       operator.equalsIgnoreCase(" IS NOT NULL".trim())
       )
    {
          clause = sc.getAttributeName() +" "+sc.getOperator();
    }
	else
    {
          clause = sc.getAttributeName() +" "+sc.getOperator()+" '"+sc.getValue()+"'";
    }
    return XMLUtils.convertEscapedString(clause);
}

public String getPriKeyString(HashMap<Long, String> priKeyMap) throws Exception
{
	String returnStr = "";
	Iterator<Long> it = priKeyMap.keySet().iterator();
	while(it.hasNext())
	{
		    Long num = it.next();
		    returnStr += "  "+num.intValue()+": "+priKeyMap.get(num);
	}
	return returnStr;
}

public List<CustomRepositoryItem> getRepositoryItemHistoryList(Long profileId, Long repositoryId, int repositoryType,
Long itemId,
Date startTime, Date endTime, String userLogin, Bsession bsession) throws CatalogException {

	CustomHibernateSession chSession = null;
	Transaction trx = null;
	List<BrepositoryItemHistory> historyList = new ArrayList<BrepositoryItemHistory>();
	List<CustomRepositoryItem> resultList =  new ArrayList<CustomRepositoryItem>();

    try {
        getLogger().log(Level.FINE, "Enter - repositoryId: " + repositoryId + " repositoryType: "+ repositoryType + " startTime: "+ startTime + " endTime: "+  endTime + " userLogin: " + userLogin);

    	chSession = new CustomHibernateSession(factory);
    	Session session = chSession.getSession();
    	trx = session.beginTransaction();
    	HashMap<Long,BformatAttr> formatAttrMap = RepositoryDataFacade.fmtAttrManager.getFormatAttrIdMap(profileId);
    	historyList = BrepositoryItemHistory.getRepositoryItemHistoryListByDate(bsession,null,repositoryId, repositoryType, itemId, startTime, endTime, userLogin);

    	Iterator<BrepositoryItemHistory> hIter = historyList.iterator();
    	while(hIter.hasNext()) {

    		CustomRepositoryItem cItem =  null;
    		BrepositoryItemHistory rih = (BrepositoryItemHistory)hIter.next();
    		BmasterRepositoryItem bmi = new BmasterRepositoryItem();

    		BmasterRepositoryItem mRepItem = new BmasterRepositoryItem();
    		mRepItem.setItemId(rih.getItemId());
    		mRepItem.setRepositoryId(rih.getBmasterRepository().getMasterRepositoryId());

    		//default values for the item's indicator and state fields
    		mRepItem.setHasErrorInd(new Long(2L));
    		mRepItem.setHasErrorInd1(new Long(2L));
    		mRepItem.setHasErrorInd2(new Long(2L));
    		mRepItem.setHasErrorInd3(new Long(2L));
    		mRepItem.setHasErrorInd4(new Long(2L));
    		mRepItem.setHasErrorInd5(new Long(2L));
    		mRepItem.setValidationLevelInd(new Long(1L));
    		mRepItem.setSyncAction(new Long(0L));
    		mRepItem.setRecordState(new Long(0L));
    		mRepItem.setProductionState(new Long(0L));
    		mRepItem.setWorkflowState(new Long(0L));
    		mRepItem.setMessageId("");
    		mRepItem.setTransactionId("");
    		mRepItem.setSyncAction(new Long(0L));
    		mRepItem.setSyncActionDelete(new Long(0L));
    		mRepItem.setIsDuplicate(new Long(0L));

       		cItem = new CustomRepositoryItem(mRepItem);
       		cItem.setIsMasterRepItem(true);

    		HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
    		bmi.setAttrData(rih.getAttrData());
    		ItemData itemData  = null;
    		itemData = new ItemData(bmi);
    		Document doc = itemData.getDoc();

    		List<Content> itemChildren = doc.getContent();
    		for(Content itemElement : itemChildren) {
    			if( itemElement instanceof Element ) {
    				Element elem = (Element)itemElement;
    				List<Element> itemAttrs = elem.getChildren();
    				for(Element attr:itemAttrs){
    					String value = attr.getValue();
                        CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(attr.getName(), value);
                        formatAttrValue.setIsEditable(false);
                        BformatAttr formatAttr = (BformatAttr)formatAttrMap.get(EPIMUtility.getFormatAttrIdFromFName(attr.getName()));

                        if(null != formatAttr) {
                        	boolean isStatic = (formatAttr.getStaticInd() == null) ? true : formatAttr.getStaticInd().intValue() == 0 ? false : true;
                        	formatAttrValue.setIsStatic(isStatic);
                        }

                        itemMap.put(attr.getName(), formatAttrValue);
    				}
    			}
    		}

    		cItem.setItemMap(itemMap);
    		cItem.setSummaryFieldsMap(itemMap, bsession);
    		cItem.setHistoryModificationDate(rih.getModificationDatetime());
    		cItem.setHistoryModifiedByLogin(rih.getUserLogin());
 
    		resultList.add(cItem);
     	}

    	trx.commit();
    } catch (Exception e) {
	    getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

        try {
    		DataAccessHelper.handleSessionException(trx);
    	} catch (Exception ee) {
    	    getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
    	}

	    Object[] vargs = new Object[] { repositoryId };
	    if(repositoryType == 0)
		    throw new CatalogException("repositoryData.facade", "repository.facade.error.getRepositoryViewMappingList.master", (Object[])vargs, e, bsession);
	    else
		    throw new CatalogException("repositoryData.facade", "repository.facade.error.getRepositoryViewMappingList.customer", (Object[])vargs, e, bsession);
    } finally {
        try {
            if (null != chSession) chSession.closeIfLocal();
        } catch(Exception e) {
    	    getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	    Object[] vargs = new Object[] { repositoryId };

		    if(repositoryType == 0){
			    throw new CatalogException("repositoryData.facade", "repository.facade.error.getRepositoryViewMappingList.master", (Object[])vargs, e, bsession);
		    }

		    else{
			    throw new CatalogException("repositoryData.facade", "repository.facade.error.getRepositoryViewMappingList.customer", (Object[])vargs, e, bsession);
        	}
    	}
    }
    getLogger().log(Level.FINE, "Exit");

	return resultList;
}

public void handleCaseSensitiveSearch(SearchCondition[] scList)
{
  if(scList != null)
  {
    for(int i = 0; i < scList.length; i++)
    {
      SearchCondition sc = scList[i];
      String dataType = sc.getDataType();
      if(dataType != null && dataType.equalsIgnoreCase("VARCHAR") && (sc.getCaseInsensitiveSearch() == null || sc.getCaseInsensitiveSearch()))
      {
        String operator = sc.getOperator();
        if(operator == null || operator.equalsIgnoreCase(" IS NOT NULL".trim()) || operator.equalsIgnoreCase(" IS NULL".trim()))
          continue;
        sc.setAttributeName("lower(" + sc.getAttributeName() + ")");
        sc.setValue(sc.getValue().toLowerCase());
      }
    }

    return;
  } else
  {
    return;
  }
}

public String getWhereClauseForTextSearch(Long profileId, int repositoryType, Long repositoryId, BtextSearchConfig textSearchConfig,BsavedSet savedSet) throws Exception {
	String textSearchStr = getWhereClauseForTextSearch(profileId, repositoryType, repositoryId, textSearchConfig);
	
	if (null != savedSet && savedSet.getSavedSetId() != null) {
		
		if (textSearchStr != null && !(textSearchStr.trim().length() == 0) )
			textSearchStr = textSearchStr + " and ";
		else
			textSearchStr = "";
		
		textSearchStr = textSearchStr + EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM +"."+"ITEM_ID"+" in (select item_id from b_saved_set_item where "+" saved_set_id="+savedSet.getSavedSetId()+")";
		
	}
	return textSearchStr;
}
public String getWhereClauseForTextSearch(Long profileId, int repositoryType, Long repositoryId, BtextSearchConfig textSearchConfig) throws Exception {

	Bsession bsession = EPIMUtility.loginAsSystem();
	RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
	MasterRepositoryObject masterRepositoryObj = repositoryFacade.getMasterRepository(repositoryId,bsession);

	return getWhereClauseForTextSearch(profileId, masterRepositoryObj, repositoryType, repositoryId,textSearchConfig,null,null,null,null,null,bsession);
}

private String getWhereClauseForTextSearch(Long profileId, MasterRepositoryObject masterRepositoryObj, int repositoryType, Long repositoryId,BtextSearchConfig textSearchConfig, BtextSearchConfig linkSearchConfig,BtextSearchConfig stateSearchConfig,HashMap<String, String> textMarkupExactSearchHash,StringBuffer markupSearchStrBuf,Set<String> langSnapshotsReqd, Bsession bsession) throws Exception {

   if(isSQLServer)
        return getWhereClauseForTextSearchOnSQLServer(profileId,masterRepositoryObj, repositoryType, repositoryId, textSearchConfig,linkSearchConfig, stateSearchConfig, langSnapshotsReqd, bsession);
    else if(DataAccessHelper.isPostgreSQL)
        return getWhereClauseForTextSearchOnPostgres(profileId,masterRepositoryObj, repositoryType, repositoryId, textSearchConfig,linkSearchConfig, stateSearchConfig, langSnapshotsReqd, bsession);
    else
        return getWhereClauseForTextSearchOnOracle(profileId,masterRepositoryObj, repositoryType, repositoryId, textSearchConfig,linkSearchConfig, stateSearchConfig, textMarkupExactSearchHash,markupSearchStrBuf,langSnapshotsReqd, bsession);
  }

private boolean isDefaultLanguageSearch(BtextSearchConfigAttr tsca) {
    boolean retValue = true;

    if (null != tsca && null != tsca.getBlanguage()) {
	    if(!EPIMUtility.isDefaultLanguage(tsca.getBlanguage()))
		retValue = false;
    }

    return retValue;

}  
}
