/*
 * A command-line program that builds a port for the security service and calls each of its six
 * operations once, with empty or null arguments, ignoring every result. The WSDL comes from the
 * first argument, read as a file path if that file exists and otherwise as a URL. With no
 * argument, the service class's built-in location is used.
 */
package com.mitevan.enable.webservice;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;

public final class IEnableSecurityService_BasicHttpBindingIEnableSecurityService_Client {

    private static final QName SERVICE_NAME = new QName("http://www.mitevan.com/enable/services", "EnableSecurityService");

    private IEnableSecurityService_BasicHttpBindingIEnableSecurityService_Client() {
    }

    public static void main(String args[]) throws java.lang.Exception {
        URL wsdlURL = EnableSecurityService.WSDL_LOCATION;
        if (args.length > 0) {
            File wsdlFile = new File(args[0]);
            try {
                // If an argument names neither an existing file nor a valid URL, the program only
                // prints the stack trace and keeps the default location.
                if (wsdlFile.exists()) {
                    wsdlURL = wsdlFile.toURI().toURL();
                } else {
                    wsdlURL = new URL(args[0]);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
      
        EnableSecurityService ss = new EnableSecurityService(wsdlURL, SERVICE_NAME);
        IEnableSecurityService port = ss.getBasicHttpBindingIEnableSecurityService();  
        
        {
        java.lang.String _removeSession_sessionId = "";
        port.removeSession(_removeSession_sessionId);


        }
        {
        java.lang.String _getSession_sessionId = "";
        port.getSession(_getSession_sessionId);


        }
        {
        com.mitevan.enable.webservice.ArrayOfstring _addItemIds_itemIds = null;
        port.addItemIds(_addItemIds_itemIds);


        }
        {
        port.getAllSessions();


        }
        {
        java.lang.String _getItemIds_gId = "";
        port.getItemIds(_getItemIds_gId);


        }
        {
        java.lang.String _createSession_userName = "";
        java.lang.String _createSession_gid = "";
        port.createSession(_createSession_userName, _createSession_gid);


        }

        // The program exits with status 0 only after every call has returned. An exception from
        // any call skips this line and propagates out of main.
        System.exit(0);
    }

}
