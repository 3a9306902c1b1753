package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.StringUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Writes one product record as XML. Variation data comes from variantObjHash, and recommendations
 * go to a separate output through writeXmlRecommendation.
 */
public class CatalogPublishXmlDemandWare {

	/**
	 * Keyed by product number. It is looked up both for the record being written and for
	 * relationship targets.
	 */
	HashMap<String, VariantObj> variantObjHash = new HashMap<String, VariantObj>();

	/**
	 * Maps a relationship target key to the id of its single item. It is only consulted when that
	 * target's VariantObj holds one item or fewer.
	 */
	HashMap<String, String> relationshipProdToSingleItemMap = new HashMap<String, String>();
	private static final SimpleDateFormat outputDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	/**
	 * One value of a variation attribute: its code, its display text per language, and a sequence
	 * number.
	 */
	private class VaraintValueObj {

		// ---- Private Fields ----
		private String code = null;
		private HashMap<String, String> langMap = null;
		private Long seqeunce = null;

		public VaraintValueObj(String code, HashMap<String, String> langMap, Long seqeunce) {
			this.code = code;
			this.langMap = langMap;
			this.seqeunce = seqeunce;

		}

		public String getCode() {
			return code;
		}

		public HashMap<String, String> getLangMap() {
			return langMap;
		}

		public Long getSeqeunce() {
			return seqeunce;
		}

	}

	/**
	 * Images for one variant combination. The attribute-to-value pairs, when set, become
	 * <variation> filters. imageList is created here, so it is never null when taken from this
	 * class.
	 */
	private class VaraintValImg {

		// ---- Private Fields ----
		private LinkedHashMap<String, String> variantValue = null;
		private LinkedHashMap<String, Integer> imageList = new LinkedHashMap<String, Integer>();

		public VaraintValImg() {

		}

		public LinkedHashMap<String, String> getVariantValue() {
			return variantValue;
		}

		public void setVariantValue(LinkedHashMap<String, String> variantValue) {
			this.variantValue = variantValue;
		}

		public LinkedHashMap<String, Integer> getImageList() {
			return imageList;
		}

	}

