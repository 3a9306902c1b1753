/*
 * Turns comma-separated attribute strings that belong together into lists of grouped values, one
 * group per position. The multi-input methods share one pattern. If every input is null or blank
 * they return an empty Vector. If a required input is blank while others are set, they throw
 * MultipleAttributeInvalidException built from the given session. Otherwise each input goes
 * through StringUtils.parseString with "," as the delimiter and a double quote as the third
 * argument, the piece counts must match, and the pieces are zipped by index into pair objects or
 * fixed-size String arrays. The two single-input methods skip the pairing and never throw.
 */
package com.mitevan.epim.shared.catalog.util;

import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.MultipleAttributeInvalidException;
import com.mitevan.epim.shared.util.StringUtils;

import java.util.Vector;

/**
 * Stateless holder of static methods; no instance is needed.
 */
public class MultipleAttributeParser {

    /*
     * This method parse one or multiple UPC Type Code String valued into a vector of
     * UPCTypeCode objects by "," delimiter
     */
    public static Vector<UPCTypeCode> parseUPC(String upcCode, String upcType, Bsession bsession) throws MultipleAttributeInvalidException
    {
        Vector<UPCTypeCode> upcList=new Vector<UPCTypeCode>();
        // Blank means null or only whitespace after trim. Both blank is treated as "no values",
        // not as an error.
        if ((upcCode==null||upcCode.trim().length()==0)&&(upcType==null||upcType.trim().length()==0))
        {
            return upcList; 
        }
        else if ((upcCode==null||upcCode.trim().length()==0)||(upcType==null||upcType.trim().length()==0))
        {
            throw new MultipleAttributeInvalidException(bsession);
        }
        else
        {
            // Both strings are split before anything is built, so a count mismatch is caught
            // before any UPCTypeCode is created.
            Vector<String> upcTypes=StringUtils.parseString(upcType, ",", "\"");
            Vector<String> upcCodes=StringUtils.parseString(upcCode, ",", "\"");
            // Example: codes "A,B" with types "X" give 2 pieces against 1 and throw; "A,B" with
            // "X,Y" give the pairs (A,X) and (B,Y).
            if (upcCodes.size()!=upcTypes.size())
            {
                throw new MultipleAttributeInvalidException(bsession);
            }
            else
            {
                for (int i=0;i<upcCodes.size();i++)
                {
                    // The constructor takes the code first and the type second, matching the same
                    // index in both lists.
                    upcList.add(new UPCTypeCode(upcCodes.get(i),upcTypes.get(i)));
                }
                return upcList;
            }
        }
    }
    
    /*
     * This method parse one or multiple CountryCode String valued into a vector of
     * String objects by "," delimiter
     */
    public static Vector<String> parseCountryCode(String countryCodes)
    {
        Vector<String> countryList=new Vector<String>();
        // Null or blank input yields an empty Vector without calling parseString; the values
        // themselves are not checked.
        if (countryCodes!=null&&countryCodes.trim().length()>0)
        {
            // Replaces the empty Vector with the one parseString returns.
            countryList= StringUtils.parseString(countryCodes, ",", "\"");
        }
        return countryList;
    }
    
    /*
     * This method parse one or multiple GLNofPartiesReceivingPrivateData String valued into a vector of
     * String objects by "," delimiter
     */
    public static Vector<String> parseGLNofPartiesReceivingPrivateData(String glns)
    {
        Vector<String> glnList=new Vector<String>();
        if (glns!=null&&glns.trim().length()>0)
        {
            // Same rules as parseCountryCode: blank gives an empty Vector, and nothing is ever
            // rejected.
            glnList= StringUtils.parseString(glns, ",", "\"");
        }
        return glnList;
    }
    
