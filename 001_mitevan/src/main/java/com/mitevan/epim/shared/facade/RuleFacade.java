/*
 * Serves rules, their mappings, conditions and properties to callers through one shared instance,
 * reading and writing them through Hibernate sessions built from a single session factory. Nearly
 * every data method has the same shape. It opens a CustomHibernateSession, queries through
 * DataAccessHelper, HQL or plain JDBC, wraps any failure in a CatalogException tagged with
 * AUDIT_COMPONENT, and calls closeIfLocal in finally. Store and delete methods also begin a
 * transaction, commit it through DataAccessHelper, and hand it to handleSessionException on
 * failure before rethrowing. The repository pre-save lookup clones mappings and rewrites formula
 * tokens with a repository-name prefix, and the last group of methods reads and writes four
 * operation flags packed into a rule's bitmask.
 */
package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.Bcondition;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Holds no per-call state; the only instance field is the session factory, so callers share
 * nothing else through this object.
 */
public class RuleFacade extends BaseFacade
{
    /**
     * Set once by the constructor; if the factory lookup throws, it stays null and every later
     * CustomHibernateSession is built with null.
     */
    private SessionFactory factory;
    /**
     * Passed as the first argument of every CatalogException raised here, so all failures from
     * this class carry the same component tag.
     */
    static private final String    AUDIT_COMPONENT = "rule.facade";
    
    /**
     * Created eagerly when the class loads, so getInstance never constructs anything and needs no
     * locking.
     */
    private static RuleFacade instance_ = new RuleFacade();
    
	private RuleFacade() 
    {
	    // Any exception from the factory lookup is swallowed here, so a failure only shows up
	    // later, when a method builds a session from the field.
	    try
        {
            factory = DataAccessManager.getFactory();
        }
    	catch(Exception e)
    	{
            // Ignore the unlikely chance of this exception.
    	}
    }
    
    /**
     * Always returns the one instance created at class load.
     */
    public static RuleFacade getInstance()
    {
        return instance_;
    }
    
    /**
     * Passes empty search and sort lists to DataAccessHelper.executeQuery, so no filter or
     * ordering is supplied, and the Brule rows the helper returns become the result.
     */
    public List<Brule> getRuleList(Bsession bsession) throws CatalogException	
    {	    
	    List<Brule> ruleList = new ArrayList<Brule>();
        CustomHibernateSession chSession = null;
        
        try
        {
           	// Created inside the try so a construction failure is also wrapped; chSession then
           	// stays null and finally skips the close.
           	chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
        	
        	getLogger().log(Level.INFO, "Enter");
        	ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
	        ArrayList<SortCriteria>   sortCriteria = new ArrayList<SortCriteria>();
	        	        	        
	        ruleList = DataAccessHelper
					    .executeQuery(bsession, session, new Brule(), searchCriteria,  
							sortCriteria);
        }
        catch(Exception e)
        {
    	    // Every failure inside the try, session creation included, is logged and rethrown as a
    	    // CatalogException that carries the original as its cause.
    	    getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
       	    Object[] vargs = {};
    	    throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.getRuleList", vargs, e, bsession);
        }
     	finally
        {
     		// When a finally block throws, Java discards any exception already propagating, so if
     		// closing fails the caller sees this CatalogException rather than the one from the
     		// catch above.
     		try
     		{
    		    if (chSession != null)
        		    chSession.closeIfLocal();
     		}
    	    catch(Exception e)
    	    {
    	        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
       	        Object[] vargs = {};
    	        throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.getRuleList", vargs, e, bsession);
     		}
        }

	    // Reached only on success, because both the catch and a failing close throw.
	    getLogger().log(Level.INFO, "Exit");
	    
	    return ruleList;    
    }

    /**
     * Asks the helper for the rule's mappings whose object type is "BformatAttr"; the two lookups
     * below differ only in that type string. Whatever the helper returns, null included, is passed
     * back.
     */
    public List<BruleMapping> getRuleFmtAttrMappingList(Long ruleId, Bsession bsession) throws CatalogException	
    {
	    List<BruleMapping> mappingList = null;
	    CustomHibernateSession chSession = null;
        
	    try
	    {
	    	chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
	    	getLogger().log(Level.INFO, "Enter - ruleId: " + ruleId);
	    	mappingList = DataAccessHelper.getRuleMappingListForRule("BformatAttr",
	    	                                                     ruleId, bsession, session);
        }
        catch(Exception e)
        {
    	    getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	    Object[] vargs = {ruleId};
    	    throw new CatalogException(AUDIT_COMPONENT, "Rule.facade.error.getRuleFmtAttrMapping", vargs, e, bsession);
        }
     	finally
        {
     		try
     		{
    		    if (chSession != null)
        		    chSession.closeIfLocal();
     		}
    	    catch(Exception e)
    	    {
    	        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	        Object[] vargs = {ruleId};
    	        throw new CatalogException(AUDIT_COMPONENT, "Rule.facade.error.getRuleFmtAttrMapping", vargs, e, bsession);
     		}
        }
        
	    getLogger().log(Level.INFO, "Exit");
	    
		return mappingList;
	}

    /**
     * Same lookup as getRuleFmtAttrMappingList, with object type "Bproperty".
     */
    public List<BruleMapping> getRulePropertyMappingList(Long ruleId, Bsession bsession) throws CatalogException	
    {
	    List<BruleMapping> mappingList = null;
	    CustomHibernateSession chSession = null;
        
	    try
	    {
	    	chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
	    	getLogger().log(Level.INFO, "Enter - ruleId: " + ruleId);
	    	
	    	mappingList = DataAccessHelper.getRuleMappingListForRule("Bproperty",
	    	                                                     ruleId, bsession, session);
        }
        catch(Exception e)
        {
    	    getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	    Object[] vargs = {ruleId};
    	    throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.getRulePropertyMappingList", vargs, e, bsession);
        }
     	finally
        {
     		try
     		{
    		    if (chSession != null)
        		    chSession.closeIfLocal();
     		}
    	    catch(Exception e)
    	    {
    	        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	        Object[] vargs = {ruleId};
    	        throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.getRulePropertyMappingList", vargs, e, bsession);    	        
     		}
        }

    	getLogger().log(Level.INFO, "Exit");
		
		return mappingList;
	}

    public List<Bcondition> getRuleConditionList(Long ruleId, Bsession bsession) throws CatalogException	
    {
	    List<Bcondition> conditionList = null;
	    CustomHibernateSession chSession = null;
        
	    try
	    {
	    	chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
	    	getLogger().log(Level.INFO, "Enter - ruleId: " + ruleId);
	    	
	    	// Filters conditions on the nested path brule.ruleId, so only conditions linked to the
	    	// given rule come back; the empty sort list leaves ordering to the helper.
	    	ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
	    	SearchCriteria            searchCriteria;
	        searchCriteria = new SearchCriteria("brule.ruleId", "=", ruleId);
	        searchList.add(searchCriteria);

	        ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();
 
	        conditionList = DataAccessHelper.executeQuery(bsession, session, new Bcondition(), searchList, sortList);
        }
        catch(Exception e)
        {
    	    getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	    Object[] vargs = {ruleId};
    	    throw new CatalogException(AUDIT_COMPONENT, "Rule.facade.error.getRuleFmtAttrMapping", vargs, e, bsession);
        }
     	finally
        {
     		try
     		{
    		    if (chSession != null)
        		    chSession.closeIfLocal();
     		}
    	    catch(Exception e)
    	    {
    	        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	        Object[] vargs = {ruleId};
    	        throw new CatalogException(AUDIT_COMPONENT, "Rule.facade.error.getRuleFmtAttrMapping", vargs, e, bsession);
     		}
        }

	    getLogger().log(Level.INFO, "Exit");
	    
		return conditionList;
	}

    /**
     * Returns the properties attached to this rule's repository mappings across all repositories;
     * the overload that takes a repository id narrows this to one repository.
     */
    public List<Bproperty> getRulePropertyList(Long ruleId, Bsession bsession) throws CatalogException
    {   
	    List<Bproperty> propertyList = null;
	    CustomHibernateSession chSession = null;
        
	    try
	    {
	    	chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
	    	getLogger().log(Level.INFO, "Enter - ruleId: " + ruleId);	    	
	        // The subquery selects the ids of mappings that tie the rule to a master repository,
	        // and the outer query takes properties whose objectType is "BruleMapping" and whose
	        // objectId is one of those ids. Example: rule 7 mapped as mappings 20 and 21 yields
	        // properties with objectId 20 or 21.
	        String sqlStr = "from Bproperty p where objectType = :propertyObjType and objectId in " +
                            "(select m.ruleMappingId from BruleMapping m where objectType = :ruleMappingObjType " + 
                            "and brule.ruleId = :ruleId)";
            Query q = session.createQuery(sqlStr);
            q.setParameter("propertyObjType", "BruleMapping");
            q.setParameter("ruleMappingObjType", "BmasterRepository");
            q.setParameter("ruleId", ruleId);
	        // Query.list returns a raw List, which is assigned unchecked to the typed list.
	        propertyList = q.list();
        }
        catch(Exception e)
        {
    	    getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	    Object[] vargs = {ruleId};
    	    throw new CatalogException(AUDIT_COMPONENT, "Rule.facade.error.getRuleFmtAttrMapping", vargs, e, bsession);
        }
     	finally
        {
     		try
     		{
    		    if (chSession != null)
        		    chSession.closeIfLocal();
     		}
    	    catch(Exception e)
    	    {
    	        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	        Object[] vargs = {ruleId};
    	        throw new CatalogException(AUDIT_COMPONENT, "Rule.facade.error.getRuleFmtAttrMapping", vargs, e, bsession);
     		}
        }

	    getLogger().log(Level.INFO, "Exit");
	    
		return propertyList;
	}

