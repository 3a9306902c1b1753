/*
 * One Item with an id and two attributes is wrapped in an ItemList and marshalled through a JiBX
 * marshalling context into a StringWriter. The ItemList(String) constructor then parses that text,
 * and the fields are compared. F_2 carries a null value, so the test also checks that a missing
 * value reads back as null.
 */
package com.mitevan.epim.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.ArrayList;

import org.jibx.runtime.BindingDirectory;
import org.jibx.runtime.IMarshallingContext;
import org.junit.Test;

/**
 * The itemList document of search results through the compiled JiBX binding "xmlbinding": written
 * from ItemList/Item/AttrData the way ItemSSB writes it and read back by new ItemList(xml).
 */
public class ItemListTest {

    private static AttrData attr(String name, String value) {
        AttrData a = new AttrData();
        a.setName(name);
        a.setValue(value);
        return a;
    }

    @Test
    public void itemListDocumentRoundTrip() throws Exception {
        Item item = new Item();
        item.setItemId(Long.valueOf(42));
        ArrayList<AttrData> attrs = new ArrayList<AttrData>();
        attrs.add(attr("F_1", "soaptest name"));
        attrs.add(attr("F_2", null));
        item.setAttrList(attrs);
        ArrayList<Item> items = new ArrayList<Item>();
        items.add(item);
        ItemList list = new ItemList();
        list.setItemList(items);
        // The two totals differ (5 and 1), so the assertions after the round trip can tell the two
        // fields apart.
        list.setSearchTotal(5);
        list.setReturnTotal(1);

        StringWriter out = new StringWriter();
        IMarshallingContext ctx = BindingDirectory.getFactory(ItemList.class).createMarshallingContext();
        ctx.setOutput(out);
        list.marshal(ctx);
        // The XML writer is flushed before the StringWriter is read, since marshal can leave text
        // in its buffer and the string would otherwise come out cut short.
        ctx.getXmlWriter().flush();
        String xml = out.toString();
        assertTrue(xml, xml.contains("<returnTotal>1</returnTotal>"));

        ItemList read = new ItemList(xml);
        assertEquals(5, read.getSearchTotal());
        assertEquals(1, read.getItemList().size());
        Item readItem = read.getItemList().get(0);
        assertEquals(Long.valueOf(42), readItem.getItemId());
        assertEquals("soaptest name", readItem.getAttributeValueByName("F_1"));
        // F_2 was written with a null value, and getAttributeValueByName gives null for it.
        assertNull(readItem.getAttributeValueByName("F_2"));
    }
}