    /*
     * This method parse manufacturer name and GLN code pair String valued into a vector of
     * NameGLNObject objects by "," delimiter
     */
    public static Vector<NameGLNObject> parseManufacturer(String manName, String manGLN, Bsession bsession) throws MultipleAttributeInvalidException
    {
        Vector<NameGLNObject> manuList=new Vector<NameGLNObject>();
        // Applies the same both-blank rule as parseUPC to the name and GLN strings.
        if ((manName==null||manName.trim().length()==0)&&(manGLN==null||manGLN.trim().length()==0))
        {
            return manuList; 
        }
        else if ((manName==null||manName.trim().length()==0)||(manGLN==null||manGLN.trim().length()==0))
        {
            throw new MultipleAttributeInvalidException(bsession);
        }
        else
        {
            Vector<String> names=StringUtils.parseString(manName, ",", "\"");
            Vector<String> glns=StringUtils.parseString(manGLN, ",", "\"");
            // Names and GLNs must line up one to one; for example, two names with one GLN throws.
            if (names.size()!=glns.size())
            {
                throw new MultipleAttributeInvalidException(bsession);
            }
            else
            {
                // Looping on the GLN count is equivalent to looping on the name count, because the
                // check above made them equal.
                for (int i=0;i<glns.size();i++)
                {
                    // Each NameGLNObject gets the name and the GLN from the same position.
                    manuList.add(new NameGLNObject(names.get(i),glns.get(i)));
                }
                return manuList;
            }
        }
    }
    
    /*
     * This method parse Import Classification code and value pair strings into
     * vector of CodeValueObject
     */
    public static Vector<CodeValueObject> parseImportClassification(String code, String type, Bsession bsession) throws MultipleAttributeInvalidException
    {
        Vector<CodeValueObject> importList=new Vector<CodeValueObject>();
        // Code and type both blank means there is nothing to import, so the result is an empty
        // Vector.
        if ((code==null||code.trim().length()==0)&&(type==null||type.trim().length()==0))
        {
            return importList; 
        }
        else if ((code==null||code.trim().length()==0)||(type==null||type.trim().length()==0))
        {
            throw new MultipleAttributeInvalidException(bsession);
        }
        else
        {
            Vector<String> codes=StringUtils.parseString(code, ",", "\"");
            Vector<String> types=StringUtils.parseString(type, ",", "\"");
            // Example: code "1,2,3" with type "a,b,c" yields three objects, (1,a), (2,b) and
            // (3,c); "1,2" with "a" throws.
            if (codes.size()!=types.size())
            {
                throw new MultipleAttributeInvalidException(bsession);
            }
            else
            {
                for (int i=0;i<codes.size();i++)
                {
                    importList.add(new CodeValueObject(codes.get(i),types.get(i)));
                }
                return importList;
            }
        }
    }
    
    /*
     * This method parse FMCG Identification code and type pair String valued into a vector of
     * CodeValueObject objects by "," delimiter
     */
    public static Vector<CodeValueObject> parseFMCGIndentification(String code, String type, Bsession bsession) throws MultipleAttributeInvalidException
    {
        Vector<CodeValueObject> idList=new Vector<CodeValueObject>();
        // Follows the same blank, partial and count rules as parseImportClassification and builds
        // the same kind of result object.
        if ((code==null||code.trim().length()==0)&&(type==null||type.trim().length()==0))
        {
            return idList; 
        }
        else if ((code==null||code.trim().length()==0)||(type==null||type.trim().length()==0))
        {
            throw new MultipleAttributeInvalidException(bsession);
        }
        else
        {
            Vector<String> codes=StringUtils.parseString(code, ",", "\"");
            Vector<String> types=StringUtils.parseString(type, ",", "\"");
            if (codes.size()!=types.size())
            {
                throw new MultipleAttributeInvalidException(bsession);
            }
            else
            {
                for (int i=0;i<codes.size();i++)
                {
                    // Each CodeValueObject receives the code and then the type from the same
                    // index.
                    idList.add(new CodeValueObject(codes.get(i),types.get(i)));
                }
                return idList;
            }
        }
    }
    