    /**
     * Same helper as the mapping lookups above with "BmasterRepository", giving the repository
     * mappings of this rule.
     */
    public List<BruleMapping> getRuleRepositoryMappingList(Long ruleId, Bsession bsession) throws CatalogException	
    {
	    List<BruleMapping> mappingList = null;
	    CustomHibernateSession chSession = null;
        
	    try
	    {
	    	chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
	    	getLogger().log(Level.INFO, "Enter - ruleId: " + ruleId);
	    	
	    	mappingList = DataAccessHelper.getRuleMappingListForRule("BmasterRepository",
	    	                                                     ruleId, bsession, session);
        }
        catch(Exception e)
        {
    	    getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	    Object[] vargs = {ruleId};
    	    throw new CatalogException(AUDIT_COMPONENT, "Rule.facade.error.getRuleFmtAttrMapping", vargs, e, bsession);
        }
     	finally
        {
     		try
     		{
    		    if (chSession != null)
        		    chSession.closeIfLocal();
     		}
    	    catch(Exception e)
    	    {
    	        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	        Object[] vargs = {ruleId};
    	        throw new CatalogException(AUDIT_COMPONENT, "Rule.facade.error.getRuleFmtAttrMapping", vargs, e, bsession);
     		}
        }

	    getLogger().log(Level.INFO, "Exit");
	    
		return mappingList;
	}

    /**
     * Asks the helper for rules tied to the profile, passing "Bprofile" and "BformatAttr" as
     * object types; failures reuse the getRuleList message key with no arguments.
     */
    public Collection<Brule> getRuleListByProfileId(Long profileId, Bsession bsession) throws CatalogException	
    {	    
	    Collection<Brule> ruleList = new ArrayList<Brule>();
	    CustomHibernateSession chSession = null;
        
	    try
	    {
	    	chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
	    	getLogger().log(Level.INFO, "Enter - profileId: " + profileId);
	    	
	    	ruleList = DataAccessHelper.getRuleListForObject("Bprofile", profileId, 
	    	                                                "BformatAttr", bsession, session); 	                                                   
        }
        catch(Exception e)
        {
    	    getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	    Object[] vargs = {};
    	    throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.getRuleList", vargs, e, bsession);
        }
     	finally
        {
     		try
     		{
    		    if (chSession != null)
        		    chSession.closeIfLocal();
     		}
    	    catch(Exception e)
    	    {
    	        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	        Object[] vargs = {};
    	        throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.getRuleList", vargs, e, bsession);
     		}
        }

	    getLogger().log(Level.INFO, "Exit");
	    
	    return ruleList;
	}

    /**
     * Identical to getRuleListByProfileId except for the extra true argument passed to the helper
     * overload.
     */
    public Collection<Brule> getRuleListWithConditionByProfileId(Long profileId, Bsession bsession) throws CatalogException	
    {	    
	    Collection<Brule> ruleList = new ArrayList<Brule>();
	    CustomHibernateSession chSession = null;
        
	    try
	    {
	    	chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
	    	getLogger().log(Level.INFO, "Enter - profileId: " + profileId);
	    	
	    	ruleList = DataAccessHelper.getRuleListForObject("Bprofile", profileId, true,
	    	                                                "BformatAttr", bsession, session); 	                                                   
        }
        catch(Exception e)
        {
    	    getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	    Object[] vargs = {};
    	    throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.getRuleList", vargs, e, bsession);
        }
     	finally
        {
     		try
     		{
    		    if (chSession != null)
        		    chSession.closeIfLocal();
     		}
    	    catch(Exception e)
    	    {
    	        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	        Object[] vargs = {};
    	        throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.getRuleList", vargs, e, bsession);
     		}
        }

	    getLogger().log(Level.INFO, "Exit");
	    
	    return ruleList;
	}

    /**
     * Copies the formula character by character and rewrites each ${...} token that contains "F_",
     * replacing the text from the first "F_" up to the closing brace. Example with repoPlusPrefix
     * "Cat.F_": "${F_price}+1" becomes "${Cat.F_price}+1", and "${Cat.F_price}" stays
     * "${Cat.F_price}", because the text before "F_" inside the token is skipped and the prefix is
     * rebuilt. Null or empty formulas are returned unchanged.
     */
    public String addRepoPrefixToVtlRuleFormula(String formula, String repoPlusPrefix) 
    {
        String retValue = formula; // default to the same value if method fails
        if ((formula != null)&&(formula.length()>0))
        {
            int index = 0;
            Character c;
            char chr;
            StringBuffer newFormulaBuf = new StringBuffer();
            while (index < formula.length())
            {
                // The index moves past each character as it is read, so after a '$' it already
                // points at the following character.
                chr = formula.charAt(index++);
                c = new Character(chr);
                newFormulaBuf.append(c);
                // The '$' is always copied first; the lookahead runs only when another character
                // follows, so a trailing '$' simply ends the loop.
                if (c.toString().equals("$") && index < formula.length())
                {
                    // see if the next character is "{"
                    chr = formula.charAt(index++);
                    // The character after '$' is consumed and copied whether or not it is '{', so
                    // in "$${F_a}" the second '$' is never examined and that token is copied
                    // unchanged.
                    c = new Character(chr);
                    newFormulaBuf.append(c);
                    // Only a '{' directly after '$' opens a token; any other pair is copied as
                    // plain text.
                    if (c.toString().equals("{"))
                    {
                        // see if a db attribute prefix occurs before the token's end
                        int endPos = formula.indexOf("}", index); // end position of the token
                        // Both searches start just after the '{', and indexOf returns -1 when the
                        // text is absent.
                        int startPos = formula.indexOf("F_", index); // where db attr begins, if at all
                        // startPos is -1 when no "F_" follows and endPos is -1 when no '}'
                        // follows, so either case fails this test and the token is copied as is.
                        // An "F_" that lies only after the token's '}' also fails, because
                        // startPos is then greater than endPos.
                        if ((startPos>0)&&(startPos<endPos))
                        {
                            // get the formula substring
                            String subStr = formula.substring(startPos, endPos);
                            
                            // take out any instances of repo + db attr prefix
                            subStr = removeAnyDuplicatePrefixes(subStr, repoPlusPrefix);
                            
                            // Example: in "${Cat.F_price}", with '{' at index 1, endPos is 13 and
                            // startPos is 6, so the substring is "F_price" and the characters
                            // "Cat." at 2 to 5 are never appended. Every "F_" in the substring is
                            // replaced, not only the first.
                            subStr = subStr.replace("F_", repoPlusPrefix);
                            newFormulaBuf.append(subStr);
                            // Jumps to the '}', so the next pass copies the brace and everything
                            // after it unmodified.
                            index = endPos;
                        }
                    }
                } 
            }
            retValue = newFormulaBuf.toString();
        }

        return retValue;
    }

    /**
     * Returns null for null input; otherwise it returns the value with every occurrence of
     * repoPlusPrefix removed. Example: "Cat.F_price" with "Cat.F_" gives "price".
     */
    private String removeAnyDuplicatePrefixes(String value, String repoPlusPrefix) 
    {
        String retVal = null;
        
        if (null != value)
        {
            retVal = value;
            
            // The contains check only skips the replace call; replace alone would give an equal
            // string when nothing matches.
            if (value.contains(repoPlusPrefix))
            {
                retVal = retVal.replace(repoPlusPrefix, "");
            }
        }
        return retVal;
    }

