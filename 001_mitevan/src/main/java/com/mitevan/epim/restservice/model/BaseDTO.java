/*
 * Base for REST data objects that carry per-language text maps and copy them to and from a
 * BaseValueObject. The four multi-language getter/setter pairs here return null and ignore their
 * argument; subclasses override the pairs they need with real fields. setAllLangInBobj gathers the
 * non-null maps into one keyed hash and hands it, with the user's editable language set from the
 * facade, to the value object. setLangHashInDto reads the value object's hash back through the
 * same setters.
 */
package com.mitevan.epim.restservice.model;

import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.util.HashMap;
import java.util.Set;

import org.springframework.hateoas.ResourceSupport;

public class BaseDTO  extends ResourceSupport{
	//ResourceSupport provides href property.

	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	private AdminFacade af_ = AdminFacade.getNewInstance();


/**
 * @return the nameMlang
 */
public HashMap getNameMlang() {
    return null;
}
/**
 * @param nameMlang the nameMlang to set
 */
public void setNameMlang(HashMap nameMlang) {

}

/**
 * @return the descMlang
 */
public HashMap getDescMlang() {
    return null;
}
/**
 * @param descMlang the descMlang to set
 */
public void setDescMlang(HashMap descMlang) {

}
/**
 * @return the titleMlang
 */
public HashMap getTitleMlang() {
    return null;
}
/**
 * @param TitleMlang the titleMlang to set
 */
public void setTitleMlang(HashMap TitleMlang) {

}
/**
 * @return the tabNameMlang
 */
public HashMap getTabNameMlang() {
    return null;
}
/**
 * @param tabNameMlang the tabNameMlang to set
 */
public void setTabNameMlang(HashMap tabNameMlang) {

}

public void setAllLangInBobj(BaseValueObject bObj, Bsession bs) throws Exception
{
    // With multi-language off, the value object's translations are left untouched and the facade
    // is never called.
    if (!envMgr.getMultiLangInd().equals("1"))
        return;

    // Keys are fixed field names and a null map is skipped. For example, a subtype that overrides
    // only the name and description pairs sends at most two entries.
    java.util.HashMap<String,HashMap<String,String>> langHash = new java.util.HashMap<String,HashMap<String,String>>();
    if (getNameMlang()!=null)
    {
        langHash.put("name", getNameMlang());
    }
    if (getDescMlang()!=null)
    {
        langHash.put("description", getDescMlang());
    }
    if (getTabNameMlang()!=null)
    {
        langHash.put("tabName", getTabNameMlang());
    }
    if (getTitleMlang()!=null)
    {
        langHash.put("title", getTitleMlang());
    }

    // The language set is looked up for the session's user, so bs must carry a user; any exception
    // from the facade propagates to the caller.
    java.util.Set<String> userEditlangExtSet= af_.getUserEditLangExtSet(bs.getBuser(), bs);
    bObj.setAllLangTranslations(langHash, userEditlangExtSet);
}

public void setLangHashInDto(BaseValueObject bObj)
{
    if (!envMgr.getMultiLangInd().equals("1"))
        return;

    java.util.HashMap<String,HashMap<String,String>> langHash = bObj.getAllLangTranslations(true);
    // A null or empty hash leaves the DTO's maps as they were; otherwise each setter receives the
    // mapped value, which is null for any key absent from the hash.
    if (langHash!=null && langHash.size()>0)
    {
        setNameMlang(langHash.get("name"));
        setDescMlang(langHash.get("description"));
        setTabNameMlang(langHash.get("tabName"));
        setTitleMlang(langHash.get("title"));

        //not implemented : hyperlink, etc
    }

}
}
