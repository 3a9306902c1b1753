package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.model.Bsession;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.MessageFormat;

/**
 * Stored procedure exception will wrap other exceptions.
 */
public class StoredProcException extends java.lang.Exception 
	implements java.io.Serializable {

	private Exception nestedException_;
	private String msgCode_;
	private String packageName_;
	private Object	 component_;
	private String[] messageArgs;
	private Bsession bsession_;

	/**
	 * Only the session is set, so getMessage has no msgCode_ and returns the fallback text.
	 */
	public StoredProcException(Bsession bsession) {
		bsession_ = bsession;
	}

	public Exception getNestedException() {
		return nestedException_;
	}
	
	public void setNestedException(Exception nestedException) {
		nestedException_ = nestedException;
	}
	
	public String getMsgCode() {
		return msgCode_;
	}
	
	public void setMsgCode(String msgCode) {
		msgCode_ = msgCode;
	}

	public String getPackageName() {
		return packageName_;
	}
	
	public void setPackageName(String packageName) {
		packageName_ = packageName;
	}

	public Object getComponent() {
		return component_;
	}
	
	public void setComponent(Object component) {
		component_ = component;
	}

	public String[] getMessageArgs() {
		return messageArgs;
	}
	
	public void setMessageArgs(String[] msgArgs) {
		messageArgs = msgArgs;
	}

	/**
	 * Override java.lang.Throwable.printStackTrace()
	 */
	public void printStackTrace() {
		if (nestedException_ != null) {
			// The nested trace is printed before this exception's own trace, here and in both
			// overloads below.
			nestedException_.printStackTrace(System.err);
		}
		super.printStackTrace(System.err);
	}
	
	/**
	 * Override java.lang.Throwable.printStackTrace(java.io.PrintWriter)
	 *
	 * @param writer java.io.PrintWriter to print to
	 */
	public void printStackTrace(java.io.PrintWriter writer) {
		if (nestedException_ != null) {
			nestedException_.printStackTrace(writer);
		}
		super.printStackTrace(writer);
	}
	
	/**
	 * Override java.lang.Throwable.printStackTrace(java.io.PrintStream)
	 *
	 * @param stream java.io.PrintStream to print to
	 */
	public void printStackTrace(java.io.PrintStream stream) {
		if (nestedException_ != null) {
			nestedException_.printStackTrace(stream);
		}
		super.printStackTrace(stream);
	}

	
	/*
	 * ctor
	 */
	public StoredProcException(String packageName, String msgCode, Object[] args, Bsession bsession) {
		this(packageName, msgCode, args, null, bsession);
	}

	/*
	 * ctor
	 */
	public StoredProcException(String packageName, String msgCode, Object[] args, Exception nested, Bsession bsession) {
		// getMessage and toString are overridden, so neither returns this text.
		super("Exception: package=" + packageName + 
			", msgCode=" + msgCode + ", nested=" + nested);
		packageName_ = packageName;
		msgCode_ = msgCode;
		nestedException_ = nested;
		bsession_ = bsession;
		if (args != null) {
			messageArgs = new String[args.length];
			for (int i = 0; i<args.length; i++) {
				// A null element is stored as the text "null".
				messageArgs[i] = String.valueOf(args[i]);
			}
		}
		return;
	}
	
	/**
	 * Override of java.lang.Throwable.getMessage()
	 * Returns the localized message for msgCode_, formatted with the message arguments.
	 *
	 * @return java.lang.String
	 */
	public java.lang.String getMessage() {
		   MessageFormat form = null;
		   try {
			if (msgCode_ != null) {
				// Any exception from the lookup or from the formatting gives the fallback text
				// instead of propagating.
				form = new MessageFormat(EnvironmentManager.getInstance().getMessageByLocale(msgCode_, bsession_, getClass().getName() + ": "
				    + msgCode_));
				return form.format(messageArgs);
			}
			return new String("Error message not available.");
		   } catch (Exception e) {
			return new String("Error message not available.");
		   }
	}
	
	/**
	 * Override of java.lang.Object.toString()
	 *
	 * @return java.lang.String 
	 */
	public String toString() {
		return getClass().getName() + ": package=" + packageName_ + 
			", message code=" + msgCode_ + ", nested=" + nestedException_;
	}
	
	/**
	 * Return all messages of a multi-level StoredProcException
	 * in a single string.
	 *
	 * @return java.lang.String
	 */
	public String getNestedMessages() {
		StringBuffer nestedMessages = new StringBuffer(getMessage());

            // Only the direct nested exception is added; if its message is null, "null" is
            // appended.
            if (nestedException_ != null) {
                nestedMessages.append("\n");
                nestedMessages.append(nestedException_.getMessage());
            }
		return nestedMessages.toString();
	}


	/*
	 * Returns message from first and last exception of the exception stack
	 *
	 * @return java.lang.String
	 */
	public String getFirstLastMessage() {
		String message = getMessage();
		Exception e;
		
		e = nestedException_;
            
		// check for valid nested exception and display it too
		if ((e == null) || (e.getMessage() == null) || (e.getMessage().equals(""))) {
			return message;
		}
	
		// added cr for clean look of display
		message += "\n";
	
		// msgLen includes the added newline. For example, a 40-char message becomes 41, which
		// allows 162 nested chars, so a 200-char nested message is cut to 162 plus "...". At 165
		// or more spaceLeft stays 0 and the nested message is appended whole.
		int spaceLeft = 0;
		int msgLen = message.length();
		if (msgLen < 56)   //55 char per line 3 line total - 2 lines = 110 3 lines = 165
		    spaceLeft = 162;
		else if (msgLen < 111)
		    spaceLeft = 107;
		else if (msgLen < 165)
		    spaceLeft = 52;

		if ((e.getMessage().length() > spaceLeft) && (spaceLeft > 0)) {
			StringBuffer tmpMsg = new StringBuffer(e.getMessage().substring(0,spaceLeft));
			tmpMsg = tmpMsg. 
				append("...");
			message += tmpMsg.toString();
		}
		else {
			message += e.getMessage();
		}
		
		return message;
	}

	
	/**
	 * Return last messages of a multi-level StoredProcException
	 *
	 * @return java.lang.String
	 */
	public String getLastMessage() {
		String message = getMessage();
		Exception e;
		
		// traverse through nested StoredProcExceptions
		for (e = nestedException_;  
			 (e != null) && (e instanceof StoredProcException); 
			 e = ((StoredProcException)e).getNestedException())
		 ;
	  
		// check for valid nested exception and display it too
		if ((e != null) && (e.getMessage() != null) && (!(e.getMessage().equals("")))) {
			message = e.getMessage();
		}
		
		return message;
	}


}