    /**
     * Gathers the repository's mappings for rule type codes '12' and '13' in SEQUENCE_NUM order
     * and reloads each one through Hibernate. It returns copies whose formula carries the
     * repository-name prefix and whose rule holds its conditions. A JDBC connection runs the id
     * query and a Hibernate session loads the entities, and finally closes both.
     */
    public List<BruleMapping> getPreSaveRuleMappingListByRepoId(Long repositoryId, Bsession bsession) 
        throws CatalogException
    {
	    List<BruleMapping> retList = new ArrayList<BruleMapping>();
	    PreparedStatement st = null;
	    ResultSet rs = null;

	    CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;
	    
	    try
	    {
	        customConnection = new CustomDbConnection();
	        Connection conn = customConnection.getConnection();

	    	chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
	    	getLogger().log(Level.INFO, "Enter - repositoryId: " + repositoryId);
	    	
	    	ArrayList<SortCriteria>   sortCriteriaList = new ArrayList<SortCriteria>();

	    	// A null repository would throw at getName below and be reported as a
	    	// CatalogException.
	    	BmasterRepository mr = RepositoryFacade.getInstance().getMasterRepositoryLite(repositoryId, bsession);
	    	
	    	// Example: a repository named "Cat" gives "Cat.F_", which replaces every "F_" inside a
	    	// formula token.
	    	String repoPlusPrefix = mr.getName() + "." + "F_";
    		String ruleTypeCodeInList = "'12','13'";
    		
    		// get rule mappings for VTL rules of rule type 12 and 13 where object id is the 
    		// repository id and order by sequence_num
	        String sql = "SELECT RULE_MAPPING_ID from B_RULE_MAPPING rm, B_RULE r " + 
	                     "where rm.RULE_ID = r.RULE_ID AND rm.OBJECT_ID = " + repositoryId.intValue() + 
	                     " AND rm.OBJECT_TYPE = '" + "BmasterRepository" + "' AND " + 
	                     "r.RULE_TYPE_CODE in (" + ruleTypeCodeInList + ") " + 
	                     "order by rm.SEQUENCE_NUM";
	        
	       	st = conn.prepareStatement(sql);
	        rs = st.executeQuery();
	        
	        // loop through and add each rule mapping to the return list
	        while (rs.next())
	        {
	            // Each row yields one mapping id, and the entity is reloaded by that id so its
	            // Brule association is available for cloning.
	            int rmId = rs.getInt(1);
	            
	            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
	            SearchCriteria mySearchCriteria = new SearchCriteria("ruleMappingId", "=", 
	                                                                 new Long(rmId));
	            searchCriteria.add(mySearchCriteria);
	            List<BruleMapping> thisList = DataAccessHelper.executeQuery(bsession, session,
	                                         new BruleMapping(), searchCriteria, sortCriteriaList);
	            
	            // A null or empty result for an id is skipped, so that id adds nothing to the
	            // list.
	            if (null != thisList)
	            {
	                if (thisList.size()>0)
	                {
                        Iterator<BruleMapping> iter = thisList.iterator();
                        while (iter.hasNext())
                        {
                            // Cloning leaves the loaded entity unmodified; the formula and
                            // condition changes below apply only to the new objects built by
                            // cloneRuleMapping.
                            BruleMapping ruleMapping = iter.next();
                            
                            // clone the rule mapping and add repo prefix to VTL formula
                            BruleMapping cloneRuleMapping = cloneRuleMapping(ruleMapping);
                            // Reads value1 from the clone's rule, which cloneRuleMapping copied
                            // from the loaded rule.
                            String formula = cloneRuleMapping.getBrule().getValue1();
                            if ((formula != null)&&(formula.length()>0))
                            {
                                String newFormula = addRepoPrefixToVtlRuleFormula(formula, repoPlusPrefix);
                                cloneRuleMapping.getBrule().setValue1(newFormula);
                            }
                            
                            // find the rule conditions for the rule and add it to 
                            // the cloned rule
                	    	searchCriteria = new ArrayList<SearchCriteria>();
                	    	// Conditions are looked up per clone with a fresh criteria list, while
                	    	// the same empty sortCriteriaList is reused for every query.
                	    	mySearchCriteria = new SearchCriteria("brule.ruleId", "=", 
                	    	                cloneRuleMapping.getBrule().getRuleId());
                	        searchCriteria.add(mySearchCriteria);

                	        List<Bcondition> conditionList = DataAccessHelper.executeQuery(bsession, session, 
                	                                        new Bcondition(), searchCriteria, sortCriteriaList);
                	        // A null condition list leaves the clone's rule without a condition
                	        // set; otherwise the list is copied into a new HashSet.
                	        if (conditionList != null)
                	        {
                	            HashSet<Bcondition> conditionSet = new HashSet<Bcondition>();
                	            conditionSet.addAll(conditionList);
                	            cloneRuleMapping.getBrule().setBconditions(conditionSet);
                	        }
                            // Appending in SQL row order keeps retList ordered by SEQUENCE_NUM.
                            retList.add(cloneRuleMapping);
                        }
	                }
	            }
	        }
	        
	        // The result set and statement are closed here on success and again in finally;
	        // closing an already closed JDBC ResultSet or Statement has no effect.
	        if (rs != null)
	        {
	            rs.close();
	        }
	        
	        if (st != null)
	        {
	            st.close();
	        }
	    }
        catch(Exception e)
        {
    	    getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	    Object[] vargs = {};
    	    throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.getRuleList", vargs, e, bsession);
        }
     	finally
        {
	        // Failures closing the result set and statement are swallowed so that the session and
	        // connection closes still run.
	        try 
	        { 
	            if (rs != null) 
	            {
	                rs.close(); 
	            }
	        } catch (Exception e) { }
	        try
	        { 
	            if (st != null) 
	            {
	                st.close(); 
	            }
	        } catch (Exception e) { }
     		try
     		{
    		    if (chSession != null)
        		    chSession.closeIfLocal();
     		}
    	    catch(Exception e)
    	    {
    	        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	        Object[] vargs = {};
    	        throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.getRuleList", vargs, e, bsession);
     		}
	        // Failures closing the connection are ignored without logging.
	        try
     		{
    		    if (customConnection != null)
        		    customConnection.closeIfLocal();
     		}
    	    catch(Exception e)
    	    {
     		}
        }

	    getLogger().log(Level.INFO, "Exit");
    	
        return retList;
	}

    
    /**
     * Builds a new BruleMapping and Brule holding the source's scalar fields, copying each Long
     * into a new instance. ruleMappingId, objectId, the rule and its ruleId are read without null
     * checks, so they must be set; the other Long fields are copied only when non-null. The rule's
     * conditions, properties and mappings are not copied, and null input returns null.
     */
    private BruleMapping cloneRuleMapping(BruleMapping ruleMapping)
        throws Exception
    {
	    BruleMapping retValue = null;
	    
	    if (null != ruleMapping)
	    {
		    retValue = new BruleMapping();
		    retValue.setRuleMappingId(new Long(ruleMapping.getRuleMappingId().longValue()));
		    retValue.setObjectType(ruleMapping.getObjectType());
		    retValue.setObjectId(new Long(ruleMapping.getObjectId().longValue()));
		    if (null != ruleMapping.getSequenceNum())
		    {
		        retValue.setSequenceNum(new Long(ruleMapping.getSequenceNum().longValue()));
		    }
		    if (null != ruleMapping.getAppliedInd())	
		    {
		    	retValue.setAppliedInd(new Long(ruleMapping.getAppliedInd().longValue()));
		    }
		    Brule cloneRule = new Brule();
		    Brule mappedRule = ruleMapping.getBrule();
	    	cloneRule.setRuleId(new Long(mappedRule.getRuleId().longValue()));
	    	cloneRule.setName(mappedRule.getName());
	    	cloneRule.setOperator(mappedRule.getOperator());
	    	cloneRule.setValue1(mappedRule.getValue1());
	    	cloneRule.setValue2(mappedRule.getValue2());
	    	cloneRule.setRuleTypeCode(mappedRule.getRuleTypeCode());
	    	if (null != mappedRule.getAndOrInd())
	    	{
	    		cloneRule.setAndOrInd(new Long(mappedRule.getAndOrInd().longValue()));
	    	}
	    	if (null != mappedRule.getValidInd())
	    	{
	    		cloneRule.setValidInd(new Long(mappedRule.getValidInd().longValue()));
	    	}
	    	cloneRule.setUpdateValue(mappedRule.getUpdateValue());
	    	if (null != mappedRule.getApplyOnceInd())
	    	{
	    		cloneRule.setApplyOnceInd(new Long(mappedRule.getApplyOnceInd().longValue()));
	    	}
	    	if (null != mappedRule.getSeverityInd())
	    	{
	    		cloneRule.setSeverityInd(new Long(mappedRule.getSeverityInd().longValue()));
	    	}
	    	if (null != mappedRule.getValue1ObjectId())
	    	{
	    	    cloneRule.setValue1ObjectId(new Long(mappedRule.getValue1ObjectId().longValue()));
	    	}
	    	if (null != mappedRule.getValue2ObjectId())
	    	{
	    	    cloneRule.setValue2ObjectId(new Long(mappedRule.getValue2ObjectId().longValue()));
	    	}
	    	if (null != mappedRule.getValidationLevelInd())
	    	{
	    	    cloneRule.setValidationLevelInd(new Long(mappedRule.getValidationLevelInd().longValue()));
	    	}
	    	if(null != mappedRule.getOperationBitmask())
	    	{
	    		cloneRule.setOperationBitmask(new Long(mappedRule.getOperationBitmask().longValue()));
	    	}
	    	cloneRule.setValue1ObjectType(mappedRule.getValue1ObjectType());
	    	cloneRule.setValue2ObjectType(mappedRule.getValue2ObjectType());
	    	cloneRule.setMappingType(mappedRule.getMappingType());
	    	cloneRule.setBulkRuleText(mappedRule.getBulkRuleText());
	    	cloneRule.setBulkRuleMsg(mappedRule.getBulkRuleMsg());
	    	retValue.setBrule(cloneRule);
	    }
	    return retValue;
    }

    
    /**
     * Returns the rule id from the first row of a query that joins repository mappings to a rule
     * chosen by a subquery, or null when no row comes back. The subquery uses TOP 1 to take one
     * rule of type code '12' mapped to the format attribute. The outer query keeps that rule only
     * when it is also mapped to the given repository. Only a JDBC connection is used, with no
     * Hibernate session.
     */
    public Long getVtlRuleIdByFmtAttrAndRepo(Long repositoryId, Long fmtAttrId, Bsession bsession) 
        throws CatalogException
    {
	    Long retValue = null;
	    PreparedStatement st = null;
	    ResultSet rs = null;

	    CustomDbConnection customConnection = null;
	    
	    try
	    {
	        customConnection = new CustomDbConnection();
	        Connection conn = customConnection.getConnection();

	    	getLogger().log(Level.INFO, "Enter - repositoryId: " + repositoryId);
	    	
    		// Unlike the pre-save lookup, only type code '12' is considered here.
    		String ruleTypeCode = "12";
    		
    		// get the top VTL rule for the given format attribute and repository. it should 
    		// be the top rule only.
	        String sql = "SELECT r.rule_id from B_RULE_MAPPING rm, B_RULE r "  + 
	                     "where rm.RULE_ID = r.RULE_ID AND "  + 
	                     "rm.OBJECT_ID = "  + repositoryId.longValue() + 
	                     "AND rm.OBJECT_TYPE = '" + "BmasterRepository" + "' AND " + 
	                     "r.rule_id = (select top 1 r1.rule_id from B_RULE r1, B_RULE_MAPPING rm1 " +
	                     "where rm1.rule_id=r1.rule_id and r1.RULE_TYPE_CODE = '" + ruleTypeCode + "' " +
	                     "and rm1.object_id=" + fmtAttrId.longValue() + " and rm1.object_type = '" + 
	                     "BformatAttr" + "') " + 
	                     "order by rm.SEQUENCE_NUM";
	        
	       	st = conn.prepareStatement(sql);
	        rs = st.executeQuery();
	        
	        // take the rule id of the first row, if any
	        if (rs.next())
	        {
	            // Only the first row is read; any later rows are ignored.
	            long rId = rs.getLong(1);
	            retValue = new Long (rId);
	        }
	        
	        if (rs != null)
	        {
	            rs.close();
	        }
	        
	        if (st != null)
	        {
	            st.close();
	        }
	    }
        catch(Exception e)
        {
    	    getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	    Object[] vargs = {};
    	    throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.getRuleList", vargs, e, bsession);
        }
     	finally
        {
	        try 
	        { 
	            if (rs != null) 
	            {
	                rs.close(); 
	            }
	        } catch (Exception e) { }
	        try
	        { 
	            if (st != null) 
	            {
	                st.close(); 
	            }
	        } catch (Exception e) { }
	        try
     		{
    		    if (customConnection != null)
        		    customConnection.closeIfLocal();
     		}
    	    catch(Exception e)
    	    {
     		}
        }

	    getLogger().log(Level.INFO, "Exit");
        return retValue;
	}


