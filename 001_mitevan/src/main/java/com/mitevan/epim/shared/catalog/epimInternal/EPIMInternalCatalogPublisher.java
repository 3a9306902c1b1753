/*
 * Turns repository items into a catalog file, by default XML: a header, then one catalogItem
 * element per accepted item, then a footer. When the configured output type is 0, the header, item
 * and footer methods hand off to the base class, and the file extension becomes .csv. Each item is
 * checked by its record state and by a validator before it is written. Rejected items are logged
 * and counted in errorItems. Written items add to totalTransactionsGenerated and may have their
 * status updated through the open Hibernate session.
 */
package com.mitevan.epim.shared.catalog.epimInternal;

import com.mitevan.epim.shared.catalog.CatalogPublisher;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.StringUtils;
import com.mitevan.epim.shared.util.XMLUtils;

import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.logging.Level;

import org.hibernate.Session;

public class EPIMInternalCatalogPublisher extends CatalogPublisher {

	protected String FILE_EXTENSION = ".xml";

	protected String DELIMTER = null;
	protected String QUALIFIER = null;
	/**
	 * Read once when the class loads and shared by all instances. Value 0 selects base-class
	 * output; the default "1" or any other value selects the XML path.
	 */
	private static final int outputType = Integer.parseInt(env.getConfig(
			"sync.out.epim.internal.output.type", "1"));
	
	/**
	 * Field initializers run after the super constructor returns, so the validator receives
	 * whatever masterDetailObject, logFileWriter and bsession hold at that moment.
	 */
	private EPIMInternalCatalogValidator validator = new EPIMInternalCatalogValidator(masterDetailObject, logFileWriter, bsession);
	/**
	 * Item map keys are the "F_" prefix followed by the attribute constant; getItemIdentifier
	 * looks up the GTIN, GLN and target market values with them.
	 */
	private static final String gtinKey = new StringBuilder("F_").append(EPIMConstants.ATTR_GTIN).toString();
	private static final String glnKey = new StringBuilder("F_").append(EPIMConstants.ATTR_GLN_OF_INFORMATION_PROVIDER).toString();
	private static final String tmKey = new StringBuilder("F_").append(EPIMConstants.ATTR_TARGET_MARKET_COUNTRY_CODE).toString();
	
	
	public EPIMInternalCatalogPublisher(MasterDetailObject masterDetailObject, Bsession bsession) {
		super(masterDetailObject, bsession);
		// The validator may not change status flags itself, and stop validation is switched on.
		validator.setStatusFlagUpdatable(false);
		validator.setStopValidation(true);
	}

	@Override
	protected void initializeCatalogProperties() throws CatalogException {
		logger.log(Level.INFO,"Enter");
		super.initializeCatalogProperties();
		// Runs after the base initialization so that the validator writes to the log writer
		// current at this point, not the one seen at construction.
		validator.setLogFileWriter(this.logFileWriter);
		logger.log(Level.INFO,"Exit");
	}

	@Override
	protected void finalizeCatalogProperties() throws CatalogException {
		super.finalizeCatalogProperties();
	}

	@Override
	protected String printHeader() throws CatalogException {
		logger.log(Level.INFO,"Enter");
		if (outputType == 0) {
			logger.log(Level.INFO,"Exit");
			return super.printHeader();
		}
		// Only the time of day, in GMT, goes into creationDateTime; no date part is written.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
		String creationDatetime = StringUtils.formatDate(c.getTime(),"HH:mm:ss");

		StringBuffer sb = new StringBuffer();

		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append(CRLF);
		sb.append("<!--").append(env.getMessageByLocale("product.version", this.bsession)).append("-->");
		sb.append(CRLF);
		// The catalog and catalogData elements are left open here and are closed by printFooter,
		// so the two must always be written as a pair.
		sb.append("<catalog>");
		sb.append(CRLF);
		sb.append("<catalogHeader>");
		sb.append(CRLF);
		sb.append(XMLUtils.formatElement("to", getTargetTradingPartner()));
		sb.append(XMLUtils.formatElement("from", getOwnerTradingPartner()));
		sb.append(XMLUtils.formatElement("creationDateTime", creationDatetime));
		sb.append(XMLUtils.formatElement("messageId", this.syncOutHistoryVO.getMessageId()));
		sb.append("</catalogHeader>");
		sb.append(CRLF);
		sb.append("<catalogData>");
		sb.append(CRLF);
		logger.log(Level.INFO,"Exit");
		return sb.toString();
	}

	@Override
	protected String printFooter() throws CatalogException {
		logger.log(Level.INFO,"Enter");
		if (outputType == 0) {
			logger.log(Level.INFO,"Exit");
			return super.printFooter();
		}
		StringBuffer sb = new StringBuffer();
			sb.append("</catalogData>");
			sb.append(CRLF);
			sb.append("</catalog>");
		logger.log(Level.INFO,"Exit");
		return sb.toString();
	}

