package com.mitevan.epim.restservice.controller.util;

import com.csvreader.CsvReader;
import com.mitevan.epim.restservice.model.ExpTemplateImportParamDTO;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.model.BdesignElement;
import com.mitevan.epim.shared.model.BpubContextMapping;
import com.mitevan.epim.shared.model.BpubMappingDetail;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BstyleMap;
import com.mitevan.epim.shared.util.FileUtility;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jxl.Workbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.springframework.web.multipart.MultipartFile;

public class TemplateUtil extends BaseUtil
{

  /**
   * Returns "" when the header has no such column or the row is shorter than the column's
   * position, so a missing field reads the same as an empty one.
   */
  private String getImportPubContextFieldVal(HashMap<String,Long> delimitedHeaderNameToPosMap , ArrayList<String> colDataList, String fieldName)
  {
    Long pos = (Long)(delimitedHeaderNameToPosMap.get(fieldName));
    String val = "";
    if(pos != null && pos.intValue() < colDataList.size())
    {
      val = (String) colDataList.get(pos.intValue());
    }
    return val;
  }

  private void checkSourceFileInBase(String sourcePath, String sourceFileName) throws IOException
  {
    File baseDir = new File(sourcePath).getCanonicalFile();
    File sourceFile = new File(sourceFileName).getCanonicalFile();
    // getCanonicalFile resolves "..", "." and symbolic links before the check, so a name like
    // "../x" cannot climb out of the base. Path.startsWith compares whole name parts, so a base of
    // "/data" does not accept "/data2/x".
    if(!sourceFile.toPath().startsWith(baseDir.toPath()))
    {
      throw new IOException("Source file is outside the base directory: " + sourceFileName);
    }
  }