	/**
	 * Returns all mappings of the repository under object type "BmasterRepository"; repositoryType
	 * is only written to the log and does not change the query.
	 */
	public List<BruleMapping> getRuleMappingListByRepoIdAndType(Long repositoryId, int repositoryType,
													               Bsession bsession) throws CatalogException
	{
	    List<BruleMapping> ruleRepositoryMappingList = new ArrayList<BruleMapping>();
		
	    String objectType = "BmasterRepository";
	    CustomHibernateSession chSession = null;
        
		try
		{
		    chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - repositoryId: " + repositoryId + " repositoryType: " + repositoryType);
			ruleRepositoryMappingList = DataAccessHelper.getRuleMappingListForObject(objectType,
																						repositoryId,
																						bsession, session);
		}
	    catch(Exception e)
	    {
	        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
	        Object[] vargs = {};
	        throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.getRuleList", vargs, e, bsession);
	    }
		finally
	    {
			try
			{
			    if (chSession != null)
				    chSession.closeIfLocal();
			}
		    catch(Exception e)
		    {
		        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		        Object[] vargs = {};
		        throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.getRuleList", vargs, e, bsession);
			}
	    }
	
	    getLogger().log(Level.INFO, "Exit");
		return ruleRepositoryMappingList;
	}

	/**
	 * Same body as getRuleMappingListByRepoIdAndType: the repository type is only logged, and the
	 * helper gets the fixed object type.
	 */
	public List<BruleMapping> getRuleMappingList(Long repositoryId, int repositoryType,
													     Bsession bsession) throws CatalogException
	{
	    List<BruleMapping> ruleRepositoryMappingList = new ArrayList<BruleMapping>();
		
	    String objectType = "BmasterRepository";
	    CustomHibernateSession chSession = null;
        
		try
		{
		    chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - repositoryId: " + repositoryId + " repositoryType: " + repositoryType);
			ruleRepositoryMappingList = DataAccessHelper.getRuleMappingListForObject(objectType,
																						repositoryId,
																						bsession, session);
		}
	    catch(Exception e)
	    {
	        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
	        Object[] vargs = {};
	        throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.getRuleList", vargs, e, bsession);
	    }
		finally
	    {
			try
			{
			    if (chSession != null)
				    chSession.closeIfLocal();
			}
		    catch(Exception e)
		    {
		        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		        Object[] vargs = {};
		        throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.getRuleList", vargs, e, bsession);
			}
	    }
	
	    getLogger().log(Level.INFO, "Exit");
		return ruleRepositoryMappingList;
	}

    /**
     * Narrows the single-rule property query to one repository by also matching the mapping's
     * objectId; repositoryType is logged but not used in the query.
     */
    public List<Bproperty> getRulePropertyList(Long ruleId, Long repositoryId, 
                int repositoryType, Bsession bsession) throws CatalogException
    {   
	    List<Bproperty> propertyList = null;
	    CustomHibernateSession chSession = null;
        
	    try
	    {
	    	chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            getLogger().log(Level.INFO, "Enter - repositoryId: " + repositoryId + " repositoryType: " + repositoryType);
	    	
            String ruleMappingObjType = null;
            ruleMappingObjType = "BmasterRepository";
            
	        // Example: ruleId 7 and repositoryId 3 select the id of the mapping that ties rule 7
	        // to repository 3, and the outer query returns properties whose objectType is
	        // "BruleMapping" and whose objectId is that mapping id.
	        String sqlStr = "from Bproperty p where objectType = :propertyObjType and objectId in " +
                            "(select m.ruleMappingId from BruleMapping m where m.objectType = :ruleMappingObjType " + 
                            "and m.objectId = :ruleMappingObjId and brule.ruleId = :ruleId)";
            Query q = session.createQuery(sqlStr);
            q.setParameter("propertyObjType", "BruleMapping");
            q.setParameter("ruleMappingObjType", ruleMappingObjType);
            q.setParameter("ruleMappingObjId", repositoryId);
            q.setParameter("ruleId", ruleId);
	        propertyList = q.list();
        }
        catch(Exception e)
        {
    	    getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	    Object[] vargs = {};
    	    throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.getRuleList", vargs, e, bsession);
        }
     	finally
        {
     		try
     		{
    		    if (chSession != null)
        		    chSession.closeIfLocal();
     		}
    	    catch(Exception e)
    	    {
    	        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	        Object[] vargs = {};
    	        throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.getRuleList", vargs, e, bsession);
     		}
        }

	    getLogger().log(Level.INFO, "Exit");
	    
		return propertyList;
	}

    /**
     * Parses the string arguments with Long.valueOf and Integer.valueOf, so a non-numeric or null
     * id makes the parse throw, which is reported as a CatalogException carrying both strings.
     * Mappings come from getRuleMappingListByRepoIdAndType, which opens its own
     * CustomHibernateSession while this one is still open.
     */
    public List<Brule> getRulePropertyListByRepositoryId(String repositoryId, String repositoryType,
                                                            Bsession bsession) throws CatalogException
    {
	    List<Brule> ruleList = new ArrayList<Brule>();
	    CustomHibernateSession chSession = null;
        
		try
		{
		    chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

			getLogger().log(Level.INFO, "Enter - repositoryId: " + repositoryId + " repositoryType: " + repositoryType);
			List<BruleMapping> mappingList = getRuleMappingListByRepoIdAndType(Long.valueOf(repositoryId),
                    Integer.valueOf(repositoryType).intValue(), bsession);
			
			// For each mapping, properties keyed by "BruleMapping" and the mapping id are set on
			// the mapping's rule, replacing any property set it had. The rule is then added to the
			// result in mapping order.
			Iterator<BruleMapping> iter = mappingList.iterator();
			while (iter.hasNext())
			{
				BruleMapping mapping = iter.next();
				List<Bproperty> propertyList = DataAccessHelper.getPropertyListForObject(
																	"BruleMapping",  
																	mapping.getRuleMappingId(),
																	bsession, session);													
				mapping.getBrule().setBproperties(new HashSet<Bproperty>(propertyList));
				ruleList.add(mapping.getBrule());
			}
		}
	    catch(Exception e)
	    {
	        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
	        Object[] vargs = {repositoryId, repositoryType};
	        throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.getRulePropertyListByRepositoryId", vargs, e, bsession);
	    }
		finally
	    {
			try
			{
			    if (chSession != null)
				    chSession.closeIfLocal();
			}
		    catch(Exception e)
		    {
		        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		        Object[] vargs = {repositoryId, repositoryType};
		        throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.getRulePropertyListByRepositoryId", vargs, e, bsession);
			}
	    }
	
	    getLogger().log(Level.INFO, "Exit");
	    
		return ruleList;
	}	

