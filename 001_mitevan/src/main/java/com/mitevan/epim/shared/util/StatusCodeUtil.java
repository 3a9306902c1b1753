package com.mitevan.epim.shared.util;

/**
 * status code and text. A conveniece utility to be used to pass back
 * status info between classes.
 */
public class StatusCodeUtil {

	/**
	 * With the no-arg constructor statusCode starts at 0 and the other fields at null.
	 */
	private long statusCode;
	private String statusText;
	private Object itemObject;
	private Long subscriberState; // subscription state

	/**
	 * ctor
	 */
	public StatusCodeUtil() {
	}
	
	/**
	 * ctor
	 */ 
	public StatusCodeUtil(long status, String text, Object item)
	{
		statusCode = status;
		statusText = text;
		// item is stored by reference and returned as is by getItemObject.
		itemObject = item;
	}
    
    /**
     * An additional object passed back to the caller along with the
     * status and status text.
     */
    public Object getItemObject() {
    	return itemObject;
    }

    public void setItemObject(Object itemObject) {
    	this.itemObject = itemObject; 
    }
    
    /** getStatusCode() */
    public long getStatusCode()
    {
    	return statusCode;
    }
    
    /** setStatusCode() */
    public void setStatusCode(long statusCode) 
    {
    	this.statusCode = statusCode;
    }
    
    /** getStatusText() */
    public String getStatusText()
    {
    	return statusText;
    }
    
    /** setStatusText() */
    public void setStatusText(String statusText)
    {
    	this.statusText = statusText;
    }

    /** getSubscriberState() */
    public Long getSubscriberState() {
      // Null unless setSubscriberState was called, since no constructor sets it.
      return subscriberState;
    }

  
    /** setSubscriberState() */
    public void setSubscriberState(Long subscriberState) {
      this.subscriberState = subscriberState;
    }

}
