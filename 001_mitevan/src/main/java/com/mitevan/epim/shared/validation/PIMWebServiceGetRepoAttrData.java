package com.mitevan.epim.shared.validation;

import com.mitevan.epim.webservice.Attribute;
import com.mitevan.epim.webservice.Item;
import com.mitevan.epim.webservice.ItemList;
import com.mitevan.epim.webservice.Repository;
import com.mitevan.epim.webservice.SearchCondition;
import com.mitevan.epim.webservice.ServerServiceLocator;
import com.mitevan.epim.webservice.ServerSoapBindingStub;
import com.mitevan.epim.webservice.Session;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Script will obtain the value from one Product Information Manager Repository
 * and place the value into the 'Attribute Name'.
 * 
 * This script can be used to copy further information into the current record.
 * 
 * The web service URL must be specified, together with the
 * user name and password associated with it.
 * 
 * Specify the Repository Name, the Returned Attribute Name and the Joining Attribute and value
 * 
 *	In place of the search value, a field can be specified
 *
 */
public class PIMWebServiceGetRepoAttrData extends BaseCustomValidationAction {

	//Name of parameter used to specify the Web Service URL
	private static final String PROPERTY_NAME_WEB_SERVICE_URL = "Web Service URL";
	//Name of parameter used to specify the Web Service Username
	private static final String PROPERTY_NAME_WEB_SERVICE_USERNAME = "Web Service Username";
	//Name of parameter used to specify the Web Service Password
	private static final String PROPERTY_NAME_WEB_SERVICE_PSWD = "Web Service Password";
	//Name of parameter used to specify the Repository Name
	private static final String PROPERTY_NAME_REPO_NAME = "Repostory Name";
	//Name of parameter used to specify the Returned Attribute Name
	private static final String PROPERTY_NAME_ATTR_NAME = "Attribute Name";
	//Name of parameter used to specify the Compare Attribute Name
	private static final String PROPERTY_NAME_SEARCH_ATTR_NAME = "Search Attribute";
	//Name of parameter used to specify the Compare Attribute Value
	private static final String PROPERTY_NAME_SEARCH_ATTR_VALUE = "Search Value";

       /*
        * This method returns the list of parameter names.
        * These parameter names can be assigned values in the attribute's or tab's
        * property node.
        */
       @Override
       public Collection<String> getPropertyKeyList() throws Exception{
              ArrayList<String> propertyList = new ArrayList<String>();
	      propertyList.add(PROPERTY_NAME_WEB_SERVICE_URL);
 	      propertyList.add(PROPERTY_NAME_WEB_SERVICE_USERNAME);
 	      propertyList.add(PROPERTY_NAME_WEB_SERVICE_PSWD);
	      propertyList.add(PROPERTY_NAME_REPO_NAME);
 	      propertyList.add(PROPERTY_NAME_ATTR_NAME);
 	      propertyList.add(PROPERTY_NAME_SEARCH_ATTR_NAME);
 	      propertyList.add(PROPERTY_NAME_SEARCH_ATTR_VALUE);

              return propertyList;
       }
       
