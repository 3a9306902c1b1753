package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.crypto.CryptoHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.OrderedHashMap;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * This rule check is to replace the code with description in codeSet, and vice versa.
 * So if it has value "California" and the codeSet set is "State" with from description "California" to code "CA".
 * the result value is going to become "CA"
 */
public class NormalizeViaCodeSetPreSaveCallout extends
		BaseCustomPreSaveValidationAction {
	
	/**
	 * These names are the property keys in the rule configuration and in the property type map.
	 */
	private static String CODE_SET_NAME = "CodeSet";
	private static String REPLACE_TYPE_CODE = "Lookup with Code or Description";
	private static int REPLACE_CODE_WITH_DESC = 0;
	private static int REPLACE_DESC_WITH_CODE = 1;

	public NormalizeViaCodeSetPreSaveCallout() {
		super();
	}
	
	@Override
	public Collection<String> getPropertyKeyList() throws Exception {
		ArrayList<String> propertyList = new ArrayList<String>();
		propertyList.add( CODE_SET_NAME );
		propertyList.add( REPLACE_TYPE_CODE );
		return propertyList;
		
	}

	@Override
	public OrderedHashMap<String, String[]> getPropertyKeyTypeMap()	throws Exception {
		OrderedHashMap<String, String[]> propertyList = new OrderedHashMap<String, String[]>();
		String codeSetList = "";
		for(BcodeSet bcodeSet : getCodeSetList()) {
			if(codeSetList.length() > 0)
				codeSetList += "|";
			codeSetList += bcodeSet.getName();
		}
		// The choice list is every code set name joined by '|', for example "State|Country".
		propertyList.put(CODE_SET_NAME, new String[]{"2", codeSetList, ""});
		propertyList.put(REPLACE_TYPE_CODE, new String[]{"2", "Code|Description","" });
		
		return propertyList;
	}
	
	/**
	 * Any lookup failure yields an empty list, so the property shows no choices instead of
	 * throwing.
	 */
	public List<BcodeSet> getCodeSetList() {
		List<BcodeSet> codesetList = new ArrayList<BcodeSet>();
		try{
			codesetList = ProfileFacade.getInstance().getCodeSetList(0, getSystemSession());
		}catch(Exception ex) {}
		return codesetList;
	}

	@Override
	public HashMap<String, CustomFormatAttrValue> validate(String attrName,
			String attrValue, ItemObject itemData,
			HashMap<String, String> propertyHash, StringBuffer errMsg,
			Session session, Connection conn) throws Exception {

		getLogger().fine("Enter with attrName = "+attrName+", attrValue = "+attrValue);
		HashMap<String, CustomFormatAttrValue> returnMap = new HashMap<String, CustomFormatAttrValue>();
		CustomRepositoryItem cri = ((CustomRepositoryItem)itemData);
		// An empty returned map means the attribute is left unchanged.
		if(attrName==null || attrName.length()==0){
			return returnMap;
		}
		if(propertyHash == null || propertyHash.size() == 0){
			return returnMap;
		}
		if(attrValue==null||attrValue.equals("")){
			return returnMap;
		}

		MasterRepositoryObject mro = cri.getMasterDetailObject();
		if(mro==null){
			// Falls back to loading the master detail when the item does not carry it.
			mro = RepositoryFacade.getInstance().getMasterDetail(cri.getRepositoryId(), itemData.getCurSession());
		}
		HashMap<String, String> attrNameToSysIdMap = DataCacheManager.getAttrNameToSysIdMap(mro.getMasterRepository().getMasterRepositoryId());
		// Results are keyed by the attribute's system id, not by its display name.
		String currentAttrFname = attrNameToSysIdMap.get(attrName);

		String replacedAttrVal = attrValue;

		String codeSetName = propertyHash.get(CODE_SET_NAME);
		String replaceTypeCode = propertyHash.get(REPLACE_TYPE_CODE);
		// Code-to-description is the default. Only "1" or "Description" selects
		// description-to-code.
		int typeCode = REPLACE_CODE_WITH_DESC;
		if(replaceTypeCode != null && (replaceTypeCode.equals("1") || replaceTypeCode.equals("Description"))) {
			typeCode = REPLACE_DESC_WITH_CODE;
		}

		if(codeSetName==null || codeSetName.equals("")){
			getLogger().severe("No codeSet name specifiled.");
			errMsg.append("No codeSet name specifiled.");
			return returnMap;
		}

		
		BcodeSet codeSet = null;
		try {
			codeSet = ProfileFacade.getInstance().getCodeSet(codeSetName, bsession);	
			if(codeSet==null){
				errMsg.append("No codeSet found for the name " + codeSetName);
				getLogger().severe("No codeSet found for the name " + codeSetName);
				return returnMap;
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
			getLogger().severe("Invalid codeSet name "+codeSetName+" Error: "+ex.getMessage());
			errMsg.append("Invalid codeSet name "+codeSetName+" Error: "+ex.getMessage());
			return returnMap;
		}
		
		try {
			String code = "";
			String desc = "";
			
			BcodeSetDetail detail = null; 
			// Entries are keyed by code and applied in map order. Each match is put in as a
			// placeholder that no code set text holds, and the placeholders become their texts
			// after the last entry, so no entry matches inside text an earlier entry put in.
			List<String> inserted = new ArrayList<String>();
			OrderedHashMap<String, BcodeSetDetail> codeSetDetailMap = ProfileFacade.getInstance().getCodeSetDetailMap(codeSet.getCodeSetId(), false, bsession);
			if(codeSetDetailMap != null && codeSetDetailMap.size() > 0) {
				for (Map.Entry<String, BcodeSetDetail> entry : codeSetDetailMap.entrySet()) {
					code = entry.getKey();
					detail = entry.getValue();
					if(detail == null) continue; // By pass it;
					desc = detail.getDescription();
					
					if(typeCode == REPLACE_CODE_WITH_DESC) {
						if(desc == null) desc = "";
						// A description of "[Blank]" or "{Blank}" replaces the code with an empty
						// string.
						if(desc.equalsIgnoreCase("[Blank]") || desc.equalsIgnoreCase("{Blank}")) desc = "";
						replacedAttrVal = replace( replacedAttrVal, code, desc, placeholder(inserted.size()));
						inserted.add(desc);
					} else { // Replace DESC with CODE
						if(code == null) code = "";
						if(code.equalsIgnoreCase("[Blank]") || code.equalsIgnoreCase("{Blank}")) code = "";
						
						// One description can hold several alternatives separated by "|", and each
						// is replaced by the code. For example, "Calif.|California" both become
						// "CA".
						String[] lookups = StringUtils.splitByWholeSeparator(desc, "|");
						for(String lookup: lookups) {
							replacedAttrVal = replace(replacedAttrVal, lookup, code, placeholder(inserted.size()));
						}
						inserted.add(code);
					}
				}	
				for(int k = 0; k < inserted.size(); k++) {
					replacedAttrVal = replacedAttrVal.replace(placeholder(k), inserted.get(k));
				}
				// A value is returned only when it actually changed.
				if(replacedAttrVal.equals(attrValue) == false) {
					returnMap.put(currentAttrFname, getAttributeCustomFormatAttrValue(currentAttrFname, replacedAttrVal));
				}
			}

		}catch(Exception ex){
			ex.printStackTrace();
			getLogger().severe("Fail to replace the attr value with codeSet "+codeSetName+" Error: "+ex.getMessage());
			errMsg.append("Fail to replace the attr value with codeSet "+codeSetName+" Error: "+ex.getMessage());
			return returnMap;
		}

		return returnMap;
	}
	
	/**
	 * Puts insert in place of every occurrence of find, ignoring case. When find occurs inside
	 * replace, occurrences already embedded in a copy of replace are kept. So find "CA" with
	 * replace "So. CA" turns "So. CA and CA" into "So. CA and " followed by insert, and find "CA"
	 * with replace "California" leaves "California" as it is.
	 */
	private String replace(String str, String find, String replace, String insert)
	{
		String rtrStr = str;
		String strL		= str.toLowerCase();
		String findL	= find.toLowerCase();
		String replaceL = replace.toLowerCase();
		int replCheckStart = replaceL.indexOf(findL);
		if(replCheckStart >= 0 && findL.length() > 0)
		{
			// found findL entirely as part of replaceL
			// so need to identify instances of findL in strL, not already part of replaceL and replace it
			int replCheckEnd = replaceL.length()-replCheckStart;
			int flagLen = findL.length();
			String current = strL;
			LinkedHashMap<Integer,Boolean> res = new LinkedHashMap<Integer,Boolean>(); 
			int base = 0;
			while(current.contains(findL))
			{
				int index = current.indexOf(findL);
				int idx = index + base;
				// base tracks each match's offset in the full string while current shrinks past
				// the previous match.
				base = base + index + flagLen;
				current = current.substring(current.indexOf(findL)+flagLen,current.length());
				boolean doReplace = false;
				if(idx - replCheckStart >= 0)
				{
					if(idx + replCheckEnd <= strL.length())
					{
						String existStr = strL.substring(idx - replCheckStart, idx + replCheckEnd);
				
						if( existStr.equals(replaceL))
						{
							doReplace = false;
						}
						else
						{
							doReplace = true;
						}
					}
					else
					{
						doReplace = true;
					}
				}
				else
				{
					doReplace = true;
				}
				res.put(idx, doReplace);
			}
			// now do replacements from the end backwards, so earlier indices stay valid
			List<Integer> positions = new ArrayList<Integer>(res.keySet());
			for(int k = positions.size() - 1; k >= 0; k--)
			{
				int pos = positions.get(k);
				if(res.get(pos))
				{
					String before = rtrStr.substring(0,pos);
					String after = rtrStr.substring(pos+find.length());
					rtrStr = before+insert+after;
				}
			}
			return rtrStr;
		}
		else
		{
			// The quoting makes find and insert literal, so "." or "$" in code set values is not
			// read as regex syntax.
			rtrStr = str.replaceAll("(?i)" + Pattern.quote(find), Matcher.quoteReplacement(insert));
		}
		return rtrStr;
	}
	
	/**
	 * The placeholder of the k-th inserted text: its digits as private-use characters between two
	 * U+E000 marks, so no code or description matches it.
	 */
	private static String placeholder(int k)
	{
		StringBuilder sb = new StringBuilder("\uE000");
		for(char d : String.valueOf(k).toCharArray()) sb.append((char) (0xE001 + d - '0'));
		return sb.append('\uE000').toString();
	}

	/**
	 * Logs in as the "system" user with its stored, decoded password, and throws if no such user
	 * exists. The Hibernate session is released in finally whatever the outcome.
	 */
	private static Bsession getSystemSession() throws Exception
	{
		Bsession bsession;
		CustomHibernateSession chSession = null;
		try
		{
			chSession = new CustomHibernateSession( DataAccessManager.getFactory() );
			Session session = chSession.getSession();
			String contentStr = "from Buser as u where u.login=:username";
			Query query = session.createQuery(contentStr );
			query.setParameter("username", "system");
			Buser user = null;
			List<Buser> userList = query.list();
			if( userList.isEmpty() )
			{
				throw new Exception( "no system user found" );
			}
			else
			{
				user = userList.get( 0 );
			}
			CryptoHelper cryptoHelper = CryptoHelper.getInstance();
			bsession = SecurityFacade.getInstance().login(user.getLogin(), cryptoHelper.decodeUsingSecretKey(user.getPswd()), true, true);
		}
		catch( Exception ex )
		{
			throw ex;
		}
		finally
		{
			try
			{
				if( chSession != null )
					chSession.closeIfLocal();
			}
			catch ( Exception e )
			{
				throw e;
			}
		}
		return bsession;
	}

}
