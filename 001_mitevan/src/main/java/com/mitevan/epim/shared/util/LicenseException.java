package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.model.Bsession;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.MessageFormat;

/**
 * Checked exception that carries a message code, a package name and format arguments. getMessage
 * builds the readable text when called, using the stored session. The session-only constructor
 * leaves the code null, so getMessage then returns the fixed fallback text.
 */
public class LicenseException extends Exception implements Serializable {

	private Exception nestedException_;

	private String msgCode_;

	private String packageName_;

	private Object component_;

	private String[] messageArgs;

	private Bsession bsession_;

	public LicenseException(Bsession bsession) {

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
		this.component_ = component;
	}

	public String[] getMessageArgs() {
		return messageArgs;
	}

	public void setMessageArgs(String[] msgArgs) {
		messageArgs = msgArgs;
	}

	/**
	 * The nested trace is printed before this one, so the root cause appears first in the output.
	 */
	public void printStackTrace() {

		if (nestedException_ != null) {
			nestedException_.printStackTrace(System.err);
		}

		super.printStackTrace(System.err);
	}

	public void printStackTrace(PrintWriter writer) {
		if (nestedException_ != null) {
			nestedException_.printStackTrace(writer);
		}

		super.printStackTrace(writer);
	}

	public void printStackTrace(PrintStream stream) {

		if (nestedException_ != null) {
			nestedException_.printStackTrace(stream);
		}
		super.printStackTrace(stream);
	}

	public LicenseException(String packageName, String msgCode, Object[] args, Bsession bsession) {

		this(packageName, msgCode, args, null, bsession);
	}

	public LicenseException(String packageName, String msgCode, Object[] args, Exception nested, Bsession bsession) {
		// A null nested exception shows as "nested=null" in this text.
		super("Exception: package=" + packageName + ", msgCode=" + msgCode + (", nested=" + nested));

		packageName_ = packageName;
		msgCode_ = msgCode;

		nestedException_ = nested;
		bsession_ = bsession;
		// Every element of args must be non-null, because toString is called on each one. A null
		// args leaves messageArgs null.
		if (args != null) {

			messageArgs = new String[args.length];
			for (int i = 0; i < args.length; ++i) {

				messageArgs[i] = args[i].toString();

			}

		}

	}

	/**
	 * Any Exception from the lookup or from formatting yields the same fixed text as a missing
	 * code, so this method never throws one.
	 */
	public String getMessage() {
		MessageFormat form = null;
		try {

			if (msgCode_ != null) {

				form = new MessageFormat(EnvironmentManager.getInstance().getMessageByLocale(msgCode_, bsession_,
						getClass().getName() + ": " + msgCode_));

				return form.format(messageArgs);
			} else {
				return new String("Error message not available.");
			}
		} catch (Exception e) {
			return new String("Error message not available.");
		}
	}

	public String toString() {

		return (getClass().getName() + ": package=" + packageName_ + ", message code=" + msgCode_ + ", nested="
				+ nestedException_);
	}

	/**
	 * This method gets a String that holds all the nested messages.
	 * 
	 * @return String with all the nested messages.
	 */
	public String getNestedMessages() {
		StringBuffer nestedMessages = new StringBuffer(getMessage());
		if (nestedException_ != null) {
			nestedMessages.append("\n");
			nestedMessages.append(nestedException_.getMessage());
		}
		return nestedMessages.toString();
	}

	/**
	 * This method gets a formated mapping that holds the first and the last
	 * exceptions messages. If there is only one message then just that message
	 * is return.. With the first on the top and the last one on the bottom. So
	 * the method would return something like: Top Message: firstMsg...lastMsg
	 * 
	 * @return String with the first and the last nested messages.
	 */
	public String getFirstLastMessage() {
		String message = getMessage();
		Exception e = nestedException_;
		if (e != null && (e.getMessage() != null && !e.getMessage().equals(""))) {

			message += "\n";
			// Each band keeps the combined text near 218 characters. For example, a 40-character
			// message becomes 41 with the newline, so the nested text is cut to 162 characters
			// plus "...".
			int spaceLeft = 0;
			int msgLen = message.length();
			if (msgLen < 56) {
				spaceLeft = 162;
			} else if (msgLen < 111) {
				spaceLeft = 107;
			} else if (msgLen < 165) {
				spaceLeft = 52;
			}

			if (e.getMessage().length() > spaceLeft && spaceLeft > 0) {
				StringBuffer tmpMsg = new StringBuffer(e.getMessage().substring(0, spaceLeft));
				tmpMsg.append("...");
				message += tmpMsg.toString();
			} else {
				message += e.getMessage();
			}
		}

		return message;
	}

	/**
	 * This method gets the last exception message. If there is only one message
	 * then just that message is return.
	 * 
	 * @return String with the last exception message.
	 */
	public String getLastMessage() {
		String message = getMessage();

		// find the last exception element in the nested mapping.
		Exception e = nestedException_;
		// Follows the chain only while the links are LicenseException, and the first other
		// exception ends it. If that exception's message is null or empty, this exception's own
		// message is kept.
		while (e != null && e instanceof LicenseException) {
			e = ((LicenseException) e).getNestedException();
		}

		if (e != null) {
			if (e.getMessage() != null && !e.getMessage().equals("")) {
				message = e.getMessage();
			}
		}

		return message;
	}
}