    /**
     * Differs from getRuleListByProfileId in that each returned rule gets its rule-level
     * properties, fetched with object type "Brule" and the rule id and stored as a new HashSet.
     * Although the method declares Exception, failures inside the try are rethrown as
     * CatalogException.
     */
    public Collection<Brule> getDefaultRulePropertyListByProfileId(Long profileId, Bsession bsession) throws Exception
    {
	    Collection<Brule> ruleList = null;
	    CustomHibernateSession chSession = null;
        
		try
		{
		    chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

			getLogger().log(Level.INFO, "Enter - profileId: " + profileId);
	    	
			ruleList = DataAccessHelper.getRuleListForObject("Bprofile", profileId, 
															"BformatAttr", bsession, session);
			
			Iterator<Brule> iter = ruleList.iterator();
			
			while (iter.hasNext())
			{
				Brule rule = iter.next();
				Collection<Bproperty> propertyList = DataAccessHelper.getPropertyListForObject(
																	"Brule",  
																	rule.getRuleId(),
																	bsession, session);													
				rule.setBproperties(new HashSet<Bproperty>(propertyList));
			}
		}
	    catch(Exception e)
	    {
	        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
	        Object[] vargs = {profileId};
	        throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.getDefaultRulePropertyListByProfileId", vargs, e, bsession);
	    }
		finally
	    {
			try
			{
			    if (chSession != null)
				    chSession.closeIfLocal();
			}
		    catch(Exception e)
		    {
		        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		        Object[] vargs = {profileId};
		        throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.getDefaultRulePropertyListByProfileId", vargs, e, bsession);
			}
	    }
	
	    getLogger().log(Level.INFO, "Exit");
	    
		return ruleList;
    }
    
    /**
     * Looks the rule up by id and returns it only when exactly one row matches; otherwise the
     * result is null.
     */
    public Brule getRule(Long ruleId, Bsession bsession) throws CatalogException	
    {	    
		Brule b = null;
		CustomHibernateSession chSession = null;
        
	    try
	    {
	    	chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

	    	getLogger().log(Level.INFO, "Enter - ruleId: " + ruleId);
	    	
	    	ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
	    	SearchCriteria            mySearchCriteria = new SearchCriteria ("ruleId", "=", ruleId);
	        searchCriteria.add(mySearchCriteria);
	        ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

	        List<Brule> ruleList = DataAccessHelper.executeQuery(bsession, session, new Brule(), searchCriteria, sortCriteria);
	        // size() is called directly on the helper's result, so a null list would throw and be
	        // wrapped.
	        if (ruleList.size() == 1)
	            b = ruleList.get(0);
        }
        catch(Exception e)
        {
    	    getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	    Object[] vargs = {ruleId};
    	    throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.getRule", vargs, e, bsession);
        }
     	finally
        {
     		try
     		{
    		    if (chSession != null)
        		    chSession.closeIfLocal();
     		}
    	    catch(Exception e)
    	    {
    	        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	        Object[] vargs = {ruleId};
    	        throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.getRule", vargs, e, bsession);
     		}
        }

	    getLogger().log(Level.INFO, "Exit");
	    
		return b;
	}


    /**
     * Finds the rule's mappings of object type "Bprofile" and returns the objectId of the single
     * one. When there are none or several, the initial 0 is returned. Example: a rule mapped to
     * profiles 4 and 9 gives 0.
     */
    public Long getRuleProfileId(Long ruleId, Bsession bsession) throws CatalogException	
    {
        // Starts at 0 rather than null, so callers get 0 whenever no single profile mapping
        // exists.
        Long profileId = new Long(0);
        
		CustomHibernateSession chSession = null;
        
	    try
	    {
	    	chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

	    	getLogger().log(Level.INFO, "Enter - ruleId: " + ruleId);
	    	
	    	ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
	    	SearchCriteria            mySearchCriteria = new SearchCriteria ("brule.ruleId", "=", ruleId);
	        searchCriteria.add(mySearchCriteria);
	        
	        mySearchCriteria = new SearchCriteria ("objectType", "=", "Bprofile");
	        searchCriteria.add(mySearchCriteria);

	    	ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

	        List<BruleMapping> ruleMappingList = DataAccessHelper.executeQuery(bsession, session, new BruleMapping(), searchCriteria, sortCriteria);
	        if (ruleMappingList.size() == 1)
	            profileId = ruleMappingList.get(0).getObjectId();
        }
        catch(Exception e)
        {
    	    getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	    Object[] vargs = {ruleId};
    	    throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.getRuleProfileId", vargs, e, bsession);
        }
     	finally
        {
     		try
     		{
    		    if (chSession != null)
        		    chSession.closeIfLocal();
     		}
    	    catch(Exception e)
    	    {
    	        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	        Object[] vargs = {ruleId};
    	        throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.getRuleProfileId", vargs, e, bsession);
     		}
        }

	    getLogger().log(Level.INFO, "Exit");
	    
		return profileId;
	}

    /**
     * Queries mappings rather than rules, matching the rule name through the brule association
     * together with the profile type and id. The mapping's rule is returned only when exactly one
     * mapping matches.
     */
    public Brule getRule(String name, Long profileId, Bsession bsession) throws Exception	
    {		
		Brule rule = null;
		CustomHibernateSession chSession = null;
        
	    try
	    {
	    	chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

	    	getLogger().log(Level.INFO, "Enter - " + name);
	    	
	    	ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
	    	SearchCriteria            mySearchCriteria;
	        mySearchCriteria = new SearchCriteria("brule.name", "=", name);
		    searchCriteria.add(mySearchCriteria);
	        
		    mySearchCriteria = new SearchCriteria("objectType", "=", "Bprofile");
		    searchCriteria.add(mySearchCriteria);
		    
		    mySearchCriteria = new SearchCriteria("objectId", "=", profileId);
		    searchCriteria.add(mySearchCriteria);
		    
		    ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			List<BruleMapping> attrList = DataAccessHelper.executeQuery(bsession, session, new BruleMapping(),searchCriteria,sortCriteriaList);
			
			// only 1 rule with given name is expected
			if(attrList.size() == 1)
				rule = attrList.get(0).getBrule(); 
        }
        catch(Exception e)
        {
    	    getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	    Object[] vargs = {name};
    	    throw new CatalogException(AUDIT_COMPONENT, "profile.facade.error.getFormatAttr", vargs, e, bsession);
        }
     	finally
        {
     		try
     		{
    		    if (chSession != null)
        		    chSession.closeIfLocal();
     		}
    	    catch(Exception e)
    	    {
    	        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	        Object[] vargs = {name};
    	        throw new CatalogException(AUDIT_COMPONENT, "profile.facade.error.getFormatAttr", vargs, e, bsession);
     		}
        }

	    getLogger().log(Level.INFO, "Exit");
	    
		return rule;
    }


    /**
     * Same lookup as the name-based variant, but by rule id. With detail true and a rule found,
     * the rule's "BformatAttr" mappings and its rule-level properties are loaded and set as new
     * HashSets, replacing its existing collections.
     */
    public Brule getRuleForProfile(Long ruleId, Long profileId, boolean detail,  Bsession bsession) throws Exception	
    {		
		Brule rule = null;
		CustomHibernateSession chSession = null;
        
	    try
	    {
	    	chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

	    	getLogger().log(Level.INFO, "Enter - " + ruleId);
	    	ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
	    	SearchCriteria            mySearchCriteria;
	        mySearchCriteria = new SearchCriteria("brule.ruleId", "=", ruleId);
		    searchCriteria.add(mySearchCriteria);
	        
		    mySearchCriteria = new SearchCriteria("objectType", "=", "Bprofile");
		    searchCriteria.add(mySearchCriteria);
		    
		    mySearchCriteria = new SearchCriteria("objectId", "=", profileId);
		    searchCriteria.add(mySearchCriteria);
		    
		    ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			List<BruleMapping> attrList = DataAccessHelper.executeQuery(bsession, session, new BruleMapping(),searchCriteria,sortCriteriaList);
			
			// only 1 rule with given id is expected
			if(attrList.size() == 1)
				rule = attrList.get(0).getBrule();
			
			if (detail && rule != null)
			{
				List<BruleMapping> attrMappingList = DataAccessHelper.getRuleMappingListForRule("BformatAttr",
                                                                                                rule.getRuleId(), bsession, session); 
			    rule.setBruleMappings(new HashSet<BruleMapping>(attrMappingList));
			    List<Bproperty> propertyList = DataAccessHelper.getPropertyListForObject("Brule",
			                                                                                        rule.getRuleId(), bsession, session);
			    rule.setBproperties(new HashSet<Bproperty>(propertyList));
			}
        }
        catch(Exception e)
        {
    	    getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	    Object[] vargs = {ruleId};
    	    throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.getRuleForProfile", vargs, e, bsession);
        }
     	finally
        {
     		try
     		{
    		    if (chSession != null)
        		    chSession.closeIfLocal();
     		}
    	    catch(Exception e)
    	    {
    	        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	        Object[] vargs = {ruleId};
    	        throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.getRuleForProfile", vargs, e, bsession);
     		}
        }

	    getLogger().log(Level.INFO, "Exit");
	    
		return rule;
    }

