/*
 * Static helpers for REST controllers: building a per-language JSON map of one translatable
 * attribute, making a random Long id that is never positive, and copying an uploaded multipart
 * file to a uniquely named file in the configured upload directory.
 */
package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;
import org.springframework.web.multipart.MultipartFile;

public class EpimRestUtil extends BaseUtil {
	
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	
	
	public static String convertMultiLangObj2JSON(ArrayList<Blanguage> allActiveLangList, BaseValueObject baseObj, String curAttrName ) {
        String retVal = null;
		
		try {
			
			// JSON is built only when the multi-language indicator is "1" and at least one active
			// language is given; otherwise, or if anything throws, the result is null.
			if(envMgr.getMultiLangInd().equals("1") &&   allActiveLangList != null && allActiveLangList.size() > 0) {
				String  defLangExt = "";
				if(EnvironmentManager.getInstance().getDefLanguageObj() != null) {
					defLangExt = EnvironmentManager.getInstance().getDefLanguageObj().getExtension();
				}
				
				JSONObject curTagJsonObj = null;
				
				String tagName  = EPIMConstants.OBJ_LANGUAGE_KEY_TAG_MAP.get(curAttrName);
				
				
				curTagJsonObj = baseObj.getLangJsonObjByTagName(tagName);
				
				if(curTagJsonObj == null){
					curTagJsonObj = new JSONObject();
				}
				
				JSONObject langJSONObj = new JSONObject();
				
				String translatedValue = "";
				Object ttransObj = null;
				
				 String langExt = "";
				 
				for (Blanguage lang: allActiveLangList)
				{
					langExt = lang.getExtension();
					translatedValue = "";
					if(curTagJsonObj.has(langExt) ) {
						 translatedValue = "";
						 ttransObj = curTagJsonObj.get(langExt);
						 if(ttransObj != null)  {
							 translatedValue = ttransObj.toString(); 
						 }
					}
					
					// For the default language only, an empty stored translation falls back to the
					// object's own field: Name, Desc or TabName pick name, description or tab
					// name, and any other tag picks the title. Example: languages en and fr with
					// en default, stored {"fr":"Chaise"} and name "Chair" give
					// {"en":"Chair","fr":"Chaise"}.
					if((translatedValue == null || translatedValue.equals("")) && langExt.equals(defLangExt))
					{

						if(tagName.equals("Name"))
						{
							translatedValue = baseObj.getName();
						}
						else if(tagName.equals("Desc"))
						{
							translatedValue = baseObj.getDescription();
						}
						else if(tagName.equals("TabName"))
						{
							translatedValue = baseObj.getTabName();
						}
						else //Title
						{
							translatedValue = baseObj.getTitle();
						}
					}
					
					if(translatedValue == null) {
						translatedValue = "";
					}

					langJSONObj.put(langExt, translatedValue);
				}
				
				retVal = langJSONObj.toString(); 
				
				return 	 retVal;
			}
		}catch(Exception ex1) {
			ex1.printStackTrace();
		}
		return 	 retVal;
		
	}
	
	public static Long generateUniqueId()
	{
		long val = -1;
		UUID uid = UUID.randomUUID();
		ByteBuffer buffer = ByteBuffer.wrap(new byte[16]);
		// The 128-bit number holds the least significant bits in its high half and the most
		// significant bits in its low half; longValue keeps the low 64 bits, so the value equals
		// uid.getMostSignificantBits().
		buffer.putLong(uid.getLeastSignificantBits());
		buffer.putLong(uid.getMostSignificantBits());
		BigInteger bi = new BigInteger(buffer.array());
		val = bi.longValue();
		// Positive values are negated, so 5 becomes -5; zero and negatives pass unchanged.
		if(val > 0)
		{
			val = val * -1;
		}
		return val;
	}
	
	
	public static String uploadFile(MultipartFile multipartFile) throws Exception {
		if (multipartFile.getOriginalFilename() == null || multipartFile.getOriginalFilename().length() ==0) {
			return null;
		}
		// getName drops any directory part of the client name, so "dir/photo.jpg" becomes
		// "photo.jpg"; an empty result or ".." returns null without writing.
		String originalFilename = new File(multipartFile.getOriginalFilename()).getName();
		if (originalFilename.length() == 0 || originalFilename.equals("..")) {
			return null;
		}
		
		String fileName = originalFilename;
		String fileExt = "";
		// Splits at the last dot only when it is past the first character: "report.v2.pdf" gives
		// name "report.v2" and extension "pdf", while ".env" keeps the whole name and an empty
		// extension.
		if (originalFilename.lastIndexOf(".") > 0) {
			fileName = originalFilename.substring(0, originalFilename.lastIndexOf("."));
			if (originalFilename.lastIndexOf(".") <= originalFilename.length() - 1) {
				fileExt = originalFilename.substring(originalFilename.lastIndexOf(".") + 1);
			}
		}

		String outputPath = EpimRestUtil.envMgr.getConfig("temp.file.base.directory.upload");
		File outFile = FileUtility.generateUniqueFile(outputPath, fileName, fileExt);

		// When generateUniqueFile returns no file, nothing is written and null is returned.
		if (outFile == null) {
			return null;
		}

		String outFilePath = outFile.getPath();
		String contentType = multipartFile.getContentType();
		String fileSize = multipartFile.getSize() + " bytes";
		InputStream stream = multipartFile.getInputStream();
		OutputStream bos = new FileOutputStream(outFilePath);
		int bytesRead = 0;
		byte[] buffer = new byte[8192];
		// Copies in 8192-byte chunks until read returns -1, then closes both streams and returns
		// the written file's path.
		while ((bytesRead = stream.read(buffer, 0, 8192)) != -1) {
			bos.write(buffer, 0, bytesRead);
		}
		bos.close();
		stream.close();

		return outFilePath;
	}
}
