package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSetLevel;
import com.mitevan.epim.shared.model.Bsession;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.Comparator;

public class EpimCustomHelper {
	//STATICS
	private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger( "com.mitevan.epim.facade" );


	//PRIVATE


	private static Bsession validateEpimSession ( String epimSessionId, String userId, StringBuffer errBug ) {
		Bsession bs = null;
		try { bs = EPIMUtility.getLoginSessionById(new Long(epimSessionId));
		} catch ( Exception e ) {
			logger.severe(e);
			errBug.append( e.getMessage() );
		}
		if ( bs == null ) {
			logger.severe("Session does not exist, session id:"+epimSessionId);
			errBug.append(" Session does not exist, session id:"+epimSessionId);
	        return null;
        } else if ( ! bs.getBuser().getUserId().toString().equals( userId ) ) {
            logger.severe(" Session does not match user profile, session id:"+epimSessionId);
            errBug.append(" Session does not match user profile, session id:"+epimSessionId);
            return null;
        }
		return bs;
	}

	/*
	* Is used to compare the levels of the CodeSet level list. It sorts the levels by level number, in ascending or descending order
	*/
	private static class CodeSetLevelListLevelNumComparator implements Comparator<Object> {
		private boolean isSortOrderAscending = true;

		public CodeSetLevelListLevelNumComparator(boolean isAscending){
			isSortOrderAscending = isAscending;
		}

		public int compare ( Object obj1, Object obj2 ){
			int retValue = 1;
			try {
				BcodeSetLevel BcodeSetLevel1 = (BcodeSetLevel)obj1;
				BcodeSetLevel BcodeSetLevel2 = (BcodeSetLevel)obj2;
				if (BcodeSetLevel1.getLevelNum() == null ||  BcodeSetLevel2.getLevelNum() == null) {
					if ( BcodeSetLevel2.getLevelNum() == null ) {
 						retValue = -1;
					}
				} else if (BcodeSetLevel1.getLevelNum().longValue() == BcodeSetLevel2.getLevelNum().longValue() ) {
					retValue = 0 ;
				} else if (BcodeSetLevel1.getLevelNum().longValue() < BcodeSetLevel2.getLevelNum().longValue() ) {
					retValue = -1 ;
				}
			} catch (Exception e) {}
			if (!isSortOrderAscending) {
				retValue = -retValue;
			}
			return retValue;
		}
	}


	// Encode the Cust TK header into a BASE64 String.
	public static String encodeCustTKHeader( String epimSessionId, String userId ){
		String custTKHeader = epimSessionId + "_" + System.currentTimeMillis() + "_" + userId;
		byte[] custTKHeaderBytes = Base64.getEncoder().encode(custTKHeader.getBytes());
		return new String( custTKHeaderBytes );
	}

	// Decode the Cust TK header into a Bsession Object.
	public static Bsession decodeCustTKHeader( String custTKStr, StringBuffer errBuf ){
		try {
			String val = URLDecoder.decode( custTKStr, "UTF-8");
			byte[] valbyteArr = Base64.getDecoder().decode( val );
			val = new String( valbyteArr );
			String valArr[] = val.split("_");
			if ( valArr.length != 3 ) {
				errBuf.append("Invalid user session.");
				logger.severe("Header custTK is invalid.");
				return null;
			}

			String epimSessionId = valArr[0];
			String userId = valArr[2];
			if ( epimSessionId == null || epimSessionId.equals("")){
				errBuf.append("Invalid user session.");
				logger.severe("Header custTK is invalid. Invalid user session.");
				return null;
			}
			if ( userId == null || userId.equals("")) {
				errBuf.append("Invalid user id.");
				logger.severe("Header custTK is invalid. Invalid user id.");
				return null;
			}
			Bsession bsession = validateEpimSession(epimSessionId, userId, errBuf );
			if ( bsession != null  ) {
				return bsession;
			} else {
				logger.severe( errBuf.toString() );
				return null;
			}

		} catch ( Exception ex) {
			ex.printStackTrace();
			errBuf.append( ex.getMessage() );
			return null;
		}
	}

}
