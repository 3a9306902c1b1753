package com.mitevan.epim.shared.util;

import com.thoughtworks.xstream.XStream;

public class ObjectXmlConvertor {
	/**
	 * Null or blank input returns null without building an XStream. Only types under
	 * com.mitevan packages may be deserialized.
	 */
	public static Object toObject( String jobXmlStr) throws Exception {
		Object obj = null;
		if( jobXmlStr != null && jobXmlStr.trim().length() != 0) {
			XStream xsm = new XStream();
			XStream.setupDefaultSecurity(xsm);
			xsm.allowTypesByWildcard(new String[] { "com.mitevan.**" });
			xsm.autodetectAnnotations(true);
			obj = xsm.fromXML(jobXmlStr);
			return obj;
		}
		return null;
	}
	
	public static String toXml( Object obj) throws Exception {
		XStream xsm = new XStream();
		xsm.autodetectAnnotations(true);
		return xsm.toXML(obj);
	}
}
