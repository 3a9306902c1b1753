/*
 * Web service server class that only inherits ServerSoapBindingImpl's behaviour.
 */
package com.mitevan.epim.webservice;

public class EJBServer extends ServerSoapBindingImpl
{

    public EJBServer() throws Exception
    {
    	super();
    }
}
