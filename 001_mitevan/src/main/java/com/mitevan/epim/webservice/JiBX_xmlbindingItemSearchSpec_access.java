/*
 * Converts between an ItemSearchSpec and an itemSearchSpec element with no namespace. unmarshal
 * moves past the start tag, lets JiBX_xmlbindingMungeAdapter read the content and moves past the
 * end tag. marshal writes the start tag, the content and the end tag in that order.
 */
package com.mitevan.epim.webservice;

public class JiBX_xmlbindingItemSearchSpec_access implements org.jibx.runtime.IUnmarshaller, org.jibx.runtime.IMarshaller
{
    public final boolean isExtension(String cls) {
        switch (cls) {
            case "com.mitevan.epim.webservice.ItemSearchSpec":
                return true;
        }
        return false;
    }
    /**
     * True when the parse position is at an itemSearchSpec start tag with no namespace, which
     * unmarshal needs before it is called.
     */
    public final boolean isPresent(org.jibx.runtime.IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        return ctx.isAt(null, "itemSearchSpec");
    }
    public final Object unmarshal(Object obj, org.jibx.runtime.IUnmarshallingContext ictx) throws org.jibx.runtime.JiBXException {
        // Uses JiBX_xmlbinding_newinstance_1_22 for a fresh object when obj is null. A non-null
        // obj must be an ItemSearchSpec, or the cast throws ClassCastException.
        if(obj == null) {
            obj = JiBX_xmlbindingMungeAdapter.JiBX_xmlbinding_newinstance_1_22(null, (org.jibx.runtime.impl.UnmarshallingContext)ictx);
        }	
        ItemSearchSpec inst = (ItemSearchSpec)obj;
        org.jibx.runtime.impl.UnmarshallingContext ctx = (org.jibx.runtime.impl.UnmarshallingContext)ictx;
        ctx.parsePastStartTag(null, "itemSearchSpec");	
        inst = JiBX_xmlbindingMungeAdapter.JiBX_xmlbinding_unmarshal_1_25(inst, ctx);
        ctx.parsePastCurrentEndTag(null, "itemSearchSpec");
        return inst;
    }
    public final void marshal(Object obj, org.jibx.runtime.IMarshallingContext ictx) throws org.jibx.runtime.JiBXException {
        ictx.pushNamespaces("com.mitevan.epim.webservice.JiBX_xmlbindingFactory");
        ItemSearchSpec inst = (ItemSearchSpec)obj;
        org.jibx.runtime.impl.MarshallingContext ctx = (org.jibx.runtime.impl.MarshallingContext)ictx;
        ctx.startTag(0, "itemSearchSpec");
        JiBX_xmlbindingMungeAdapter.JiBX_xmlbinding_marshal_1_27(inst, ctx);
        ctx.endTag(0, "itemSearchSpec");
        ictx.popNamespaces();
    }
}
