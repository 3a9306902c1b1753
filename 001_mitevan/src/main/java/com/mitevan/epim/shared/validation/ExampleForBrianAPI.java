package com.mitevan.epim.shared.validation;

import com.mitevan.epim.webservice.Repository;
import com.mitevan.epim.webservice.SearchCondition;
import com.mitevan.epim.webservice.SearchItemHelper;
import com.mitevan.epim.webservice.ServerServiceLocator;
import com.mitevan.epim.webservice.ServerSoapBindingStub;
import com.mitevan.epim.webservice.Session;

import java.net.URL;

/**
 * Standalone example that logs in to the web service, searches one repository for a single item by
 * ID and prints the raw XML result.
 */
public class ExampleForBrianAPI {

	public void doWork() throws Exception {
		ServerServiceLocator loc = new ServerServiceLocator();
		ServerSoapBindingStub binding = null;
		Session epimSession = null;
		String repoName = "DemoRepository";
		String epimWebServiceURL = "http://localhost:8090/webcm/services/server";

		// get the web service binding
		binding = (ServerSoapBindingStub) loc.getserver(new URL(
				epimWebServiceURL));

		epimSession = binding.login("system", "PASSWORD", true, null);

		// look up the repository by name
		Repository parentRepo = binding.getRepositoryByName(epimSession,
				repoName, true);

		// retrieve the repository attribute list
		binding.getRepositoryAttributeList(epimSession, parentRepo);

		// create the search definition to run against the repo
		SearchItemHelper siHelper = new SearchItemHelper();
		siHelper.setRepository(parentRepo);

		// Start and end bound which results the search returns, here 1 through 100.
		siHelper.setStart(1L);

		// set the end
		siHelper.setEnd(100L);

		// SEARCH ALL CONDITIONS SEPARATED BY "AND"
		siHelper.setIsANDIndicator(true);

		// set to null if no projections
		siHelper.setProjections(null);

		// need an array of SearchCondition objs !
		SearchCondition[] searchList = new SearchCondition[1];

		// One condition: ITEM_ID equal to the given value, compared as an integer and
		// case-sensitively.
		SearchCondition sc = new SearchCondition();
		sc.setAttributeName("ITEM_ID");
		sc.setOperator("=");
		sc.setValue("1344598");

		sc.setDataType("INTEGER");

		sc.setCaseInsensitiveSearch(new Boolean(false));

		searchList[0] = sc;

		siHelper.setSearchConditions(searchList);

		// execute search against that repo
		String xml = binding.search(epimSession, siHelper.toXml());

		// The search result is XML text and is printed without being parsed.
		System.out.println("search result = " + xml);

	}

}
