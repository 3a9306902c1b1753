package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.util.DateUtility;
import com.google.gson.Gson;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CatalogPublishXmlDemandWare {
	private String damAssetUrlPath =null;
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");

	private static final SimpleDateFormat outputDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	/**
	 * Writes one productVideo custom attribute holding a JSON object per video slot. Any exception
	 * is printed and the attribute is not written.
	 */
	private void printVideo(ProductElement prodElem) {
		try {
			// The four lists are parallel and indexed by position. A list that is missing or
			// shorter than maxList contributes "" for the remaining positions.
			int maxList = prodElem.getMaxVideoListSize();
			List<String> videoIdList = (List<String>)prodElem.getVideoList().get("productVideo.videoID");
			List<String> videoTaglineList = (List<String>)prodElem.getVideoList().get("productVideo.videoTagline");
			List<String> videoHeadlineList = (List<String>)prodElem.getVideoList().get("productVideo.videoHeadline");
			List<String> videoThumbnailList = (List<String>)prodElem.getVideoList().get("productVideo.videoThumbnail");
			String videoCustomOutput = "";
			for (int i=0; i < maxList; i++){
				String videoId = "";
				if (videoIdList != null && i < videoIdList.size()){
					videoId = videoIdList.get(i);
					// "NA" in any letter case counts as no value, the same as null.
					if (videoId == null || videoId.equalsIgnoreCase("NA"))
						videoId = "";
				}
				String videoTagline = "";
				if (videoTaglineList != null && i < videoTaglineList.size()){
					videoTagline = videoTaglineList.get(i);
					if (videoTagline == null || videoTagline.equalsIgnoreCase("NA"))
						videoTagline = "";
				}
				String videoHeadline = "";
				if (videoHeadlineList != null && i < videoHeadlineList.size()){
					videoHeadline = videoHeadlineList.get(i);
					if (videoHeadline == null || videoHeadline.equalsIgnoreCase("NA"))
						videoHeadline = "";
				}
				String videoThumbnail = "";
				if (videoThumbnailList != null && i < videoThumbnailList.size()){
					videoThumbnail = videoThumbnailList.get(i);
					if (videoThumbnail == null || videoThumbnail.equalsIgnoreCase("NA"))
						videoThumbnail = "";
				}
				// A position is emitted only if at least one of its four fields is non-empty. A
				// slot that is all blank or "NA" is skipped without leaving a gap.
				if (videoId.length() > 0 || videoTagline.length() > 0 || videoHeadline.length() > 0 || videoThumbnail.length() > 0){
					videoCustomOutput += "<value>";
					// LinkedHashMap keeps the JSON keys in insertion order: videoID, videoTagline,
					// videoHeadline, videoThumbnail.
					Map<String, String> data = new LinkedHashMap<>();
					data.put("videoID",videoId);
					data.put("videoTagline",videoTagline);
					data.put("videoHeadline", videoHeadline);
					data.put("videoThumbnail", videoThumbnail);
					Gson gson = new Gson();
					String json = gson.toJson(data);
					videoCustomOutput += json.toString();
					videoCustomOutput += "</value>";
				}
			}
			// The wrapper element is written only when at least one video produced a value.
			if (videoCustomOutput != null && videoCustomOutput.length() > 0){
				writeXmlProd("<custom-attribute attribute-id=\"productVideo\">" + videoCustomOutput + "</custom-attribute>");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Writes the product-support custom attribute, one JSON object per document, in the order
	 * returned by getSortedDocuments. A null or empty document list writes nothing.
	 */
	private void printDocList(ProductElement prodElem) {
		if (prodElem.getProductDocList() != null &&
		prodElem.getProductDocList().size() > 0){
			try {
				List<String[]> docList = getSortedDocuments(prodElem.getProductDocList());
				String docCustomOutput = "";
				for (String[] doc : docList){
					docCustomOutput += "<value>";
					Map<String, String> data = new LinkedHashMap<>();
					// Each entry holds the relative path at index 0 and the title at index 1.
					data.put("download_title", doc[1]);
					// Backslashes become forward slashes, so "docs\manuals\a.pdf" is written as
					// damAssetUrlPath + "/docs/manuals/a.pdf".
					String docPath = damAssetUrlPath + "/" + doc[0].replace('\\', '/');
					data.put("path",docPath);
					Gson gson = new Gson();
					String json = gson.toJson(data);
					docCustomOutput += json.toString();
					docCustomOutput += "</value>";
				}
				if (docCustomOutput != null && docCustomOutput.length() > 0){
					writeXmlProd("<custom-attribute attribute-id=\"product-support\">" + docCustomOutput + "</custom-attribute>");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Collects up to two MSRP, MAP and consumer prices for one item, plus an optional product id
	 * and currency. Then it writes a price-table for each usable slot. Slot 1 and slot 2 are
	 * independent, so either may appear alone.
	 */
	private void outputPriceData(PubRepLinkrelNode node, PubSpecObj pubSpecObj, CustomRepositoryItem item,
			ProductElement prodElem) throws Exception {

		String priceAmountMSRP1  = null;
		float priceAmountMSRP1f = 0.0f;
		String priceOnlineFromMSRP1  = null;
		String priceAmountMSRP2   = null;
		float priceAmountMSRP2f = 0.0f;
		String priceOnlineFromMSRP2  = null;

		String priceAmountMAP1  = null;
		float priceAmountMAP1f = 0.0f;
		String priceOnlineFromMAP1  = null;
		String priceAmountMAP2   = null;
		float priceAmountMAP2f = 0.0f;
		String priceOnlineFromMAP2  = null;

		String priceAmountConsumer1  = null;
		float priceAmountConsumer1f = 0.0f;
		String priceOnlineFromConsumer1  = null;
		String priceAmountConsumer2  = null;
		float priceAmountConsumer2f = 0.0f;
		String priceOnlineFromConsumer2  = null;

		String priceProductId = null;
		String priceCurrency = null;

		// Iterate through pub xml attributes to determine which attrs
		// identifiers have been fetched.
		Iterator<Long> iter = node.getPubXmlAttrHash().keySet().iterator();
		// Each attribute is matched by its column alias. If two attributes share an alias, the
		// later one in iteration order overwrites the earlier one, but only when its value is
		// non-empty.
		while (iter.hasNext()) {
			// Get attrFName
			Long xmlAttrId = (Long) iter.next();
			String attrFName = (String) node.getPubXmlAttrFNameHash().get(xmlAttrId);

			BpubXmlAttr xmlAttr = (BpubXmlAttr)node.getPubXmlAttrHash().get(xmlAttrId);
			String alias = xmlAttr.getColumnAlias();
			// ColumnAlias
			if (alias != null) {
				if (alias.equals("price.amount.MSRP.1")) {
					// Get the Custom format value
					CustomFormatAttrValue cfav = null;
					if (item != null && item.getItemMap() != null) {
						cfav = (CustomFormatAttrValue) item.getItemMap().get(attrFName);
					}
					// An empty or absent value leaves the slot null. A value that fails float
					// parsing keeps the string but leaves the float at 0, which later suppresses
					// output.
					if (cfav != null && cfav.getValue() != null && cfav.getValue().length() != 0) {
						priceAmountMSRP1 = cfav.getValue();
						try {
							priceAmountMSRP1f = Float.parseFloat(priceAmountMSRP1);
						} catch (Exception e) {
						}
					}
				} else if (alias.equals("price.online-from.MSRP.1")) {
					// Get the Custom format value
					CustomFormatAttrValue cfav = null;
					if (item != null && item.getItemMap() != null) {
						cfav = (CustomFormatAttrValue) item.getItemMap().get(attrFName);
					}
					if (cfav != null && cfav.getValue() != null && cfav.getValue().length() != 0) {
						priceOnlineFromMSRP1 = cfav.getValue();
					}
				} else if (alias.equals("price.amount.MSRP.2")) {
					// Get the Custom format value
					CustomFormatAttrValue cfav = null;
					if (item != null && item.getItemMap() != null) {
						cfav = (CustomFormatAttrValue) item.getItemMap().get(attrFName);
					}
					if (cfav != null && cfav.getValue() != null && cfav.getValue().length() != 0) {
						priceAmountMSRP2 = cfav.getValue();
						try {
							priceAmountMSRP2f = Float.parseFloat(priceAmountMSRP2);
						} catch (Exception e) {
						}
					}
				} else if (alias.equals("price.online-from.MSRP.2")) {
					// Get the Custom format value
					CustomFormatAttrValue cfav = null;
					if (item != null && item.getItemMap() != null) {
						cfav = (CustomFormatAttrValue) item.getItemMap().get(attrFName);
					}
					if (cfav != null && cfav.getValue() != null && cfav.getValue().length() != 0) {
						priceOnlineFromMSRP2 = cfav.getValue();
					}
				} else if (alias.equals("price.amount.MAP.1")) {
					// Get the Custom format value
					CustomFormatAttrValue cfav = null;
					if (item != null && item.getItemMap() != null) {
						cfav = (CustomFormatAttrValue) item.getItemMap().get(attrFName);
					}
					if (cfav != null && cfav.getValue() != null && cfav.getValue().length() != 0) {
						priceAmountMAP1 = cfav.getValue();
						try {
							priceAmountMAP1f = Float.parseFloat(priceAmountMAP1);
						} catch (Exception e) {
						}
					}
				} else if (alias.equals("price.online-from.MAP.1")) {
					// Get the Custom format value
					CustomFormatAttrValue cfav = null;
					if (item != null && item.getItemMap() != null) {
						cfav = (CustomFormatAttrValue) item.getItemMap().get(attrFName);
					}
					if (cfav != null && cfav.getValue() != null && cfav.getValue().length() != 0) {
						priceOnlineFromMAP1 = cfav.getValue();
					}
				} else if (alias.equals("price.amount.MAP.2")) {
					// Get the Custom format value
					CustomFormatAttrValue cfav = null;
					if (item != null && item.getItemMap() != null) {
						cfav = (CustomFormatAttrValue) item.getItemMap().get(attrFName);
					}
					if (cfav != null && cfav.getValue() != null && cfav.getValue().length() != 0) {
						priceAmountMAP2 = cfav.getValue();
						try {
							priceAmountMAP2f = Float.parseFloat(priceAmountMAP2);
						} catch (Exception e) {
						}
					}
				} else if (alias.equals("price.online-from.MAP.2")) {
					// Get the Custom format value
					CustomFormatAttrValue cfav = null;
					if (item != null && item.getItemMap() != null) {
						cfav = (CustomFormatAttrValue) item.getItemMap().get(attrFName);
					}
					if (cfav != null && cfav.getValue() != null && cfav.getValue().length() != 0) {
						priceOnlineFromMAP2 = cfav.getValue();
					}
				} else if (alias.equals("price.amount.consumer") || alias.equals("price.amount.consumer.1")) {
					// Get the Custom format value
					CustomFormatAttrValue cfav = null;
					if (item != null && item.getItemMap() != null) {
						cfav = (CustomFormatAttrValue) item.getItemMap().get(attrFName);
					}
					if (cfav != null && cfav.getValue() != null && cfav.getValue().length() != 0) {
						priceAmountConsumer1 = cfav.getValue();
						try {
							priceAmountConsumer1f = Float.parseFloat(priceAmountConsumer1);
						} catch (Exception e) {
						}
					}
				} else if (alias.equals("price.online-from.consumer") || alias.equals("price.online-from.consumer.1")) {
					// Get the Custom format value
					CustomFormatAttrValue cfav = null;
					if (item != null && item.getItemMap() != null) {
						cfav = (CustomFormatAttrValue) item.getItemMap().get(attrFName);
					}
					if (cfav != null && cfav.getValue() != null && cfav.getValue().length() != 0) {
						priceOnlineFromConsumer1 = cfav.getValue();
					}
				} else if (alias.equals("price.amount.consumer.2")) {
					// Get the Custom format value
					CustomFormatAttrValue cfav = null;
					if (item != null && item.getItemMap() != null) {
						cfav = (CustomFormatAttrValue) item.getItemMap().get(attrFName);
					}
					if (cfav != null && cfav.getValue() != null && cfav.getValue().length() != 0) {
						priceAmountConsumer2 = cfav.getValue();
						try {
							priceAmountConsumer2f = Float.parseFloat(priceAmountConsumer2);
						} catch (Exception e) {
						}
					}
				} else if (alias.equals("price.online-from.consumer.2")) {
					// Get the Custom format value
					CustomFormatAttrValue cfav = null;
					if (item != null && item.getItemMap() != null) {
						cfav = (CustomFormatAttrValue) item.getItemMap().get(attrFName);
					}
					if (cfav != null && cfav.getValue() != null && cfav.getValue().length() != 0) {
						priceOnlineFromConsumer2 = cfav.getValue();
					}
				} else if (alias.equals("price.product-id")) {
					// Get the Custom format value
					CustomFormatAttrValue cfav = null;
					if (item != null && item.getItemMap() != null) {
						cfav = (CustomFormatAttrValue) item.getItemMap().get(attrFName);
					}
					if (cfav != null && cfav.getValue() != null && cfav.getValue().length() != 0) {
						priceProductId = cfav.getValue();
					}
				} else if (alias.equals("price.currency")) {
					// Get the Custom format value
					CustomFormatAttrValue cfav = null;
					if (item != null && item.getItemMap() != null) {
						cfav = (CustomFormatAttrValue) item.getItemMap().get(attrFName);
					}
					if (cfav != null && cfav.getValue() != null && cfav.getValue().length() != 0) {
						priceCurrency = cfav.getValue();
					}
				}
			}
		}

		// Without an explicit price.product-id the element's own id is used, so the check below
		// passes.
		if (priceProductId == null) {
			priceProductId = prodElem.getProductId();
		}

		// Nothing is written unless the price row belongs to this product. An explicit
		// price.product-id that differs from the element's id only logs an error.
		if (priceProductId != null && priceProductId.equals(prodElem.getProductId())) {
			// A missing or empty currency counts as USD. Any other currency skips all three price
			// groups.
			if (priceCurrency == null || priceCurrency.length() == 0) {
				priceCurrency = "USD";
			}

			if (priceCurrency.equals("USD")) {
				boolean wrote = false;
				// A price table is written only when its amount parses to a number above zero and
				// an online-from value exists. An amount of "0", a negative one, or text such as
				// "abc" (which leaves the float at 0) suppresses the whole table.
				if (priceAmountMSRP1f > 0 && priceOnlineFromMSRP1 != null) {
					this.writeXmlPrice("<price-table product-id=\"" + makeId(priceProductId) + "\">");
					Date dateVal = DateUtility.stringToDateFromValidFormatsInConfig(priceOnlineFromMSRP1);
					// If the online-from text cannot be parsed, the table is still written, just
					// without an online-from element.
					if (dateVal != null) {
						this.writeXmlPrice("<online-from>" + outputDateFormat.format(dateVal) + "</online-from>");
					}
					// The amount is written as the original string, not the parsed float, so
					// "19.90" stays "19.90" rather than becoming "19.9".
					this.writeXmlPrice("<amount quantity=\"1\">" + priceAmountMSRP1 + "</amount>");
					this.writeXmlPrice("</price-table>");
					wrote = true;
				}
				if (priceAmountMSRP2f > 0 && priceOnlineFromMSRP2 != null) {
					this.writeXmlPrice("<price-table product-id=\"" + makeId(priceProductId) + "\">");
					Date dateVal = DateUtility.stringToDateFromValidFormatsInConfig(priceOnlineFromMSRP2);
					if (dateVal != null) {
						this.writeXmlPrice("<online-from>" + outputDateFormat.format(dateVal) + "</online-from>");
					}
					this.writeXmlPrice("<amount quantity=\"1\">" + priceAmountMSRP2 + "</amount>");
					this.writeXmlPrice("</price-table>");
					wrote = true;
				}
				// The line terminator follows a group only if at least one of its tables was
				// written. MacRoman output gets a bare carriage return, every other encoding gets
				// CRLF.
				if (wrote) {
					if ("MacRoman".equals(pubSpecObj.getOutputEncoding())) {
						this.writeXmlPrice("\r");
					} else {
						this.writeXmlPrice("\r\n");
					}
				}

				// The flag is reset so each group (MSRP, MAP, consumer) decides its own
				// terminator. Each group goes to its own writer.
				wrote = false;
				if (priceAmountMAP1f > 0 && priceOnlineFromMAP1 != null) {
					this.writeXmlMapPrice("<price-table product-id=\"" + makeId(priceProductId) + "\">");
					Date dateVal = DateUtility.stringToDateFromValidFormatsInConfig(priceOnlineFromMAP1);
					if (dateVal != null) {
						this.writeXmlMapPrice("<online-from>" + outputDateFormat.format(dateVal) + "</online-from>");
					}
					this.writeXmlMapPrice("<amount quantity=\"1\">" + priceAmountMAP1 + "</amount>");
					this.writeXmlMapPrice("</price-table>");
					wrote = true;
				}
				if (priceAmountMAP2f > 0 && priceOnlineFromMAP2 != null) {
					this.writeXmlMapPrice("<price-table product-id=\"" + makeId(priceProductId) + "\">");
					Date dateVal = DateUtility.stringToDateFromValidFormatsInConfig(priceOnlineFromMAP2);
					if (dateVal != null) {
						this.writeXmlMapPrice("<online-from>" + outputDateFormat.format(dateVal) + "</online-from>");
					}
					this.writeXmlMapPrice("<amount quantity=\"1\">" + priceAmountMAP2 + "</amount>");
					this.writeXmlMapPrice("</price-table>");
					wrote = true;
				}
				if (wrote) {
					if ("MacRoman".equals(pubSpecObj.getOutputEncoding())) {
						this.writeXmlMapPrice("\r");
					} else {
						this.writeXmlMapPrice("\r\n");
					}
				}

				wrote = false;
				if (priceAmountConsumer1f > 0 && priceOnlineFromConsumer1 != null) {
					this.writeXmlConsumerPrice("<price-table product-id=\"" + makeId(priceProductId) + "\">");
					Date dateVal = DateUtility.stringToDateFromValidFormatsInConfig(priceOnlineFromConsumer1);
					if (dateVal != null) {
						this.writeXmlConsumerPrice("<online-from>" + outputDateFormat.format(dateVal) + "</online-from>");
					}
					this.writeXmlConsumerPrice("<amount quantity=\"1\">" + priceAmountConsumer1 + "</amount>");
					this.writeXmlConsumerPrice("</price-table>");
					wrote = true;
				}
				if (priceAmountConsumer2f > 0 && priceOnlineFromConsumer2 != null) {
					this.writeXmlConsumerPrice("<price-table product-id=\"" + makeId(priceProductId) + "\">");
					Date dateVal = DateUtility.stringToDateFromValidFormatsInConfig(priceOnlineFromConsumer2);
					if (dateVal != null) {
						this.writeXmlConsumerPrice("<online-from>" + outputDateFormat.format(dateVal) + "</online-from>");
					}
					this.writeXmlConsumerPrice("<amount quantity=\"1\">" + priceAmountConsumer2 + "</amount>");
					this.writeXmlConsumerPrice("</price-table>");
					wrote = true;
				}
				if (wrote) {
					if ("MacRoman".equals(pubSpecObj.getOutputEncoding())) {
						this.writeXmlConsumerPrice("\r");
					} else {
						this.writeXmlConsumerPrice("\r\n");
					}
				}

			}

		} else {
			logger.severe("mismacth of product ids");

		}
	}

	/**
	 * Records at most one relationship per item. Both aliases are matched without regard to case,
	 * and the old and recommendation-style names are treated alike.
	 */
	private static void outputRelationshipData(PubRepLinkrelNode node, PubSpecObj pubSpecObj, CustomRepositoryItem item,
			ProductElement prodElem) throws Exception {
		String relatedProductId = null;
		String relatedType = null;
		// Iterate through pub xml attributes to determine which attrs
		// identifiers have been fetched.
		Iterator<Long> iter = node.getPubXmlAttrHash().keySet().iterator();
		while (iter.hasNext()) {
			// Get attrFName
			Long xmlAttrId = (Long) iter.next();
			String attrFName = (String) node.getPubXmlAttrFNameHash().get(xmlAttrId);

			BpubXmlAttr xmlAttr = (BpubXmlAttr)node.getPubXmlAttrHash().get(xmlAttrId);
			// ColumnAlias
			String alias = xmlAttr.getColumnAlias();
			if (alias != null) {
				if (alias.equalsIgnoreCase("Relationships_RelatedProductNo") || alias.equalsIgnoreCase("recommendation.product-id")) {
					// Get the Custom format value
					CustomFormatAttrValue cfav = null;
					if (item != null && item.getItemMap() != null) {
						cfav = (CustomFormatAttrValue) item.getItemMap().get(attrFName);
					}
					// Later non-empty values overwrite earlier ones, and empty values never clear
					// a found one.
					if (cfav != null) {
						if (cfav.getValue() != null && cfav.getValue().length() != 0) {
							relatedProductId = cfav.getValue();
						}
					}

				} else if (alias.equalsIgnoreCase("Relationships_RelationType") || alias.equalsIgnoreCase("recommendation.type")) {
					// Get the Custom format value
					CustomFormatAttrValue cfav = null;
					if (item != null && item.getItemMap() != null) {
						cfav = (CustomFormatAttrValue) item.getItemMap().get(attrFName);
					}
					if (cfav != null) {
						if (cfav.getValue() != null && cfav.getValue().length() != 0) {
							relatedType = cfav.getValue();
						}
					}
				}
			}
		}

		// The relationship is set only when a related product id was found. The type may still be
		// null.
		if (relatedProductId != null && relatedProductId.length() > 0) {
			prodElem.setRelationships(relatedProductId, relatedType);
		}
	}


}
