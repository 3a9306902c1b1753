/*
 * Behaves the same as JiBX_xmlbindingItemList_access. It converts between an ItemList and an
 * itemList element with no namespace, handling the start tag, then the content through
 * JiBX_xmlbindingMungeAdapter, then the end tag, in that order both when reading and when writing.
 */
package com.mitevan.epim.webservice;

public class JiBX_xmlbindingItemList_access1 implements org.jibx.runtime.IUnmarshaller, org.jibx.runtime.IMarshaller
{
    /**
     * Matches only the exact class name string, so any other name, including a subclass name,
     * returns false.
     */
    public final boolean isExtension(String cls) {
        switch (cls) {
            case "com.mitevan.epim.webservice.ItemList":
                return true;
        }
        return false;
    }
    public final boolean isPresent(org.jibx.runtime.IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        return ctx.isAt(null, "itemList");
    }
    public final Object unmarshal(Object obj, org.jibx.runtime.IUnmarshallingContext ictx) throws org.jibx.runtime.JiBXException {
        if (obj == null) {
            obj = JiBX_xmlbindingMungeAdapter.JiBX_xmlbinding_newinstance_1_0(null, (org.jibx.runtime.impl.UnmarshallingContext)ictx);
        }
        ItemList inst = (ItemList)obj;
        org.jibx.runtime.impl.UnmarshallingContext ctx = (org.jibx.runtime.impl.UnmarshallingContext)ictx;
        ctx.parsePastStartTag(null, "itemList");
        inst = JiBX_xmlbindingMungeAdapter.JiBX_xmlbinding_unmarshal_1_13(inst, ctx);
        ctx.parsePastCurrentEndTag(null, "itemList");
        return inst;
    }
    public final void marshal(Object obj, org.jibx.runtime.IMarshallingContext ictx) throws org.jibx.runtime.JiBXException {
        // Index 0 in startTag and endTag refers to the namespace table pushed here. popNamespaces
        // restores the previous table once the end tag is written.
        ictx.pushNamespaces("com.mitevan.epim.webservice.JiBX_xmlbindingFactory");
        ItemList inst = (ItemList)obj;
        org.jibx.runtime.impl.MarshallingContext ctx = (org.jibx.runtime.impl.MarshallingContext)ictx;
        ctx.startTag(0, "itemList");
        JiBX_xmlbindingMungeAdapter.JiBX_xmlbinding_marshal_1_22(inst, ctx);
        ctx.endTag(0, "itemList");
        ictx.popNamespaces();
    }
}