  /**
   * Reads up to the header row and fills the header list and name-to-position map. Appends the
   * header's 1-based row number to pubImportStartRowNumBuf. Returns null if opening failed, since
   * all exceptions are caught here; the caller owns and closes the returned reader.
   */
  private CsvReader parseDelimitedImportFileHeaderForPubContext(MultipartFile uploadfile, 
      ExpTemplateImportParamDTO importParam, 
      ArrayList<String> delimitedHeaderNameList,
      HashMap<String,Long> delimitedHeaderNameToPosMap,
      StringBuffer pubImportStartRowNumBuf
      )
  {
    
    CsvReader pubImportCsvReader  = null;
    
    try
    {
      String escapeTextQualifier = importParam.getTextQualifier();

      // The header row is 1-based; null or non-positive values mean the first row.
      long headerRowNumber = 1;
      
      if(importParam.getHeaderRowNum() != null )
      {
        headerRowNumber = importParam.getHeaderRowNum().longValue();

        if(headerRowNumber <= 0)
        {
          headerRowNumber = 1;
        }
      }
  
          
      String startLineType = importParam.getStartLineType();
      String stopLineType = importParam.getStopLineType();
      
      if( "Text".equals(startLineType) )
      {
        importParam.getStartLineText();
      }else
      {
        if(importParam.getStartLineNum() != null && importParam.getStartLineNum().longValue() > 2)
        {
          importParam.getStartLineNum().intValue();
        }
      }
      

      if( "Text".equals(stopLineType) )
      {
        importParam.getStopLineText();
      }else if("Number".equals(stopLineType))
      {
        if(importParam.getStopLineNum() != null)
        {
          importParam.getStopLineNum().intValue();
        }
      }

      ////////parse field delimiter
      String fieldDelimiter = importParam.getFieldDelimiter();
            
      // "Tab" and "Comma" are matched case-insensitively; any other text is used as given.
      if("Tab".equalsIgnoreCase(fieldDelimiter))
      {
        fieldDelimiter = String.valueOf('\t');
      }else if("Comma".equalsIgnoreCase(fieldDelimiter))
      {
        fieldDelimiter = String.valueOf(',');
      }
      
      // A null or empty delimiter falls back to comma. Only the first character goes to CsvReader,
      // while the whole string goes to the header parser.
      if(fieldDelimiter == null || fieldDelimiter.equals(""))
      {
        fieldDelimiter = String.valueOf(',');
      }
            

      String.valueOf('\n');

      //////// open input file
      char delimeterChar = fieldDelimiter.charAt(0);
      Charset inputCharSet = null;
      String encodingType = "utf-8";

      try
      {
        
        // UTF-8 is supported on every Java platform, so this lookup does not fail in practice.
        inputCharSet = Charset.forName(encodingType);
      }
      catch(Exception ex)
      {
        getLogger().severe("Unsupported encoding"+encodingType);
        ex.printStackTrace();
      } 
      
      // File source type "0" reads the uploaded file; any other value reads a file under the
      // configured base directory.
      if(importParam.getFileSourceType() != null && importParam.getFileSourceType().equals("0"))
      {
         pubImportCsvReader =   new CsvReader(uploadfile.getInputStream(), delimeterChar, inputCharSet);
         
        
      }else
      {
        String sourcePath  = envMgr.getConfig("dsn.file.base.directory.copy");  
         
        String sourceFileName = "";
         
        // Adds exactly one '/' between the base directory and the file name.
        if(sourcePath.charAt(sourcePath.length()-1) != '/')
        {
          sourceFileName = sourcePath + "/" + importParam.getSourceFileName();
        }else
        {
          sourceFileName = sourcePath + importParam.getSourceFileName();        
        }
        
        checkSourceFileInBase(sourcePath, sourceFileName);
        
        pubImportCsvReader =   new CsvReader(sourceFileName, delimeterChar, inputCharSet);         
      }
      ////////locate field header row
              
      pubImportCsvReader.readRecord();
      
      String sInputLine = pubImportCsvReader.getRawRecord();

      int row = 1; // header row starts at 1
      // With a header row number of 3, three records are read and row ends at 3. If the file ends
      // or hits an empty line first, the last line read is taken as the header and row is smaller.
      while (sInputLine != null && !sInputLine.equals("") && row < headerRowNumber)
      {
        pubImportCsvReader.readRecord();
        sInputLine = pubImportCsvReader.getRawRecord();
        row++;
      }
      ////////get header contents
      FileUtility.parseDelimitedHeaderRow(sInputLine, fieldDelimiter, escapeTextQualifier, delimitedHeaderNameToPosMap, delimitedHeaderNameList);
            
      pubImportStartRowNumBuf.append(String.valueOf(row));
    }  
    catch(Exception ex)
    {
      ex.printStackTrace();
    }  
    return pubImportCsvReader;
  }


  /**
   * Each close sits in its own try block, so a failure closing the reader does not skip closing
   * the workbook. Either argument may be null.
   */
  private void closePubContexdtImportInputStream(CsvReader pubImportCsvReader, Workbook pubContextImportXslWorkbook)
  {
      
          try
          {
            if(pubImportCsvReader != null)
            {
              pubImportCsvReader.close();
            }
            pubImportCsvReader = null;
          }catch(Exception ex)
          {
            ex.printStackTrace();
          }
          
          
          try
          {
            if(pubContextImportXslWorkbook != null)
            {
              pubContextImportXslWorkbook.close();
      
            }
            
            pubContextImportXslWorkbook = null;
            
          }catch(Exception ex)
          {
            ex.printStackTrace();
          }
  }

