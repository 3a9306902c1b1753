package com.mitevan.epim.restservice.model;

/**
* View definitions to filter properties of API classes
*/
public class ApiView {
	//Basic view definition with JavaAPI
	public static interface JavaAPI {}

	//Extended view definition with DataWithId
	public static interface DataWithId extends JavaAPI {}
}