    /*
     * This method parse PackagingMaterial code pair String valued into a vector of
     * String arrays with size of 5 objects by "," delimiter
     * 
     * String[] string array 5 objects
     *      0: materialCode
     *      1: materialAgency
     *      2: recycleQty
     *      3: recycleUOM
     *      4: recycleProcessCode
     */
    public static Vector<String[]> parsePackagingMaterial(String code, String agency, String qty, String uom, String term, Bsession bsession) throws MultipleAttributeInvalidException
    {
        Vector<String[]> packMatList=new Vector<String[]>();
        // The empty result needs all five inputs blank. If some but not all are blank, the next
        // branch throws.
        if ((code==null||code.trim().length()==0)&&(agency==null||agency.trim().length()==0)&&(qty==null||qty.trim().length()==0)&&(uom==null||uom.trim().length()==0)&&(term==null||term.trim().length()==0))
        {
            return packMatList; 
        }
        else if ((code==null||code.trim().length()==0)||(agency==null||agency.trim().length()==0)||(qty==null||qty.trim().length()==0)||(uom==null||uom.trim().length()==0)||(term==null||term.trim().length()==0))
        {
            throw new MultipleAttributeInvalidException(bsession);
        }
        else
        {
            Vector<String> codes=StringUtils.parseString(code, ",", "\"");
            Vector<String> agencys=StringUtils.parseString(agency, ",", "\"");
            Vector<String> qtys=StringUtils.parseString(qty, ",", "\"");
            Vector<String> uoms=StringUtils.parseString(uom, ",", "\"");
            Vector<String> terms=StringUtils.parseString(term, ",", "\"");
            // Every list is compared against the code count, so all five must split into the same
            // number of pieces.
            if (codes.size()!=agencys.size()||codes.size()!=qtys.size()||codes.size()!=agencys.size()
                    ||codes.size()!=uoms.size()||codes.size()!=terms.size())
            {
                throw new MultipleAttributeInvalidException(bsession);
            }
            else
            {
                for (int i=0;i<codes.size();i++)
                {
                    // The slot order follows the header comment: code, agency, quantity, unit of
                    // measure, process code. Callers read the slots by index, so reordering them
                    // would change what callers read.
                    String[] packMat=new String[5];
                    packMat[0]=codes.get(i);
                    packMat[1]=agencys.get(i);
                    packMat[2]=qtys.get(i);
                    packMat[3]=uoms.get(i);
                    packMat[4]=terms.get(i);
                    packMatList.add(packMat);
                }
                return packMatList;
            }
        }
    }
    
    /*
     * This method parse GPC pair String valued into a vector of
     * String arrays with size of 3 objects by "," delimiter
     * 
     * String[] string array 3 objects
     *      0: code
     *      1: definition
     *      2: name
     */
    public static Vector<String[]> parseGPC(String code, String definition, String name, Bsession bsession) throws MultipleAttributeInvalidException
    {
        Vector<String[]> gpcList=new Vector<String[]>();
        // All three blank gives an empty result; one or two blank throws below.
        if ((code==null||code.trim().length()==0)&&(definition==null||definition.trim().length()==0)&&(name==null||name.trim().length()==0))
        {
            return gpcList; 
        }
        else if ((code==null||code.trim().length()==0)||(definition==null||definition.trim().length()==0)||(name==null||name.trim().length()==0))
        {
            throw new MultipleAttributeInvalidException(bsession);
        }
        else
        {
            Vector<String> codes=StringUtils.parseString(code, ",", "\"");
            Vector<String> definitions=StringUtils.parseString(definition, ",", "\"");
            Vector<String> names=StringUtils.parseString(name, ",", "\"");
            // For example, two codes, two definitions and one name throws.
            if (codes.size()!=definitions.size()||codes.size()!=names.size())
            {
                throw new MultipleAttributeInvalidException(bsession);
            }
            else
            {
                for (int i=0;i<codes.size();i++)
                {
                    // Slots 0 to 2 hold code, definition and name, in the order given in the
                    // header comment.
                    String[] gpc=new String[3];
                    gpc[0]=codes.get(i);
                    gpc[1]=definitions.get(i);
                    gpc[2]=names.get(i);
                    gpcList.add(gpc);
                }
                return gpcList;
            }
        }
    }
    
