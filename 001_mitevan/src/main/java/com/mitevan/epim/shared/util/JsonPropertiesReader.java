/*
 * Reads and writes the JSON properties text that carries a repository's promotion settings and
 * trigger settings. readPromotionJsonProperty parses the "PromotionConfiguration" object into a
 * PromotionConfigObj, then re-keys its attribute maps from format-attribute ids to attribute names
 * through FmtAttrManager. readTriggerJsonProperty appends one TriggerSettingsConfigObj per element
 * of "triggerProperties" to a caller's list. The two update methods go the other way: they write
 * an object's fields under the same keys into a JSONObject built from the stored text. Both
 * readers print parse errors instead of throwing them, so callers may receive partly filled
 * results.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonPropertiesReader
{
	/**
	 * Shared, class-wide logger; readTriggerJsonProperty logs through it.
	 */
	protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");

	/**
	 * Singleton used to turn the format-attribute ids in the attribute maps into attribute names.
	 */
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	
	/**
	 * Expects {"PromotionConfiguration": {...}} holding the scalar keys, a LinkRelationship array
	 * and four objects. A missing key throws from getString or getJSONObject; the exception is
	 * printed and not rethrown, leaving promObj partly filled. A null or empty jsonStr leaves
	 * promObj unchanged.
	 */
	public static void readPromotionJsonProperty(String jsonStr, PromotionConfigObj promObj) throws Exception
	{
		// Each call fills its own collections, so earlier result objects and concurrent calls
		// never share them.
		List<String> linkRelationship = new ArrayList<String>();
		// LinkedHashMap keeps entries in the order that JSONObject.keys() returns them.
		LinkedHashMap<String, String> srcUpdateStatus = new LinkedHashMap<String, String>();
		LinkedHashMap<String, String> srcUpdateAttr = new LinkedHashMap<String, String>();
		LinkedHashMap<String, String> targetUpdateStatus = new LinkedHashMap<String, String>();
		LinkedHashMap<String, String> targetUpdateAttr = new LinkedHashMap<String, String>();

		if (jsonStr != null && jsonStr.length() > 0)
		{
			try
			{
				JSONObject promoObj = new JSONObject(jsonStr);
				if (promoObj.has("PromotionConfiguration"))
				{
					JSONObject pc = promoObj.getJSONObject("PromotionConfiguration");
					try
					{
						EPIMLogger.getLogger("Json Promotion Object from JSONProperties :" + pc.toString());
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					EPIMLogger.getLogger("Value for PM from DB : " + pc.toString());
					if (pc != null || pc.length() != 0)
					{
						// The scalar settings are set before the array and the maps, so a later
						// missing key still leaves these five values on promObj.
						promObj.setValidationOptions(pc.getString("ValidationOptions"));
						promObj.setValidateInd(pc.getBoolean("ValidateInd"));
						promObj.setPromotionConfigEnabled(pc.getBoolean("PromotionConfigEnabled"));
						promObj.setRepositoryId(pc.getString("RepositoryId"));
						promObj.setRepositoryName(pc.getString("RepositoryName"));

						JSONArray linkObj = pc.getJSONArray("LinkRelationship");
						if (linkObj != null || linkObj.length() != 0)
						{
							for (int index = 0; index < linkObj.length(); index++)
							{
								// Null array entries are skipped; for example, ["a", null, "b"]
								// yields [a, b].
								if (!linkObj.isNull(index))
								{
									linkRelationship.add(linkObj.getString(index));
								}
							}
						}
						promObj.setLinkRelationship(linkRelationship);

						// The target maps are read before the source maps. A missing
						// "SrcUpdateStatus" therefore throws only after both target maps have been
						// set on promObj.
						JSONObject updateStatTar = pc.getJSONObject("TargetUpdateStatus");
						if (updateStatTar != null)
						{
							Iterator<String> iterator = updateStatTar.keys();
							while (iterator.hasNext())
							{
								String attrName = iterator.next();
								String attrVal = updateStatTar.getString(attrName);
								targetUpdateStatus.put(attrName, attrVal);

							}
							targetUpdateStatus.forEach((k, v) -> EPIMLogger.getLogger(k + ":" + v));
							promObj.setTargetUpdateStatus(targetUpdateStatus);
						}
						JSONObject updateAttrTar = pc.getJSONObject("TargetUpdateAttr");
						if (updateAttrTar != null)
						{
							Iterator<String> iterator = updateAttrTar.keys();
							while (iterator.hasNext())
							{
								String attrName = iterator.next();
								String attrVal = updateAttrTar.getString(attrName);
								targetUpdateAttr.put(attrName, attrVal);

							}
							targetUpdateAttr.forEach((k, v) -> EPIMLogger.getLogger(k + ":" + v));
							promObj.setTargetUpdateAttr(targetUpdateAttr);
						}

						JSONObject updateStatSrc = pc.getJSONObject("SrcUpdateStatus");
						if (updateStatSrc != null)
						{

							Iterator<String> iterator = updateStatSrc.keys();
							while (iterator.hasNext())
							{
								String attrName = iterator.next();
								String attrVal = updateStatSrc.getString(attrName);
								srcUpdateStatus.put(attrName, attrVal);
							}
							srcUpdateStatus.forEach((k, v) -> EPIMLogger.getLogger(k + ":" + v));
							promObj.setSrcUpdateStatus(srcUpdateStatus);
						}

						JSONObject updateAttrSrc = pc.getJSONObject("SrcUpdateAttr");
						if (updateAttrSrc != null)
						{
							Iterator<String> iterator = updateAttrSrc.keys();
							while (iterator.hasNext())
							{
								String attrName = iterator.next();
								String attrVal = updateAttrSrc.getString(attrName);
								srcUpdateAttr.put(attrName, attrVal);
							}
							srcUpdateAttr.forEach((k, v) -> EPIMLogger.getLogger(k + ":" + v));
							promObj.setSrcUpdateAttr(srcUpdateAttr);
						}
					}
					// Second pass, run whenever "PromotionConfiguration" exists: it replaces the
					// id keys of both attribute maps with attribute names.
					LinkedHashMap<String, String> srcUpdateAttrName = new LinkedHashMap<>();
					LinkedHashMap<String, String> targetUpdateAttrName = new LinkedHashMap<>();
					
					try 
					{
					for (Map.Entry<String, String> mapElement : promObj.getSrcUpdateAttr().entrySet()) 
					{
						// Each key must parse as a Long. A non-numeric key throws, and the empty
						// catch below leaves the affected map and every later one still keyed by
						// id.
						BformatAttr fa = fmtAttrManager.getFormatAttrObj(new Long(mapElement.getKey()));
						
						// An entry is kept only when the looked-up id, turned back into a string,
						// equals the key. For example, key "0123" parses to 123, and "123" differs
						// from "0123", so that entry is dropped. Two ids with the same name keep
						// only the later value.
						if(mapElement.getKey().equals(String.valueOf(fa.getFormatAttrId())))
						{
							srcUpdateAttrName.put(fa.getName(), mapElement.getValue());
						}
					}
					// Replaced before the target loop runs, so a failure in the target loop leaves
					// the source map converted and the target map keyed by id.
					promObj.setSrcUpdateAttr(srcUpdateAttrName);

					for (Map.Entry<String, String> mapElement : promObj.getTargetUpdateAttr().entrySet()) 
					{
						BformatAttr fa = fmtAttrManager.getFormatAttrObj(new Long(mapElement.getKey()));
						
						if(mapElement.getKey().equals(String.valueOf(fa.getFormatAttrId())))
						{
							targetUpdateAttrName.put(fa.getName(), mapElement.getValue());
						}
					}
					promObj.setTargetUpdateAttr(targetUpdateAttrName);
					}
					catch(Exception e)
					{
						
					}
				}
				else
				{
					// promObj is left unchanged when the top-level key is absent.
					EPIMLogger.getLogger("JsonProperties dont have PromotionConfiguration Object");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return;
	}

	/**
	 * Instance method; it appends to triggerConfigObj without clearing it. Each element needs all
	 * seven keys. The first element missing one throws, and the inner catch prints it, keeping the
	 * elements already added.
	 */
	public void readTriggerJsonProperty(String jsonStr, List<TriggerSettingsConfigObj> triggerConfigObj, Long masterRepositoryId) throws Exception
	{
		if (jsonStr != null && jsonStr.length() > 0)
		{
			try
			{
				JSONObject trigObj = new JSONObject(jsonStr);
				if (trigObj.has("triggerProperties"))
				{
					if(trigObj.getJSONArray("triggerProperties") != null)
					{
						JSONArray tr = trigObj.getJSONArray("triggerProperties");
						try
						{
							logger.info("Inside readTriggerJsonProperty() Trigger Properties - " + tr.toString() + " for masterRepositoryId = " + masterRepositoryId);
							if (tr != null || tr.length() != 0)
							{
								for (int i = 0; i < tr.length(); i++)
								{
									TriggerSettingsConfigObj tsco = new TriggerSettingsConfigObj();
	
									tsco.setTriggerEnabled(tr.getJSONObject(i).getBoolean("triggerEnabled"));
									tsco.setExternalDBSessionIndicator(tr.getJSONObject(i).getBoolean("externalDBSessionIndicator"));
									tsco.setExternalHandlerType(tr.getJSONObject(i).getString("externalHandlerType"));
									tsco.setExternalHandlerSync(tr.getJSONObject(i).getBoolean("externalHandlerSync"));
									tsco.setExternalHandlerClassName(tr.getJSONObject(i).getString("externalHandlerClassName"));
									tsco.setAllowExternalEventHandler(tr.getJSONObject(i).getBoolean("allowExternalEventHandler"));
									// The JSON key "allowExternalEventLinks" is the one
									// updateTriggerPropInJson writes, so the two methods
									// round-trip.
									tsco.setAllowExternalEventLink(tr.getJSONObject(i).getBoolean("allowExternalEventLinks"));
	
									triggerConfigObj.add(tsco);
								}
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				else
				{
					EPIMLogger.getLogger("JsonProperties dont have Trigger Properties Object for masterRepositoryId = " + masterRepositoryId);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parses the stored text and puts a newly built "PromotionConfiguration" into it. This
	 * replaces any existing one and keeps other top-level keys such as "triggerProperties". A null
	 * text starts from an empty object, while an empty string reaches new JSONObject(""), which
	 * throws out of this method.
	 */
	public static JSONObject updatePromotionPropInJson(String dbJsonProperties, PromotionConfigObj bObj)
	{
		JSONObject promoObj = new JSONObject();
		JSONObject po = new JSONObject();

		if (dbJsonProperties != null)
		{
			promoObj = new JSONObject(dbJsonProperties);
			po.put("PromotionConfigEnabled", bObj.getPromotionConfigEnabled());
			po.put("ValidationOptions", bObj.getValidationOptions());
			po.put("ValidateInd", bObj.getValidateInd());
			// org.json put turns the list into a JSONArray and each map into a JSONObject. If bObj
			// came from readPromotionJsonProperty, its attribute maps are keyed by names, and
			// those names are what get written.
			po.put("LinkRelationship", bObj.getLinkRelationship());
			po.put("RepositoryId", bObj.getRepositoryId());
			po.put("RepositoryName", bObj.getRepositoryName());
			po.put("SrcUpdateStatus", bObj.getSrcUpdateStatus());
			po.put("SrcUpdateAttr", bObj.getSrcUpdateAttr());
			po.put("TargetUpdateStatus", bObj.getTargetUpdateStatus());
			po.put("TargetUpdateAttr", bObj.getTargetUpdateAttr());

			promoObj.put("PromotionConfiguration", po);
		}
		else
		{
			po.put("PromotionConfigEnabled", bObj.getPromotionConfigEnabled());
			po.put("ValidationOptions", bObj.getValidationOptions());
			po.put("ValidateInd", bObj.getValidateInd());
			po.put("LinkRelationship", bObj.getLinkRelationship());
			po.put("RepositoryId", bObj.getRepositoryId());
			po.put("RepositoryName", bObj.getRepositoryName());
			po.put("SrcUpdateStatus", bObj.getSrcUpdateStatus());
			po.put("SrcUpdateAttr", bObj.getSrcUpdateAttr());
			po.put("TargetUpdateStatus", bObj.getTargetUpdateStatus());
			po.put("TargetUpdateAttr", bObj.getTargetUpdateAttr());

			promoObj.put("PromotionConfiguration", po);
		}

		return promoObj;
	}

	/**
	 * Replaces the whole "triggerProperties" array with a one-element array built from bObj, so
	 * any other stored elements are dropped. Other top-level keys are kept, and a null or empty
	 * text starts from an empty object.
	 */
	public static JSONObject updateTriggerPropInJson(String dbJsonProperties, TriggerSettingsConfigObj bObj)
	{
		JSONObject triggerObj = null;
		JSONObject jsonObj = new JSONObject();
		JSONArray jsonArray = new JSONArray();

		if (dbJsonProperties != null && !dbJsonProperties.isEmpty())
		{
			triggerObj = new JSONObject(dbJsonProperties);
		}
		else
		{
			triggerObj = new JSONObject();
		}

		jsonObj.put("triggerEnabled", bObj.isTriggerEnabled());
		jsonObj.put("externalDBSessionIndicator", bObj.isExternalDBSessionIndicator());
		jsonObj.put("externalHandlerType", bObj.getExternalHandlerType());
		jsonObj.put("externalHandlerSync", bObj.isExternalHandlerSync());
		jsonObj.put("externalHandlerClassName", bObj.getExternalHandlerClassName());
		jsonObj.put("allowExternalEventHandler", bObj.getAllowExternalEventHandler());
		jsonObj.put("allowExternalEventLinks", bObj.getAllowExternalEventLink());
		jsonArray.put(jsonObj);
		
		triggerObj.put("triggerProperties", jsonArray);

		return triggerObj;
	}
}
