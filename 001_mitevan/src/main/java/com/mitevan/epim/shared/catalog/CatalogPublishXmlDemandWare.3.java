package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bpublication;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.logging.Level;

// Publishes catalog data as DemandWare XML.
public class CatalogPublishXmlDemandWare 
{
	protected static EnvironmentManager env = EnvironmentManager.getInstance();

	/** Central logging facility */
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");

	/** Facade for accessing persistence methods */
	protected static PubFacade pubf_ = PubFacade.getInstance();

	protected static PubUtil pubUtil = new PubUtil();

	private Bsession bsession;

	private boolean usePriceBook1 = false;
	private boolean usePriceBook2 = false;
	private boolean usePriceBook3 = false;

	private PubOutput catOutput = null;
	private PubOutput prodOutput = null;
	private PubOutput relOutput = null;
	private PubOutput recommendationOutput = null;

	private PubOutput priceOutput = null;
	private PubOutput mapPriceOutput = null;
	private PubOutput consumerPriceOutput = null;

	private PrintWriter logFileWriter = null;

	// Sets up the output files and price books and writes their XML headers.
	private void initXmlFile(
	PubSpecObj pubSpecObj, 
	String publishFileName, 
	String fullPathDirToZip, 
	Bpublication publication, 
	StringBuffer outputBuf, PubDamInfo damInfo) 
							
