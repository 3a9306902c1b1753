package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.model.Bsession;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.MessageFormat;

/**
 * <p>
 * Catalog Base Exception class - Catalog classes can be nested to maintain the error
 * throwing class's context.  Nested Exception's from other packages can also
 * be contained in this container.
 * </p>
 */
public class CatalogException extends Exception implements Serializable 
{
	/** The embedded Exception for this container */
	private Exception nestedException_ = null;
	
	/** The message string to use */
	private String msgCode_ = null;
	
	/** The package or module name */
	private String packageName_ = null;
	
	/** The component that threw the Exception */
	private Object component_ = null;
	
	/** The arguments for the message */
	private String[] messageArgs = null;
	
	/** The Bsession object */
	private Bsession bsesion_ = null;
	
	/**
	 * Construct a Catalog Base Exception.
	 * @param bsesion The Bsession object.
	 */
	public CatalogException(Bsession bsesion)
	{
		// Code and package stay null here, so getMessage gives the fixed not-available text until
		// a code is set.
		bsesion_ = bsesion;
	}	
	
	/**
	 * Retrieve the embedded or nested Exception for this class.
	 * @return The embedded Exception.
	 */
	public Exception getNestedException()
	{
		return nestedException_;
	}
	
	/**
	 * Set the embedded or nested Exception for this class.
	 * @param nestedException The embedded Exception.
	 */
	public void setNestedException(Exception nestedException)
	{
		this.nestedException_ = nestedException;
	}
	
	/**
	 * Retrieve the message code for this Exception.
	 * @return The message code.
	 */
	public String getMsgCode()
	{
		return msgCode_;
	}
	
	/**
	 * Set the message code for this Exception.
	 * @param msgCode The message code.
	 */
	public void setMsgCode(String msgCode)
	{
		this.msgCode_ = msgCode;
	}
  
	/**
	 * Retrieve the package or module name that generated this Exception.
	 * @return The package name.
	 */
	public String getPackageName()
	{
		return packageName_;
	}
  
	/**
	 * Set the package or module name that generated this Exception.
	 * @param packageName The package name.
	 */
	public void setPackageName(String packageName)
	{
		this.packageName_ = packageName;
	}
		
	/**
	 * Retrieve the Java object or component that generated this Exception.
	 * @return The component.
	 */
	public Object getComponent()
	{
		return component_;
	}
	
	/**
	 * Set the Java object or component that generated this Exception.
	 * @param component The component.
	 */
	public void setComponent(Object component)
	{
		this.component_ = component;
	}
	
	/**
	 * Get the arguments for this message  
	 * @return String[] of arguments
	 */
	public String[] getMessageArgs()
	{
		return messageArgs;
	}
	
	/**
	 * Set the arguments for this message  
	 * @param msgArgs String[] of arguments
	 */
	public void setMessageArgs(String[] msgArgs)
	{
		messageArgs = msgArgs;
	}
	
	/**
	 * Prints the stack trace of the nested Exception - if available -
	 * followed by the stack trace of this exception to System.err.
	 */
	public void printStackTrace()
	{
		{
			// The nested trace is printed first, so the cause appears above this exception's own
			// trace.
			if (nestedException_ != null)
				nestedException_.printStackTrace(System.err);

			super.printStackTrace(System.err);
		}
	}
	
	/**
	 * Writes the nested Exception, if not null, message to the message
	 * stream and then invokes the message for this exception
	 * @param printWriter The message stream we will write to
	 */
	public void printStackTrace(PrintWriter printWriter)
	{
		{
			if (nestedException_!= null)
				nestedException_.printStackTrace(printWriter);
			
			super.printStackTrace(printWriter);
		}
	}
	
	/**
	 * Writes the nested Exception, if not null, message to the message
	 * stream and then invokes the method for this exception 
	 * @param printStream The message stream we will write to
	 */
	public void printStackTrace(PrintStream printStream)
	{
		{
			if (nestedException_!= null)
				nestedException_.printStackTrace(printStream);
			super.printStackTrace(printStream);
		}
	}
	
	/**
	 * Create an exception without a nested exception.
	 * @param packageName The package name.
	 * @param msgCode The message code.
	 * @param msgArgs The message arguments.
	 * @param bsesion - Bsession object
	 */
	public CatalogException(String packageName, String msgCode, Object[] msgArgs, Bsession bsesion)
	{
		this(packageName, msgCode, msgArgs, null, bsesion);
	}
	