	/**
	 * Writes one <product> element. isProd is true for the master product and false for an item.
	 * When the item's product number is in variantObjHash, its parent element (productElem)
	 * supplies fallback values for most fields.
	 */
	private void outputSkuData(ProductElement prodElem, PubSpecObj pubSpecObj, boolean isProd) throws Exception {
		ProductElement productElem = null;
		VariantObj varObj = variantObjHash.get(prodElem.getProductNo());
		if (varObj != null) {
			productElem = varObj.getProdElm();
		}
		// Computed once and reused as source-id on every recommendation this record emits.
		String product_id = makeId(prodElem.getProductId());

		writeXmlProd("<product product-id=\"" + makeId(prodElem.getProductId()) + "\">");

		if (!isProd) {
			writeXmlProd("<ean/>");
			writeXmlProd("<upc>" + StringUtils.forXMLElementVal(prodElem.getUpc()) + "</upc>");
			writeXmlProd("<unit>" + StringUtils.forXMLElementVal(prodElem.getUnit()) + "</unit>");
		}
		// Order quantities are fixed at 1 for every record.
		writeXmlProd("<min-order-quantity>1</min-order-quantity>");
		writeXmlProd("<step-quantity>1</step-quantity>");

		if (isProd) {
			writeMultiLangElem("display-name", prodElem.getDisplayName(), true);
			writeMultiLangElem("short-description", prodElem.getShortDescription(), true);
			writeMultiLangElem("long-description", prodElem.getLongDescription(), true);
		} else {
			if (prodElem.isMainItem() && (!prodElem.isHasVariants())) {
				HashMap<String, String> val = prodElem.getDisplayName();

				// The whole parent map replaces the item's map only when the item has no non-empty
				// "default" entry. Any other languages the item had are then not written.
				if ((val == null || val.get("default") == null || val.get("default").equals("")) && productElem != null) {
					val = productElem.getDisplayName();
				}
				writeMultiLangElem("display-name", val, true);

				val = prodElem.getShortDescription();

				if ((val == null || val.get("default") == null || val.get("default").equals("")) && productElem != null) {
					val = productElem.getShortDescription();
				}
				writeMultiLangElem("short-description", val, true);

				val = prodElem.getLongDescription();

				if ((val == null || val.get("default") == null || val.get("default").equals("")) && productElem != null) {
					val = productElem.getLongDescription();
				}
				writeMultiLangElem("long-description", val, true);
			} else {
				HashMap<String, String> val = prodElem.getDisplayName();

				if ((val == null || val.get("default") == null || val.get("default").equals("")) && productElem != null) {
					val = productElem.getDisplayName();
				}
				writeMultiLangElem("display-name", val, true);

				val = prodElem.getShortDescription();

				if ((val == null || val.get("default") == null || val.get("default").equals("")) && productElem != null) {
					val = productElem.getShortDescription();
				}
				writeMultiLangElem("short-description", val, true);

				val = prodElem.getLongDescription();

				if ((val == null || val.get("default") == null || val.get("default").equals("")) && productElem != null) {
					val = productElem.getLongDescription();
				}
				writeMultiLangElem("long-description", val, true);
			}
		}

		// The same online flag also feeds the searchable, searchable-if-unavailable and sitemap
		// flags below.
		writeXmlProd("<online-flag>" + prodElem.getOnlineFlag() + "</online-flag>");

		if (prodElem.getOnlineFrom() != null) {
			writeXmlProd("<online-from>" + outputDateFormat.format(prodElem.getOnlineFrom()) + "</online-from>");
		}

		if (prodElem.getOnlineTo() != null) {
			writeXmlProd("<online-to>" + outputDateFormat.format(prodElem.getOnlineTo()) + "</online-to>");
		}

		writeXmlProd("<searchable-flag>" + prodElem.getOnlineFlag() + "</searchable-flag>");
		writeXmlProd("<searchable-if-unavailable-flag>" + prodElem.getOnlineFlag() + "</searchable-if-unavailable-flag>");

		// A main item without variants writes only the images stored under the "GLOBAL" variant
		// key of each view type.
		if (prodElem.isMainItem() && (!prodElem.isHasVariants()) && prodElem.getImages() != null && prodElem.getImages().size() > 0) {
			writeXmlProd("<images>");

			for (String viewType : prodElem.getImages().getKeyList()) {
				OrderedHashMap<String, VaraintValImg> imageListByVariant = prodElem.getImages().get(viewType);

				if (imageListByVariant != null) {

					for (String variantAttr : imageListByVariant.getKeyList()) {

						if (variantAttr != null && variantAttr.equals("GLOBAL")) {

							VaraintValImg imageList = imageListByVariant.get(variantAttr);

							if (imageList != null && imageList.getImageList() != null && imageList.getImageList().size() > 0) {
								writeXmlProd("<image-group view-type=\"" + StringUtils.forXMLElementVal(viewType) + "\">");

								ArrayList<String> imagesList = getSortedImages(imageList.getImageList());
								for (String img : imagesList) {
									try {
										// Paths are written with forward slashes whatever
										// separator they were stored with.
										img = img.replace('\\', '/');
									} catch (Exception e) {
									}

									writeXmlProd("<image path=\"" + StringUtils.forXMLElementVal(img) + "\"/>");
								}

								writeXmlProd("</image-group>");
							}

						}

					}
				}
			}

			writeXmlProd("</images>");
		}

		// A main item with variants writes one image group per context and variant combination,
		// each filtered by that combination's non-empty attribute values.
		if (prodElem.isMainItem() && (prodElem.isHasVariants()) && prodElem.getProductImageList() != null && prodElem.getProductImageList().size() > 0) {

			writeXmlProd("<images>");

			for (OrderedHashMap<String, OrderedHashMap<String, VaraintValImg>> imgagesList : prodElem.getProductImageList()) {

				for (String context : imgagesList.getKeyList()) {
					OrderedHashMap<String, VaraintValImg> imageListByVariant = imgagesList.get(context);

					if (imageListByVariant != null) {

						for (String variantAttr : imageListByVariant.getKeyList()) {

							VaraintValImg imageList = imageListByVariant.get(variantAttr);

							if (imageList != null && imageList.getImageList() != null && imageList.getImageList().size() > 0) {

								// The group is buffered because the number of non-empty variation
								// values must be known before anything is written.
								StringBuffer multiImage = new StringBuffer();
								int multiImageCount = 0;

								multiImage.append("<image-group view-type=\"" + StringUtils.forXMLElementVal(context) + "\">");

								if (imageList.getVariantValue() != null && imageList.getVariantValue().size() > 0) {

									for (Map.Entry<String, String> entryVariantValue : imageList.getVariantValue().entrySet()) {
										String variantAttrName = entryVariantValue.getKey();

										if (variantAttrName != null && variantAttrName.length() > 0) {
											String variantAttrVal = entryVariantValue.getValue();

											if (variantAttrVal != null && variantAttrVal.length() > 0) {

												multiImageCount++;
												multiImage.append("<variation attribute-id=\"" + makeId("var-" + variantAttrName) + "\" value=\""
														+ StringUtils.forXMLAttributeVal(variantAttrVal) + "\"/>");
											}

										}

									}

								}

								ArrayList<String> imagesList = getSortedImages(imageList.getImageList());

								for (String img : imagesList) {

									try {
										img = img.replace('\\', '/');
									} catch (Exception e) {
									}

									multiImage.append("<image path=\"" + StringUtils.forXMLElementVal(img) + "\"/>");

								}

								multiImage.append("</image-group>");

								// with several variation values, a group keyed by the first value is written before the full group
								if (multiImageCount > 1) {
									writeXmlProd("<image-group view-type=\"" + StringUtils.forXMLElementVal(context) + "\">");

									if (imageList.getVariantValue() != null && imageList.getVariantValue().size() > 0) {

										for (Map.Entry<String, String> entryVariantValue : imageList.getVariantValue().entrySet()) {
											String variantAttrName = entryVariantValue.getKey();

											if (variantAttrName != null && variantAttrName.length() > 0) {
												String variantAttrVal = entryVariantValue.getValue();

												if (variantAttrVal != null && variantAttrVal.length() > 0) {

													writeXmlProd("<variation attribute-id=\"" + makeId("var-" + variantAttrName) + "\" value=\""
															+ StringUtils.forXMLAttributeVal(variantAttrVal) + "\"/>");

													// Only the first non-empty value goes into this
													// extra group.
													break; // one variant
												}

											}

										}

									}

									ArrayList<String> imagesList1 = getSortedImages(imageList.getImageList());
									for (String img : imagesList1) {
										try {
											img = img.replace('\\', '/');
										} catch (Exception e) {
										}

										writeXmlProd("<image path=\"" + StringUtils.forXMLElementVal(img) + "\"/>");
									}

									writeXmlProd("</image-group>");
								}

								writeXmlProd(multiImage.toString());

								multiImage = new StringBuffer();
							}

						}
					}
				}

			}

			writeXmlProd("</images>");
		}
		// The tax class is fixed for every record.
		writeXmlProd("<tax-class-id>standard</tax-class-id>");

		// Brand is written for masters and for main items without variants. The parent's brand is
		// used only when the item's brand is null; an empty string is kept.
		if (isProd || (prodElem.isMainItem() && (!prodElem.isHasVariants()))) {
			String val = prodElem.getBrand();

			if (val == null && productElem != null) {
				val = productElem.getBrand();
			}
			writeXmlProd("<brand>" + StringUtils.forXMLElementVal(val) + "</brand>");
		}

		if (!isProd) {
			writeXmlProd("<manufacturer-sku>" + StringUtils.forXMLElementVal(prodElem.getProductId()) + "</manufacturer-sku>");
		}
		String searchRank = prodElem.getSearchRank();

		// As with brand, the fallback applies only on null. The element is omitted when the
		// resulting rank is empty.
		if (searchRank == null && productElem != null) {
			searchRank = productElem.getSearchRank();
		}

		if (searchRank != null && searchRank.length() > 0) {
			writeXmlProd("<search-rank>" + StringUtils.forXMLElementVal(searchRank) + "</search-rank>");
		}

		// The concatenation never gives null or an empty string, so this element is always
		// written.
		String siteMapFlag = prodElem.getOnlineFlag() + "";

		if (siteMapFlag != null && siteMapFlag.length() > 0) {
			writeXmlProd("<sitemap-included-flag>" +  siteMapFlag + "</sitemap-included-flag>");
		}

		String pageTitle = prodElem.getPageAttributeTitle();
		String pageDesc = prodElem.getPageAttributeDescription();

		String pageUrl = prodElem.getPageAttributeURL();

		String brandName = prodElem.getBrand();

		// Page attribute precedence differs by record kind. The cases follow.
		if (!isProd) {

			if (prodElem.isMainItem() && (!prodElem.isHasVariants())) {

				// For a main item without variants, the parent's title, description and URL are
				// taken first and the item's own values are the fallback. This is the reverse of
				// the other fields.
				if (productElem != null) {
					pageTitle = productElem.getPageAttributeTitle();
					pageDesc = productElem.getPageAttributeDescription();

					pageUrl = productElem.getPageAttributeURL();
					brandName = productElem.getBrand();

					if (pageTitle == null || pageTitle.length() == 0) {
						pageTitle = prodElem.getPageAttributeTitle();

						if (pageTitle == null || pageTitle.length() == 0) {
							// Last resort: brand, a space, then the parent's default display name.
							// For example, "Acme" and "Hammer" give "Acme Hammer"; with an empty
							// brand, no space is added.
							pageTitle = brandName;

							if (pageTitle != null && pageTitle.length() > 0) {
								pageTitle += " ";
							}
							pageTitle += (productElem.getDisplayName() != null ? (productElem.getDisplayName("default") == null ? "" : productElem
									.getDisplayName("default")) : "");
						}

					}

					if (pageDesc == null || pageDesc.length() == 0) {
						pageDesc = productElem.getPageAttributeDescription();

						if (pageDesc == null || pageDesc.length() == 0) {
							pageDesc = (prodElem.getLongDescription() != null) ? prodElem.getLongDescription("default") : null;
						}

					}

					if (pageUrl == null || pageUrl.length() == 0) {
						pageUrl = prodElem.getPageAttributeURL();
					}

				} else {

					// With no parent, the title falls back to brand plus the item's default short
					// description.
					if (pageTitle == null || pageTitle.length() == 0) {
						pageTitle = brandName;

						if (pageTitle != null && pageTitle.length() > 0) {
							pageTitle += " ";
						}
						pageTitle += (prodElem.getShortDescription() != null ? (prodElem.getShortDescription("default") == null ? "" : prodElem
								.getShortDescription("default")) : "");
					}

				}
			} else {

				// For other items, the title falls back to the parent's brand (or the item's own
				// brand when there is no parent) plus a space and the item's default short
				// description.
				if (pageTitle == null || pageTitle.length() == 0) {

					if (productElem != null) {
						pageTitle = productElem.getBrand();
					} else {
						pageTitle = brandName;
					}
					pageTitle += (prodElem.getShortDescription() != null ? (prodElem.getShortDescription("default") == null ? "" : (" " + prodElem
							.getShortDescription("default"))) : "");
				}

				if (pageDesc == null || pageDesc.length() == 0) {

					// The parent's default long description wins over the item's when the parent
					// has any long description map.
					if (productElem != null && productElem.getLongDescription() != null) {
						pageDesc = productElem.getLongDescription("default");
					} else {
						pageDesc = (prodElem.getLongDescription() != null) ? prodElem.getLongDescription("default") : "";
					}
				}

			}

		} else {

			// For a master, the title falls back to brand plus the default display name, and the
			// description to the default long description.
			if (pageTitle == null || pageTitle.length() == 0) {
				pageTitle = brandName;

				if (pageTitle != null && pageTitle.length() > 0) {
					pageTitle += " ";
				}
				pageTitle += (prodElem.getDisplayName() != null ? (prodElem.getDisplayName("default") == null ? "" : prodElem.getDisplayName("default"))
						: "");
			}

			if (pageDesc == null || pageDesc.length() == 0) {
				pageDesc = (prodElem.getLongDescription() != null) ? prodElem.getLongDescription("default") : "";
			}

		}

		// The block is written when any of the three values is non-empty. Title and description
		// tags then appear even if empty; the URL tag only when non-empty.
		if ((pageTitle != null && pageTitle.length() > 0) || (pageDesc != null && pageDesc.length() > 0)
				|| (pageUrl != null && pageUrl.length() > 0)) {
			writeXmlProd("<page-attributes>");
			writeXmlProd("<page-title>" + StringUtils.forXMLElementVal(pageTitle) + "</page-title>");
			writeXmlProd("<page-description>" + StringUtils.forXMLElementVal(pageDesc) + "</page-description>");

			if (pageUrl != null && pageUrl.length() > 0) {
				writeXmlProd("<page-url>" + StringUtils.forXMLElementVal(pageUrl) + "</page-url>");
			}
			writeXmlProd("</page-attributes>");

		}

		// doCustom starts true and every later assignment also sets true, so <custom-attributes>
		// is always written, possibly empty.
		boolean doCustom = true;

		if (prodElem.getCustom() != null && prodElem.getCustom().size() > 0) {
			doCustom = true;
		}

		if (prodElem.getVideoList() != null && prodElem.getVideoList().size() > 0) {
			doCustom = true;
		}

		if (prodElem.getProductDocList() != null && prodElem.getProductDocList().size() > 0) {
			doCustom = true;
		}

		if (prodElem.isMainItem() && (!prodElem.isHasVariants()) && productElem != null) {

			if (productElem.getCustom() != null && productElem.getCustom().size() > 0) {
				doCustom = true;
			}

			if (productElem.getVideoList() != null && productElem.getVideoList().size() > 0) {
				doCustom = true;
			}

			if (productElem.getProductDocList() != null && productElem.getProductDocList().size() > 0) {
				doCustom = true;
			}

		}

		if (doCustom) {
			writeXmlProd("<custom-attributes>");
			// Holds ids written from the item's own custom attributes, so the parent's values for
			// the same id are skipped below.
			HashSet<String> customAttrWrote = new HashSet<String>();

			if (prodElem.getCustom() != null && prodElem.getCustom().size() > 0) {

				for (String attr : prodElem.getCustom().getKeyList()) {
					String attrId = makeId(attr);

					HashMap<String, String> lm = prodElem.getCustom().get(attr);
					// A non-null value is the delimiter set for a multi-valued attribute; null
					// means one value per language. For example, delimiter "|" and "a|b" give
					// <value>a</value><value>b</value>. StringTokenizer drops empty tokens, so a
					// value of only delimiters writes nothing.
					String isRepeatable = prodElem.getCustomRepeatable().get(attr);

					if (lm != null && lm.size() > 0) {

						String defaultVal = lm.get("default");

						// "NA" in any letter case counts as no value.
						if (defaultVal != null && defaultVal.length() > 0 && (!defaultVal.equalsIgnoreCase("NA"))) {

							if (isRepeatable != null) {

								try {
									String docCustomOutput = "";
									StringTokenizer st = new StringTokenizer(defaultVal, isRepeatable);

									while (st.hasMoreElements()) {
										String token = (String) st.nextElement();

										docCustomOutput += "<value>";
										docCustomOutput += StringUtils.forXMLElementVal(token);
										docCustomOutput += "</value>";
									}

									if (docCustomOutput != null && docCustomOutput.length() > 0) {
										writeXmlProd("<custom-attribute attribute-id=\"" + attrId + "\">" + docCustomOutput
												+ "</custom-attribute>");

										customAttrWrote.add(attrId);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {

								// x-default is written first, then every other language whose
								// value is non-empty and not "NA".
								writeXmlProd("<custom-attribute attribute-id=\"" + attrId + "\" xml:lang=\"x-default\">"
										+ StringUtils.forXMLElementVal(defaultVal) + "</custom-attribute>");

								customAttrWrote.add(attrId);

								for (Map.Entry<String, String> e : lm.entrySet()) {

									if (!e.getKey().equalsIgnoreCase("default") && e.getValue() != null && e.getValue().length() > 0
											&& !e.getValue().equalsIgnoreCase("NA")) {

										writeXmlProd("<custom-attribute attribute-id=\"" + attrId + "\" xml:lang=\"" + e.getKey() + "\">"
												+ StringUtils.forXMLElementVal(e.getValue()) + "</custom-attribute>");
									}
								}
							}
						}

					}

				}
			}

			// Parent custom attributes are merged only into a main item without variants, and only
			// when the item's custom map is non-null.
			if (prodElem.isMainItem() && (!prodElem.isHasVariants()) && prodElem.getCustom() != null && productElem != null
					&& productElem.getCustom() != null && productElem.getCustom().size() > 0) {

				for (String attr : productElem.getCustom().getKeyList()) {
					String attrId = makeId(attr);
					
					if (customAttrWrote.contains(attrId)) {
						continue;
					}

					HashMap<String, String> lm = productElem.getCustom().get(attr);
					String isRepeatable = productElem.getCustomRepeatable().get(attr);

					if (lm != null && lm.size() > 0) {

						String defaultVal = lm.get("default");

						if (defaultVal != null && defaultVal.length() > 0) {
							boolean writeProductsCustom = true;

							// An item value that is non-empty blocks the parent's value, even if
							// that value is "NA". So an item "NA" suppresses the attribute
							// entirely.
							if (prodElem.getCustom() != null && prodElem.getCustom().size() > 0) {
								HashMap<String, String> lm1 = prodElem.getCustom().get(attr);

								String c1val = (lm1 == null ? null : (lm1.get("default")));

								if (c1val != null && c1val.length() > 0) {

									writeProductsCustom = false;
								}
							}

							if (defaultVal.equalsIgnoreCase("NA")) {
								writeProductsCustom = false;
							}

							if (writeProductsCustom) {

								if (isRepeatable != null) {

									try {
										String docCustomOutput = "";
										StringTokenizer st = new StringTokenizer(defaultVal, isRepeatable);

										while (st.hasMoreElements()) {
											String token = (String) st.nextElement();

											docCustomOutput += "<value>";
											docCustomOutput += StringUtils.forXMLElementVal(token);
											docCustomOutput += "</value>";
										}

										if (docCustomOutput != null && docCustomOutput.length() > 0) {
											writeXmlProd("<custom-attribute attribute-id=\"" + attrId + "\">" + docCustomOutput
													+ "</custom-attribute>");
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {

									writeXmlProd("<custom-attribute attribute-id=\"" + attrId + "\" xml:lang=\"x-default\">"
											+ StringUtils.forXMLElementVal(defaultVal) + "</custom-attribute>");

									for (Map.Entry<String, String> e : lm.entrySet()) {

										if (!e.getKey().equalsIgnoreCase("default") && e.getValue() != null && e.getValue().length() > 0
												&& !e.getValue().equalsIgnoreCase("NA")) {

											writeXmlProd("<custom-attribute attribute-id=\"" + attrId + "\" xml:lang=\"" + e.getKey() + "\">"
													+ StringUtils.forXMLElementVal(e.getValue()) + "</custom-attribute>");
										}
									}
								}

							}

						}

					}

				}

			}

			// Videos and documents are written from the item first, then from the parent. The
			// parent's lists only need to be non-null, not non-empty.
			if (prodElem.getVideoList() != null && prodElem.getVideoList().size() > 0) {
				printVideo(prodElem);
			}

			if (prodElem.isMainItem() && (!prodElem.isHasVariants()) && productElem != null && productElem.getVideoList() != null) {
				printVideo(productElem);
			}

			if (prodElem.getProductDocList() != null && prodElem.getProductDocList().size() > 0) {
				printDocList(prodElem);
			}

			if (prodElem.isMainItem() && (!prodElem.isHasVariants()) && productElem != null && productElem.getProductDocList() != null) {
				printDocList(productElem);
			}

			writeXmlProd("</custom-attributes>");
		}

		// Variation attributes and the variant list are written only for the master product.
		if (isProd
				&& ((prodElem.getVariationAttribute() != null && prodElem.getVariationAttribute().size() > 0) || (prodElem.getVariationProductList() != null && prodElem
						.getVariationProductList().size() > 0))) {
			writeXmlProd("<variations>");

			if (prodElem.getVariationAttribute() != null && prodElem.getVariationAttribute().size() > 0) {
				writeXmlProd("<attributes>");

				for (String attr : prodElem.getVariationAttribute().getKeyList()) {

					writeXmlProd("<variation-attribute attribute-id=\"" + makeId(attr) + "\" variation-attribute-id=\"var-" + makeId(attr) + "\">");
					writeXmlProd("<display-name>" + StringUtils.forXMLElementVal(attr) + "</display-name>");
					OrderedHashMap<String, VaraintValueObj> attrList = prodElem.getVariationAttribute().get(attr);

					if (attrList != null) {
						ArrayList<VaraintValueObj> sortedVVOList = sortVariantValues(attrList);

						writeXmlProd("<variation-attribute-values>");

						for (VaraintValueObj vvo : sortedVVOList) {
							String val = vvo.getCode();
							HashMap<String, String> langMap = vvo.getLangMap();

							writeXmlProd("<variation-attribute-value value=\"" + StringUtils.forXMLElementVal(val) + "\">");
							writeMultiLangElem("display-value", langMap, true);
							writeXmlProd("</variation-attribute-value>");
						}

						writeXmlProd("</variation-attribute-values>");
					}
					writeXmlProd("</variation-attribute>");
				}

				writeXmlProd("</attributes>");
			}

			if (prodElem.getVariationProductList() != null && prodElem.getVariationProductList().size() > 0) {
				writeXmlProd("<variants>");

				for (String variantProductId : prodElem.getVariationProductList()) {
					writeXmlProd("<variant product-id=\"" + makeId(variantProductId) + "\"/>");
				}

				writeXmlProd("</variants>");
			}

			writeXmlProd("</variations>");
		}

		// Relationships and category go to masters and to main items without variants.
		if (isProd || (prodElem.isMainItem() && (!prodElem.isHasVariants()))) {

			OrderedHashMap<String, String[]> relationshipMap = null;

			// A non-empty item relationship map replaces the parent's completely; the two are
			// never merged.
			if (prodElem.getRelationships() != null && prodElem.getRelationships().size() > 0) {
				relationshipMap = prodElem.getRelationships();
			} else if (productElem != null && productElem.getRelationships() != null && productElem.getRelationships().size() > 0) {
				relationshipMap = productElem.getRelationships();
			}

			if (relationshipMap != null && relationshipMap.size() > 0) {

				for (String key : relationshipMap.getKeyList()) {
					String[] relationshipData = relationshipMap.get(key);

					// Index 0 is the target's key in variantObjHash and index 1 the relationship
					// type name.
					if (relationshipData != null && relationshipData[0] != null) {
						String rt = makeId((relationshipData[1] == null) ? "" : relationshipData[1]);

						// Type names map to codes 1 to 9. A missing or unknown type becomes "1",
						// the same code as cross-sell.
						if (rt.equals("cross-sell")) {
							rt = "1";
						} else if (rt.equals("up-sell")) {
							rt = "2";
						} else if (rt.equals("down-sell")) {
							rt = "3";
						} else if (rt.equals("replacement")) {
							rt = "4";
						} else if (rt.equals("accessory")) {
							rt = "5";
						} else if (rt.equals("spare-part")) {
							rt = "6";
						} else if (rt.equals("newer-version")) {
							rt = "7";
						} else if (rt.equals("alt-orderunit")) {
							rt = "8";
						} else if (rt.equals("other")) {
							rt = "9";
						} else {
							rt = "1";
						}

						VariantObj relVarObj = variantObjHash.get(relationshipData[0]);

						// Targets not in variantObjHash produce no recommendation.
						if (relVarObj != null) {

							// A target with several items is referenced by a "product-" prefixed
							// id; a single-item target by that item's own id.
							if (relVarObj.getNumOfItemInProd() > 1) {
								String realtedProductId = makeId("product-" + relationshipData[0]);

								writeXmlRecommendation("<recommendation source-id=\"" + product_id + "\" source-type=\"product\" target-id=\""
										+ realtedProductId + "\" type=\"" + rt + "\"/>");
								
								// MacRoman output ends lines with CR only; every other encoding
								// uses CRLF.
								if ("MacRoman".equals(pubSpecObj.getOutputEncoding())){
									writeXmlRecommendation("\r");
								}else{
									writeXmlRecommendation("\r\n");
								}
							} else {
								String realtedProductId = relationshipProdToSingleItemMap.get(relationshipData[0]);

								if (realtedProductId != null) {

									writeXmlRecommendation("<recommendation source-id=\"" + product_id + "\" source-type=\"product\" target-id=\""
											+ makeId(realtedProductId) + "\" type=" + "\"" + rt + "\"" + "/>");
									
									
									if ("MacRoman".equals(pubSpecObj.getOutputEncoding())){
										writeXmlRecommendation("\r");
									}else{
										writeXmlRecommendation("\r\n");
									}
								}
							}
						}
					}
				}
			}

			String catgeoryNode = null;

			// The item's category node is preferred, and the parent's is used only when the item's
			// is null or empty.
			if (prodElem.getCategoryNode() != null && prodElem.getCategoryNode().length() > 0) {
				catgeoryNode = prodElem.getCategoryNode();
			} else if (productElem != null && productElem.getCategoryNode() != null && productElem.getCategoryNode().length() > 0) {
				catgeoryNode = productElem.getCategoryNode();
			}

			if (catgeoryNode != null && catgeoryNode.length() > 0) {

				writeXmlProd("<classification-category catalog-id=\"example-storefront\">" + makeId(catgeoryNode) + "</classification-category>");
			}

		}
		writeXmlProd("</product>");
		
		// Each product record is followed by a line ending chosen the same way as for
		// recommendations.
		if ("MacRoman".equals(pubSpecObj.getOutputEncoding())){
			writeXmlProd("\r");
		}else{
			writeXmlProd("\r\n");
		}
	}
}