    /*
     * This method parse a set of Image String valued into a vector of
     * String arrays with size of 10 objects by "," delimiter
     * 
     * String[] string array 10 objects
     *      0: usage
     *      1: view
     *      2: isImageOnPackage
     *      3: fileName
     *      4: url
     *      5: type
     *      6: size
     *      7: sizeUOM
     *      8: startDate
     *      9: endDate
     */
    public static Vector<String[]> parseImage(String usage, String view, String isImageOnPackage, String fileName, String url, String type, String size, String sizeUOM, String startDate, String endDate, Bsession bsession ) throws MultipleAttributeInvalidException
    {
        Vector<String[]> imageList=new Vector<String[]>();
        // The empty result needs all ten inputs blank.
        if ((usage==null||usage.trim().length()==0)&&(view==null||view.trim().length()==0)&&(isImageOnPackage==null||isImageOnPackage.trim().length()==0)&&(fileName==null||fileName.trim().length()==0)&&(url==null||url.trim().length()==0)&&(type==null||type.trim().length()==0)&&(size==null||size.trim().length()==0)&&(sizeUOM==null||sizeUOM.trim().length()==0)&&(startDate==null||startDate.trim().length()==0)&&(endDate==null||endDate.trim().length()==0))
        {
            return imageList; 
        }
        else if ((usage==null||usage.trim().length()==0)||(view==null||view.trim().length()==0)||(isImageOnPackage==null||isImageOnPackage.trim().length()==0)||(fileName==null||fileName.trim().length()==0)||(url==null||url.trim().length()==0)||(type==null||type.trim().length()==0)||(startDate==null||startDate.trim().length()==0))
        {
            throw new MultipleAttributeInvalidException(bsession);
        }
        else
        {
            Vector<String> usageV=StringUtils.parseString(usage, ",", "\"");
            Vector<String> viewV=StringUtils.parseString(view, ",", "\"");
            Vector<String> isImageOnPackageV=StringUtils.parseString(isImageOnPackage, ",", "\"");
            Vector<String> fileNameV=StringUtils.parseString(fileName, ",", "\"");
            Vector<String> urlV=StringUtils.parseString(url, ",", "\"");
            Vector<String> typeV=StringUtils.parseString(type, ",", "\"");
            Vector<String> sizeV=StringUtils.parseString(size, ",", "\"");
            Vector<String> sizeUOMV=StringUtils.parseString(sizeUOM, ",", "\"");
            Vector<String> startDateV=StringUtils.parseString(startDate, ",", "\"");
            Vector<String> endDateV=StringUtils.parseString(endDate, ",", "\"");
            // All ten lists must have as many pieces as usage before any array is built.
            if (usageV.size()!=viewV.size()||usageV.size()!=isImageOnPackageV.size()
                    ||usageV.size()!=fileNameV.size()||usageV.size()!=urlV.size()||usageV.size()!=typeV.size()
                    ||usageV.size()!=sizeV.size()||usageV.size()!=sizeUOMV.size()
                    ||usageV.size()!=startDateV.size()||usageV.size()!=endDateV.size())
            {
                throw new MultipleAttributeInvalidException(bsession);
            }
            else
            {
                for (int i=0;i<usageV.size();i++)
                {
                    // Slots 0 to 9 follow the header comment, from usage through endDate; callers
                    // index into this array directly.
                    String[] image=new String[10];
                    image[0]=usageV.get(i);
                    image[1]=viewV.get(i);
                    image[2]=isImageOnPackageV.get(i);
                    image[3]=fileNameV.get(i);
                    image[4]=urlV.get(i);
                    image[5]=typeV.get(i);
                    image[6]=sizeV.get(i);
                    image[7]=sizeUOMV.get(i);
                    image[8]=startDateV.get(i);
                    image[9]=endDateV.get(i);
                    imageList.add(image);
                }
                return imageList;
            }
        }
    }
}