  private HashMap<BpubContextMapping, ArrayList<BpubMappingDetail>> doImportPubContextMappingInfoFromCsvFile(CsvReader pubImportCsvReader, 
      int curPubImportStartRow, 
      ExpTemplateImportParamDTO importParam, 
      ArrayList<String> delimitedHeaderNameList, 
      HashMap<String,Long> delimitedHeaderNameToPosMap, 
      StringBuffer pubImportMappingStartRowStringBuf,
      Bsession bsession)
  {
    int pubImportStartRow = curPubImportStartRow;
   
    long startTime = System.currentTimeMillis();
    
    HashMap<BpubContextMapping, ArrayList<BpubMappingDetail>>
        pubContextMappingInfoMap = new HashMap<BpubContextMapping, ArrayList<BpubMappingDetail>>();
         
    ArrayList<String> colDataList = null;
        
    String codeSetNodeValue = "";
    String styleMapName = "";
    String extendedNodeValue = "";
    String elementName = "";
    String elementDisplayName = "";
    String elementFormula = "";
    String sqlFormula = "";
    String formulaInd = "";
    String dataRequiredInd =  "";
    String seqNum =  "";
    String iconPriorityList = "";

    HashMap<String, BstyleMap> styleNameToObjMap = new HashMap<String, BstyleMap>();
    HashMap<String, HashMap<String, BdesignElement> > styleNameToElementObjMapMap = new HashMap<String, HashMap<String, BdesignElement> >();
    
    BpubContextMapping pubContextMapping = null;
    ArrayList<BpubMappingDetail> pubMappingDetailList = null;
    boolean  importedPubContextMappingFlag = false;
     
    // temporary negative ids for mappings that are not stored yet
    long uniqId = - (System.currentTimeMillis());
    
    String defCodeSetNodeRootIndVal = "";
    long defRootInd = 0;
    BpubContextMapping defRootPubContextMapping = null;
    HashMap<String, BpubContextMapping> nodeValToPubMapingObjMap = new HashMap<String, BpubContextMapping>();
      
    BdesignElement matchedDesignElement = null;
    HashMap<String, BdesignElement>	 curElementNameToObjMap  = null;  
    try
    {
      String escapeTextQualifier = importParam.getTextQualifier();
      
          
      String startLineType = importParam.getStartLineType();
      String stopLineType = importParam.getStopLineType();
      
      if( "Text".equals(startLineType) )
      {
        importParam.getStartLineText();
      }else
      {
        if(importParam.getStartLineNum() != null )
        {
          importParam.getStartLineNum().intValue();
        }
      }
      

      if( "Text".equals(stopLineType) )
      {
        importParam.getStopLineText();
      }else if("Number".equals(stopLineType))
      {
        if(importParam.getStopLineNum() != null)
        {
          importParam.getStopLineNum().intValue();
        }
      }

      ////////parse field delimiter
      String fieldDelimiter = importParam.getFieldDelimiter();
            
      if("Tab".equalsIgnoreCase(fieldDelimiter))
      {
        fieldDelimiter = String.valueOf('\t');
      }else if("Comma".equalsIgnoreCase(fieldDelimiter))
      {
        fieldDelimiter = String.valueOf(',');
      }
      
      if(fieldDelimiter == null || fieldDelimiter.equals(""))
      {
        fieldDelimiter = String.valueOf(',');
      }
            

      String.valueOf('\n');         
   
     
      int row = pubImportStartRow;
      
      // The buffer holds the raw text of the first data line, already read by the caller, not a
      // row number. The loop stops at the first null or empty raw line, so a blank line ends the
      // import.
      String sInputLine = pubImportMappingStartRowStringBuf.toString();
      

      while (sInputLine != null && !sInputLine.equals(""))
      {
        colDataList = new ArrayList<String>();
                
        ////////split columns in main info

        FileUtility.parseDelimitedRowDataString(sInputLine, fieldDelimiter, escapeTextQualifier, colDataList);
                
        if( colDataList == null || colDataList.size() <= 0 )
        {
          getLogger().severe("doImportPubContextMappingInfoFromCsvFile empty line: ["+sInputLine+"] row = "+String.valueOf(row));

          pubImportCsvReader.readRecord();
          sInputLine = pubImportCsvReader.getRawRecord();
          row++;
          continue;
        }

        codeSetNodeValue = getImportPubContextFieldVal(delimitedHeaderNameToPosMap , colDataList, "codeSetNodeValue");
        
        
        defCodeSetNodeRootIndVal = getImportPubContextFieldVal(delimitedHeaderNameToPosMap , colDataList, "defaultRootInd");
        defRootInd = 0;
        boolean isSyndication = false;   
        
        // Group type "2" makes every row a default root row. Such rows skip the style map step and
        // always add a detail, with or without an element name.
        if(String.valueOf(2).equals(importParam.getPubContextGroupType()) )
        {
          defRootInd = 1;   
          isSyndication = true;
        }else if(defCodeSetNodeRootIndVal != null && defCodeSetNodeRootIndVal.equals("1")  )
        {
          defRootInd = 1;   
        }
        
        
        // Rows with no node value are kept only as default root rows; others are logged and
        // skipped, but still advance the row counter.
        if(codeSetNodeValue == null || codeSetNodeValue.equals("") )
        {
            if(defRootInd == 1)
            {
              codeSetNodeValue = "";
            }else
            {
              getLogger().severe("doImportPubContextMappingInfoFromCsvFile Invalid line: ["+sInputLine +"] row = "+String.valueOf(row));

              pubImportCsvReader.readRecord();
              sInputLine = pubImportCsvReader.getRawRecord();
              row++;
              continue;
            }
        }
        
        styleMapName = getImportPubContextFieldVal(delimitedHeaderNameToPosMap , colDataList, "styleMapName");

        extendedNodeValue = getImportPubContextFieldVal(delimitedHeaderNameToPosMap , colDataList, "extendedNodeValue");

        elementName =  getImportPubContextFieldVal(delimitedHeaderNameToPosMap , colDataList, "elementName");

        elementDisplayName = getImportPubContextFieldVal(delimitedHeaderNameToPosMap , colDataList, "elementDisplayName");

        elementFormula = getImportPubContextFieldVal(delimitedHeaderNameToPosMap , colDataList, "elementFormula");

        sqlFormula = getImportPubContextFieldVal(delimitedHeaderNameToPosMap , colDataList, "sqlFormula");        

        formulaInd =  getImportPubContextFieldVal(delimitedHeaderNameToPosMap , colDataList, "formulaInd");

        dataRequiredInd = getImportPubContextFieldVal(delimitedHeaderNameToPosMap , colDataList, "dataRequiredInd");

        seqNum =  getImportPubContextFieldVal(delimitedHeaderNameToPosMap , colDataList, "seqNum");
        
        iconPriorityList =  getImportPubContextFieldVal(delimitedHeaderNameToPosMap , colDataList, "iconPriorityList");
        
        importedPubContextMappingFlag = false;
        
        // Rows are grouped into mappings by codeSetNodeValue. Consecutive rows reuse the current
        // mapping. A value seen earlier is found again through nodeValToPubMapingObjMap, and all
        // default root rows share defRootPubContextMapping.
        if(pubContextMapping == null)
        {

          pubContextMapping = new BpubContextMapping();

          // Temporary ids count down from the negated start time, for example -1700000000000, then
          // -1700000000001, so each new mapping in one import gets a distinct negative id.
          pubContextMapping.setPubContextMappingId( new Long(uniqId) );
          
          uniqId--;
               
          pubMappingDetailList = new ArrayList<BpubMappingDetail>();
        
          pubContextMappingInfoMap.put(pubContextMapping, pubMappingDetailList);
          if(defRootInd == 1)
          {
            defRootPubContextMapping = pubContextMapping;
          }else
          {
            nodeValToPubMapingObjMap.put(codeSetNodeValue, pubContextMapping);
          }
        }else if(!codeSetNodeValue.equals(pubContextMapping.getCodeSetNodeValue()))
        {
          if(defRootInd != 1)
          {
            pubContextMapping = nodeValToPubMapingObjMap.get(codeSetNodeValue);
          }else
          {
            pubContextMapping = defRootPubContextMapping;
          }
          
          if(pubContextMapping == null)
          {
            pubContextMapping = new BpubContextMapping();

            pubContextMapping.setPubContextMappingId( new Long(uniqId) );
            
            uniqId--;
                 
            pubMappingDetailList = new ArrayList<BpubMappingDetail>();
          
            pubContextMappingInfoMap.put(pubContextMapping, pubMappingDetailList);
            if(defRootInd == 1)
            {
              defRootPubContextMapping = pubContextMapping;
            }else
            {
              nodeValToPubMapingObjMap.put(codeSetNodeValue, pubContextMapping);
            }
          }else
          {
            pubMappingDetailList =  pubContextMappingInfoMap.get(pubContextMapping);
            importedPubContextMappingFlag = true;
          }
        }else
        {
          importedPubContextMappingFlag = true;
        }      
              
        // Only the row that creates a mapping sets its node value, root flag, extended node value
        // and style map. Later rows for the same mapping contribute only detail rows.
        if(!isSyndication && !importedPubContextMappingFlag)
        {
          pubContextMapping.setCodeSetNodeValue(codeSetNodeValue);
          
          pubContextMapping.setDefaultRootInd(new Long(defRootInd) );
                  
          pubContextMapping.setExtendedNodeValue(extendedNodeValue);
                    
          // Style maps are cached by name, so each distinct name is fetched from PubFacade once
          // per import.
          BstyleMap styleMap = (BstyleMap)styleNameToObjMap.get(styleMapName);
          
          if( styleMap == null )
          { 
            try
            {  
              styleMap =  PubFacade.getInstance().getStyleMap(styleMapName, bsession);
              
              styleNameToObjMap.put(styleMapName, styleMap);
            }catch(Exception ex)
            {
              // A failed or empty style map lookup ends the import early. The caller gets only the
              // mappings collected up to that row.
              getLogger().severe(ex.getMessage());
              getLogger().severe(ex);
              return pubContextMappingInfoMap;
            }          
          }
          if( styleMap == null  )
          {
            getLogger().severe( "No style map found for the given style map: " + styleMapName);
            return pubContextMappingInfoMap;
          }
            
          pubContextMapping.setBstyleMap(styleMap);
        }
        
        
        if(isSyndication || (elementName != null && !elementName.equals("") ) )
        {
    
          if( !isSyndication && pubContextMapping.getBstyleMap() == null  )
          {
            getLogger().severe( "No style map found for element " + elementName);
            return pubContextMappingInfoMap;
          }
          
          BpubMappingDetail pubMappingDetail = new BpubMappingDetail();
          
          if(pubMappingDetailList != null)
          {
            pubMappingDetailList.add(pubMappingDetail);
          }
             
          if(!isSyndication)  
          {
            curElementNameToObjMap = (HashMap<String, BdesignElement>)styleNameToElementObjMapMap.get(elementName);
                  
            if(curElementNameToObjMap == null)
            {
              curElementNameToObjMap = new HashMap<String, BdesignElement>();
                    
              styleNameToElementObjMapMap.put(elementName, curElementNameToObjMap);
                    
              if(pubContextMapping.getBstyleMap().getBdesignElements() != null)
              {
                Iterator<BdesignElement> iterator = pubContextMapping.getBstyleMap().getBdesignElements().iterator();
              
                BdesignElement designElement = null;
              
                while (iterator.hasNext()) 
                {
                  designElement = iterator.next();
                  // If two design elements share a name, the later one wins.
                  curElementNameToObjMap.put(designElement.getElementName(), designElement);
                }
              }
            }          
      
            matchedDesignElement = (BdesignElement) curElementNameToObjMap.get(elementName);
      
            // When the element name has no match in the style map, the detail is still added,
            // without a design element.
            if(matchedDesignElement != null)
            {
              pubMappingDetail.setBdesignElement(matchedDesignElement);
            }
          }
          
          pubMappingDetail.setElementDisplayName(elementDisplayName);
          
          pubMappingDetail.setElementFormula(elementFormula);
          
          pubMappingDetail.setSqlFormula(sqlFormula);
          
          // A non-numeric formulaInd leaves the value unset. dataRequiredInd and seqNum fall back
          // to 0 when empty or non-numeric, since new Long("") throws NumberFormatException.
          if(formulaInd != null && !formulaInd.equals(""))
          {
            try
            {
              pubMappingDetail.setFormulaInd(new Long(formulaInd));
            }catch(Exception ex)
            {
            }
          }
                
          try
          {
            pubMappingDetail.setDataRequiredInd(new Long(dataRequiredInd));
          }catch(Exception ex)
          {
            pubMappingDetail.setDataRequiredInd( new Long(0) );
          }
          
          try
          {
            pubMappingDetail.setSeqNum(new Long(seqNum));
          }catch(Exception ex)
          {
            pubMappingDetail.setSeqNum(new Long(0));
          }
          
          pubMappingDetail.setIconPriorityList(iconPriorityList);
        }
              
        pubImportCsvReader.readRecord();
        sInputLine = pubImportCsvReader.getRawRecord();
        row++;
      }//end of while loop
  
      getLogger().fine("PTime=" +(System.currentTimeMillis() - startTime) +" rows = "+String.valueOf(row));    
    }  
    catch(Exception ex)
    {
      ex.printStackTrace();
    }  
    getLogger().fine("pubContextMappingInfoMap size ="+String.valueOf(pubContextMappingInfoMap.size()));    
    return pubContextMappingInfoMap;
  }
  


///xls import
  private Workbook parseXlsImportFileHeaderForPubContext(MultipartFile uploadfile, 
      ExpTemplateImportParamDTO importParam, 
      ArrayList<String> delimitedHeaderNameList,
      HashMap<String,Long> delimitedHeaderNameToPosMap ,
      StringBuffer pubImportStartRowNumBuf) throws Exception
  {    
    Workbook pubContextImportXslWorkbook = null;
    
    try
    {
      
      int headerRowNumber = 0;
      
      try
      {
        // Converts the 1-based header row to a 0-based index, for example 3 becomes 2. A null
        // value, 0 or 1 all give index 0.
        headerRowNumber = importParam.getHeaderRowNum().intValue();
  
        if( --headerRowNumber < 0 )
        {
          headerRowNumber = 0;
        }
      }catch(Exception ex)
      {
        ex.printStackTrace();
        headerRowNumber = 0;
      }
      
      if(importParam.getFileSourceType() != null && importParam.getFileSourceType().equals("0"))
      {
         pubContextImportXslWorkbook =  Workbook.getWorkbook(uploadfile.getInputStream());                 
      }else
      {
        String sourcePath  = envMgr.getConfig("dsn.file.base.directory.copy");  
        
        String sourceFileName = "";
        
        if(sourcePath.charAt(sourcePath.length()-1) != '/')
        {
          sourceFileName = sourcePath + "/" + importParam.getSourceFileName();
        }else
        {
          sourceFileName = sourcePath + importParam.getSourceFileName();        
        }
        
        checkSourceFileInBase(sourcePath, sourceFileName);
        
        File sourceFile = new File(sourceFileName);
        
        pubContextImportXslWorkbook =  Workbook.getWorkbook(sourceFile);
      }
      
      jxl.Sheet s = pubContextImportXslWorkbook.getSheet(0);

      jxl.Cell[] record = null;
    
      int rowCount  = s.getRows();
      
      // The workbook is closed before throwing, since the caller never receives it on this path.
      if(headerRowNumber >= rowCount)
      {
        getLogger().severe("The header row number is out of range. The total row number is "+ rowCount+" and the headerRowNumber "+headerRowNumber);
        pubContextImportXslWorkbook.close();
        throw new Exception("The header row number is out of range. The total row number is "+ rowCount+" and the headerRowNumber "+headerRowNumber);
      }          
      for(int row = 0; row < rowCount; row++)
      {
        if(row >= headerRowNumber)
        {
          if(row == headerRowNumber)
          {
            record = s.getRow(row);
            
            if(record != null )
            {
              String val = "";
              for(int col = 0; col < record.length; col++)
              {
                val = record[col].getContents();
                
                delimitedHeaderNameList.add(val);
                
                // With duplicate header names, the list keeps both, but the map points to the
                // later column.
                delimitedHeaderNameToPosMap.put(val, new Long(col));
              }
            }
                  
          }else
          {
            // Appends the 0-based index of the first row after the header, which equals the
            // header's 1-based number. Nothing is appended when the header is the last row.
            pubImportStartRowNumBuf.append(String.valueOf(row));
           
            break;
          }
        }     
      }//end of for
    }catch(Exception ex)
    {
      ex.printStackTrace();
      getLogger().severe("Error: "+ex.getMessage());
      try
      {
        if(pubContextImportXslWorkbook != null)
        {
          pubContextImportXslWorkbook.close();
        }
      } catch(Exception expp)
      {
        
      }
      
      throw ex;
    }
    return pubContextImportXslWorkbook;
    
  }
  