    /**
     * Matches on the name property and returns the rule only when exactly one row matches;
     * storeRule relies on it for the duplicate-name check on existing rules.
     */
    public Brule getRule(String ruleName, Bsession bsession) throws CatalogException	
    {	    
		Brule b = null;
		CustomHibernateSession chSession = null;
        
	    try
	    {
	    	chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

	    	getLogger().log(Level.INFO, "Enter - ruleName: " + ruleName);
	    	
	    	ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
	    	SearchCriteria            mySearchCriteria = new SearchCriteria ("name", "=", ruleName);
	        searchCriteria.add(mySearchCriteria);
	        ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

	        List<Brule> ruleList = DataAccessHelper.executeQuery(bsession, session, new Brule(), searchCriteria, sortCriteria);
	        if (ruleList.size() == 1)
	            b = ruleList.get(0);
        }
        catch(Exception e)
        {
    	    getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	    Object[] vargs = {ruleName};
    	    throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.getRule", vargs, e, bsession);
        }
     	finally
        {
     		try
     		{
    		    if (chSession != null)
        		    chSession.closeIfLocal();
     		}
    	    catch(Exception e)
    	    {
    	        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	        Object[] vargs = {ruleName};
    	        throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.getRule", vargs, e, bsession);
     		}
        }

	    getLogger().log(Level.INFO, "Exit");
	    
		return b;
	}


