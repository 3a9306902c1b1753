/*
 * Base for RPC endpoints chosen by class name at run time: getProcessClass loads and instantiates
 * a subclass, and the caller then invokes its processRequest. The static settings are read once
 * when the class loads, while debugEnabled is read for each instance. The helpers read string
 * parameters from JSON and expand ||name|| references in configuration values.
 */
package com.mitevan.services.microservice;

import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.services.common.ServicesProperties;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class RpcBase {
	protected static ServicesProperties servicesProperties =  ServicesProperties.getInstance();
	protected static String hostName = servicesProperties.getConfig("enable2020.serverName", "enable2020.serverName not defined");
	protected static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	// Enables debug logging
	protected boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equals("true") ? true : false;
	protected static final String REFERENCE_DELIMITER = "||";


	public static RpcBase getProcessClass(String endpointClass, StringBuffer errors) {
		RpcBase rpcEndpoint = null;
		ClassLoader classLoader = RpcBase.class.getClassLoader();
		try {
			Class aClass = classLoader.loadClass(endpointClass);
			// Needs a public no-argument constructor. A missing class, another constructor shape
			// or a class that is not an RpcBase ends in the catch, which appends to errors (must
			// be non-null) and returns null.
			rpcEndpoint = (RpcBase)aClass.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			errors.append("Failed to load class: " + endpointClass + ": " + e.getMessage());
		}
		return rpcEndpoint;
	}
	
	public abstract JSONObject processRequest(JSONObject requestObject, String sessionCookie, long userId,
			String userPassword);

	
	/**
	 * Expands each ||name|| in value with the matching entry of parameters; for example, a||x||b
	 * with x=1 gives a1b. A missing key becomes an empty string and is logged, and a null value
	 * gives an empty string. An unclosed ||x at the end is still looked up as x. Parameter values
	 * are cast to String.
	 */
	public String substituteParameters(HashMap parameters, String propertyName, String value){
		int endIndex = -1;
		int lastIndex = 0;
		String newValue = "";

		boolean convertReferences = true;

		if (value != null){
			while (convertReferences){
				int startIndex = value.indexOf(REFERENCE_DELIMITER, lastIndex);
				if (startIndex >= 0){
					if (lastIndex < startIndex){
						newValue += value.substring(lastIndex, startIndex);
					}

					String reference = null;
					endIndex = -1;
					if ((startIndex + REFERENCE_DELIMITER.length()) < value.length()){
						endIndex = value.indexOf(REFERENCE_DELIMITER, (startIndex + REFERENCE_DELIMITER.length()));
						if (startIndex < endIndex){
							reference = value.substring((startIndex + REFERENCE_DELIMITER.length()), endIndex);
						} else {
							reference = value.substring(startIndex + REFERENCE_DELIMITER.length());
						}
					}
					if (reference != null){
						String referenceValue = null;
						if (parameters.containsKey(reference)){
							referenceValue = (String) parameters.get(reference);
						} else {
							referenceValue = "";
							System.out.println("RpcBase.substituteParameters:  Reference value= " + referenceValue + " in " + value + " for property: " + propertyName + " does not exist.");
						}
						newValue += referenceValue;
					}
					lastIndex = endIndex + REFERENCE_DELIMITER.length();
					if (lastIndex < value.length() && endIndex >= 0){
						// go around again
					} else {
						convertReferences = false;
					}
				} else {
					newValue += value.substring(lastIndex);
					convertReferences = false;
				}
			} 
		}
		return newValue;
	}

	public String getParameter(JSONObject json, String key, String defaultValue) {
		String value = defaultValue;
		// A missing key and an explicit JSON null both give the default.
		if (json.has(key) && !json.isNull(key)){
			value = json.getString(key);
		}
		return value;
	}

	

}
