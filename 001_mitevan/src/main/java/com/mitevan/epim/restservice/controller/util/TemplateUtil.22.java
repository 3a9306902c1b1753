package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.shared.facade.ImportConfigFacade;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.StringUtils;
import com.mitevan.epim.webapps.webcm.importcfg.delegate.TemplateCustomImportCfgObj;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import org.springframework.core.io.InputStreamResource;

public class TemplateUtil extends BaseUtil{

	private ImportConfigFacade icf_ = ImportConfigFacade.getNewInstance();

	private final String textQualifier = getSpecialChar(envMgr.getConfig("export.textQualifier", "\""));


	/**
	 * Builds a one-line CSV header from the import config's sorted columns and returns it in
	 * memory; the generated file name is appended to the caller's list.
	 */
	public InputStreamResource exportImportConfigTemplateHeaderFile(Long importConfigId, ArrayList<String> exportFileNameList, Bsession bs) throws CatalogException {
		BimportConfig importConfig = icf_.getImportConfigWithRootRepoDetail(importConfigId, bs);
		TemplateCustomImportCfgObj templateCustomImportCfgObj = new TemplateCustomImportCfgObj(importConfig, bs);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			ArrayList<BimportConfigColumn> icColumnList = templateCustomImportCfgObj.refreshSortedColumnObjList(null);

			BimportConfig icObj = templateCustomImportCfgObj.getImportConfig();
			String filePath = FileUtility.getValidPathString(envMgr.getConfig("export.output.path"));
			String icName = icObj.getName();
			// Example: "My Cfg/v1.2" becomes "My_Cfg_v1_2_<millis>.csv".
			icName = icName.replace('/', '_');
			icName = icName.replace(' ', '_');
			icName = icName.replace('.', '_');
			icName = icName +"_"+System.currentTimeMillis() + ".csv";
			exportFileNameList.add(icName);
			filePath = filePath + icName;

			PrintWriter exportFileWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(baos, "UTF-8")), true);

			// Write column header
			String delimeter = ",";
			// The header always uses a double quote here, not the configured export.textQualifier.
			String textQualifier = "\"";
			StringBuffer headerLineBuf = null;
			BimportConfigColumn icColumn = null;
			HashMap<String,String> exportedColumnMap = new HashMap<String,String>();
			String srcColName = "";

			for (int i = 0; i < icColumnList.size(); i++) {
				icColumn = icColumnList.get(i);
				srcColName = icColumn.getSourceColumnName();

				// Repeated source column names are written once, keeping the first position.
				if (exportedColumnMap.get(srcColName) == null) {
					exportedColumnMap.put(srcColName, srcColName);

					if (headerLineBuf == null)
						headerLineBuf = new StringBuffer();
					else
						headerLineBuf.append(delimeter);
					headerLineBuf.append(StringUtils.formatString(srcColName, delimeter, textQualifier));
				}
			}
			// With no columns, the output is a single empty line rather than nothing.
			exportFileWriter.println((headerLineBuf == null) ? "" : headerLineBuf.toString());
			exportFileWriter.flush();
			exportFileWriter.close();
		} catch(Exception ex){
			// Any failure is only logged, so the caller still gets a resource, possibly holding no
			// bytes.
			getLogger().severe(ex);
		}

		byte[] bytes = baos.toByteArray();
		InputStream inputStream = new ByteArrayInputStream(bytes);
		InputStreamResource resource = new InputStreamResource(inputStream);

		return resource;
	}

}