	throws Exception 
	{
		logger.log(Level.INFO, "Enter");

		String categoryCatalogId = env.getConfig("demandware.category.catalog.id", "example-storefront");
		String productCatalogId = env.getConfig("demandware.product.catalog.id", "example-catalog");
		// Relationship and recommendation catalog ids fall back to the category catalog id, not
		// the product one, so by default both files target the storefront catalog.
		String relationshipCatalogId = env.getConfig("demandware.relationship.catalog.id", categoryCatalogId);
		String recommendationCatalogId = env.getConfig("demandware.recommendation.catalog.id", categoryCatalogId);
		
		// Is pricebook1 built?
		String usePriceBook1Str = env.getConfig("demandware.use.pricebook.1", "1");
		// The flag is on for 1, true, yes, t or y in any case and off for anything else. The
		// default "1" builds the price book unless it is configured otherwise. This code only ever
		// sets the field to true, never back to false.
		if (usePriceBook1Str.equalsIgnoreCase("1") || usePriceBook1Str.equalsIgnoreCase("true") || usePriceBook1Str.equalsIgnoreCase("yes")
		|| usePriceBook1Str.equalsIgnoreCase("t") || usePriceBook1Str.equalsIgnoreCase("y"))
			usePriceBook1 = true;
		String priceBook1Id = env.getConfig("demandware.pricebook.1.id", "usd-msrp-prices");
		String priceBook1Currency = env.getConfig("demandware.pricebook.1.currency", "USD");
		String priceBook1DisplayName = env.getConfig("demandware.pricebook.1.display.name", "MSRP Prices");
		
		// Is pricebook2 built?
		String usePriceBook2Str = env.getConfig("demandware.use.pricebook.2", "1");
		if (usePriceBook2Str.equalsIgnoreCase("1") || usePriceBook2Str.equalsIgnoreCase("true") || usePriceBook2Str.equalsIgnoreCase("yes")
		|| usePriceBook2Str.equalsIgnoreCase("t") || usePriceBook2Str.equalsIgnoreCase("y"))
			usePriceBook2 = true;
		String priceBook2Id = env.getConfig("demandware.pricebook.2.id", "usd-map-prices");
		String priceBook2Currency = env.getConfig("demandware.pricebook.2.currency", "USD");
		String priceBook2DisplayName = env.getConfig("demandware.pricebook.2.display.name", "MAP Prices");
		
		// Is pricebook3 built?
		String usePriceBook3Str = env.getConfig("demandware.use.pricebook.3", "1");
		if (usePriceBook3Str.equalsIgnoreCase("1") || usePriceBook3Str.equalsIgnoreCase("true") || usePriceBook3Str.equalsIgnoreCase("yes")
		|| usePriceBook3Str.equalsIgnoreCase("t") || usePriceBook3Str.equalsIgnoreCase("y"))
			usePriceBook3 = true;
		String priceBook3Id = env.getConfig("demandware.pricebook.3.id", "usd-consumer-prices");
		String priceBook3Currency = env.getConfig("demandware.pricebook.3.currency", "USD");
		String priceBook3DisplayName = env.getConfig("demandware.pricebook.3.display.name", "Consumer Prices");
		
		catOutput = new PubOutput();
		prodOutput = new PubOutput();
		relOutput  = new PubOutput();
		recommendationOutput = new PubOutput();
		
		// A price output exists only while its book is enabled and stays null otherwise, so every
		// later write to it sits behind the same flag.
		if (usePriceBook1)
			priceOutput = new PubOutput();
		if (usePriceBook2)
			mapPriceOutput = new PubOutput();
		if (usePriceBook3)
			consumerPriceOutput = new PubOutput();
		
		

		try 
		{
			// The directory is joined without a separator, so fullPathDirToZip must end with one.
			// For example, "/pub/" with job 42 gives "/pub/Category_42.xml".
			String catFileFullPath   = fullPathDirToZip + "Category_"   + publication.getJobId() + ".xml";
			String prodFileFullPath  = fullPathDirToZip + "Product_"    + publication.getJobId() + ".xml";
			String relFileFullPath   = fullPathDirToZip + "CategoryAssignment_"     + publication.getJobId() + ".xml";
			String recommendationFileFullPath = fullPathDirToZip + "Recommendation_" + publication.getJobId() + ".xml";
			String priceFileFullPath = fullPathDirToZip + "MSRPPrice_" + publication.getJobId() + ".xml";
			String mapPriceFileFullPath = fullPathDirToZip + "MAPPrice_" + publication.getJobId() + ".xml";
			String consumerPriceFileFullPath = fullPathDirToZip + "ConsumerPrice_" + publication.getJobId() + ".xml";

			logger.log(Level.FINE, "Creating output file " + prodFileFullPath);

			// Get output file encoding
			String outputEncoding = pubSpecObj.getOutputEncoding();							
			if (outputEncoding == null || outputEncoding.length() ==0)
				outputEncoding = env.getConfig("publish.output.encoding");

			// Fall back to UTF-8 for encodings outside the supported list
			if (!outputEncoding.equals("UTF-8") && !outputEncoding.equals("UTF-16") && !outputEncoding.equals("UTF-16LE") 
			&& !outputEncoding.equals("UTF-16BE") && !outputEncoding.equals("ISO-8859-1") && !outputEncoding.equals("US-ASCII"))
				outputEncoding = "UTF-8";
			
			Charset charset = null;
			
			if (outputEncoding != null && outputEncoding.trim().length() != 0)
			{
				try
				{
					charset = Charset.forName(outputEncoding);
					pubUtil.writeLog(logFileWriter, "Output file is in " + outputEncoding + " encoding");
				}
				catch (Exception e)
				{
					logger.severe(MessageHelper.formatMessage(env.getMessageByLocale("catalog.error.unsupported.encoding", bsession), outputEncoding));
				}
			}
			
			// Make sure we have valid charset here before proceeding...
			if (charset == null)
			{
				// The "invalid" note is written only when a name was actually given.
				if (outputEncoding != null && outputEncoding.trim().length() != 0)
					pubUtil.writeLog(logFileWriter, "publish.output.encoding is not defined or invalid.  Output file is in " + PubUtil.defaultOutputEncoding + " encoding");
				
				// The name and the charset are reassigned together, so the encoding declared in
				// each XML header always matches the writer's real encoding.
				outputEncoding = PubUtil.defaultOutputEncoding;
				charset = Charset.forName(outputEncoding);
				pubUtil.writeLog(logFileWriter, "Output file is in " + outputEncoding + " encoding");
			}
	
			// Job publishes write one file per section. Otherwise only the product output is
			// backed by the caller's outputBuf.
			if (pubSpecObj.isJob())
			{
				// The variable outs is reused for each file. Each stream is reachable only through
				// the writer handed to its PubOutput, so closing that writer is what closes the
				// file.
				OutputStream outs = new FileOutputStream(catFileFullPath);
				
				Writer xmlWriterCat = new OutputStreamWriter(outs, charset);
				catOutput.setDataWriter(xmlWriterCat);
				catOutput.setFileNameFullPath(catFileFullPath);
				
				outs = new FileOutputStream(prodFileFullPath);
				Writer xmlWriterProd = new OutputStreamWriter(outs, charset);
				prodOutput.setDataWriter(xmlWriterProd);
				prodOutput.setFileNameFullPath(prodFileFullPath);
				
				outs = new FileOutputStream(relFileFullPath);
				Writer xmlWriterRel  = new OutputStreamWriter(outs, charset);
				relOutput.setDataWriter(xmlWriterRel);
				relOutput.setFileNameFullPath(relFileFullPath);
				
				outs = new FileOutputStream(recommendationFileFullPath);
				Writer xmlWriterRecommendation  = new OutputStreamWriter(outs, charset);
				recommendationOutput.setDataWriter(xmlWriterRecommendation);
				recommendationOutput.setFileNameFullPath(recommendationFileFullPath);
				
				if (usePriceBook1)
				{
					outs = new FileOutputStream(priceFileFullPath);
					Writer xmlWriterPrice  = new OutputStreamWriter(outs, charset);
					priceOutput.setDataWriter(xmlWriterPrice);
					priceOutput.setFileNameFullPath(priceFileFullPath);
				}
				
				if (usePriceBook2)
				{
					outs = new FileOutputStream(mapPriceFileFullPath);
					Writer xmlWriterMapPrice  = new OutputStreamWriter(outs, charset);
					mapPriceOutput.setDataWriter(xmlWriterMapPrice);
					mapPriceOutput.setFileNameFullPath(mapPriceFileFullPath);
				}
				
				if (usePriceBook3)
				{
					outs = new FileOutputStream(consumerPriceFileFullPath);
					Writer xmlWriterConsumerPrice  = new OutputStreamWriter(outs, charset);
					consumerPriceOutput.setDataWriter(xmlWriterConsumerPrice);
					consumerPriceOutput.setFileNameFullPath(consumerPriceFileFullPath);
				}
			}
			else
			{					
				prodOutput.setOutputBuf(outputBuf);
			}
			
			// Header section
			writeXmlCat("<?xml version=\"1.0\" encoding=\"" + outputEncoding + "\"?>");
			// The catalog element is left open here and needs a matching closing tag once the body
			// has been written.
			writeXmlCat("<catalog xmlns=\"http://www.demandware.com/xml/impex/catalog/2006-10-31\" catalog-id=\"" + categoryCatalogId + "\">");
			
			writeXmlProd("<?xml version=\"1.0\" encoding=\"" + outputEncoding + "\"?>");
			writeXmlProd("<catalog xmlns=\"http://www.demandware.com/xml/impex/catalog/2006-10-31\" catalog-id=\"" + productCatalogId + "\">");
			
			writeXmlRel("<?xml version=\"1.0\" encoding=\"" + outputEncoding + "\"?>");
			writeXmlRel("<catalog xmlns=\"http://www.demandware.com/xml/impex/catalog/2006-10-31\" catalog-id=\"" + relationshipCatalogId + "\">");
			
			writeXmlRecommendation("<?xml version=\"1.0\" encoding=\"" + outputEncoding + "\"?>");
			writeXmlRecommendation("<catalog xmlns=\"http://www.demandware.com/xml/impex/catalog/2006-10-31\" catalog-id=\"" + recommendationCatalogId + "\">");

			if (usePriceBook1)
			{
				writeXmlPrice("<?xml version=\"1.0\" encoding=\"" + outputEncoding + "\"?>");
				writeXmlPrice("<pricebooks xmlns=\"http://www.demandware.com/xml/impex/pricebook/2006-10-31\">");
				// Line endings follow the encoding named in the spec, not outputEncoding, which
				// can never be "MacRoman" after the check above. "MacRoman" gives a bare CR and
				// everything else gives CRLF.
				if ("MacRoman".equals(pubSpecObj.getOutputEncoding()))
					writeXmlPrice("\r");
				else
					writeXmlPrice("\r\n");
				writeXmlPrice("<pricebook>");
				writeXmlPrice("<header pricebook-id=\"" + priceBook1Id + "\">");
				writeXmlPrice("<currency>" + priceBook1Currency + "</currency>");
				writeXmlPrice("<display-name xml:lang=\"x-default\">" + priceBook1DisplayName + "</display-name>");
				writeXmlPrice("<online-flag>true</online-flag>");
				writeXmlPrice("</header>");
				if ("MacRoman".equals(pubSpecObj.getOutputEncoding()))
					writeXmlPrice("\r");
				else						
					writeXmlPrice("\r\n");
				// This leaves pricebooks, pricebook and price-tables open. Price rows go inside
				// them and all three must be closed in reverse order.
				writeXmlPrice("<price-tables>");
			}

			if (usePriceBook2)
			{
				writeXmlMapPrice("<?xml version=\"1.0\" encoding=\"" + outputEncoding + "\"?>");
				writeXmlMapPrice("<pricebooks xmlns=\"http://www.demandware.com/xml/impex/pricebook/2006-10-31\">");
				if ("MacRoman".equals(pubSpecObj.getOutputEncoding()))
					writeXmlMapPrice("\r");
				else
					writeXmlMapPrice("\r\n");
				writeXmlMapPrice("<pricebook>");
				writeXmlMapPrice("<header pricebook-id=\"" + priceBook2Id + "\">");
				writeXmlMapPrice("<currency>" + priceBook2Currency + "</currency>");
				writeXmlMapPrice("<display-name xml:lang=\"x-default\">" + priceBook2DisplayName +  "</display-name>");
				writeXmlMapPrice("<online-flag>true</online-flag>");
				writeXmlMapPrice("</header>");
				if ("MacRoman".equals(pubSpecObj.getOutputEncoding()))
					writeXmlMapPrice("\r");
				else						
					writeXmlMapPrice("\r\n");
				writeXmlMapPrice("<price-tables>");
			}
			
			if (usePriceBook3)
			{
				writeXmlConsumerPrice("<?xml version=\"1.0\" encoding=\"" + outputEncoding + "\"?>");
				writeXmlConsumerPrice("<pricebooks xmlns=\"http://www.demandware.com/xml/impex/pricebook/2006-10-31\">");
				if ("MacRoman".equals(pubSpecObj.getOutputEncoding()))
					writeXmlConsumerPrice("\r");
				else
					writeXmlConsumerPrice("\r\n");
				writeXmlConsumerPrice("<pricebook>");
				writeXmlConsumerPrice("<header pricebook-id=\"" + priceBook3Id + "\">");
				writeXmlConsumerPrice("<currency>" + priceBook3Currency + "</currency>");
				writeXmlConsumerPrice("<display-name xml:lang=\"x-default\">" + priceBook3DisplayName + "</display-name>");
				writeXmlConsumerPrice("<online-flag>true</online-flag>");
				writeXmlConsumerPrice("</header>");
				if ("MacRoman".equals(pubSpecObj.getOutputEncoding()))
					writeXmlConsumerPrice("\r");
				else						
					writeXmlConsumerPrice("\r\n");
				writeXmlConsumerPrice("<price-tables>");
			}
			
			// Every active output gets one line break after its header, so the body starts on a
			// new line.
			if ("MacRoman".equals(pubSpecObj.getOutputEncoding()))
			{
				writeXmlCat("\r");
				writeXmlProd("\r");
				writeXmlRel("\r");
				writeXmlRecommendation("\r");
				if (usePriceBook1)
					writeXmlPrice("\r");
				if (usePriceBook2)
					writeXmlMapPrice("\r");
				if (usePriceBook3)
					writeXmlConsumerPrice("\r");
			}
			else
			{						
				writeXmlCat("\r\n");
				writeXmlProd("\r\n");
				writeXmlRel("\r\n");
				writeXmlRecommendation("\r\n");
				if (usePriceBook1)
					writeXmlPrice("\r\n");
				if (usePriceBook2)
					writeXmlMapPrice("\r\n");
				if (usePriceBook3)
					writeXmlConsumerPrice("\r\n");
			}
			

			// End of header section
			
			
			outputHeaderSection(pubSpecObj, damInfo);
			
			// Creates the publication record if it has not been stored yet
			if (publication != null && publication.getPublicationId() == null)
			{
				pubf_.storePublication(publication, bsession);
			}

				
		} 
		catch (Exception ex) 
		{
			// Every failure, including a failure to store the publication, is rethrown with only
			// its message. The original exception type and stack trace are lost to the caller.
			throw new Exception("Error creating output file:" + ex.getMessage());		
		}
	}

}