  ///xls import
  private Workbook parseXlsImportFileHeaderForPubContextInputStream(InputStream uploadfile, 
      ExpTemplateImportParamDTO importParam, 
      ArrayList<String> delimitedHeaderNameList,
      HashMap<String,Long> delimitedHeaderNameToPosMap ,
      StringBuffer pubImportStartRowNumBuf) throws Exception
  {    
    Workbook pubContextImportXslWorkbook = null;
    
    try
    {
      
      int headerRowNumber = 0;
      
      try
      {
        headerRowNumber = importParam.getHeaderRowNum().intValue();
  
        if( --headerRowNumber < 0 )
        {
          headerRowNumber = 0;
        }
      }catch(Exception ex)
      {
        ex.printStackTrace();
        headerRowNumber = 0;
      }
      
      if(importParam.getFileSourceType() != null && importParam.getFileSourceType().equals("0"))
      {
         pubContextImportXslWorkbook =  Workbook.getWorkbook(uploadfile);                 
      }
      
      jxl.Sheet s = pubContextImportXslWorkbook.getSheet(0);

      jxl.Cell[] record = null;
    
      int rowCount  = s.getRows();
      
      if(headerRowNumber >= rowCount)
      {
        getLogger().severe("The header row number is out of range. The total row number is "+ rowCount+" and the headerRowNumber "+headerRowNumber);
        pubContextImportXslWorkbook.close();
        throw new Exception("The header row number is out of range. The total row number is "+ rowCount+" and the headerRowNumber "+headerRowNumber);
      }          
      for(int row = 0; row < rowCount; row++)
      {
        if(row >= headerRowNumber)
        {
          if(row == headerRowNumber)
          {
            record = s.getRow(row);
            
            if(record != null )
            {
              String val = "";
              for(int col = 0; col < record.length; col++)
              {
                val = record[col].getContents();
                
                delimitedHeaderNameList.add(val);
                
                delimitedHeaderNameToPosMap.put(val, new Long(col));
              }
            }
                  
          }else
          {
            pubImportStartRowNumBuf.append(String.valueOf(row));
           
            break;
          }
        }     
      }//end of for
    }catch(Exception ex)
    {
      ex.printStackTrace();
      getLogger().severe("Error: "+ex.getMessage());
      try
      {
        if(pubContextImportXslWorkbook != null)
        {
          pubContextImportXslWorkbook.close();
        }
      } catch(Exception expp)
      {
        
      }
      
      throw ex;
    }
    return pubContextImportXslWorkbook;
    
  }
}