    /**
     * Inserts or updates the rule in one transaction after a name-uniqueness check and returns the
     * same object it was given. A duplicate name raises a CatalogException inside the try, which
     * the catch passes through handleSessionException and then rethrows unchanged.
     */
    public Brule storeRule(Brule brule, Bsession bsession) throws CatalogException
    {
	    Transaction trx = null;
	    CustomHibernateSession chSession = null;
        
		try
		{
			
			chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

			getLogger().log(Level.INFO, "Enter - brule: " + brule.getName());
			// The transaction begins before the duplicate checks, so a rejected name still goes
			// through handleSessionException.
			trx = session.beginTransaction();
			
			
			//Check if rule already exists with the same name
			if (brule.getRuleId() == null)
			{
			    // A new rule (null id) is rejected if any stored rule already has its name.
			    if (DataAccessHelper.objectExists(brule, "name", brule.getName(), bsession, session))
			    {
    			    Object[] vargs = {brule.getName()};
    			    throw new CatalogException(AUDIT_COMPONENT,"rule.facade.error.Rule.duplicate", vargs, bsession); 
			    }
			}
			else
			{
				// For an existing id, getRule opens its own session, and a rule with the same name
				// is allowed only when it is this same rule. Example: saving rule 5 named "Price"
				// passes when the only "Price" rule is 5 and fails when that rule is 8.
				Brule duplicate = getRule(brule.getName(), bsession);
				if(duplicate != null && duplicate.getRuleId().intValue() != brule.getRuleId().intValue()){
					Object[] vargs = {brule.getName()};
				    throw new CatalogException(AUDIT_COMPONENT,"rule.facade.error.Rule.duplicate", vargs, bsession); 
				}
			}
				
			// An id with no stored row is cleared so that saveOrUpdate inserts a new row instead
			// of updating a missing one. Example: a rule 42 that was deleted elsewhere is saved
			// again as a new rule.
			if (brule.getRuleId() != null)
			{
			    if (!DataAccessHelper.objectExists(brule, "ruleId", brule.getRuleId(), bsession, session))
			    {
			    	brule.setRuleId(null);
			    }
			}
			session.saveOrUpdate(brule);

			DataAccessHelper.commitHibernateTrx(trx);			
		}
	    catch(Exception e)
	    {
	        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            try
            {
                DataAccessHelper.handleSessionException(trx);
            }
            catch (Exception ee)
            {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
	        
	        // CatalogExceptions raised in the try, such as the duplicate check, keep their own
	        // message key; every other exception is wrapped with rule.facade.error.store.
	        if (e instanceof CatalogException)
	        {
	            throw (CatalogException)e;
	        }
	        
	        Object[] vargs = {brule.getName()};
	        throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.store", vargs, e, bsession);
	    }
     	finally
        {
     		try
     		{
    		    if (chSession != null)
        		    chSession.closeIfLocal();
     		}
    	    catch(Exception e)
    	    {
    	        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
       	        Object[] vargs = {brule.getName()};
    	        throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.store", vargs, e, bsession);
     		}
        }
	    getLogger().log(Level.INFO, "Exit");
	    
	    return brule;
	}
    /**
     * Replaces all of a repository's rule mappings in one transaction. It deletes the properties
     * of the existing mappings, then the mappings themselves, then saves each incoming mapping as
     * a new row. The incoming objects are changed in place and returned in iteration order.
     */
    public List<BruleMapping> storeRuleMappingList(Collection<BruleMapping> ruleRepositoryMappingList,
                                                      BmasterRepository masterRepository,
                                                      Bsession bsession) throws CatalogException
    {
	    Transaction trx = null;
	    // Stays empty when the incoming collection is empty, though the existing mappings are
	    // still deleted.
	    List<BruleMapping> storedMappingList = new ArrayList<BruleMapping>();
		CustomHibernateSession chSession = null;
        
		try
		{
			chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

			getLogger().log(Level.INFO, "Enter");
			
			trx = session.beginTransaction();
			
			// Remove the existing rule repository mapping objects for the repository
			String objType = null;
			Long objId = null;
			
			objType = "BmasterRepository";
			// A null masterRepository throws here, and the catch handles that case by reporting an
			// empty name.
			objId = masterRepository.getMasterRepositoryId();
		    
		    // Fetch the repository rule mappings for the master repository
		    List<BruleMapping> ruleRepoMappingList = DataAccessHelper.getRuleMappingListForObject(
		                                                objType, objId, bsession, session);
		    
		    // The existing mapping ids have to be gathered before the mappings are deleted,
		    // because the property delete finds its rows by those ids.
		    if (ruleRepoMappingList != null)
		    {
		        // loop and construct a comma separated string of the rule mapping ids
		        if (ruleRepoMappingList.size() != 0)
		        {
		            // Only reached for a non-empty list, where an in-list can be built.
		            String mappingIdList = null;
		            Iterator<BruleMapping> iter = ruleRepoMappingList.iterator();
		            while (iter.hasNext())
		            {
		                BruleMapping mapping = iter.next();
		                // Builds a comma-separated id list. Example: mappings 5, 8 and 13 give
		                // "5,8,13", used as "in (5,8,13)".
		                if (mappingIdList == null)
		                {
		                    mappingIdList = mapping.getRuleMappingId().toString();
		                }
		                else
		                {
		                    mappingIdList = mappingIdList + "," + 
		                                    mapping.getRuleMappingId().toString();
		                }
		            }
			        // Delete the properties for these rule mappings.
		            DataAccessHelper.sessionDelete(session, 
					    "from Bproperty p where p.objectType='BruleMapping' and p.objectId in (" + mappingIdList + ")");
		        }
		    }
		    // delete the rule mappings
			DataAccessHelper.sessionDelete(session, "from BruleMapping rm where rm.objectType = '" + objType + "' and " + 
			                                         "rm.objectId" + " = " + objId); 
			// A null incoming collection throws here, after the deletes, and the catch passes the
			// transaction to handleSessionException.
			Iterator<BruleMapping> ruleRepositoryMappingIterator = ruleRepositoryMappingList.iterator();
			
			// loop through and store each new rule mapping to the repository
			while (ruleRepositoryMappingIterator.hasNext())
			{
				BruleMapping ruleRepositoryMapping = ruleRepositoryMappingIterator.next();
				// Clearing the id makes saveOrUpdate insert each mapping, and the object type and
				// id are forced to this repository whatever the caller set.
				ruleRepositoryMapping.setRuleMappingId(null);
				ruleRepositoryMapping.setObjectType(objType);
				ruleRepositoryMapping.setObjectId(objId);
				
				session.saveOrUpdate(ruleRepositoryMapping);
				storedMappingList.add(ruleRepositoryMapping);
			}
			// The deletes and inserts share this single commit.
			DataAccessHelper.commitHibernateTrx(trx);

		}
	    catch(Exception e)
	    {
	        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            try
            {
                DataAccessHelper.handleSessionException(trx);
            }
            catch (Exception ee)
            {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
	        
	        if (masterRepository != null)
	        {
           	    Object[] vargs = {masterRepository.getName()};
	            throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.storeRuleMappingList", vargs, e, bsession);
	        }
	        else
	        {
	        	Object[] vargs = {""};
	            throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.storeRuleMappingList", vargs, e, bsession);
	        }
	    }
		finally
	    {
			try
			{
			    if (chSession != null)
				    chSession.closeIfLocal();
			}
		    catch(Exception e)
		    {
		        if (masterRepository != null)
		        {
			        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
	           	    Object[] vargs = {masterRepository.getName()};
			        throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.storeMappingList", vargs, e, bsession);
		        }
		        else
		        {
		        	Object[] vargs = {""};
		            throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.storeMappingList", vargs, e, bsession);
		        }
			}
	    }
	
	    getLogger().log(Level.INFO, "Exit");
		return storedMappingList;
	}

    /**
     * Inserts each property as a new row in one transaction, then evicts the repository from
     * DataCacheManager. The eviction runs only after the commit returns, so a failure before it
     * leaves the cache untouched.
     */
    public void storeRulePropertyListForRepos(
            Long repositoryId, Collection<Bproperty> rulePropertyList,
            Collection<BruleMapping> ruleRepoMappingList, Bsession bsession)
            throws CatalogException
    {
	    Transaction trx = null;
	    CustomHibernateSession chSession = null;
        
		try
		{
			chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

			getLogger().log(Level.INFO, "Enter");
			
			trx = session.beginTransaction();
			
			Iterator<Bproperty> iter = rulePropertyList.iterator();
			
			// loop through and store each property as a new record
			while (iter.hasNext())
			{
				Bproperty property = iter.next();
				// Clearing the id makes saveOrUpdate treat each property as a new row rather than
				// an update.
				property.setPropertyId(null);
				session.saveOrUpdate(property);
			}
			DataAccessHelper.commitHibernateTrx(trx);
			DataCacheManager.removeMasterRepositoryObject(repositoryId, bsession);
		}
	    catch(Exception e)
	    {
	        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            try
            {
                DataAccessHelper.handleSessionException(trx);
            }
            catch (Exception ee)
            {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
            Object[] vargs = {};
	        throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.storeRulePropertyList", vargs, e, bsession);
	    }
		finally
	    {
			try
			{
			    if (chSession != null)
				    chSession.closeIfLocal();
			}
		    catch(Exception e)
		    {
		        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		        Object[] vargs = {};
		        throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.storeRulePropertyList", vargs, e, bsession);
			}
	    }
	
	    getLogger().log(Level.INFO, "Exit");
	}

    /**
     * Deletes the given entity through session.delete and commits. Whenever it returns normally it
     * returns true, since every failure throws.
     */
    public boolean deleteRule(Brule brule, Bsession bsession) throws CatalogException
    {
	    Transaction trx = null;
	    boolean returnValue = true;
	    CustomHibernateSession chSession = null;
        
		try
		{
			chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

			getLogger().log(Level.INFO, "Enter - brule: " + brule.getName());
			trx = session.beginTransaction();
			// Unlike deleteRule(Long), no mapping rows are deleted explicitly before the rule.
			session.delete(brule);
			DataAccessHelper.commitHibernateTrx(trx);
		}
	    catch(Exception e)
	    {
	        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            try
            {
                   DataAccessHelper.handleSessionException(trx);
            }
            catch (Exception ee)
            {
                   getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
	        Object[] vargs = {brule.getName()};
	        throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.deleteRule", vargs, e, bsession);
	    }
		finally
	    {
			try
			{
			    if (chSession != null)
				    chSession.closeIfLocal();
			}
		    catch(Exception e)
		    {
		        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		        Object[] vargs = {};
		        throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.deleteRule", vargs, e, bsession);
			}
	    }
	
	    getLogger().log(Level.INFO, "Exit");
		return returnValue;
	}

	/**
	 * Method for Dependency List
	 * @param ruleId
	 * @param excluedeRepoId, repository Id to leave out of the list, or null.
	 * @param excluedeRepoType, repository type of the repository to leave out (0: non published), or null.
	 * @param bsession
	 * @return
	 * @throws CatalogException
	 */
	public ArrayList<String> getRuleDependencyList (Long ruleId, Long excluedeRepoId,
													Long excluedeRepoType, Bsession bsession) throws CatalogException
	{
	    // Builds one display string per master repository the rule is mapped to, as "name
	    // (label)", with the label taken from the localized message lookup. Example: with mappings
	    // to repositories 3 and 9, excluedeRepoId 3 and excluedeRepoType 0 yield only repository
	    // 9's entry, while excluedeRepoType 1 keeps both.
	    ArrayList<String> dependencyList = new ArrayList<String>();
	    CustomHibernateSession chSession = null;
        
		try
		{
			chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

			getLogger().log(Level.INFO, "Enter - ruleId: " + ruleId);
			
			ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
			SearchCriteria searchCriteria;
		    searchCriteria = new SearchCriteria("brule.ruleId", "=", ruleId);
		    searchList.add(searchCriteria);
		    searchCriteria = new SearchCriteria("objectType", "=", "BmasterRepository");
		    searchList.add(searchCriteria);
		    ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();
		    List<BruleMapping> mapppingList = DataAccessHelper.executeQuery(bsession, session, new BruleMapping(), searchList, sortList);
		    Iterator<BruleMapping> iter = mapppingList.iterator();
		    
		   // get repository type label
		   
        	String masterRepoType = getEnvironmentMgr().getMessageByLocale("obj.dependency.master.repos", bsession, "Master Repository");

		    
		    while (iter.hasNext())
		    {
		        BruleMapping obj = iter.next();
		        // The exclusion applies only when the type is non-null and 0 and the id matches;
		        // any other type keeps the repository.
		        if (excluedeRepoType != null &&
		        	excluedeRepoType.intValue() == 0 &&
		        	obj.getObjectId().equals(excluedeRepoId))
		            continue;
		      
		        // Each repository is fetched separately by id to read its name.
		        BmasterRepository masterRep = RepositoryFacade.getInstance().getMasterRepositoryLite(obj.getObjectId(), bsession);
		        dependencyList.add(masterRep.getName() + " (" + masterRepoType + ")");
		    }
	    }	    
	    catch(Exception e)
	    {
	        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
	        Object[] vargs = {ruleId};
	        throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.getRuleDependency", vargs, e, bsession);
	    }
		finally
	    {
			try
			{
			    if (chSession != null)
				    chSession.closeIfLocal();
			}
		    catch(Exception e)
		    {
		        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		        Object[] vargs = {ruleId};
		        throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.getDependency", vargs, e, bsession);
			}
	    }
	
	    getLogger().log(Level.INFO, "Exit");
	    
		return dependencyList;
	}
	
    /**
     * Deletes by id in one transaction, the mappings first and then the rule, so no mapping row is
     * left pointing at the removed rule. Whenever it returns normally it returns true.
     */
    public boolean deleteRule(Long ruleId, Bsession bsession) throws CatalogException
    {
	    Transaction trx = null;
	    boolean returnValue = true;
	    CustomHibernateSession chSession = null;
        
		try
		{
			chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

			getLogger().log(Level.INFO, "Enter - ruleId: " + ruleId);
			trx = session.beginTransaction();
			DataAccessHelper.sessionDelete(session, "from BruleMapping vm where vm.brule.ruleId", "id", ruleId); 			
			DataAccessHelper.sessionDelete(session, "from Brule ve where ve.ruleId", "id", ruleId);			
			DataAccessHelper.commitHibernateTrx(trx);
		}
	    catch(Exception e)
	    {
	        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            try
            {
                   DataAccessHelper.handleSessionException(trx);
            }
            catch (Exception ee)
            {
                   getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
	        Object[] vargs = {ruleId};
	        throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.deleteRule", vargs, e, bsession);
	    }
		finally
	    {
			try
			{
			    if (chSession != null)
				    chSession.closeIfLocal();
			}
		    catch(Exception e)
		    {
		        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		        Object[] vargs = {};
		        throw new CatalogException(AUDIT_COMPONENT, "rule.facade.error.deleteRule", vargs, e, bsession);
			}
	    }
	
	    getLogger().log(Level.INFO, "Exit");
		return returnValue;
	}

    public List<Brule> getRuleListByRepoIdAndType(Long repositoryId, Bsession bsession) throws CatalogException
    {
        // Delegates with repository type 0.
        return getRuleListByRepoIdAndType(repositoryId, 0, bsession);
    }
    /**
     * Loads the repository's rules in mapping sequence order and fills in their attribute
     * mappings, conditions and properties with one bulk helper call per kind rather than one query
     * per rule. repositoryType is validated and logged but does not change the queries.
     */
    public List<Brule> getRuleListByRepoIdAndType(
            Long repositoryId, int repositoryType, Bsession bsession)
            throws CatalogException
    {

        getLogger().finest(
                "Enter - repositoryId: " + repositoryId + " repositoryType: "
                        + repositoryType);

        // Validation failures throw before the try, so they are not wrapped and no session is
        // opened. A negative id or a type other than 0 or 1 is rejected; for example, repositoryId
        // -1 gives the invalidRepoId key.
        if (null == repositoryId || repositoryId < 0)
        {
            Object[] vargs =
            { };
            throw new CatalogException(AUDIT_COMPONENT,
                    "rule.facade.error.getRuleListByRepoIdAndType.invalidRepoId", vargs,
                    bsession);
        }
        if (repositoryType != 0
                && repositoryType != 1)
        {
            Object[] vargs =
            { };
            throw new CatalogException(AUDIT_COMPONENT,
                    "rule.facade.error.getRuleListByRepoIdAndType.invalidRepoType", vargs,
                    bsession);

        }

        List<Brule> ruleList = new ArrayList<Brule>();
        CustomHibernateSession chSession = null;

        try
        {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            // startTime covers the whole load, while sTime is reset before each later phase so
            // that phase is timed on its own.
            long startTime = System.currentTimeMillis();

            StringBuffer sqlBuf = new StringBuffer(
                    " select mapping from BruleMapping as mapping ");
            sqlBuf
                    .append("where mapping.objectType = :obj_type and mapping.objectId = :obj_id ");
            // Ordering by sequenceNum fixes the order of ruleList, which follows the mapping rows.
            sqlBuf.append("order by mapping.sequenceNum ");

            Query mappingQuery = session.createQuery(sqlBuf.toString());

            mappingQuery.setParameter("obj_type", "BmasterRepository");
            mappingQuery.setParameter("obj_id", repositoryId);

            List<BruleMapping> mappingList = mappingQuery.list();

            getLogger().fine(
                    " rule mappingList size = " + mappingList.size()
                            + " pTime = "
                            + (System.currentTimeMillis() - startTime));

            long sTime = System.currentTimeMillis();

            HashMap<Long, Brule> ruleMappingIdToRuleObjMap = new HashMap<Long, Brule>();
            ArrayList<Long> ruleIdList = new ArrayList<Long>();

            // One pass builds the rule list, the id list for the bulk load and a map from mapping
            // id to rule for the property load. A rule mapped twice to the repository appears
            // twice in the lists.
            Iterator<BruleMapping> mappingIter = mappingList.iterator();
            while (mappingIter.hasNext())
            {
                BruleMapping repoRuleMapping = mappingIter.next();
                Brule rule = repoRuleMapping.getBrule();
                ruleList.add(rule);
                ruleIdList.add(rule.getRuleId());
                if (repoRuleMapping != null)
                    ruleMappingIdToRuleObjMap.put(repoRuleMapping
                            .getRuleMappingId(), rule);
            }

            sTime = System.currentTimeMillis();
            // get attribute mappings and conditions
            if (null != ruleList && ruleList.size() > 0)
            {
                HashMap<Long, List<BruleMapping>> ruleIdToRuleAttrMappingListMap = new HashMap<Long, List<BruleMapping>>();
                HashMap<Long, List<Bcondition>> ruleIdToRuleCondistionListMap = new HashMap<Long, List<Bcondition>>();

                // The helper is given ruleIdList and fills the two maps, which are then read by
                // rule id below.
                DataAccessHelper.loadRuleAttrMappingsAndConditions(
                        ruleIdList, ruleIdToRuleAttrMappingListMap,
                        ruleIdToRuleCondistionListMap, bsession, session);

                Iterator<Brule> iter = ruleList.iterator();
                while (iter.hasNext())
                {
                    Brule rule = iter.next();
                    List<BruleMapping> tmpAttrRuleMappingList = ruleIdToRuleAttrMappingListMap
                            .get(rule.getRuleId());
                    // An empty set is assigned when a map has no entry, so every returned rule
                    // ends up with non-null mapping and condition sets.
                    Set<BruleMapping> attrRuleMappingSet = new HashSet<BruleMapping>();
                    if (tmpAttrRuleMappingList != null)
                        attrRuleMappingSet.addAll(tmpAttrRuleMappingList);
                    rule.setBruleMappings(attrRuleMappingSet);

                    List<Bcondition> tmpConditionList = ruleIdToRuleCondistionListMap
                            .get(rule.getRuleId());
                    Set<Bcondition> CondSet = new HashSet<Bcondition>();
                    if (tmpConditionList != null)
                        CondSet.addAll(tmpConditionList);
                    rule.setBconditions(CondSet);
                }
            }

            getLogger().fine(
                    " loadRuleMappingsAndConditions size = " + ruleList.size()
                            + " pTime = "
                            + (System.currentTimeMillis() - sTime));

            sTime = System.currentTimeMillis();

            // get properties
            if (ruleMappingIdToRuleObjMap.size() > 0)
            {
                // Passes the map keyed by mapping id; the call is skipped when the repository has
                // no mappings.
                DataAccessHelper
                        .loadPropertiesForRules(ruleMappingIdToRuleObjMap,
                                false, bsession, session);
            }
            
            getLogger().fine(
                    " loadPropertiesForRules " + " pTime = "
                            + (System.currentTimeMillis() - sTime));

            // The total time is computed and logged only when FINE logging is enabled.
            if (getLogger().isLoggable(Level.FINE)){
                int ruleListSize = 0;
                if (ruleList!=null) ruleListSize = ruleList.size();
                getLogger().fine(
                        " rule list size = " + ruleListSize
                                + " pTime = "
                                + (System.currentTimeMillis() - startTime));
            }

        }
        catch (Exception e)
        {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            // CatalogExceptions are rethrown unchanged; other exceptions are wrapped with the id
            // and type as arguments.
            if (e instanceof CatalogException)
            {
                throw (CatalogException) e;
            }
            Object[] vargs =
            { repositoryId, String.valueOf(repositoryType) };
            throw new CatalogException(AUDIT_COMPONENT,
                    "rule.facade.error.getRuleListByRepoIdAndType", vargs, e, bsession);
        }
        finally
        {
            // Unlike the other methods, a close failure here is ignored, so it never replaces the
            // result or an earlier exception.
            try
            {
                if (chSession != null)
                {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception eFinally)
            {
            }
        }

        getLogger().log(Level.INFO, "Exit");

        return ruleList;
    }
	
	
	/**
	 * Does this rule run before an open?
	 * @param aRule
	 * @return
	 */
	public boolean ruleExecutesBeforeOpen(Brule aRule)
	{
		// Bit 1 marks before-open. A null mask makes every one of these checks true, while a mask
		// of 0 makes every check false. Example: mask 10 (8|2) gives false here.
		boolean retValue = false;
		if(aRule != null)
		{
			if(aRule.getOperationBitmask() == null) // a null bitmask means the rule runs for every operation
				retValue = true;
			else
				retValue = ((aRule.getOperationBitmask().intValue() & 1) > 0);
		}
	    
	    return retValue;
	}
	
	/**
	 * Does this rule run after a save?
	 * @param aRule
	 * @return
	 */
	public boolean ruleExecutesAfterSave(Brule aRule)
	{
		// Bit 2 marks after-save, so mask 10 (8|2) gives true.
		boolean retValue = false;
		if(aRule != null)
		{
			if(aRule.getOperationBitmask() == null) // a null bitmask means the rule runs for every operation
				retValue = true;
			else
				retValue = ((aRule.getOperationBitmask().intValue() & 2) > 0);
		}
	    
	    return retValue;
	}
	
	/**
	 * Does this rule run for a job?
	 * @param aRule
	 * @return
	 */
	public boolean ruleExecutesForJob(Brule aRule)
	{
		// Bit 4 marks the job run. The Long mask is reduced with intValue before the bit test, and
		// mask 10 gives false.
		boolean retValue = false;
			if(aRule != null)
			{
				if(aRule.getOperationBitmask() == null) // a null bitmask means the rule runs for every operation
					retValue = true;
				else
					retValue = ((aRule.getOperationBitmask().intValue() & 4) > 0);
			}
		    
		    return retValue;
	}
	
	/**
	 * Does this rule run before a save?
	 * @param aRule
	 * @return
	 */
	public boolean ruleExecutesBeforeSave(Brule aRule)
	{
		// Bit 8 marks before-save, so mask 10 gives true.
		boolean retValue = false;
		if(aRule != null)
		{
			if(aRule.getOperationBitmask() == null) // a null bitmask means the rule runs for every operation
				retValue = true;
			else
				retValue = ((aRule.getOperationBitmask().intValue() & 8) > 0);
		}
	    
	    return retValue;
	}
	
	/**
	 * Set the operation bitmask
	 * @param aRule
	 * @param executeAfterSave
	 * @param executeBeforeOpen
	 * @param executeBeforeSave
	 * @param executeForJob
	 * @return
	 */
	public Brule setRuleOperationBitmask(Brule aRule, 
			boolean executeAfterSave, boolean executeBeforeOpen, boolean executeBeforeSave,  
			boolean executeForJob)
	{
		// Builds a fresh mask from the four flags and overwrites any earlier one, using the same
		// bits the checks read: 1 before open, 2 after save, 4 job, 8 before save. Example: after
		// save, before open and before save without job give 2|1|8 = 11. All flags false store 0,
		// which the checks read as no operations rather than as the null every-operation case. A
		// null rule is returned unchanged.
		int newOperationBitmask = 0;
		
		if(aRule != null)
		{
			if(executeAfterSave == true)
				newOperationBitmask |= 2;
				
			if(executeBeforeOpen == true)
				newOperationBitmask |= 1;
			if(executeBeforeSave == true)
				newOperationBitmask |= 8;
			if(executeForJob == true)
				newOperationBitmask |= 4;
			
			aRule.setOperationBitmask(new Long(newOperationBitmask));
		}
		return aRule;		
	}
	
} // end class definition