	@Override
	protected String printItemData(CustomRepositoryItem itemData, Session session)
		throws CatalogException {
		logger.log(Level.INFO,"Enter");
		if (outputType == 0) {
			logger.log(Level.INFO,"Exit");
			return super.printItemData(itemData, session);
		}
		StringBuffer sb = new StringBuffer();

		validator.setAutoCorrect(true);

		// Both state values come from the record state, and a null state counts as 1.
		int itemState = itemData.getRecordState() == null ? 1 : itemData.getRecordState().intValue();
		int recipientState = itemData.getRecordState() == null ? 1 : itemData.getRecordState().intValue();
		boolean error = false;
		boolean print = false;
		switch (recipientState) {
			case 0:
				if (itemState == 2) {
					totalTransactionsRequired++;
					if ((validator.validateItemData(itemData, session,false) > 0)
						&& !includeInvalidInOutput) { // if those items invalid, not send them
						error = true;
						String message = MessageHelper.formatMessage(this.env.getMessageByLocale("catalog.error.sync.out.itemReject", this.bsession), getItemIdentifier(itemData));
						writeLog(new StringBuilder(String.valueOf(message)).append(CRLF).toString());
					} else { // not invalid, then send them
						print = true;
					}
				} else if (itemState == 3) {
					print = true;
				}
				break;
			// State 1 adds to the required count and is then validated. A result above zero means
			// errors, and the item is rejected only when includeInvalidInOutput is false. States
			// the switch does not handle return an empty string.
			case 1:
				totalTransactionsRequired++;
				if ((validator.validateItemData(itemData, session,false) > 0)
					&& !includeInvalidInOutput) { // if those items invalid, not send them
					error = true;
					String message = MessageHelper.formatMessage(this.env.getMessageByLocale("catalog.error.sync.out.itemReject", this.bsession), getItemIdentifier(itemData));
					writeLog(new StringBuilder(String.valueOf(message)).append(CRLF).toString());
				} else { // not invalid, then send them
					print = true;
				}
				break;
			default:
				break;
				
		}
		if (error) {
			errorItems++;
		}
		else if (print) {
			// Before writing, the item is stamped with the run's message id, a transaction id
			// taken from processedItem, and production state 0.
			totalTransactionsGenerated++;
			OrderedHashMap<Long,BformatAttr> formatMap = masterDetailObject.getFormatAttrMap();
			itemData.setMessageId(syncOutHistoryVO.getMessageId());
			itemData.setTransactionId(String.valueOf(this.processedItem));
			itemData.setProductionState(new Long(0L));
			// If the format map is null, nothing is appended. The item still counts as generated,
			// but the status update below is skipped because the buffer stays empty.
			if (formatMap != null) {
				sb.append("<catalogItem>");
				sb.append(CRLF);
				sb.append(XMLUtils.formatElement("itemId", itemData.getItemId()));
				sb.append(XMLUtils.formatElement("itemActionStatus", itemData.getRecordState()));
				sb.append(XMLUtils.formatElement("publicationStatus", itemData.getProductionState()));
				sb.append(XMLUtils.formatElement("subscriberState", itemData.getWorkflowState()));
				sb.append(XMLUtils.formatElement("messageId", itemData.getMessageId()));
				sb.append(XMLUtils.formatElement("transactionId", itemData.getTransactionId()));
				sb.append("<itemData>");
				sb.append(CRLF);

				
				// Elements follow the key order of the OrderedHashMap, which is the format's
				// attribute order. Each name is escaped for use as an element name, and each value
				// is formatted by its data type using DELIMTER and QUALIFIER, which are null in
				// this class.
				Iterator<Long> iter = formatMap.getKeyList().iterator();
				while (iter.hasNext()) {
					Long key = iter.next();
					BformatAttr attr = formatMap.get(key);
					
					String attrName = XMLUtils.formatElementString(attr.getName());
					String attrVal = StringUtils.formatObject(getItemDataVal(key, itemData), attr.getDataType(),DELIMTER,QUALIFIER);

					sb.append(XMLUtils.formatElement(attrName, attrVal));   
				}

				sb.append("</itemData>");
				sb.append(CRLF);
				sb.append("</catalogItem>");
				sb.append(CRLF);
			}

			// The status is updated only when the publisher's own flag allows it and an element
			// was actually written.
			if (isStatusFlagUpdatable && sb.length() > 0) {
				itemData.setProductionState(new Long(0L));
				updateItemStatus(itemData, session);
			}
		}
		logger.log(Level.INFO,"Exit");
		return sb.toString();
	}

	@Override
	public String getFormatTypeName() {
		return this.env.getMessageByLocale("catalog.format.name.epim", this.bsession, "EPIM");
	}


	@Override
	public String getFileExtension() {
		logger.log(Level.INFO,"Enter");
		// The same outputType decides the extension. The FILE_EXTENSION field is not read here.
		if (outputType == 0) {
			logger.log(Level.INFO,"Exit");
			return ".csv";
		}
		logger.log(Level.INFO,"Exit");
		return ".xml";
	}
	
	@Override
	protected String getItemIdentifier(CustomRepositoryItem itemData) {
		logger.log(Level.INFO,"Enter");
		StringBuffer result = new StringBuffer();
		CustomFormatAttrValue cfa = itemData.getItemMap().get(gtinKey);
		if(cfa != null) {
			result.append("GTIN");
	        result.append("[");
	        result.append(cfa.getValue());
	        result.append("]");
		}
        result.append(" ");
        cfa = itemData.getItemMap().get(glnKey);
		if(cfa != null) {
			result.append(" ");
			result.append("GLN");
	        result.append("[");
	        result.append(cfa.getValue());
	        result.append("]");
		}
        cfa = itemData.getItemMap().get(tmKey);
		if(cfa != null) {
			result.append(" ");
			result.append("TM");
	        result.append("[");
	        result.append(cfa.getValue());
	        result.append("]");
		}
        logger.log(Level.INFO,"Exit");
		return result.toString();
	}

}