	/**
	 * Constructor 
	 * @param packageName package name
	 * @param msgCode message code
	 * @param args arguments
	 * @param nested nested exception object
	 * @param bsesion - Bsession object
	 */
	public CatalogException(String packageName, String msgCode, Object args[], Exception nested, Bsession bsesion)
	{
		// getMessage is overridden below, so this detail text is not what getMessage returns.
		super("Exception: package=" + packageName + ", msgCode=" + msgCode + ", nested=" + nested);
		this.packageName_ = packageName;
		this.msgCode_ = msgCode;
		this.nestedException_ = nested;
		this.bsesion_ = bsesion;
		// Null arguments leave messageArgs null. Null entries become empty strings so they format
		// as nothing.
		if (args != null)
		{
			messageArgs = new String[args.length];
			for (int i=0; i<args.length; i++ )
			{
				if (args[i] != null)
					messageArgs[i] = args[i].toString();
				else
					messageArgs[i] = "";
			}
		}
	}
	
	/**
	 * Get the error message string for this exception 
	 */
	public String getMessage()
	{
		MessageFormat form = null;

		try
		{
			if (msgCode_!=null)
			{
				// The message template is looked up by code and session. The third argument is the
				// class name followed by the code.
				form = new MessageFormat(EnvironmentManager.getInstance().getMessageByLocale(msgCode_, bsesion_, getClass().getName()	+ ": " + msgCode_));
				// MessageFormat fills {0}, {1} and so on from messageArgs in order, and single
				// quotes in the template act as escape characters.
				return form.format(messageArgs);
			}
			else        	
				return new String("Error message not available.");
		} catch (Exception err) {
			// Any failure in lookup or formatting gives the same fixed text, so getMessage never
			// throws.
			return new String("Error message not available.");
		}
	}
  
	/**
	 * Return the string representation of this Exception.  This includes the
	 * class name, the package name, the message code, and the nested Exception.
	 * @return The string representation of this Exception.
	 */
	public String toString()
	{
		// Built from the raw fields, so no message lookup happens here.
		return getClass().getName() + ": package=" + packageName_ + ", message code=" + msgCode_ + ", nested=" + nestedException_;
	}
	
	/**
	 * Loops through the entire exception chain, extracting the error message
	 * from each instance.  The messages are delimited by newline chars.
	 * @return A string containing all of the error messages from each instance of this class
	 * in the exception chain.
	 */
	public String getNestedMessages()
	{
		StringBuffer nestedMessages = new StringBuffer();
		
		nestedMessages.append(getMessage());
		
		Exception curNestedException = nestedException_;
		
		// Descends only through CatalogException links. The first other exception's message is
		// added, and its own causes are not followed.
		while (curNestedException != null)
		{
			nestedMessages.append("\n");
			nestedMessages.append(curNestedException.getMessage());
			if(curNestedException instanceof CatalogException)
				curNestedException = ((CatalogException)curNestedException).getNestedException();
			else
				break;
		}
		
		return nestedMessages.toString();
	}
	
	/**
	 * Get the first and last messages from the nested exception chain
	 * @return String containing first and last messages
	 */
		public String getFirstLastMessage()
		{
			String message = getMessage();
			Exception e = nestedException_;
		
			if(e != null){
				if(e.getMessage () != null  && !e.getMessage ().equals(""))
				{
					message = message + "\n";
					int msgLen = message.length();
					int spaceLeft = 0;
					
					// the longer this message is, the less of the nested message is kept
					if (msgLen < 56)
					{
						spaceLeft = 162;
					} 
					else if (msgLen < 111)
					{
						spaceLeft = 107;		
					}
					else if (msgLen < 165)
					{
						spaceLeft = 52;
					}
	
					if ((e.getMessage().length() > spaceLeft) && (spaceLeft > 0)){
						StringBuffer tmpMsg = new StringBuffer(e.getMessage().substring(0, spaceLeft));
						tmpMsg.append("...");
						message = message + tmpMsg.toString();
					} else
						message = message + e.getMessage();
				}
			}
			return(message);
		}
	
	/**
	 * Loops through the exception chain to get the last error message
	 * @return String with the last error messsage
	 */
	public String getLastMessage()
	{		
		String message = getMessage();
		Exception e = nestedException_;

		// Stops at the first exception that is not a CatalogException. If the chain holds only
		// CatalogExceptions, e ends null and this exception's own message is returned.
		while(e!=null && (e instanceof CatalogException))
		{
			CatalogException ce = (CatalogException)e;
			e = ce.getNestedException();
		}
		
		if(e != null){
			if(e.getMessage () != null  && !e.getMessage ().equals(""))
				message = e.getMessage ();
		}
					
		return(message);
		
	}
 }
