/*
 * Reads and writes an itemList element with no namespace for an ItemList. unmarshal steps past the
 * start tag, passes the content to JiBX_xmlbindingMungeAdapter and steps past the end tag, and
 * marshal writes in that same order.
 */
package com.mitevan.epim.webservice;

public class JiBX_xmlbindingItemList_access implements org.jibx.runtime.IUnmarshaller, org.jibx.runtime.IMarshaller
{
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
        // A null obj gets a new instance from the adapter. Otherwise obj is filled in place and
        // must be an ItemList, or the cast below throws ClassCastException.
        if (obj == null) {
            obj = JiBX_xmlbindingMungeAdapter.JiBX_xmlbinding_newinstance_1_0(null, (org.jibx.runtime.impl.UnmarshallingContext)ictx);
        }
        ItemList inst = (ItemList)obj;
        org.jibx.runtime.impl.UnmarshallingContext ctx = (org.jibx.runtime.impl.UnmarshallingContext)ictx;
        ctx.parsePastStartTag(null, "itemList");
        // Keeps the object the adapter returns, and that object is what the caller gets back.
        inst = JiBX_xmlbindingMungeAdapter.JiBX_xmlbinding_unmarshal_1_13(inst, ctx);
        ctx.parsePastCurrentEndTag(null, "itemList");
        return inst;
    }
    public final void marshal(Object obj, org.jibx.runtime.IMarshallingContext ictx) throws org.jibx.runtime.JiBXException {
        ictx.pushNamespaces("com.mitevan.epim.webservice.JiBX_xmlbindingFactory");
        ItemList inst = (ItemList)obj;
        org.jibx.runtime.impl.MarshallingContext ctx = (org.jibx.runtime.impl.MarshallingContext)ictx;
        ctx.startTag(0, "itemList");
        JiBX_xmlbindingMungeAdapter.JiBX_xmlbinding_marshal_1_22(inst, ctx);
        ctx.endTag(0, "itemList");
        ictx.popNamespaces();
    }
}
