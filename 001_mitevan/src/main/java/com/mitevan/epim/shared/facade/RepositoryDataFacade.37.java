package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BcodeSetLevel;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.XMLUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Repository data facade. Among other things it builds the text-search
 * where-clause fragments that select code-set children, with variants for
 * Oracle, SQL Server and PostgreSQL, and the helpers that assemble them from
 * code-set levels and delimiters.
 */
public class RepositoryDataFacade extends BaseFacade
{
	private SessionFactory factory;
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	
	private HashMap<Long,BcodeSet> codeSetMap = new HashMap<Long,BcodeSet>();
	
	
	private String getWhereClauseForCodeSetChildrenOnOracle(Long profileId,
			BtextSearchConfigAttr searchConfigAttr,Long repositoryId) throws Exception 
	{	
		String subSearchStr = null;
		if((profileId != null)&&(searchConfigAttr.getBformatAttr() != null)&&(searchConfigAttr.getBformatAttr().getFormatAttrId() != null)&&(searchConfigAttr.getDefaultValue() != null)&&(searchConfigAttr.getDefaultValue().length() != 0)){
			BformatAttr fAttr = RepositoryDataFacade.fmtAttrManager.getFormatAttrObj(searchConfigAttr.getBformatAttr().getFormatAttrId()); 
			BcodeSet codeset = (BcodeSet)this.codeSetMap.get(fAttr.getBcodeSet().getCodeSetId());
			if(codeset == null){
				ProfileFacade profileFacade = ProfileFacade.getNewInstance();
				codeset = profileFacade.getCodeSet(fAttr.getBcodeSet().getCodeSetId(), null, false);
				if(codeset == null){
					return searchConfigAttr.getDefaultValue();
				}
				this.codeSetMap.put(fAttr.getBcodeSet().getCodeSetId(), codeset);
			}
			// path codes: 0 = no path, 1 = full path (default), 2 = partial path
			int pathCode = 1;
			if(codeset.getPathCode() != null)pathCode = codeset.getPathCode().intValue();
			if(pathCode == 2){
				subSearchStr = searchConfigAttr.getDefaultValue() + "%";
			}else if(pathCode == 1){
				HashMap<Long,BcodeSetLevel> levelMap = getCodeSetLevelMap(codeset.getBcodeSetLevels());
				if((levelMap == null)||(levelMap.size() == 0)){
					//no levels are set on the code set so just search for the value itself
					return searchConfigAttr.getDefaultValue();
				}
				String delimiter = codeset.getDelimiter();
				if((delimiter != null)&&(delimiter.length() != 0)){
					String splitDelimiter = delimiter;
					if(delimiter.equals(".")) splitDelimiter = "\\" + delimiter;
					String[] codeDetailSectionList = searchConfigAttr.getDefaultValue().split(splitDelimiter);
					int sectionCount;
					for(sectionCount = codeDetailSectionList.length - 1;sectionCount >= 0; sectionCount--){
						String codeDetailSection = codeDetailSectionList[sectionCount];
						boolean allFiller = true;
						BcodeSetLevel codeSetLevel = (BcodeSetLevel)levelMap.get(new Long(sectionCount + 1));
						if(codeSetLevel == null)break;
				
						for(int i = 0;i < codeDetailSection.length(); i++){
							if((codeSetLevel.getFillerValue() == null)||(codeDetailSection.charAt(i) != codeSetLevel.getFillerValue().charAt(i))){
								allFiller = false;
								break;
							}
						}
						if(allFiller == false)break;
					}
					if(sectionCount == (codeDetailSectionList.length - 1)){ //we find no filler values
						subSearchStr = searchConfigAttr.getDefaultValue();
					}else{
						for(int i = 0;i <= sectionCount;i++){
							if(subSearchStr == null){
								subSearchStr = codeDetailSectionList[i];		
							}else{
								subSearchStr = subSearchStr + delimiter + codeDetailSectionList[i];		
							}
						}
						subSearchStr = subSearchStr + delimiter + "%";
					}
				}else{
					BcodeSetLevel codeSetLevel = null;
					int cutOffInd = searchConfigAttr.getDefaultValue().length() - 1;
					for(int levelNum = levelMap.size();levelNum > 0;levelNum--){
						codeSetLevel = (BcodeSetLevel)levelMap.get(new Long(levelNum));
						if(codeSetLevel == null)break;
						if(codeSetLevel.getFillerValue() == null) break;
						if(codeSetLevel.getFillerValue().length() == 0) break;
						if(codeSetLevel.getCharPerLevel() == null) break;
						if(codeSetLevel.getCharPerLevel().intValue() == 0) break;
						int charPerLevel = codeSetLevel.getCharPerLevel().intValue();
						String curCode = searchConfigAttr.getDefaultValue().substring((cutOffInd - charPerLevel) + 1,cutOffInd + 1);
						if(curCode == null)break;
						
						if(curCode.equals(codeSetLevel.getFillerValue())){
							cutOffInd = cutOffInd - charPerLevel;
							if(cutOffInd <= 0)break;
						}else{
							break;
						}
					}
					if((searchConfigAttr.getDefaultValue().length() - 1) <= cutOffInd){
						subSearchStr = searchConfigAttr.getDefaultValue();
					}else{
						subSearchStr = searchConfigAttr.getDefaultValue().substring(0,cutOffInd + 1) + "%";
					}
				}
			}else if(pathCode == 0){
				subSearchStr = getCodeSetDetailChildrenForNoPathCodeSetOnOracle(codeset, searchConfigAttr.getDefaultValue());
			}
			if(subSearchStr != null){
				subSearchStr = "(" + subSearchStr + " WITHIN " + "F_" + searchConfigAttr.getBformatAttr().getFormatAttrId() + ")";
			}
			return subSearchStr;
		}else{
			return searchConfigAttr.getDefaultValue();		
		}
	}
	
	
	private String getWhereClauseForCodeSetChildrenOnSQLServer(Long profileId,
			     BtextSearchConfigAttr searchConfigAttr, boolean useSnapshot) throws Exception 
	{	
		String subSearchStr = null;
		boolean doneSubStr = false;
		if((profileId != null)&&(searchConfigAttr.getBformatAttr() != null)&&(searchConfigAttr.getBformatAttr().getFormatAttrId() != null)&&(searchConfigAttr.getDefaultValue() != null)&&(searchConfigAttr.getDefaultValue().length() != 0)){
			HashMap<Long,BformatAttr> formatAttrMap = fmtAttrManager.getFormatAttrIdMap(profileId,(Long)null);
			BformatAttr fAttr = (BformatAttr)formatAttrMap.get(searchConfigAttr.getBformatAttr().getFormatAttrId()); 
			BcodeSet codeset = (BcodeSet)this.codeSetMap.get(fAttr.getBcodeSet().getCodeSetId());
			if(codeset == null){
				ProfileFacade profileFacade = ProfileFacade.getNewInstance();
				codeset = profileFacade.getCodeSet(fAttr.getBcodeSet().getCodeSetId(), null, false);
				if(codeset == null){
					return searchConfigAttr.getDefaultValue();
				}
				codeSetMap.put(fAttr.getBcodeSet().getCodeSetId(), codeset);
			}
			int pathCode = 1;
			if(codeset.getPathCode() != null)pathCode = codeset.getPathCode().intValue();
			if(pathCode == 2){
				subSearchStr = XMLUtils.parseString(searchConfigAttr.getDefaultValue());
				if(DataAccessHelper.isSQLServer){
					subSearchStr = subSearchStr.replaceAll("&amp;", "&amp;amp;");
				}
			}else if(pathCode == 1){
				subSearchStr = getCodeSetDetailChildrenForFullPathCodeSetOnSQLServer(searchConfigAttr, codeset);
				subSearchStr = XMLUtils.parseString(subSearchStr);
				if(DataAccessHelper.isSQLServer){
					subSearchStr = subSearchStr.replaceAll("&amp;", "&amp;amp;");
				}
			}else if(pathCode == 0){
				subSearchStr = getCodeSetDetailChildrenForNoPathCodeSetOnSQLServer(codeset, searchConfigAttr.getDefaultValue(),searchConfigAttr.getBformatAttr().getFormatAttrId(),useSnapshot);
				doneSubStr = true;
			}
			if((subSearchStr != null)&&(!doneSubStr)){
				if(useSnapshot){
					subSearchStr = "F_" + searchConfigAttr.getBformatAttr().getFormatAttrId() + " = '" + quoteSqlLiteral(subSearchStr) + "'";
				}else{
					subSearchStr = "ATTR_DATA.exist('/Item/F_" + searchConfigAttr.getBformatAttr().getFormatAttrId() + "/text()[contains(.,\"" + quoteSqlLiteral(subSearchStr) + "\")]')=1";
				}
			}
			return subSearchStr;
		}else{
			return searchConfigAttr.getDefaultValue();		
		}
	}
	
	
	private String getWhereClauseForCodeSetChildrenOnPostgres(Long profileId,
			     BtextSearchConfigAttr searchConfigAttr, boolean useSnapshot) throws Exception 
	{	
		String subSearchStr = null;
		boolean doneSubStr = false;
		if((profileId != null)&&(searchConfigAttr.getBformatAttr() != null)&&(searchConfigAttr.getBformatAttr().getFormatAttrId() != null)&&(searchConfigAttr.getDefaultValue() != null)&&(searchConfigAttr.getDefaultValue().length() != 0)){
			HashMap<Long,BformatAttr> formatAttrMap = fmtAttrManager.getFormatAttrIdMap(profileId,(Long)null);
			BformatAttr fAttr = (BformatAttr)formatAttrMap.get(searchConfigAttr.getBformatAttr().getFormatAttrId()); 
			BcodeSet codeset = (BcodeSet)this.codeSetMap.get(fAttr.getBcodeSet().getCodeSetId());
			if(codeset == null){
				ProfileFacade profileFacade = ProfileFacade.getNewInstance();
				codeset = profileFacade.getCodeSet(fAttr.getBcodeSet().getCodeSetId(), null, false);
				if(codeset == null){
					return searchConfigAttr.getDefaultValue();
				}
				codeSetMap.put(fAttr.getBcodeSet().getCodeSetId(), codeset);
			}
			int pathCode = 1;
			if(codeset.getPathCode() != null)pathCode = codeset.getPathCode().intValue();
			if(pathCode == 2){
				subSearchStr = XMLUtils.parseString(searchConfigAttr.getDefaultValue());
				if(DataAccessHelper.isSQLServer){
					subSearchStr = subSearchStr.replaceAll("&amp;", "&amp;amp;");
				}
			}else if(pathCode == 1){
				subSearchStr = getCodeSetDetailChildrenForFullPathCodeSetOnSQLServer(searchConfigAttr, codeset);
				subSearchStr = XMLUtils.parseString(subSearchStr);
				if(DataAccessHelper.isSQLServer){
					subSearchStr = subSearchStr.replaceAll("&amp;", "&amp;amp;");
				}
			}else if(pathCode == 0){
				subSearchStr = getCodeSetDetailChildrenForNoPathCodeSetOnPostgres(codeset, searchConfigAttr.getDefaultValue(),searchConfigAttr.getBformatAttr().getFormatAttrId(),useSnapshot);
				doneSubStr = true;
			}
			if((subSearchStr != null)&&(!doneSubStr)){
				String fName = "F_" + searchConfigAttr.getBformatAttr().getFormatAttrId().longValue(); 
				if(useSnapshot){
					subSearchStr = fName + " = '" + quoteSqlLiteral(subSearchStr) + "'";
				}else{
					subSearchStr = "(xpath('/Item/" + fName + "/text()', " + "ATTR_DATA" + "))[1]::text ~* '" + quoteSqlLiteral(subSearchStr) + "'"; 
				}
			}
			return subSearchStr;
		}else{
			return searchConfigAttr.getDefaultValue();		
		}
	}
	
	
	private static String getCodeSetDetailChildrenForFullPathCodeSetOnSQLServer(BtextSearchConfigAttr searchConfigAttr, BcodeSet codeset) {
		String subSearchStr = null;
		if((searchConfigAttr == null)||(codeset == null))return null;
		HashMap<Long,BcodeSetLevel> levelMap = getCodeSetLevelMap(codeset.getBcodeSetLevels());
		if((levelMap == null)||(levelMap.size() == 0)){
			//no levels are set on the code set so just search for the value itself
			return searchConfigAttr.getDefaultValue();
		}
		String delimiter = codeset.getDelimiter();
		if((delimiter != null)&&(delimiter.length() != 0)){
			String splitDelimiter = delimiter;
			if(delimiter.equals(".")) splitDelimiter = "\\" + delimiter;
			String[] codeDetailSectionList = searchConfigAttr.getDefaultValue().split(splitDelimiter);
			int sectionCount;
			for(sectionCount = codeDetailSectionList.length - 1;sectionCount >= 0; sectionCount--){
				String codeDetailSection = codeDetailSectionList[sectionCount];
				boolean allFiller = true;
				BcodeSetLevel codeSetLevel = (BcodeSetLevel)levelMap.get(new Long(sectionCount + 1));
				if(codeSetLevel == null)break;
		
				for(int i = 0;i < codeDetailSection.length(); i++){
					if((codeSetLevel.getFillerValue() == null)||(codeDetailSection.charAt(i) != codeSetLevel.getFillerValue().charAt(i))){
						allFiller = false;
						break;
					}
				}
				if(allFiller == false)break;
			}
			if(sectionCount == (codeDetailSectionList.length - 1)){ //we find no filler values
				subSearchStr = searchConfigAttr.getDefaultValue();
			}else{
				for(int i = 0;i <= sectionCount;i++){
					if(subSearchStr == null){
						subSearchStr = codeDetailSectionList[i];		
					}else{
						subSearchStr = subSearchStr + delimiter + codeDetailSectionList[i];		
					}
				}
				subSearchStr = subSearchStr + delimiter;
			}
		}else{
			BcodeSetLevel codeSetLevel = null;
			int cutOffInd = searchConfigAttr.getDefaultValue().length() - 1;
			for(int levelNum = levelMap.size();levelNum > 0;levelNum--){
				codeSetLevel = (BcodeSetLevel)levelMap.get(new Long(levelNum));
				if(codeSetLevel == null)break;
				if(codeSetLevel.getFillerValue() == null) break;
				if(codeSetLevel.getFillerValue().length() == 0) break;
				if(codeSetLevel.getCharPerLevel() == null) break;
				if(codeSetLevel.getCharPerLevel().intValue() == 0) break;
				int charPerLevel = codeSetLevel.getCharPerLevel().intValue();
				String curCode = searchConfigAttr.getDefaultValue().substring((cutOffInd - charPerLevel) + 1,cutOffInd + 1);
				if(curCode == null)break;
				
				if(curCode.equals(codeSetLevel.getFillerValue())){
					cutOffInd = cutOffInd - charPerLevel;
					if(cutOffInd <= 0)break;
				}else{
					break;
				}
			}
			if((searchConfigAttr.getDefaultValue().length() - 1) <= cutOffInd){
				subSearchStr = searchConfigAttr.getDefaultValue();
			}else{
				subSearchStr = searchConfigAttr.getDefaultValue().substring(0,cutOffInd + 1);
			}
		}
		subSearchStr = XMLUtils.parseString(subSearchStr);
		if(DataAccessHelper.isSQLServer){
			subSearchStr = subSearchStr.replaceAll("&amp;", "&amp;amp;");
		}
		return subSearchStr;
	}
	
