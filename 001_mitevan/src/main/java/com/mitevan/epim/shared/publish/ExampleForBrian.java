/*
 * Implements the table-based publish hook with a web-service search in place of reading the named
 * table, whose name is not used. It builds a SOAP stub, logs in, looks up a repository by name,
 * loads its attribute list, searches for one item by ID and prints the returned XML to standard
 * output. The other processPublishedData variants and postPublish return 0, and the CSV column
 * list is null.
 */
package com.mitevan.epim.shared.publish;

import com.mitevan.epim.shared.catalog.PubSpecObj;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.webservice.Repository;
import com.mitevan.epim.webservice.SearchCondition;
import com.mitevan.epim.webservice.SearchItemHelper;
import com.mitevan.epim.webservice.ServerServiceLocator;
import com.mitevan.epim.webservice.ServerSoapBindingStub;
import com.mitevan.epim.webservice.Session;

import java.io.Writer;
import java.net.URL;
import java.util.Set;

public class ExampleForBrian extends BaseCustomPublishAction {
	  
	 /**
	   * Searches a repository through the ePIM web service and prints the result.
	   * 
	   */
	  public long processPublishedData(String tableName) throws CatalogException {
		
	    try {
	       // The locator turns the service URL into a SOAP binding stub, and every later call goes
	       // through that stub with the session returned by login.
	       ServerServiceLocator loc = new ServerServiceLocator();
		   ServerSoapBindingStub binding  = null;
		
		   Session epimSession = null;
		    
		   String repoName = "DebTest";
		   String epimWebServiceURL = "http://localhost:8090/webcm/services/server";
		      
		   // call ePIM webservices from Java
		   binding  = (ServerSoapBindingStub) loc.getserver(new URL(epimWebServiceURL)); 
		      
		   // login
		   epimSession = binding.login("system", "<password>", true, null);
		      
		   // get repository
		   Repository parentRepo = binding.getRepositoryByName(epimSession, repoName, true);
		      
		   // get repository attributes
		   binding.getRepositoryAttributeList(epimSession, parentRepo);
		   
		   // search parent items for source
		   SearchItemHelper siHelper = new SearchItemHelper();
		   // Asks for results 1 to 100 with the AND indicator set, although only one search
		   // condition is supplied below.
		   siHelper.setRepository(parentRepo);
		   siHelper.setStart(1);
		   siHelper.setEnd(100);
		   siHelper.setIsANDIndicator(true);  
		      
		   // set search columns
		   siHelper.setProjections(null);
		   
		   // The single condition matches ITEM_ID equal to 1344598; the value is passed as a
		   // string while the data type tells the service to compare it as INTEGER.
		   SearchCondition[] searchList = new SearchCondition[1];
		   SearchCondition sc = new SearchCondition();
	       sc.setAttributeName("ITEM_ID");
	       sc.setOperator("=");
	       sc.setValue("1344598");
	       sc.setDataType("INTEGER");
	       sc.setCaseInsensitiveSearch(false);
	       
	       searchList[0] = sc;
	       siHelper.setSearchConditions(searchList);
		   
		   // do search
	       String xml = binding .search(epimSession, siHelper.toXml());
		   // The result goes to standard output, not to the log writer set on this action.
		   System.out.println("search result = "+xml);
		      
	   } catch (Exception e) {
	   }
	   
	   // Returns 0 whatever the search found.
	   return 0L;
	  }
	  
	  /**
	   * Neither the writer nor the buffer overload uses its argument.
	   */
	  public  long     processPublishedData(Writer fileWriter) throws CatalogException {
			 return 0L;
		 }
	  
	  public  long     processPublishedData(StringBuffer outputBuf) throws CatalogException {
			 return 0L;
		}
	  
	   /**
	    * Returns null rather than an empty set, so callers must test for null.
	    */
	   public Set<String> getColumnNamesToBeRemovedFromCSVFile() {
		  return null;
	 }
		 
	/**
	* Does nothing.
	*/
	public long postPublish(String fullPathDirToZip, String fileName, 
				                                PubSpecObj pubSpecObj, BpubContext bpubContext) throws Exception {
			return 0;
	}
}
