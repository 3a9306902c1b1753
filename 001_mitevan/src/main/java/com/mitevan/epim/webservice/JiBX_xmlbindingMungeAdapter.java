/*
 * Converts XML to and from ItemList, Item, AttrData, LinkRelationship, LinkedItem and
 * ItemSearchSpec objects through the JiBX runtime marshalling and unmarshalling contexts. Each
 * element, or each run of repeated elements, has its own static method. Readers descend from the
 * body readers unmarshal_1_13 and unmarshal_1_25 through list readers. These loop while the
 * current element has the expected name, create or reuse a target through the newinstance helpers,
 * and fill it through the objects' JiBX_access_store accessors. Writers mirror this downward from
 * marshal_1_22 and marshal_1_27 and emit only values that are set. Every reader and writer pushes
 * its object on the context and pops it before returning, so the calls nest the same way the XML
 * does.
 */
package com.mitevan.epim.webservice;

public abstract class JiBX_xmlbindingMungeAdapter {

    /**
     * Returns the ItemList passed in when there is one, so reading fills an existing object; only
     * a null argument makes it create a new one. The context argument is not used.
     */
    public static com.mitevan.epim.webservice.ItemList JiBX_xmlbinding_newinstance_1_0(com.mitevan.epim.webservice.ItemList itemList, org.jibx.runtime.impl.UnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {

        if (itemList == null) {
            itemList = new com.mitevan.epim.webservice.ItemList();
        }
        return itemList;
    }

    /**
     * True when the parser is positioned at an element named item with no namespace. The item list
     * body reader uses it to decide whether an item run is present before it builds or reuses a
     * list.
     */
    public static boolean JiBX_xmlbinding_test_1_0(org.jibx.runtime.impl.UnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        return ctx.isAt(null, "item");
    }

    /**
     * List factory shared by every repeated group in this binding. Passing the list the owning
     * object already holds makes the caller's loop append to that list. Null yields a fresh empty
     * ArrayList.
     */
    public static java.util.ArrayList JiBX_xmlbinding_newinstance_1_1(java.util.ArrayList list, org.jibx.runtime.impl.UnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {

        if (list == null) {
            list = new java.util.ArrayList();
        }
        return list;
    }

    /**
     * Same reuse-or-create rule as the other factories, for the Item filled by the item run
     * reader; that reader always passes null, so each item gets a new object.
     */
    public static com.mitevan.epim.webservice.Item JiBX_xmlbinding_newinstance_1_2(com.mitevan.epim.webservice.Item item, org.jibx.runtime.impl.UnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {

        if (item == null) {
            item = new com.mitevan.epim.webservice.Item();
        }
        return item;
    }

    /**
     * Checks for the start of an attr run. The Item body reader uses it both to choose the
     * attribute-list branch and to guard the list read inside that branch.
     */
    public static boolean JiBX_xmlbinding_test_1_2(org.jibx.runtime.impl.UnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        return ctx.isAt(null, "attr");
    }

    /**
     * AttrData factory shared by attr, displayAttr and property elements, because all three are
     * stored as the same name and value pair.
     */
    public static com.mitevan.epim.webservice.AttrData JiBX_xmlbinding_newinstance_1_3(com.mitevan.epim.webservice.AttrData attrData, org.jibx.runtime.impl.UnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {

        if (attrData == null) {
            attrData = new com.mitevan.epim.webservice.AttrData();
        }
        return attrData;
    }

    /**
     * Reads the name and value attributes of the element whose start tag is current. Callers must
     * therefore position on the start tag first and move past it only afterwards. Each read passes
     * null as its default, so a missing attribute stores null instead of raising an error.
     */
    public static com.mitevan.epim.webservice.AttrData JiBX_xmlbinding_unmarshalAttr_1_3(com.mitevan.epim.webservice.AttrData attrData, org.jibx.runtime.impl.UnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        ctx.pushTrackedObject(attrData);
        String text;
        text = ctx.attributeText(null, "name", null);
        attrData.JiBX_access_store_name_1_0(text);
        text = ctx.attributeText(null, "value", null);
        attrData.JiBX_access_store_value_1_0(text);
        ctx.popObject();
        return attrData;
    }

    /**
     * Reads a run of adjacent attr elements into the given list and returns the same list. The
     * loop stops at the first element with another name or at the parent's end tag; if nothing
     * matches, the list comes back unchanged. Example: three attr siblings followed by itemId
     * append three AttrData objects and leave the parser at itemId.
     */
    public static java.util.ArrayList JiBX_xmlbinding_unmarshal_1_3(java.util.ArrayList list, org.jibx.runtime.impl.UnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        ctx.pushTrackedObject(list);
        for (; ctx.isAt(null, "attr"); ) {
            // Attributes can be read only while the start tag is current, so the parser moves onto
            // the tag but not past it before the attribute reader runs.
            ctx.parseToStartTag(null, "attr");
            com.mitevan.epim.webservice.AttrData attr;
            attr = JiBX_xmlbinding_newinstance_1_3(null, ctx);
            attr = JiBX_xmlbinding_unmarshalAttr_1_3(attr, ctx);
            // The start tag is consumed only after both attributes are stored, and then the
            // matching end tag is consumed, so an attr element adds nothing to the list beyond its
            // two attributes.
            ctx.parsePastStartTag(null, "attr");
            ctx.parsePastCurrentEndTag(null, "attr");
            // Elements are appended in document order, so the list order matches the XML order.
            list.add((Object)attr);
        }
        ctx.popObject();
        return list;
    }

    /**
     * Reads the children of one item in any order and stores each into the matching field of the
     * given Item. seen has one slot per kind of child: 28 single elements in slots 0 to 27, plus
     * the whole attr run in slot 28. A repeat of any kind throws a duplicate-element error. The
     * loop ends without consuming anything at the first element it does not recognize, or at the
     * item's end tag, which the caller then consumes.
     */
    public static com.mitevan.epim.webservice.Item JiBX_xmlbinding_unmarshal_1_4(com.mitevan.epim.webservice.Item item, org.jibx.runtime.impl.UnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        ctx.pushTrackedObject(item);
        // elements may come in any order; each may appear at most once
        boolean seen[] = new boolean[29];
        do {
            String text;
            if (ctx.isAt(null, "itemId")) {
                // A second itemId, e.g. two itemId elements inside one item, raises the duplicate
                // error here before any text is read.
                if (seen[0]) {
                    ctx.throwNameException("Duplicate element ", null, "itemId");
                }
                seen[0] = true;
                // The element is known to be present here, so the two-argument read is used. Its
                // text goes through the Long string constructor, which throws
                // NumberFormatException for text such as 12a or for an empty element.
                text = ctx.parseElementText(null, "itemId");
                java.lang.Long value = text != null ? new java.lang.Long(text) : null;
                item.JiBX_access_store_itemId_1_0(value);
            } else
            if (ctx.isAt(null, "hasError")) {
                // hasError and its numbered variants hasError1 to hasError5 follow the itemId
                // pattern, each guarded by its own slot, 1 through 6 in the order listed.
                if (seen[1]) {
                    ctx.throwNameException("Duplicate element ", null, "hasError");
                }
                seen[1] = true;
                text = ctx.parseElementText(null, "hasError");
                java.lang.Long value = text != null ? new java.lang.Long(text) : null;
                item.JiBX_access_store_hasError_1_0(value);
            } else
            if (ctx.isAt(null, "hasError1")) {
                if (seen[2]) {
                    ctx.throwNameException("Duplicate element ", null, "hasError1");
                }
                seen[2] = true;
                text = ctx.parseElementText(null, "hasError1");
                java.lang.Long value = text != null ? new java.lang.Long(text) : null;
                item.JiBX_access_store_hasError1_1_0(value);
            } else
            if (ctx.isAt(null, "hasError2")) {
                if (seen[3]) {
                    ctx.throwNameException("Duplicate element ", null, "hasError2");
                }
                seen[3] = true;
                text = ctx.parseElementText(null, "hasError2");
                java.lang.Long value = text != null ? new java.lang.Long(text) : null;
                item.JiBX_access_store_hasError2_1_0(value);
            } else
            if (ctx.isAt(null, "hasError3")) {
                if (seen[4]) {
                    ctx.throwNameException("Duplicate element ", null, "hasError3");
                }
                seen[4] = true;
                text = ctx.parseElementText(null, "hasError3");
                java.lang.Long value = text != null ? new java.lang.Long(text) : null;
                item.JiBX_access_store_hasError3_1_0(value);
            } else
            if (ctx.isAt(null, "hasError4")) {
                if (seen[5]) {
                    ctx.throwNameException("Duplicate element ", null, "hasError4");
                }
                seen[5] = true;
                text = ctx.parseElementText(null, "hasError4");
                java.lang.Long value = text != null ? new java.lang.Long(text) : null;
                item.JiBX_access_store_hasError4_1_0(value);
            } else
            if (ctx.isAt(null, "hasError5")) {
                if (seen[6]) {
                    ctx.throwNameException("Duplicate element ", null, "hasError5");
                }
                seen[6] = true;
                text = ctx.parseElementText(null, "hasError5");
                java.lang.Long value = text != null ? new java.lang.Long(text) : null;
                item.JiBX_access_store_hasError5_1_0(value);
            } else
            if (ctx.isAt(null, "overallErrorInd")) {
                if (seen[7]) {
                    ctx.throwNameException("Duplicate element ", null, "overallErrorInd");
                }
                seen[7] = true;
                // The indicator and state fields from here on are all parsed as Long with the same
                // rule: one slot each, text converted by the Long constructor and stored as a
                // boxed value.
                text = ctx.parseElementText(null, "overallErrorInd");
                java.lang.Long value = text != null ? new java.lang.Long(text) : null;
                item.JiBX_access_store_overallErrorInd_1_0(value);
            } else
            if (ctx.isAt(null, "validationLevelInd")) {
                if (seen[8]) {
                    ctx.throwNameException("Duplicate element ", null, "validationLevelInd");
                }
                seen[8] = true;
                text = ctx.parseElementText(null, "validationLevelInd");
                java.lang.Long value = text != null ? new java.lang.Long(text) : null;
                item.JiBX_access_store_validationLevelInd_1_0(value);
            } else
            if (ctx.isAt(null, "securityContextValue")) {
                if (seen[9]) {
                    ctx.throwNameException("Duplicate element ", null, "securityContextValue");
                }
                seen[9] = true;
                text = ctx.parseElementText(null, "securityContextValue");
                java.lang.Long value = text != null ? new java.lang.Long(text) : null;
                item.JiBX_access_store_securityContextValue_1_0(value);
            } else
            if (ctx.isAt(null, "isDuplicate")) {
                if (seen[10]) {
                    ctx.throwNameException("Duplicate element ", null, "isDuplicate");
                }
                seen[10] = true;
                text = ctx.parseElementText(null, "isDuplicate");
                java.lang.Long value = text != null ? new java.lang.Long(text) : null;
                item.JiBX_access_store_isDuplicate_1_0(value);
            } else
            if (ctx.isAt(null, "creationDatetime")) {
                if (seen[11]) {
                    ctx.throwNameException("Duplicate element ", null, "creationDatetime");
                }
                seen[11] = true;
                // creationDatetime is stored as raw element text with no parsing, so whatever
                // format the sender used reaches the Item unchanged. The same holds for
                // attrLastUpdateDatetime, lastUpdateDatetime and modifyAction.
                text = ctx.parseElementText(null, "creationDatetime");
                item.JiBX_access_store_creationDatetime_1_0(text);
            } else
            if (ctx.isAt(null, "createdBy")) {
                if (seen[12]) {
                    ctx.throwNameException("Duplicate element ", null, "createdBy");
                }
                seen[12] = true;
                text = ctx.parseElementText(null, "createdBy");
                java.lang.Long value = text != null ? new java.lang.Long(text) : null;
                item.JiBX_access_store_createdBy_1_0(value);
            } else
            if (ctx.isAt(null, "attrLastUpdateDatetime")) {
                if (seen[13]) {
                    ctx.throwNameException("Duplicate element ", null, "attrLastUpdateDatetime");
                }
                seen[13] = true;
                text = ctx.parseElementText(null, "attrLastUpdateDatetime");
                item.JiBX_access_store_attrLastUpdateDatetime_1_0(text);
            } else
            if (ctx.isAt(null, "lastUpdateDatetime")) {
                if (seen[14]) {
                    ctx.throwNameException("Duplicate element ", null, "lastUpdateDatetime");
                }
                seen[14] = true;
                text = ctx.parseElementText(null, "lastUpdateDatetime");
                item.JiBX_access_store_lastUpdateDatetime_1_0(text);
            } else
            if (ctx.isAt(null, "lastUpdateBy")) {
                if (seen[15]) {
                    ctx.throwNameException("Duplicate element ", null, "lastUpdateBy");
                }
                seen[15] = true;
                text = ctx.parseElementText(null, "lastUpdateBy");
                java.lang.Long value = text != null ? new java.lang.Long(text) : null;
                item.JiBX_access_store_lastUpdateBy_1_0(value);
            } else
            if (ctx.isAt(null, "messageId")) {
                if (seen[16]) {
                    ctx.throwNameException("Duplicate element ", null, "messageId");
                }
                seen[16] = true;
                text = ctx.parseElementText(null, "messageId");
                java.lang.Long value = text != null ? new java.lang.Long(text) : null;
                item.JiBX_access_store_messageId_1_0(value);
            } else
            if (ctx.isAt(null, "transactionId")) {
                if (seen[17]) {
                    ctx.throwNameException("Duplicate element ", null, "transactionId");
                }
                seen[17] = true;
                text = ctx.parseElementText(null, "transactionId");
                java.lang.Long value = text != null ? new java.lang.Long(text) : null;
                item.JiBX_access_store_transactionId_1_0(value);
            } else
            if (ctx.isAt(null, "modifyAction")) {
                if (seen[18]) {
                    ctx.throwNameException("Duplicate element ", null, "modifyAction");
                }
                seen[18] = true;
                // modifyAction is the only non-date field in Item stored as text; all other scalar
                // children are Long.
                text = ctx.parseElementText(null, "modifyAction");
                item.JiBX_access_store_modifyAction_1_0(text);
            } else
            if (ctx.isAt(null, "actionStatus")) {
                if (seen[19]) {
                    ctx.throwNameException("Duplicate element ", null, "actionStatus");
                }
                seen[19] = true;
                text = ctx.parseElementText(null, "actionStatus");
                java.lang.Long value = text != null ? new java.lang.Long(text) : null;
                item.JiBX_access_store_actionStatus_1_0(value);
            } else
            if (ctx.isAt(null, "publicationStatus")) {
                if (seen[20]) {
                    ctx.throwNameException("Duplicate element ", null, "publicationStatus");
                }
                seen[20] = true;
                text = ctx.parseElementText(null, "publicationStatus");
                java.lang.Long value = text != null ? new java.lang.Long(text) : null;
                item.JiBX_access_store_publicationStatus_1_0(value);
            } else
            if (ctx.isAt(null, "subscriberState")) {
                if (seen[21]) {
                    ctx.throwNameException("Duplicate element ", null, "subscriberState");
                }
                seen[21] = true;
                text = ctx.parseElementText(null, "subscriberState");
                java.lang.Long value = text != null ? new java.lang.Long(text) : null;
                item.JiBX_access_store_subscriberState_1_0(value);
            } else
            if (ctx.isAt(null, "recipientState1")) {
                if (seen[22]) {
                    ctx.throwNameException("Duplicate element ", null, "recipientState1");
                }
                seen[22] = true;
                text = ctx.parseElementText(null, "recipientState1");
                java.lang.Long value = text != null ? new java.lang.Long(text) : null;
                item.JiBX_access_store_recipientState1_1_0(value);
            } else
            if (ctx.isAt(null, "recipientState2")) {
                if (seen[23]) {
                    ctx.throwNameException("Duplicate element ", null, "recipientState2");
                }
                seen[23] = true;
                text = ctx.parseElementText(null, "recipientState2");
                java.lang.Long value = text != null ? new java.lang.Long(text) : null;
                item.JiBX_access_store_recipientState2_1_0(value);
            } else
            if (ctx.isAt(null, "recordState")) {
                if (seen[24]) {
                    ctx.throwNameException("Duplicate element ", null, "recordState");
                }
                seen[24] = true;
                text = ctx.parseElementText(null, "recordState");
                java.lang.Long value = text != null ? new java.lang.Long(text) : null;
                item.JiBX_access_store_recordState_1_0(value);
            } else
            if (ctx.isAt(null, "productionState")) {
                if (seen[25]) {
                    ctx.throwNameException("Duplicate element ", null, "productionState");
                }
                seen[25] = true;
                text = ctx.parseElementText(null, "productionState");
                java.lang.Long value = text != null ? new java.lang.Long(text) : null;
                item.JiBX_access_store_productionState_1_0(value);
            } else
            if (ctx.isAt(null, "workflowState")) {
                if (seen[26]) {
                    ctx.throwNameException("Duplicate element ", null, "workflowState");
                }
                seen[26] = true;
                text = ctx.parseElementText(null, "workflowState");
                java.lang.Long value = text != null ? new java.lang.Long(text) : null;
                item.JiBX_access_store_workflowState_1_0(value);
            } else
            if (ctx.isAt(null, "stagingItemId")) {
                if (seen[27]) {
                    ctx.throwNameException("Duplicate element ", null, "stagingItemId");
                }
                seen[27] = true;
                text = ctx.parseElementText(null, "stagingItemId");
                java.lang.Long value = text != null ? new java.lang.Long(text) : null;
                item.JiBX_access_store_stagingItemId_1_0(value);
            } else
            if (JiBX_xmlbinding_test_1_2(ctx)) {
                java.util.ArrayList attrList;
                if (seen[28]) {
                    ctx.throwNameException("Duplicate element ", null, "(unknown name, position 28 in binding structure)");
                }
                seen[28] = true;
                // The Item's current attribute list is passed in and reused, so attr entries are
                // appended to whatever it held. The condition was already confirmed by the
                // enclosing check, so the null arm is not taken here.
                attrList = JiBX_xmlbinding_test_1_2(ctx) ? attrList = JiBX_xmlbinding_unmarshal_1_3(JiBX_xmlbinding_newinstance_1_1(item.JiBX_access_load_attrList_1_0(), ctx), ctx) : null;
                item.JiBX_access_store_attrList_1_0(attrList);
            } else {
                // Breaking here leaves the unrecognized element or the end tag unread, for the
                // caller to handle.
                break;
            }
        } while (true);
        ctx.popObject();
        return item;
    }

    /**
     * Reads adjacent item elements. For each one it consumes the start tag, fills a fresh Item
     * from the children, consumes the end tag and appends the Item. No attributes are read from
     * item, so the start tag is passed at once, unlike the attr loop. Returns when the next
     * element is not named item.
     */
    public static java.util.ArrayList JiBX_xmlbinding_unmarshal_1_5(java.util.ArrayList list, org.jibx.runtime.impl.UnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        ctx.pushTrackedObject(list);
        for (; ctx.isAt(null, "item"); ) {
            ctx.parsePastStartTag(null, "item");
            com.mitevan.epim.webservice.Item item;
            item = JiBX_xmlbinding_newinstance_1_2(null, ctx);
            // The body reader returns positioned in front of the item's end tag, which the
            // following step consumes.
            item = JiBX_xmlbinding_unmarshal_1_4(item, ctx);
            ctx.parsePastCurrentEndTag(null, "item");
            list.add((Object)item);
        }
        ctx.popObject();
        return list;
    }

    /**
     * Gate for the LinkRelationship run in the item list body. When it fails, the relationship
     * list field is set to null.
     */
    public static boolean JiBX_xmlbinding_test_1_5(org.jibx.runtime.impl.UnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        return ctx.isAt(null, "LinkRelationship");
    }

    /**
     * Reuse-or-create factory for LinkRelationship; the relationship run reader always passes
     * null, so each element gets a new object.
     */
    public static com.mitevan.epim.webservice.LinkRelationship JiBX_xmlbinding_newinstance_1_5(com.mitevan.epim.webservice.LinkRelationship relationship, org.jibx.runtime.impl.UnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {

        if (relationship == null) {
            relationship = new com.mitevan.epim.webservice.LinkRelationship();
        }
        return relationship;
    }

    /**
     * Checks for a linkedItem element. The relationship reader uses it to choose the linked-item
     * branch and to guard the list read.
     */
    public static boolean JiBX_xmlbinding_test_1_6(org.jibx.runtime.impl.UnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        return ctx.isAt(null, "linkedItem");
    }

    /**
     * Reuse-or-create factory for LinkedItem, called with null by the linked-item loop so each
     * element gets a new object.
     */
    public static com.mitevan.epim.webservice.LinkedItem JiBX_xmlbinding_newinstance_1_6(com.mitevan.epim.webservice.LinkedItem linkedItem, org.jibx.runtime.impl.UnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {

        if (linkedItem == null) {
            linkedItem = new com.mitevan.epim.webservice.LinkedItem();
        }
        return linkedItem;
    }

    /**
     * Reads the four attributes of a linkedItem start tag. Repository id, item id and sequence
     * number are parsed as Long, and the repository name is kept as text. A missing attribute
     * stores null; non-numeric text throws NumberFormatException from the Long constructor. value
     * is reused for each number, so each store happens before the next parse replaces it.
     */
    public static com.mitevan.epim.webservice.LinkedItem JiBX_xmlbinding_unmarshalAttr_1_6(com.mitevan.epim.webservice.LinkedItem linkedItem, org.jibx.runtime.impl.UnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        ctx.pushTrackedObject(linkedItem);
        String text;
        text = ctx.attributeText(null, "linkedRepositoryId", null);
        java.lang.Long value = text != null ? new java.lang.Long(text) : null;
        linkedItem.JiBX_access_store_linkedRepositoryId_1_0(value);
        text = ctx.attributeText(null, "linkedRepositoryName", null);
        linkedItem.JiBX_access_store_linkedRepositoryName_1_0(text);
        text = ctx.attributeText(null, "linkedItemId", null);
        value = text != null ? new java.lang.Long(text) : null;
        linkedItem.JiBX_access_store_linkedItemId_1_0(value);
        text = ctx.attributeText(null, "sequenceNum", null);
        value = text != null ? new java.lang.Long(text) : null;
        linkedItem.JiBX_access_store_sequenceNum_1_0(value);
        ctx.popObject();
        return linkedItem;
    }

    /**
     * Checks for a displayAttr element, which opens the first optional run inside a linkedItem.
     */
    public static boolean JiBX_xmlbinding_test_1_7(org.jibx.runtime.impl.UnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        return ctx.isAt(null, "displayAttr");
    }

    /**
     * Same loop as the attr reader, but for displayAttr elements. It reuses the AttrData factory
     * and attribute reader, since a display attribute is the same name and value pair.
     */
    public static java.util.ArrayList JiBX_xmlbinding_unmarshal_1_7(java.util.ArrayList list, org.jibx.runtime.impl.UnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        ctx.pushTrackedObject(list);
        for (; ctx.isAt(null, "displayAttr"); ) {
            ctx.parseToStartTag(null, "displayAttr");
            com.mitevan.epim.webservice.AttrData displayAttr;
            displayAttr = JiBX_xmlbinding_newinstance_1_3(null, ctx);
            displayAttr = JiBX_xmlbinding_unmarshalAttr_1_3(displayAttr, ctx);
            ctx.parsePastStartTag(null, "displayAttr");
            ctx.parsePastCurrentEndTag(null, "displayAttr");
            list.add((Object)displayAttr);
        }
        ctx.popObject();
        return list;
    }

    /**
     * Checks for a property element, the second optional run inside a linkedItem.
     */
    public static boolean JiBX_xmlbinding_test_1_8(org.jibx.runtime.impl.UnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        return ctx.isAt(null, "property");
    }

    /**
     * Same loop again for property elements: attributes are read on the start tag, the element is
     * consumed, and the AttrData is appended in document order.
     */
    public static java.util.ArrayList JiBX_xmlbinding_unmarshal_1_8(java.util.ArrayList list, org.jibx.runtime.impl.UnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        ctx.pushTrackedObject(list);
        for (; ctx.isAt(null, "property"); ) {
            ctx.parseToStartTag(null, "property");
            com.mitevan.epim.webservice.AttrData property;
            property = JiBX_xmlbinding_newinstance_1_3(null, ctx);
            property = JiBX_xmlbinding_unmarshalAttr_1_3(property, ctx);
            ctx.parsePastStartTag(null, "property");
            ctx.parsePastCurrentEndTag(null, "property");
            list.add((Object)property);
        }
        ctx.popObject();
        return list;
    }

    /**
     * Reads a linkedItem's children in a fixed order: first the displayAttr run, then the property
     * run, each optional. When a run is absent, its field is set to null, replacing any list the
     * object held. When a run is present, the held list is reused and extended. If property
     * elements come before displayAttr elements, displayAttributes becomes null and the later
     * displayAttr elements are not read by this method.
     */
    public static com.mitevan.epim.webservice.LinkedItem JiBX_xmlbinding_unmarshal_1_9(com.mitevan.epim.webservice.LinkedItem linkedItem, org.jibx.runtime.impl.UnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        ctx.pushObject(linkedItem);
        java.util.ArrayList displayAttributes;
        displayAttributes = JiBX_xmlbinding_test_1_7(ctx) ? displayAttributes = JiBX_xmlbinding_unmarshal_1_7(JiBX_xmlbinding_newinstance_1_1(linkedItem.JiBX_access_load_displayAttributes_1_0(), ctx), ctx) : null;
        linkedItem.JiBX_access_store_displayAttributes_1_0(displayAttributes);
        java.util.ArrayList properties;
        properties = JiBX_xmlbinding_test_1_8(ctx) ? properties = JiBX_xmlbinding_unmarshal_1_8(JiBX_xmlbinding_newinstance_1_1(linkedItem.JiBX_access_load_properties_1_0(), ctx), ctx) : null;
        linkedItem.JiBX_access_store_properties_1_0(properties);
        ctx.popObject();
        return linkedItem;
    }

    /**
     * Reads adjacent linkedItem elements. For each one it takes the attributes from the start tag,
     * then the child runs, then consumes the end tag and appends the LinkedItem.
     */
    public static java.util.ArrayList JiBX_xmlbinding_unmarshal_1_10(java.util.ArrayList list, org.jibx.runtime.impl.UnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        ctx.pushTrackedObject(list);
        for (; ctx.isAt(null, "linkedItem"); ) {
            ctx.parseToStartTag(null, "linkedItem");
            com.mitevan.epim.webservice.LinkedItem linkedItem;
            linkedItem = JiBX_xmlbinding_newinstance_1_6(null, ctx);
            linkedItem = JiBX_xmlbinding_unmarshalAttr_1_6(linkedItem, ctx);
            // Children can be read only after the start tag is consumed, so the attribute read
            // above must come first.
            ctx.parsePastStartTag(null, "linkedItem");
            linkedItem = JiBX_xmlbinding_unmarshal_1_9(linkedItem, ctx);
            ctx.parsePastCurrentEndTag(null, "linkedItem");
            list.add((Object)linkedItem);
        }
        ctx.popObject();
        return list;
    }

    /**
     * Reads a relationship's children in any order: name and linkType as text, id as Long, and the
     * linkedItem run. There are four seen slots; slot 3 covers the whole run. linkedItem elements
     * split by another child, e.g. linkedItem, name, linkedItem, therefore hit the duplicate error
     * with a placeholder name. The loop ends at the first unrecognized element or at the end tag.
     */
    public static com.mitevan.epim.webservice.LinkRelationship JiBX_xmlbinding_unmarshal_1_11(com.mitevan.epim.webservice.LinkRelationship relationship, org.jibx.runtime.impl.UnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        ctx.pushTrackedObject(relationship);
        // elements may come in any order; each may appear at most once
        boolean seen[] = new boolean[4];
        do {
            if (ctx.isAt(null, "name")) {
                if (seen[0]) {
                    ctx.throwNameException("Duplicate element ", null, "name");
                }
                seen[0] = true;
                String name = ctx.parseElementText(null, "name");
                relationship.JiBX_access_store_name_1_0(name);
            } else
            if (ctx.isAt(null, "id")) {
                if (seen[1]) {
                    ctx.throwNameException("Duplicate element ", null, "id");
                }
                seen[1] = true;
                String idText = ctx.parseElementText(null, "id");
                // An id whose text is not a decimal long makes the Long constructor throw
                // NumberFormatException.
                java.lang.Long id = idText != null ? new java.lang.Long(idText) : null;
                relationship.JiBX_access_store_id_1_0(id);
            } else
            if (ctx.isAt(null, "linkType")) {
                if (seen[2]) {
                    ctx.throwNameException("Duplicate element ", null, "linkType");
                }
                seen[2] = true;
                String linkType = ctx.parseElementText(null, "linkType");
                relationship.JiBX_access_store_linkType_1_0(linkType);
            } else
            if (JiBX_xmlbinding_test_1_6(ctx)) {
                java.util.ArrayList linkedItemList;
                if (seen[3]) {
                    ctx.throwNameException("Duplicate element ", null, "(unknown name, position 3 in binding structure)");
                }
                seen[3] = true;
                // Reuses the linked-item list the relationship already holds and appends the run
                // to it; the enclosing check has already confirmed the run is present.
                linkedItemList = JiBX_xmlbinding_test_1_6(ctx) ? linkedItemList = JiBX_xmlbinding_unmarshal_1_10(JiBX_xmlbinding_newinstance_1_1(relationship.JiBX_access_load_linkedItemList_1_0(), ctx), ctx) : null;
                relationship.JiBX_access_store_linkedItemList_1_0(linkedItemList);
            } else {
                break;
            }
        } while (true);
        ctx.popObject();
        return relationship;
    }

    /**
     * Reads adjacent LinkRelationship elements, each a fresh object filled from its children, and
     * appends them in document order. Matching is case-sensitive, so an element spelled
     * linkRelationship ends the loop.
     */
    public static java.util.ArrayList JiBX_xmlbinding_unmarshal_1_12(java.util.ArrayList list, org.jibx.runtime.impl.UnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        ctx.pushTrackedObject(list);
        for (; ctx.isAt(null, "LinkRelationship"); ) {
            ctx.parsePastStartTag(null, "LinkRelationship");
            com.mitevan.epim.webservice.LinkRelationship relationship;
            relationship = JiBX_xmlbinding_newinstance_1_5(null, ctx);
            relationship = JiBX_xmlbinding_unmarshal_1_11(relationship, ctx);
            ctx.parsePastCurrentEndTag(null, "LinkRelationship");
            list.add((Object)relationship);
        }
        ctx.popObject();
        return list;
    }

    /**
     * Reads the body of an item list in a fixed order. searchTotal and returnTotal are read as
     * longs and snapshotQueryResults as a boolean. Each falls back to 0 or false when its element
     * is not the current one. The item run follows, then the LinkRelationship run; each list field
     * is set to null when its run is absent and otherwise extends the list already held.
     */
    public static com.mitevan.epim.webservice.ItemList JiBX_xmlbinding_unmarshal_1_13(com.mitevan.epim.webservice.ItemList itemList, org.jibx.runtime.impl.UnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        ctx.pushTrackedObject(itemList);
        long total;
        // Example: a body of searchTotal 40, returnTotal 10 and then ten item elements gives
        // totals 40 and 10, snapshot false and a ten-element item list. A body that starts
        // directly with item elements gives 0, 0 and false.
        total = ctx.parseElementLong(null, "searchTotal", 0);
        itemList.JiBX_access_store_searchTotal_1_0(total);
        total = ctx.parseElementLong(null, "returnTotal", 0);
        itemList.JiBX_access_store_returnTotal_1_0(total);
        boolean snapshot;
        snapshot = ctx.parseElementBoolean(null, "snapshotQueryResults", false);
        itemList.JiBX_access_store_snapshotQueryResults_1_0(snapshot);
        java.util.ArrayList items;
        // The item run is checked before the relationship run, so relationship elements placed
        // ahead of items cause the item check to fail and the item list to become null.
        items = JiBX_xmlbinding_test_1_0(ctx) ? items = JiBX_xmlbinding_unmarshal_1_5(JiBX_xmlbinding_newinstance_1_1(itemList.JiBX_access_load_itemList_1_0(), ctx), ctx) : null;
        itemList.JiBX_access_store_itemList_1_0(items);
        java.util.ArrayList relationships;
        relationships = JiBX_xmlbinding_test_1_5(ctx) ? relationships = JiBX_xmlbinding_unmarshal_1_12(JiBX_xmlbinding_newinstance_1_1(itemList.JiBX_access_load_linkRelationshipList_1_0(), ctx), ctx) : null;
        itemList.JiBX_access_store_linkRelationshipList_1_0(relationships);
        ctx.popObject();
        return itemList;
    }

    /**
     * Writes the name and value attributes of an AttrData onto a start tag that the caller has
     * opened with startTagAttributes and closes afterwards. A null field leaves out its attribute
     * entirely, so reading the output back stores null again.
     */
    public static void JiBX_xmlbinding_marshalAttr_1_13(com.mitevan.epim.webservice.AttrData attrData, org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        ctx.pushObject(attrData);
        org.jibx.runtime.impl.MarshallingContext out = ctx;
        if (attrData.JiBX_access_load_name_1_0() != null) {
            out = out.attribute(0, "name", attrData.JiBX_access_load_name_1_0());
        }
        if (attrData.JiBX_access_load_value_1_0() != null) {
            out.attribute(0, "value", attrData.JiBX_access_load_value_1_0());
        }
        ctx.popObject();
    }

    /**
     * Writes each AttrData as an empty attr element carrying its attributes, in list order. i
     * starts at -1 and is pre-incremented, so with size 3 it visits 0, 1 and 2; an empty list
     * writes nothing. size is read once before the loop. An entry that is not an AttrData fails
     * the cast with ClassCastException.
     */
    public static void JiBX_xmlbinding_marshal_1_13(java.util.ArrayList list, org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        ctx.pushObject(list);
        for (int i = -1, size = list.size(); ++i - size < 0; ) {
            com.mitevan.epim.webservice.AttrData attr = (com.mitevan.epim.webservice.AttrData)list.get(i);
            ctx.startTagAttributes(0, "attr");
            JiBX_xmlbinding_marshalAttr_1_13(attr, ctx);
            // The tag is closed as empty because an attr carries nothing but its two attributes.
            ctx.closeStartEmpty();
        }
        ctx.popObject();
    }

    /**
     * Writes an Item's children, each only when its field is non-null, in the same order as the
     * reader's branches. Long fields are written as decimal text through toString. The reader
     * accepts any order, so the order only keeps the output stable. The attr run comes last. An
     * empty list writes nothing, so reading it back never calls the attrList store.
     */
    public static void JiBX_xmlbinding_marshal_1_14(com.mitevan.epim.webservice.Item item, org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        ctx.pushObject(item);
        org.jibx.runtime.impl.MarshallingContext out = ctx;
        if (item.JiBX_access_load_itemId_1_0() != null) {
            out = out.element(0, "itemId", item.JiBX_access_load_itemId_1_0().toString());
        }
        if (item.JiBX_access_load_hasError_1_0() != null) {
            out = out.element(0, "hasError", item.JiBX_access_load_hasError_1_0().toString());
        }
        if (item.JiBX_access_load_hasError1_1_0() != null) {
            out = out.element(0, "hasError1", item.JiBX_access_load_hasError1_1_0().toString());
        }
        if (item.JiBX_access_load_hasError2_1_0() != null) {
            out = out.element(0, "hasError2", item.JiBX_access_load_hasError2_1_0().toString());
        }
        if (item.JiBX_access_load_hasError3_1_0() != null) {
            out = out.element(0, "hasError3", item.JiBX_access_load_hasError3_1_0().toString());
        }
        if (item.JiBX_access_load_hasError4_1_0() != null) {
            out = out.element(0, "hasError4", item.JiBX_access_load_hasError4_1_0().toString());
        }
        if (item.JiBX_access_load_hasError5_1_0() != null) {
            out = out.element(0, "hasError5", item.JiBX_access_load_hasError5_1_0().toString());
        }
        if (item.JiBX_access_load_overallErrorInd_1_0() != null) {
            out = out.element(0, "overallErrorInd", item.JiBX_access_load_overallErrorInd_1_0().toString());
        }
        if (item.JiBX_access_load_validationLevelInd_1_0() != null) {
            out = out.element(0, "validationLevelInd", item.JiBX_access_load_validationLevelInd_1_0().toString());
        }
        if (item.JiBX_access_load_securityContextValue_1_0() != null) {
            out = out.element(0, "securityContextValue", item.JiBX_access_load_securityContextValue_1_0().toString());
        }
        if (item.JiBX_access_load_isDuplicate_1_0() != null) {
            out = out.element(0, "isDuplicate", item.JiBX_access_load_isDuplicate_1_0().toString());
        }
        // Date-like fields are written back as the exact text that was stored, matching the
        // reader, which never parses them.
        if (item.JiBX_access_load_creationDatetime_1_0() != null) {
            out = out.element(0, "creationDatetime", item.JiBX_access_load_creationDatetime_1_0());
        }
        if (item.JiBX_access_load_createdBy_1_0() != null) {
            out = out.element(0, "createdBy", item.JiBX_access_load_createdBy_1_0().toString());
        }
        if (item.JiBX_access_load_attrLastUpdateDatetime_1_0() != null) {
            out = out.element(0, "attrLastUpdateDatetime", item.JiBX_access_load_attrLastUpdateDatetime_1_0());
        }
        if (item.JiBX_access_load_lastUpdateDatetime_1_0() != null) {
            out = out.element(0, "lastUpdateDatetime", item.JiBX_access_load_lastUpdateDatetime_1_0());
        }
        if (item.JiBX_access_load_lastUpdateBy_1_0() != null) {
            out = out.element(0, "lastUpdateBy", item.JiBX_access_load_lastUpdateBy_1_0().toString());
        }
        if (item.JiBX_access_load_messageId_1_0() != null) {
            out = out.element(0, "messageId", item.JiBX_access_load_messageId_1_0().toString());
        }
        if (item.JiBX_access_load_transactionId_1_0() != null) {
            out = out.element(0, "transactionId", item.JiBX_access_load_transactionId_1_0().toString());
        }
        if (item.JiBX_access_load_modifyAction_1_0() != null) {
            out = out.element(0, "modifyAction", item.JiBX_access_load_modifyAction_1_0());
        }
        if (item.JiBX_access_load_actionStatus_1_0() != null) {
            out = out.element(0, "actionStatus", item.JiBX_access_load_actionStatus_1_0().toString());
        }
        if (item.JiBX_access_load_publicationStatus_1_0() != null) {
            out = out.element(0, "publicationStatus", item.JiBX_access_load_publicationStatus_1_0().toString());
        }
        if (item.JiBX_access_load_subscriberState_1_0() != null) {
            out = out.element(0, "subscriberState", item.JiBX_access_load_subscriberState_1_0().toString());
        }
        if (item.JiBX_access_load_recipientState1_1_0() != null) {
            out = out.element(0, "recipientState1", item.JiBX_access_load_recipientState1_1_0().toString());
        }
        if (item.JiBX_access_load_recipientState2_1_0() != null) {
            out = out.element(0, "recipientState2", item.JiBX_access_load_recipientState2_1_0().toString());
        }
        if (item.JiBX_access_load_recordState_1_0() != null) {
            out = out.element(0, "recordState", item.JiBX_access_load_recordState_1_0().toString());
        }
        if (item.JiBX_access_load_productionState_1_0() != null) {
            out = out.element(0, "productionState", item.JiBX_access_load_productionState_1_0().toString());
        }
        if (item.JiBX_access_load_workflowState_1_0() != null) {
            out = out.element(0, "workflowState", item.JiBX_access_load_workflowState_1_0().toString());
        }
        if (item.JiBX_access_load_stagingItemId_1_0() != null) {
            out.element(0, "stagingItemId", item.JiBX_access_load_stagingItemId_1_0().toString());
        }
        // The attr list writer receives ctx directly and opens its own attr tags after the last
        // scalar element.
        java.util.ArrayList attrList = item.JiBX_access_load_attrList_1_0();
        if (attrList != null) {
            JiBX_xmlbinding_marshal_1_13(attrList, ctx);
        }
        ctx.popObject();
    }

    /**
     * Wraps each Item in item start and end tags around its children, in list order; a list of two
     * Items yields two item elements.
     */
    public static void JiBX_xmlbinding_marshal_1_15(java.util.ArrayList list, org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        ctx.pushObject(list);
        for (int i = -1, size = list.size(); ++i - size < 0; ) {
            com.mitevan.epim.webservice.Item item = (com.mitevan.epim.webservice.Item)list.get(i);
            ctx.startTag(0, "item");
            JiBX_xmlbinding_marshal_1_14(item, ctx);
            ctx.endTag(0, "item");
        }
        ctx.popObject();
    }

    /**
     * Writes a LinkedItem's attributes onto the open start tag. A null field is left out; the Long
     * fields are written through toString, and the repository name as it is.
     */
    public static void JiBX_xmlbinding_marshalAttr_1_15(com.mitevan.epim.webservice.LinkedItem linkedItem, org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        ctx.pushObject(linkedItem);
        org.jibx.runtime.impl.MarshallingContext out = ctx;
        if (linkedItem.JiBX_access_load_linkedRepositoryId_1_0() != null) {
            out = out.attribute(0, "linkedRepositoryId", linkedItem.JiBX_access_load_linkedRepositoryId_1_0().toString());
        }
        if (linkedItem.JiBX_access_load_linkedRepositoryName_1_0() != null) {
            out = out.attribute(0, "linkedRepositoryName", linkedItem.JiBX_access_load_linkedRepositoryName_1_0());
        }
        if (linkedItem.JiBX_access_load_linkedItemId_1_0() != null) {
            out = out.attribute(0, "linkedItemId", linkedItem.JiBX_access_load_linkedItemId_1_0().toString());
        }
        if (linkedItem.JiBX_access_load_sequenceNum_1_0() != null) {
            out.attribute(0, "sequenceNum", linkedItem.JiBX_access_load_sequenceNum_1_0().toString());
        }
        ctx.popObject();
    }

    /**
     * Writes each AttrData in the list as an empty displayAttr element carrying name and value,
     * using the same attribute writer as attr.
     */
    public static void JiBX_xmlbinding_marshal_1_16(java.util.ArrayList list, org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        ctx.pushObject(list);
        for (int i = -1, size = list.size(); ++i - size < 0; ) {
            com.mitevan.epim.webservice.AttrData displayAttr = (com.mitevan.epim.webservice.AttrData)list.get(i);
            ctx.startTagAttributes(0, "displayAttr");
            JiBX_xmlbinding_marshalAttr_1_13(displayAttr, ctx);
            ctx.closeStartEmpty();
        }
        ctx.popObject();
    }

    /**
     * Writes each AttrData in the list as an empty property element, again through the shared
     * attribute writer.
     */
    public static void JiBX_xmlbinding_marshal_1_17(java.util.ArrayList list, org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        ctx.pushObject(list);
        for (int i = -1, size = list.size(); ++i - size < 0; ) {
            com.mitevan.epim.webservice.AttrData property = (com.mitevan.epim.webservice.AttrData)list.get(i);
            ctx.startTagAttributes(0, "property");
            JiBX_xmlbinding_marshalAttr_1_13(property, ctx);
            ctx.closeStartEmpty();
        }
        ctx.popObject();
    }

    /**
     * Writes a linkedItem's children with displayAttr elements first, then property elements, the
     * order the linkedItem reader requires. A null list writes nothing for its group.
     */
    public static void JiBX_xmlbinding_marshal_1_18(com.mitevan.epim.webservice.LinkedItem linkedItem, org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        ctx.pushObject(linkedItem);
        java.util.ArrayList displayAttributes = linkedItem.JiBX_access_load_displayAttributes_1_0();
        if (displayAttributes != null) {
            JiBX_xmlbinding_marshal_1_16(displayAttributes, ctx);
        }
        java.util.ArrayList properties = linkedItem.JiBX_access_load_properties_1_0();
        if (properties != null) {
            JiBX_xmlbinding_marshal_1_17(properties, ctx);
        }
        ctx.popObject();
    }

    /**
     * Writes each LinkedItem as a start tag with attributes, then its children, then the end tag.
     * The steps must run in this order, because attributes can be added only while the start tag
     * is still open.
     */
    public static void JiBX_xmlbinding_marshal_1_19(java.util.ArrayList list, org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        ctx.pushObject(list);
        for (int i = -1, size = list.size(); ++i - size < 0; ) {
            com.mitevan.epim.webservice.LinkedItem linkedItem = (com.mitevan.epim.webservice.LinkedItem)list.get(i);
            ctx.startTagAttributes(0, "linkedItem");
            JiBX_xmlbinding_marshalAttr_1_15(linkedItem, ctx);
            // closeStartContent is used here instead of closeStartEmpty because child elements
            // follow inside this tag.
            ctx.closeStartContent();
            JiBX_xmlbinding_marshal_1_18(linkedItem, ctx);
            ctx.endTag(0, "linkedItem");
        }
        ctx.popObject();
    }

    /**
     * Writes a relationship's name, id and linkType when non-null, then its linkedItem run when
     * the list is non-null. This is one order the any-order relationship reader accepts.
     */
    public static void JiBX_xmlbinding_marshal_1_20(com.mitevan.epim.webservice.LinkRelationship relationship, org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        ctx.pushObject(relationship);
        org.jibx.runtime.impl.MarshallingContext out = ctx;
        if (relationship.JiBX_access_load_name_1_0() != null) {
            out = out.element(0, "name", relationship.JiBX_access_load_name_1_0());
        }
        if (relationship.JiBX_access_load_id_1_0() != null) {
            out = out.element(0, "id", relationship.JiBX_access_load_id_1_0().toString());
        }
        if (relationship.JiBX_access_load_linkType_1_0() != null) {
            out.element(0, "linkType", relationship.JiBX_access_load_linkType_1_0());
        }
        java.util.ArrayList linkedItemList = relationship.JiBX_access_load_linkedItemList_1_0();
        if (linkedItemList != null) {
            JiBX_xmlbinding_marshal_1_19(linkedItemList, ctx);
        }
        ctx.popObject();
    }

    /**
     * Wraps each LinkRelationship in its own start and end tags, visiting the list from index 0
     * upward with the same pre-increment loop as the other list writers.
     */
    public static void JiBX_xmlbinding_marshal_1_21(java.util.ArrayList list, org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        ctx.pushObject(list);
        for (int i = -1, size = list.size(); ++i - size < 0; ) {
            com.mitevan.epim.webservice.LinkRelationship relationship = (com.mitevan.epim.webservice.LinkRelationship)list.get(i);
            ctx.startTag(0, "LinkRelationship");
            JiBX_xmlbinding_marshal_1_20(relationship, ctx);
            ctx.endTag(0, "LinkRelationship");
        }
        ctx.popObject();
    }

    /**
     * Writes an ItemList body in the order its reader expects. searchTotal and returnTotal are
     * left out when zero, and snapshotQueryResults when false; the reader restores those values
     * from its defaults. Example: totals of 0 and 25 produce only a returnTotal element and read
     * back as 0 and 25.
     */
    public static void JiBX_xmlbinding_marshal_1_22(com.mitevan.epim.webservice.ItemList itemList, org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        ctx.pushObject(itemList);
        org.jibx.runtime.impl.MarshallingContext out = ctx;
        long total = itemList.JiBX_access_load_searchTotal_1_0();
        if (total != 0) {
            out = out.element(0, "searchTotal", org.jibx.runtime.Utility.serializeLong(total));
        }
        total = itemList.JiBX_access_load_returnTotal_1_0();
        if (total != 0) {
            out = out.element(0, "returnTotal", org.jibx.runtime.Utility.serializeLong(total));
        }
        boolean snapshot = itemList.JiBX_access_load_snapshotQueryResults_1_0();
        if (snapshot) {
            out.element(0, "snapshotQueryResults", org.jibx.runtime.Utility.serializeBoolean(snapshot));
        }
        // Items must come before relationships, since the reader looks for the item run first.
        java.util.ArrayList items = itemList.JiBX_access_load_itemList_1_0();
        if (items != null) {
            JiBX_xmlbinding_marshal_1_15(items, ctx);
        }
        java.util.ArrayList relationships = itemList.JiBX_access_load_linkRelationshipList_1_0();
        if (relationships != null) {
            JiBX_xmlbinding_marshal_1_21(relationships, ctx);
        }
        ctx.popObject();
    }

    /**
     * Reuse-or-create factory for the search spec whose body unmarshal_1_25 fills.
     */
    public static com.mitevan.epim.webservice.ItemSearchSpec JiBX_xmlbinding_newinstance_1_22(com.mitevan.epim.webservice.ItemSearchSpec spec, org.jibx.runtime.impl.UnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {

        if (spec == null) {
            spec = new com.mitevan.epim.webservice.ItemSearchSpec();
        }
        return spec;
    }

    /**
     * Checks for a projectionCol element, the start of the projection run in the search spec.
     */
    public static boolean JiBX_xmlbinding_test_1_22(org.jibx.runtime.impl.UnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        return ctx.isAt(null, "projectionCol");
    }

    /**
     * Supplies the array that the projection and text-search value readers write into. An existing
     * array is reused as the starting buffer, and null gets a new array with 16 slots. The readers
     * trim the result to the count they read, so the starting length only affects when the array
     * first has to grow.
     */
    public static java.lang.String[] JiBX_xmlbinding_newinstance_1_23(java.lang.String values[], org.jibx.runtime.impl.UnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {

        if (values == null) {
            values = new java.lang.String[16];
        }
        return values;
    }

    /**
     * Reads adjacent projectionCol elements into values, starting at index 0 and overwriting what
     * the array held. index holds the last slot filled; when it reaches the array length,
     * growArray returns a larger copy. Example: with 16 slots, the 17th value has index 16, and 16
     * - 16 >= 0 triggers growth. After the loop, index becomes 17 and the array is resized to 17
     * entries. If nothing matches, index goes from -1 to 0 and the array is resized to length 0.
     */
    public static java.lang.String[] JiBX_xmlbinding_unmarshal_1_23(java.lang.String values[], org.jibx.runtime.impl.UnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        ctx.pushTrackedObject(values);
        java.lang.String original[] = values;
        int index = -1;
        for (; ctx.isAt(null, "projectionCol"); ) {
            String text = ctx.parseElementText(null, "projectionCol");
            if (++index - values.length >= 0) {
                values = (java.lang.String[])org.jibx.runtime.Utility.growArray(values);
            }
            values[index] = text;
        }
        // trim the array to the number of values read
        index++;
        values = (java.lang.String[])org.jibx.runtime.Utility.resizeArray(index, values);
        ctx.popObject();
        return values;
    }

    public static boolean JiBX_xmlbinding_test_1_23(org.jibx.runtime.impl.UnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        return ctx.isAt(null, "textSearchConfigAttrValue");
    }

    /**
     * Same growth and trimming as the projectionCol reader, for textSearchConfigAttrValue
     * elements. Two values in a fresh 16-slot array end with index 1, which the step below makes
     * 2, giving a two-element array.
     */
    public static java.lang.String[] JiBX_xmlbinding_unmarshal_1_24(java.lang.String values[], org.jibx.runtime.impl.UnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        ctx.pushTrackedObject(values);
        java.lang.String original[] = values;
        int index = -1;
        for (; ctx.isAt(null, "textSearchConfigAttrValue"); ) {
            String text = ctx.parseElementText(null, "textSearchConfigAttrValue");
            if (++index - values.length >= 0) {
                values = (java.lang.String[])org.jibx.runtime.Utility.growArray(values);
            }
            values[index] = text;
        }
        // trim the array to the number of values read
        index++;
        values = (java.lang.String[])org.jibx.runtime.Utility.resizeArray(index, values);
        ctx.popObject();
        return values;
    }

    /**
     * Reads an ItemSearchSpec body as a fixed sequence of optional elements. Each three-argument
     * read returns null when the current element is not the expected one, so a missing element
     * leaves its field null. Numeric fields go through the Long constructor and isAndIndicator
     * through Utility.deserializeBoolean; the rest stay as text. The projectionCol run sits
     * between isAndIndicator and projectionFlag, and the textSearchConfigAttrValue run comes last,
     * matching the writer below.
     */
    public static com.mitevan.epim.webservice.ItemSearchSpec JiBX_xmlbinding_unmarshal_1_25(com.mitevan.epim.webservice.ItemSearchSpec spec, org.jibx.runtime.impl.UnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        ctx.pushTrackedObject(spec);
        String text;
        text = ctx.parseElementText(null, "userPreferenceId", null);
        // number is reused for every Long field; each value is stored before the next read
        // replaces it.
        java.lang.Long number = text != null ? new java.lang.Long(text) : null;
        spec.JiBX_access_store_userPreferenceId_1_0(number);
        text = ctx.parseElementText(null, "savedSetId", null);
        number = text != null ? new java.lang.Long(text) : null;
        spec.JiBX_access_store_savedSetId_1_0(number);
        text = ctx.parseElementText(null, "textSearchConfigId", null);
        number = text != null ? new java.lang.Long(text) : null;
        spec.JiBX_access_store_textSearchConfigId_1_0(number);
        text = ctx.parseElementText(null, "repositoryType", null);
        number = text != null ? new java.lang.Long(text) : null;
        spec.JiBX_access_store_repositoryType_1_0(number);
        text = ctx.parseElementText(null, "expFileName", null);
        spec.JiBX_access_store_expFileName_1_0(text);
        text = ctx.parseElementText(null, "attachmentInd", null);
        spec.JiBX_access_store_attachmentInd_1_0(text);
        text = ctx.parseElementText(null, "whereClause", null);
        spec.JiBX_access_store_whereClause_1_0(text);
        text = ctx.parseElementText(null, "isAndIndicator", null);
        // isAndIndicator keeps three states: a missing element gives null rather than false, and
        // otherwise the parsed value is boxed into a Boolean.
        java.lang.Boolean isAnd = text != null ? org.jibx.runtime.Utility.deserializeBoolean(text) : null;
        spec.JiBX_access_store_isAndIndicator_1_0(isAnd);
        java.lang.String projectionList[];
        // When projectionCol elements are present, the array the spec already holds serves as the
        // buffer, or a 16-slot array if the spec holds none. When they are absent, the field
        // becomes null.
        projectionList = JiBX_xmlbinding_test_1_22(ctx) ? projectionList = JiBX_xmlbinding_unmarshal_1_23(JiBX_xmlbinding_newinstance_1_23(spec.JiBX_access_load_projectionList_1_0(), ctx), ctx) : null;
        spec.JiBX_access_store_projectionList_1_0(projectionList);
        text = ctx.parseElementText(null, "projectionFlag", null);
        number = text != null ? new java.lang.Long(text) : null;
        spec.JiBX_access_store_projectionFlag_1_0(number);
        text = ctx.parseElementText(null, "excludeLinkItemsInd", null);
        spec.JiBX_access_store_excludeLinkItemsInd_1_0(text);
        text = ctx.parseElementText(null, "expFileFormat", null);
        spec.JiBX_access_store_expFileFormat_1_0(text);
        text = ctx.parseElementText(null, "pendingRequestAsOfDate", null);
        spec.JiBX_access_store_pendingRequestAsOfDate_1_0(text);
        text = ctx.parseElementText(null, "extendedLinkRelationshipId", null);
        number = text != null ? new java.lang.Long(text) : null;
        spec.JiBX_access_store_extendedLinkRelationshipId_1_0(number);
        text = ctx.parseElementText(null, "taxonomyNodeValue", null);
        spec.JiBX_access_store_taxonomyNodeValue_1_0(text);
        text = ctx.parseElementText(null, "includeExtendedAttrsInd", null);
        spec.JiBX_access_store_includeExtendedAttrsInd_1_0(text);
        java.lang.String attrValues[];
        // The text-search value run is read last; when it is absent, the field becomes null even
        // if the spec held an array before.
        attrValues = JiBX_xmlbinding_test_1_23(ctx) ? attrValues = JiBX_xmlbinding_unmarshal_1_24(JiBX_xmlbinding_newinstance_1_23(spec.JiBX_access_load_textSearchConfigAttrValues_1_0(), ctx), ctx) : null;
        spec.JiBX_access_store_textSearchConfigAttrValues_1_0(attrValues);
        ctx.popObject();
        return spec;
    }

    /**
     * Writes one projectionCol element per array entry, from index 0 up to length minus 1, using
     * the pre-increment loop; an empty array writes no elements.
     */
    public static void JiBX_xmlbinding_marshal_1_25(java.lang.String values[], org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        ctx.pushObject(values);
        org.jibx.runtime.impl.MarshallingContext out = ctx;
        for (int i = -1, length = values.length; ++i - length < 0; ) {
            String value = values[i];
            out = out.element(0, "projectionCol", value);
        }
        ctx.popObject();
    }

    /**
     * Writes one textSearchConfigAttrValue element per array entry, in index order, with the same
     * loop bounds as the projection writer.
     */
    public static void JiBX_xmlbinding_marshal_1_26(java.lang.String values[], org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        ctx.pushObject(values);
        org.jibx.runtime.impl.MarshallingContext out = ctx;
        for (int i = -1, length = values.length; ++i - length < 0; ) {
            String value = values[i];
            out = out.element(0, "textSearchConfigAttrValue", value);
        }
        ctx.popObject();
    }

    /**
     * Writes the spec's fields in the order its reader consumes them and leaves out null fields.
     * Because the reader's steps are fixed, this order is what lets the output be read back into
     * the same fields. Long fields are written through toString.
     */
    public static void JiBX_xmlbinding_marshal_1_27(com.mitevan.epim.webservice.ItemSearchSpec spec, org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        ctx.pushObject(spec);
        org.jibx.runtime.impl.MarshallingContext out = ctx;
        if (spec.JiBX_access_load_userPreferenceId_1_0() != null) {
            out = out.element(0, "userPreferenceId", spec.JiBX_access_load_userPreferenceId_1_0().toString());
        }
        if (spec.JiBX_access_load_savedSetId_1_0() != null) {
            out = out.element(0, "savedSetId", spec.JiBX_access_load_savedSetId_1_0().toString());
        }
        if (spec.JiBX_access_load_textSearchConfigId_1_0() != null) {
            out = out.element(0, "textSearchConfigId", spec.JiBX_access_load_textSearchConfigId_1_0().toString());
        }
        if (spec.JiBX_access_load_repositoryType_1_0() != null) {
            out = out.element(0, "repositoryType", spec.JiBX_access_load_repositoryType_1_0().toString());
        }
        if (spec.JiBX_access_load_expFileName_1_0() != null) {
            out = out.element(0, "expFileName", spec.JiBX_access_load_expFileName_1_0());
        }
        if (spec.JiBX_access_load_attachmentInd_1_0() != null) {
            out = out.element(0, "attachmentInd", spec.JiBX_access_load_attachmentInd_1_0());
        }
        if (spec.JiBX_access_load_whereClause_1_0() != null) {
            out = out.element(0, "whereClause", spec.JiBX_access_load_whereClause_1_0());
        }
        if (spec.JiBX_access_load_isAndIndicator_1_0() != null) {
            // The Boolean is unboxed and written as text that Utility.deserializeBoolean on the
            // reading side accepts.
            out = out.element(0, "isAndIndicator", org.jibx.runtime.Utility.serializeBoolean(spec.JiBX_access_load_isAndIndicator_1_0()));
        }
        // An empty projection array writes no elements and reads back as null, because the
        // reader's presence check then fails.
        java.lang.String projectionList[] = spec.JiBX_access_load_projectionList_1_0();
        if (projectionList != null) {
            JiBX_xmlbinding_marshal_1_25(projectionList, ctx);
        }
        if (spec.JiBX_access_load_projectionFlag_1_0() != null) {
            out = out.element(0, "projectionFlag", spec.JiBX_access_load_projectionFlag_1_0().toString());
        }
        if (spec.JiBX_access_load_excludeLinkItemsInd_1_0() != null) {
            out = out.element(0, "excludeLinkItemsInd", spec.JiBX_access_load_excludeLinkItemsInd_1_0());
        }
        if (spec.JiBX_access_load_expFileFormat_1_0() != null) {
            out = out.element(0, "expFileFormat", spec.JiBX_access_load_expFileFormat_1_0());
        }
        if (spec.JiBX_access_load_pendingRequestAsOfDate_1_0() != null) {
            out = out.element(0, "pendingRequestAsOfDate", spec.JiBX_access_load_pendingRequestAsOfDate_1_0());
        }
        if (spec.JiBX_access_load_extendedLinkRelationshipId_1_0() != null) {
            out = out.element(0, "extendedLinkRelationshipId", spec.JiBX_access_load_extendedLinkRelationshipId_1_0().toString());
        }
        if (spec.JiBX_access_load_taxonomyNodeValue_1_0() != null) {
            out = out.element(0, "taxonomyNodeValue", spec.JiBX_access_load_taxonomyNodeValue_1_0());
        }
        if (spec.JiBX_access_load_includeExtendedAttrsInd_1_0() != null) {
            out.element(0, "includeExtendedAttrsInd", spec.JiBX_access_load_includeExtendedAttrsInd_1_0());
        }
        // Written after includeExtendedAttrsInd, matching the last step of the reader. An empty
        // array reads back as null, like the projection list.
        java.lang.String attrValues[] = spec.JiBX_access_load_textSearchConfigAttrValues_1_0();
        if (attrValues != null) {
            JiBX_xmlbinding_marshal_1_26(attrValues, ctx);
        }
        ctx.popObject();
    }
}
