/*
 * Stand-in for the Axis 1.4 WSDL2Java port type of the desktop-publishing server's SOAP API
 * (no WSDL can be had here): only the RunScript operation.
 */
package localhost.Service_wsdl;

public interface ServicePortType extends java.rmi.Remote {
    public void runScript(com.adobe.ns.InDesign.soap.RunScriptParameters runScriptParameters, javax.xml.rpc.holders.IntHolder errorNumber, javax.xml.rpc.holders.StringHolder errorString, com.adobe.ns.InDesign.soap.holders.DataHolder scriptResult) throws java.rmi.RemoteException;
}
