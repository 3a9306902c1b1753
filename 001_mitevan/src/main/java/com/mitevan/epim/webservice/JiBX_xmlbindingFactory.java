package com.mitevan.epim.webservice;

public class JiBX_xmlbindingFactory extends org.jibx.runtime.impl.BindingFactoryBase implements org.jibx.runtime.IBindingFactory
{
    private static org.jibx.runtime.IBindingFactory m_inst;
    private JiBX_xmlbindingFactory() {
        super("xmlbinding", 0, 0, getClassList(), "com.mitevan.epim.webservice.ItemList|....ItemSearchSpec", "com.mitevan.epim.webservice.JiBX_xmlbindingItemList_access|....JiBX_xmlbindingItemSearchSpec_access", "com.mitevan.epim.webservice.JiBX_xmlbindingItemList_access|....JiBX_xmlbindingItemSearchSpec_access", new String[] { "", "http://www.w3.org/XML/1998/namespace", "http://www.w3.org/2001/XMLSchema-instance" }, new String[] { "", "xml", "xsi" }, "itemList|itemSearchSpec", "\u0001\u0001", null, "", "", "", "", "", new String[] { });
    }
    public int getCompilerVersion() {
        return 196608;
    }
    public String getCompilerDistribution() {
        return "jibx_1_2_5-SNAPSHOT"; //$NON-NLS-1$
    }
    public int getTypeIndex(String name) {
        return -1;
    }
    public static org.jibx.runtime.IBindingFactory getInstance() {
        if (m_inst == null) {
            m_inst = new JiBX_xmlbindingFactory();
        }
        return m_inst;
    }
    private static String getClassList() {
        return "com.mitevan.epim.webservice.AttrData|....Item|....ItemList|....ItemSearchSpec|....JiBX_xmlbindingFactory|....JiBX_xmlbindingItemList_access|....JiBX_xmlbindingItemList_access1|....JiBX_xmlbindingItemSearchSpec_access|....JiBX_xmlbindingItemSearchSpec_access1|....JiBX_xmlbindingMungeAdapter|....LinkRelationship|....LinkedItem";
    }
}
