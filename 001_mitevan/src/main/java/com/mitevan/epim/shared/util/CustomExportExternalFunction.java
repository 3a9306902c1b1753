package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.validation.ItemObject;

import java.util.ArrayList;

/**
 * This interface should be implemented by a custom driven export to add 
 * more header information or data columns to the resulting document. 
 */
public interface CustomExportExternalFunction {

	/**
	 * Here the developer should override this method to return any extra header
	 * column information to be included in the body of the instance document (e.g. csv file).
	 * @param exportPathname path of the export document
	 * @param method export method
	 * @param format export format
	 * @param creatorSession session of the export's creator
	 * @return the extra header columns
	 * @throws Exception
	 */
	public ArrayList<String> doExtraHeader(String exportPathname, String method, String format, Bsession creatorSession) throws Exception;
	
	/**
	 * Here the developer should override this method to return any extra data column 
	 * information to be included in the body of the instance document (e.g. csv file).  Return the extra data column(s) per row/record via
	 * an ArrayList<OrderedHashMap<Long, ArrayList<String>>>:
	 * 
	 * 1) Create a map where the key (Long uniqueIdValue) is 
	 *    the ID of the datarecord.
	 * 2) Create an ArrayList of attribute values (e.g. ATTR100, ATTR101, ATTR102, etc.),
	 *    and put it into that map under the uniqueIdValue key.
	 *    The same order of these attribute column values should be used 
	 *    that was defined in the ArrayList returned from doExtraHeader method.
	 * 3) Add each map to the returned list.
	 *
	 * @param exportPathname path of the export document
	 * @param format export format
	 * @param rec the record being exported
	 * @return the extra data columns per record
	 * @throws Exception
	 */
	public ArrayList<OrderedHashMap<Long, ArrayList<String>>> doExtraData(String exportPathname, String format, ItemObject rec)  throws Exception;
	
}
