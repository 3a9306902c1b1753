/*
 * Behaves the same as JiBX_xmlbindingItemSearchSpec_access. It reads an itemSearchSpec element
 * with no namespace into an ItemSearchSpec and writes one back, with JiBX_xmlbindingMungeAdapter
 * handling everything between the start and end tags.
 */
package com.mitevan.epim.webservice;

public class JiBX_xmlbindingItemSearchSpec_access1 implements org.jibx.runtime.IUnmarshaller, org.jibx.runtime.IMarshaller
{
    /**
     * Compares the full class name exactly. A null name throws NullPointerException, because a
     * switch on a String dereferences it.
     */
    public final boolean isExtension(String cls) {
        switch (cls) {
            case "com.mitevan.epim.webservice.ItemSearchSpec":
                return true;
        }
        return false;
    }
    public final boolean isPresent(org.jibx.runtime.IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        return ctx.isAt(null, "itemSearchSpec");
    }
    public final Object unmarshal(Object obj, org.jibx.runtime.IUnmarshallingContext ictx) throws org.jibx.runtime.JiBXException {
        if(obj == null) {
            obj = JiBX_xmlbindingMungeAdapter.JiBX_xmlbinding_newinstance_1_22(null, (org.jibx.runtime.impl.UnmarshallingContext)ictx);
        }	
        ItemSearchSpec inst = (ItemSearchSpec)obj;
        org.jibx.runtime.impl.UnmarshallingContext ctx = (org.jibx.runtime.impl.UnmarshallingContext)ictx;
        ctx.parsePastStartTag(null, "itemSearchSpec");	
        // Returns the object the adapter hands back, which need not be obj, so callers use the
        // return value.
        inst = JiBX_xmlbindingMungeAdapter.JiBX_xmlbinding_unmarshal_1_25(inst, ctx);
        ctx.parsePastCurrentEndTag(null, "itemSearchSpec");
        return inst;
    }
    public final void marshal(Object obj, org.jibx.runtime.IMarshallingContext ictx) throws org.jibx.runtime.JiBXException {
        // Pushes the binding factory's namespace table before the start tag and pops it after the
        // end tag, so the enclosing table is back in place afterwards.
        ictx.pushNamespaces("com.mitevan.epim.webservice.JiBX_xmlbindingFactory");
        ItemSearchSpec inst = (ItemSearchSpec)obj;
        org.jibx.runtime.impl.MarshallingContext ctx = (org.jibx.runtime.impl.MarshallingContext)ictx;
        ctx.startTag(0, "itemSearchSpec");
        JiBX_xmlbindingMungeAdapter.JiBX_xmlbinding_marshal_1_27(inst, ctx);
        ctx.endTag(0, "itemSearchSpec");
        ictx.popNamespaces();
    }
}