      /**
       * Using the configured properties the script will call a webservice URL and retrieve the specified attribute value
       * from the specified repository using the compare information.
       * The value is placed into the attribute that fired this validation script.
       *
       * If any error occurs the action fails.
       *
	*/
       @Override
       public boolean validate(String attrName, String attrValue,
                                          ItemObject itemData, HashMap<String, String> propertyHash,
                                          StringBuffer errMsg) throws Exception {
		getLogger().fine("Enter with attrName = " + attrName + ", attrValue = "+attrValue);
              boolean isValid = true;		
        String epimWebServiceURL = null;
        String epimWebServiceUsername = null;
        String epimWebServicePswd = null;
      	String repositoryName = null;
      	String returnAttrName = null;
      	String searchAttrName = null;
      	String searchAttrValue = null;
        if(propertyHash != null && propertyHash.size() > 0){
			// Keys are matched case-insensitively, so if two keys differ only in case, whichever
			// the HashMap iterates last wins.
			Iterator iter = propertyHash.keySet().iterator();
			while(iter.hasNext() && isValid == true){
				String key = (String) iter.next();
				if(key.equalsIgnoreCase(PROPERTY_NAME_WEB_SERVICE_URL)){
				        epimWebServiceURL = propertyHash.get(key);
				} else if(key.equalsIgnoreCase(PROPERTY_NAME_WEB_SERVICE_USERNAME)){
					epimWebServiceUsername = propertyHash.get(key);
				} else if(key.equalsIgnoreCase(PROPERTY_NAME_WEB_SERVICE_PSWD)){
				        epimWebServicePswd = propertyHash.get(key);
				} else if(key.equalsIgnoreCase(PROPERTY_NAME_REPO_NAME)){
				        repositoryName = propertyHash.get(key);
				} else if(key.equalsIgnoreCase(PROPERTY_NAME_ATTR_NAME)){									
					returnAttrName = propertyHash.get(key);
				} else if(key.equalsIgnoreCase(PROPERTY_NAME_SEARCH_ATTR_NAME)){									
					searchAttrName = propertyHash.get(key);
				} else if(key.equalsIgnoreCase(PROPERTY_NAME_SEARCH_ATTR_VALUE)){									
					searchAttrValue = propertyHash.get(key);
				}
			}
		} 
       	// Properties are checked in this fixed order and only the first missing or blank one is
       	// reported in errMsg.
       	if(epimWebServiceURL == null || epimWebServiceURL.trim().length() == 0){
       		errMsg.append("Web Service URL not defined.");
       		isValid = false;
       	} else if(epimWebServiceUsername == null || epimWebServiceUsername.trim().length() == 0){
			errMsg.append("Web Service Username not defined.");
			isValid = false;
		} else if(epimWebServicePswd == null || epimWebServicePswd.trim().length() == 0){
			errMsg.append("Web Service Password not defined.");
			isValid = false;
		} else if(repositoryName == null || repositoryName.trim().length() == 0){
        	errMsg.append("Repostory not defined.");
        	isValid = false;
        } else if(returnAttrName == null || returnAttrName.trim().length() == 0){
        	errMsg.append("Return Attribute not defined.");
			isValid = false;
        } else if(searchAttrName == null || searchAttrName.trim().length() == 0){
			errMsg.append("Search Attribute Name not defined.");
			isValid = false;
		}else if(searchAttrValue == null || searchAttrValue.trim().length() == 0){
		errMsg.append("Search Attribute Value not defined.");
		isValid = false;
		}else {
		
			//process the compare value if it was a quoted string or a field value	
			String calculatedSearchVal = searchAttrValue;
			// Safe because the blank check above guarantees at least one character; leading spaces
			// are not trimmed, so a value starting with a space is taken as a field name.
			char firstChar = searchAttrValue.charAt(0);
			// A leading quote marks a literal: 'ABC' and 'ABC both give ABC, while a lone quote or
			// two quotes give an empty string.
			if(firstChar == '\''|| firstChar == '"'){
				//chop off the opening quote and copy till the closing quote
				String literalVal = searchAttrValue.substring(1);
				if(literalVal!=null && !literalVal.equals("")){
					char lastChar = literalVal.charAt(literalVal.length()-1);
					//if last char matches first then found the terminator, otherwise no terminator
					//so just use all characters from 2nd char to end of literal
					if(lastChar == firstChar) {
							calculatedSearchVal = literalVal.substring(0,literalVal.length()-1);
					} else {
						calculatedSearchVal = literalVal;
					}
				} else {
					calculatedSearchVal = "";
				}
			} else {
				// Any unquoted value is taken as a field name on the current item; if that field
				// has no value, the search still runs against an empty string.
				calculatedSearchVal =  itemData.getDataByFormatAttrName(searchAttrValue);
				if(calculatedSearchVal == null){
					calculatedSearchVal = "";
				}
			}

			//Connect to Web Service
			
        		ServerServiceLocator loc = new ServerServiceLocator();
        		ServerSoapBindingStub binding = null;
         		Session epimSession = null;
        		try {
        			//Need to parse the full Url provided
        			binding = (ServerSoapBindingStub) loc.getserver(new URL(epimWebServiceURL));
         			//login into EPim		
		        	epimSession = binding.login(epimWebServiceUsername, epimWebServicePswd, true, null);
			        //lookup repository 
		        	Repository repository = binding.getRepositoryByName(epimSession, repositoryName, true);
				if(repository == null){
					errMsg.append("No repository found for the given name: ["+repositoryName+"] ");
					return false;
				}


				// Determine which attribute for the search condition
				Attribute searchAttr=null;
				// and which atribute will provide the return value
				Attribute returnAttr=null;
				Attribute[] attrList=binding.getRepositoryAttributeList(epimSession, repository);
				// Names are compared case-insensitively; if both properties name the same
				// attribute, it serves as both search and return attribute.
				for(int i = 0; i < attrList.length; i++){
					if(attrList[i].getName().equalsIgnoreCase(returnAttrName)){
						returnAttr = attrList[i];
					}
					if(attrList[i].getName().equalsIgnoreCase(searchAttrName)){
						searchAttr = attrList[i];
					}
					// Stop scanning once both attributes are found.
					if(returnAttr != null && searchAttr != null){
						break;
					}
				}
				if(returnAttr == null){
					errMsg.append("Return Attribute ["+returnAttrName+"] not found in web service repostory: ["+repositoryName+"] ");
					return false;
				}
				if(searchAttr == null){
					errMsg.append("Search Attribute ["+searchAttrName+"] not found in web service repostory: ["+repositoryName+"] ");
					return false;
				}

                        	SearchCondition sc1 = new SearchCondition();
        	                // The search and the projection use the attribute's system name, not
        	                // the display name given in the properties.
        	                sc1.setAttributeName(searchAttr.getSystemName());
                      		sc1.setDataType(searchAttr.getDataType());
	                        sc1.setOperator("=");
		                sc1.setValue(calculatedSearchVal);
				ArrayList<SearchCondition> list = new ArrayList<SearchCondition>();
				list.add(sc1);
				SearchCondition[] scList = list.toArray(new SearchCondition[list.size()]);
				String projections[]= new String[1];
				projections[0]=returnAttr.getSystemName();
				
				// Only the returned attribute is requested, and only the first item in the result
				// is used even when several match.
				String xml = binding.searchItem(epimSession, repository, 
					scList, null, true, projections, 1, 50);	
				ItemList items = new ItemList(xml);
				// A null list is reported as no data; an empty list instead leaves resultValue
				// blank and fails the check below.
				if(items.getItemList() == null){
					errMsg.append("No Data Found");
					return false;
				}
				String resultValue = "";
				for(Iterator<Item> it = items.getItemList().iterator(); it.hasNext();){
					Item item = it.next();
					resultValue = item.getAttributeValueByName(returnAttr.getSystemName());	
					break;
				}		
				// A blank value counts as a failure, and the target attribute is left unchanged.
				if(resultValue == null || resultValue.trim().length() <= 0){
					errMsg.append("No value returned from calling webservice");
					return false;				
				}

				//Place current value calculated into item  
				itemData.updateItemDataByFormatAttrName(attrName, resultValue);

                		//log out of EPim
		         	binding.logout(epimSession);
		         	epimSession = null;

	         	} catch(java.lang.Exception ex){
                                // Any failure here, including a malformed URL, a failed login or a
                                // bad search response, ends validation with this message and
                                // returns false.
                                errMsg.append("Error calling webservice " + ex.getMessage());
                                return false;
       	         	} finally {
                                //log out of EPim if the session is still open
                                if(epimSession != null){
                                        try {
                                                binding.logout(epimSession);
                                        } catch(java.lang.Exception logoutEx){
                                                getLogger().fine("Logout failed: " + logoutEx.getMessage());
                                        }
                                }
       	         	}

		}

 		// Reached with false only when a required property was missing; every lookup failure has
 		// already returned false above.
 		return isValid;
 	
	}
}