	private static String quoteSqlLiteral(String value)
	{
		return (value == null) ? null : value.replace("'", "''");
	}
	
	private static HashMap<Long,BcodeSetLevel> getCodeSetLevelMap(Set<BcodeSetLevel> levels)
	{
		if((levels == null)||(levels.size() == 0))return null;
		HashMap<Long,BcodeSetLevel> levelMap = new HashMap<Long,BcodeSetLevel>();
		   Iterator<BcodeSetLevel> iter = levels.iterator();
		   while(iter.hasNext()){
			   BcodeSetLevel codeSetLevel = (BcodeSetLevel)iter.next();
			   levelMap.put(codeSetLevel.getLevelNum(), codeSetLevel);
		   }
		return levelMap;
	}
	
	
	private String getCodeSetDetailChildrenForNoPathCodeSetOnOracle(BcodeSet codeset, String value) throws Exception
	{
		String subSearchStr = "";
		List<BcodeSetDetail> codeSetDetailList = new ArrayList<BcodeSetDetail>();
		if((value != null)&&(value.length() > 0))   subSearchStr = value;
		CustomHibernateSession chSession = new CustomHibernateSession(factory);
	    Session session = chSession.getSession();
	    StringBuffer sql = new StringBuffer("from ");
	    sql.append(BcodeSetDetail.class.getSimpleName()).append(" as cd ");
	    sql.append(" WHERE cd.");sql.append("bcodeSet").append(".").append("codeSetId").append(" = " + codeset.getCodeSetId().intValue());
	    sql.append(" AND cd.").append("parentCode").append(" = :parentCode");
	    
	    Query query = session.createQuery(sql.toString());
	    query.setParameter("parentCode", String.valueOf(value));
	    codeSetDetailList = query.list();
	    
	    Iterator<BcodeSetDetail> iter = codeSetDetailList.iterator();
		while(iter.hasNext()){
			BcodeSetDetail csd = (BcodeSetDetail)iter.next();
			subSearchStr += " OR " + this.getCodeSetDetailChildrenForNoPathCodeSetOnOracle(codeset, csd.getCode());
			if(subSearchStr.length() > DataAccessHelper.getMaxQueryLength()){
				Object[] vargs = new Object[]{};
				throw new CatalogException("repositoryData.facade", "error.textSearchConfig.execute.NoPathQueryTooLong", vargs, null);
			}
		}
		
		try {
			if( chSession != null ){ chSession.closeIfLocal(); }
		} catch (Exception e) { }
			
		return subSearchStr;		
	}
	
	
	private String getCodeSetDetailChildrenForNoPathCodeSetOnSQLServer(BcodeSet codeset, String value, Long formatAttrId, boolean useSnapshot) throws Exception
	{
		String subSearchStr = "";
		List<BcodeSetDetail> codeSetDetailList = new ArrayList<BcodeSetDetail>();
		if((value != null)&&(value.length() > 0)){
			value = XMLUtils.parseString(value);
			if(DataAccessHelper.isSQLServer){
				value = value.replaceAll("&amp;", "&amp;amp;");
			}
			if(useSnapshot){
				subSearchStr = "F_" + formatAttrId + " = '" + quoteSqlLiteral(value) + "'";
			}else{
				subSearchStr = "ATTR_DATA." + "value('(/Item/" + "F_" + formatAttrId + ")[1]','varchar(256)')" + "='" + quoteSqlLiteral(value) + "'";
			}
		}
		StringBuffer sql = new StringBuffer("from ");
	    sql.append(BcodeSetDetail.class.getSimpleName()).append(" as cd ");
	    sql.append(" WHERE cd.");sql.append("bcodeSet").append(".").append("codeSetId").append(" = " + codeset.getCodeSetId().intValue());
	    sql.append(" AND cd.").append("parentCode").append(" = :parentCode");
	    
	    CustomHibernateSession chSession = new CustomHibernateSession(factory);
	    Session session = chSession.getSession();
	    Query query = session.createQuery(sql.toString());
	    query.setParameter("parentCode", String.valueOf(value));
	    codeSetDetailList = query.list();
	    
	    Iterator<BcodeSetDetail> iter = codeSetDetailList.iterator();
		while(iter.hasNext()){
			BcodeSetDetail csd = (BcodeSetDetail)iter.next();
			subSearchStr += " OR " + this.getCodeSetDetailChildrenForNoPathCodeSetOnSQLServer(codeset, csd.getCode(),formatAttrId,useSnapshot);
			if(subSearchStr.length() > DataAccessHelper.getMaxQueryLength()){
				Object[] vargs = new Object[]{};
				throw new CatalogException("repositoryData.facade", "error.textSearchConfig.execute.NoPathQueryTooLong", vargs, null);
			}
		}
		
		try {
			if( chSession != null ){ chSession.closeIfLocal(); }
		} catch (Exception e) { }
			
		return subSearchStr;		
	}
	
	
}
