package com.mitevan.epim.shared.model.extensions;

import java.io.IOException;

import org.jdom2.Document;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Implementations supply element and attribute access plus the document returned by getDoc, which
 * outputDocument prints.
 */
abstract public class BaseItemData {

    //Add given element to given parent xpath
    public abstract void addElement(String parentPath, String elementName) throws Exception;

    //Delete the given element 
    public abstract void deleteElement(String elementName) throws Exception;

    //Update value of node 
    public abstract void updateElement(String elementName, String value) throws Exception;

    //Get value of node 
    public abstract String getElement(String elementName) throws Exception;

    //Add given attribute to given parent xpath
    public abstract void addAttribute(String parentPath, String Key, String value) throws Exception;

    //Delete the given attribute 
    public abstract void deleteAttribute(String parentPath, String Key) throws Exception;

    //Update the attribute value
    public abstract void updateAttribute(String parentPath, String Key, String value) throws Exception;

    //Get value of the attribute 
    public abstract String getAttribute(String parentPath, String Key) throws Exception;
    
    public abstract Document getDoc();

	public abstract String getItemText();
    
    /**
     * Writes the document to standard output. An IOException is printed and not rethrown, so
     * callers never see the failure.
     */
    public void outputDocument() {
         try {
             // Raw format leaves whitespace unchanged and adds no indentation. Omitting the
             // declaration drops the leading XML declaration line.
             Format format=Format.getRawFormat();
             format.setOmitDeclaration(true);
            XMLOutputter outputter=new XMLOutputter(format);
            outputter.output(getDoc(), System.out);
        } catch (IOException e) {
            e.printStackTrace();
        } 
    }


}
