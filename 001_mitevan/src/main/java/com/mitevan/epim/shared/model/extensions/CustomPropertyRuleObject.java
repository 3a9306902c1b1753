/*
 * Holds one rule together with its conditions, its assignments to properties and, for rule type
 * code "2", a set of callout properties, and turns them into display text. Conditions, mappings
 * and callout properties each sit in an OrderedHashMap keyed by id: condition id, mapped property
 * id and property id respectively. The list setters rebuild those maps from scratch. setNewRuleId,
 * copyCustomPropertyRuleObject and resolveObjectIdsUsingNewPropertyIds rewrite ids and property
 * references, either in place or on a deep copy, with fresh ids taken from the negated current
 * time. setPropertyMap builds the three display strings once, through formatPropertyRule and
 * locale messages, and the no-argument getters return those cached values until it is called
 * again.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.Bcondition;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.OrderedHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Handles the Rule Assignment To Properties for processing validation of property values
 *
 */
public class CustomPropertyRuleObject {

    /**
     * Shared message source for every instance. All display text that is not a property name or
     * value is fetched from it by message key.
     */
    private static final EnvironmentManager envMgr = EnvironmentManager.getInstance();

    // fields
    private Brule rule = null;
    /**
     * Conditions keyed by their condition id, so a second condition with the same id replaces the
     * first. Setting the condition list swaps in a new map rather than clearing this one.
     */
    private OrderedHashMap<Long, Bcondition> ruleConditionMap = new OrderedHashMap<Long, Bcondition>();
    /**
     * Only read by its getter and carried over by copyCustomPropertyRuleObject; no logic in this
     * class depends on it.
     */
    private String ruleDefinedForObjectType = "";
    private Long ruleDefinedForObjectId = null;
    // properties this rule is assigned to, keyed by property id
    private OrderedHashMap<Long, BruleMapping> propertyRuleMappingMap = new OrderedHashMap<Long, BruleMapping>();
    // used for "2" rule type
    private OrderedHashMap<Long, Bproperty> calloutRuleProperyMap = new OrderedHashMap<Long, Bproperty>();
    /**
     * Starts true for objects built directly. Apart from setComplete, only
     * copyCustomPropertyRuleObject changes it, setting false on the copy.
     */
    private boolean isComplete = true;

    /**
     * Lookup last passed to setPropertyMap; the cached display strings below are computed from it.
     */
    private HashMap<Long, Bproperty> propertyMap = new HashMap<Long, Bproperty>();

    /**
     * Separator placed between assigned property names when setPropertyMap builds the cached
     * assigned-property string.
     */
    private static String delimitor = "<br//>";

    /**
     * Filled only by setPropertyMap. These stay empty when it has not been called or got a null or
     * empty map, and they go stale if the rule, conditions or mappings change afterwards.
     */
    private String ruleDisplayString = "";
    private String conditionListDisplayString = "";
    private String ruleAssignedPropertyListDisplayString = "";

    /**
     * default constructor
     */
    public CustomPropertyRuleObject() {
    }

    /**
     * creates the object from a rule, its conditions and its property assignments
     *
     * @param rule
     * @param ruleConditionList
     * @param ruleAssignedToPropertyList
     */
    public CustomPropertyRuleObject(Brule rule, List<Bcondition> ruleConditionList, List<BruleMapping> ruleAssignedToPropertyList) {
        this.rule = rule;
        this.setRuleConditionList(ruleConditionList);
        // The condition list may be null or empty, but the mapping list must not be null, because
        // populatePropertyRuleMappingMap iterates it without a check and would throw
        // NullPointerException.
        this.setPropertyRuleMappingList(ruleAssignedToPropertyList);
    }

    /**
     * get id of object this rule defined for
     */
    public Long getRuleDefinedForObjectId() {
        return ruleDefinedForObjectId;
    }

    /**
     * set id of object this rule defined for
     */
    public void setRuleDefinedForObjectId(Long ruleDefinedForObjectId) {
        this.ruleDefinedForObjectId = ruleDefinedForObjectId;
    }

    /**
     * get type of object this rule defined for
     */
    public String getRuleDefinedForObjectType() {
        return ruleDefinedForObjectType;
    }

    /**
     * set type of object this rule defined for
     */
    public void setRuleDefinedForObjectType(String ruleDefinedForObjectType) {
        this.ruleDefinedForObjectType = ruleDefinedForObjectType;
    }

    /**
     * get rule id
     */
    public Long getRuleId() {
        // Returns null when no rule is set, so copyCustomPropertyRuleObject can read the id
        // without its own null check.
        if (rule != null && rule.getRuleId() != null)
            return rule.getRuleId();
        else
            return null;
    }

    /**
     * populate condition map
     *
     * @param ruleConditionList
     */
    private void populateConditionMap(List<Bcondition> ruleConditionList) {
        // A new map is created on each call, so earlier conditions are discarded. A caller still
        // holding the old map from getRuleConditionMap keeps the old contents.
        ruleConditionMap = new OrderedHashMap<Long, Bcondition>();
        if (ruleConditionList != null && ruleConditionList.size() > 0) {
            for (Bcondition element : ruleConditionList) {
                ruleConditionMap.put(element.getConditionId(), element);
            }
        }
    }

    /**
     * populate property rule mapping map
     *
     * @param propertyRuleMappingList
     */
    private void populatePropertyRuleMappingMap(List<BruleMapping> propertyRuleMappingList) {
        // Keyed by the mapping's object id, the property id, so one property holds at most one
        // mapping. A null list throws NullPointerException here.
        propertyRuleMappingMap = new OrderedHashMap<Long, BruleMapping>();
        for (BruleMapping element : propertyRuleMappingList) {
            propertyRuleMappingMap.put(element.getObjectId(), element);
        }
    }

    /**
     * Rule
     *
     * @return Rule
     */
    public Brule getRule() {
        return rule;
    }

    /**
     * get Rule Condition List
     *
     * @return List<Bcondition>
     */
    public List<Bcondition> getRuleConditionList() {
        return this.ruleConditionMap.getOrderedValueList();
    }

    /**
     * get Property Rule Mapping List
     *
     * @return List<BruleMapping>
     */
    public List<BruleMapping> getPropertyRuleMappingList() {
        return this.propertyRuleMappingMap.getOrderedValueList();
    }

    /**
     * set Rule
     */
    public void setRule(Brule rule) {
        this.rule = rule;
    }

    /**
     * set Rule Condition List
     */
    public void setRuleConditionList(List<Bcondition> ruleConditionList) {
        this.populateConditionMap(ruleConditionList);
    }

    /**
     * set Property Rule Mapping List
     */
    public void setPropertyRuleMappingList(List<BruleMapping> propertyRuleMappinList) {
        this.populatePropertyRuleMappingMap(propertyRuleMappinList);
    }

    /**
     * get Rule Condition Map
     *
     * @return Map<Long, Bcondition>
     */
    public OrderedHashMap<Long, Bcondition> getRuleConditionMap() {
        // Returns the live map, so changes made through it are seen by every method here,
        // including the display methods.
        return ruleConditionMap;
    }

    /**
     * get Property Rule Mapping Map
     *
     * @return Map<Long, BruleMapping>
     */
    public OrderedHashMap<Long, BruleMapping> getPropertyRuleMappingMap() {
        return propertyRuleMappingMap;
    }

    /**
     * set Property Rule Mapping Map
     */
    public void setPropertyRuleMappingMap(OrderedHashMap<Long, BruleMapping> propertyRuleMappingMap) {
        // Replaces the reference without rekeying. Entries must be keyed by property id, as
        // populatePropertyRuleMappingMap builds them, because assignPropertyRuleMapping,
        // getPropertyRuleMapping and the available-property check look them up that way.
        this.propertyRuleMappingMap = propertyRuleMappingMap;
    }


    /**
     * adds  a condition
     *
     * @param bCondition
     */
    public void addCondition(Bcondition bCondition) {
        // Keyed by the condition's current id, so adding a condition whose id is already present
        // replaces the existing one.
        ruleConditionMap.put(bCondition.getConditionId(), bCondition);
    }

    /**
     * removes a condition
     *
     * @param conditionId
     */
    public void removeCondition(Long conditionId) {
        ruleConditionMap.remove(conditionId);
    }

    /**
     * get a condition
     *
     * @param conditionId
     */
    public Bcondition getCondition(Long conditionId) {
        return ruleConditionMap.get(conditionId);
    }

    /**
     * assign property rule mapping
     *
     * @param propertyId
     */
    public void assignPropertyRuleMapping(Long propertyId) {
        // Builds a new mapping linked to the current rule object, leaving its mapping id and
        // sequence number unset. Assigning the same property again replaces the earlier mapping.
        BruleMapping ruleMapping = new BruleMapping();
        ruleMapping.setBrule(rule);
        ruleMapping.setObjectId(propertyId);
        ruleMapping.setObjectType("Bproperty");
        propertyRuleMappingMap.put(propertyId, ruleMapping);
    }

    /**
     * detach rule property mapping
     *
     * @param propertyId
     */
    public void detachRulePropertyMapping(Long propertyId) {
        propertyRuleMappingMap.remove(propertyId);
    }

    /**
     * get property rule mapping for a particular property
     *
     * @param propertyId
     */
    public BruleMapping getPropertyRuleMapping(Long propertyId) {
        return propertyRuleMappingMap.get(propertyId);
    }

    /**
     * is complete indicator
     *
     * @return boolean
     */
    public boolean isComplete() {
        return isComplete;
    }

    /**
     * set complete
     */
    public void setComplete(boolean isComplete) {
        this.isComplete = isComplete;
    }

    /**
     * sets new rule id and gets linked to the cascade of conditions and property rule map set
     *
     * @param newRuleId
     */
    public void setNewRuleId(Long newRuleId) {
        // The rule must be set, otherwise this throws NullPointerException. Ids are rewritten on
        // the existing objects, not on copies.
        rule.setRuleId(newRuleId);
        // Fresh ids are negative and counted down from the negated clock, decremented before each
        // use. With a clock of 1000, two mappings, one condition and one callout property, the
        // mappings get -1001 and -1002, the condition -1003 and the property -1004.
        long nextSeqNum = -System.currentTimeMillis();

        BruleMapping ruleMappingObj = null;
        for (BruleMapping bruleMapping : propertyRuleMappingMap.values()) {
            ruleMappingObj = bruleMapping;
            // Each mapping is pointed at the same rule object, which now carries newRuleId.
            ruleMappingObj.setBrule(rule);
            ruleMappingObj.setRuleMappingId(new Long(--nextSeqNum));
        }

        Bcondition ruleCondition = null;
        for (Bcondition bcondition : ruleConditionMap.values()) {
            ruleCondition = bcondition;
            ruleCondition.setBrule(rule);
            // Only the stored condition id changes. ruleConditionMap stays keyed by the old id, so
            // getCondition and removeCondition still need the previous value.
            ruleCondition.setConditionId(new Long(--nextSeqNum));
        }

        //handle rule properties
        Bproperty propObj = null;
        for (Bproperty bproperty : calloutRuleProperyMap.values()) {
            propObj = bproperty;
            // Callout properties record the new rule id as their object id, whereas mappings and
            // conditions reach it through setBrule.
            propObj.setObjectId(newRuleId);
            propObj.setPropertyId(new Long(--nextSeqNum));
        }
    }

    /**
     * Realigns the rule's and conditions' property references to the copied property ids
     *
     * @param sourceToCopyPropertyIdMap
     * @param newPropertyMap
     */
    public void resolveObjectIdsUsingNewPropertyIds(HashMap<Long, Long> sourceToCopyPropertyIdMap, HashMap<Long, Bproperty> newPropertyMap) {
        // resolve mappings
        // value 1 object
        Long newPropId = null;
        Bproperty propObj = null;
        // Each reference goes through two lookups: the old property id gives a key into
        // newPropertyMap, and the property found there supplies the id that is stored. For
        // example, value1ObjectId 10 with sourceToCopyPropertyIdMap holding 10 to 25, and
        // newPropertyMap holding a property with id 25 under key 25, ends up as 25. Every non-null
        // reference must resolve in both maps, or propObj is null and getPropertyId throws
        // NullPointerException.
        if (rule.getValue1ObjectId() != null) {
            newPropId = sourceToCopyPropertyIdMap.get(rule.getValue1ObjectId());
            propObj = newPropertyMap.get(newPropId);
            rule.setValue1ObjectId(propObj.getPropertyId());
            // The reference type is set to Bproperty whatever it held before.
            rule.setValue1ObjectType("Bproperty");
        }
        // value 2 object
        if (rule.getValue2ObjectId() != null) {
            newPropId = sourceToCopyPropertyIdMap.get(rule.getValue2ObjectId());
            propObj = newPropertyMap.get(newPropId);
            rule.setValue2ObjectId(propObj.getPropertyId());
            rule.setValue2ObjectType("Bproperty");
        }

        // conditions ruleConditionMap
        Bcondition ruleCondition = null;
        // Conditions are updated in place in key order, and their ids and map keys are left alone.
        // The property rule mappings are not touched, so their object ids and keys still name the
        // source properties.
        for (Long key : ruleConditionMap.getKeyList()) {
            ruleCondition = ruleConditionMap.get(key);
            // condition object
            if (ruleCondition.getObjectId() != null) {
                newPropId = sourceToCopyPropertyIdMap.get(ruleCondition.getObjectId());
                propObj = newPropertyMap.get(newPropId);
                ruleCondition.setObjectId(propObj.getPropertyId());
                ruleCondition.setObjectType("Bproperty");
            }
            // value 1 object
            if (ruleCondition.getValue1ObjectId() != null && ruleCondition.getValue1ObjectId() != null) {
                newPropId = sourceToCopyPropertyIdMap.get(ruleCondition.getValue1ObjectId());
                propObj = newPropertyMap.get(newPropId);
                ruleCondition.setValue1ObjectId(propObj.getPropertyId());
                ruleCondition.setValue1ObjectType("Bproperty");
            }
            // value 2 object
            if (ruleCondition.getValue2ObjectId() != null && ruleCondition.getValue2ObjectId() != null) {
                newPropId = sourceToCopyPropertyIdMap.get(ruleCondition.getValue2ObjectId());
                propObj = newPropertyMap.get(newPropId);
                ruleCondition.setValue2ObjectId(propObj.getPropertyId());
                ruleCondition.setValue2ObjectType("Bproperty");
            }

        }

    }

    /**
     * Copy of object including the entire property set--no object refs are retained
     *
     * @return CustomPropertyRuleObject
     */
    public CustomPropertyRuleObject copyCustomPropertyRuleObject(boolean setNewIdsFlag) {
        // Ids for the copy are used only when setNewIdsFlag is true. They start at the negated
        // clock and count up by post-increment: with a clock of 1000, two conditions and one
        // mapping, the rule gets -1000, the conditions -999 and -998, and the mapping -997.
        long newId = -System.currentTimeMillis();
        CustomPropertyRuleObject newObj = new CustomPropertyRuleObject();

        // rule
        Brule newBrule = new Brule();
        // Without the flag the copy keeps the source ids. The rule must be set, since the lines
        // below read this.rule directly.
        newBrule.setRuleId(this.getRuleId());
        if (setNewIdsFlag) newBrule.setRuleId(new Long(newId++));
        newBrule.setName(this.rule.getName());
        newBrule.setOperator(this.rule.getOperator());
        newBrule.setValue1(this.rule.getValue1());
        newBrule.setValue2(this.rule.getValue2());
        newBrule.setRuleTypeCode(this.rule.getRuleTypeCode());
        newBrule.setAndOrInd(this.rule.getAndOrInd());
        newBrule.setValidInd(this.rule.getValidInd());
        newBrule.setValue1ObjectId(this.rule.getValue1ObjectId());
        newBrule.setValue1ObjectType(this.rule.getValue1ObjectType());
        newBrule.setValue2ObjectId(this.rule.getValue2ObjectId());
        newBrule.setValue2ObjectType(this.rule.getValue2ObjectType());
        newBrule.setMappingType(this.rule.getMappingType());
        newObj.setRule(newBrule);
        // A copy always starts incomplete. propertyMap and the cached display strings are not
        // copied, so they stay empty until setPropertyMap is called on the copy.
        newObj.setComplete(false);
        newObj.setRuleDefinedForObjectId(ruleDefinedForObjectId);
        newObj.setRuleDefinedForObjectType(ruleDefinedForObjectType);
        // conditions
        List<Bcondition> newConditionsList = new ArrayList<Bcondition>();
        Bcondition ruleCondition = null;
        Bcondition newRuleCondition = null;
        Iterator<Long> conditionIdIterator = ruleConditionMap.getKeyList().iterator();
        while (conditionIdIterator.hasNext()) {
            ruleCondition = ruleConditionMap.get(conditionIdIterator.next());
            newRuleCondition = new Bcondition();
            newRuleCondition.setConditionId(ruleCondition.getConditionId());
            if (setNewIdsFlag) newRuleCondition.setConditionId(new Long(newId++));
            newRuleCondition.setOperator(ruleCondition.getOperator());
            // Property references are copied unchanged; resolveObjectIdsUsingNewPropertyIds is the
            // method that retargets them to other property ids.
            newRuleCondition.setObjectId(ruleCondition.getObjectId());
            newRuleCondition.setObjectType(ruleCondition.getObjectType());
            newRuleCondition.setValue1(ruleCondition.getValue1());
            newRuleCondition.setValue2(ruleCondition.getValue2());
            newRuleCondition.setValue1ObjectId(ruleCondition.getValue1ObjectId());
            newRuleCondition.setValue1ObjectType(ruleCondition.getValue1ObjectType());
            newRuleCondition.setValue2ObjectId(ruleCondition.getValue2ObjectId());
            newRuleCondition.setValue2ObjectType(ruleCondition.getValue2ObjectType());
            // Every copied condition points at the new rule, so the copy shares no rule object
            // with the source.
            newRuleCondition.setBrule(newBrule);
            newConditionsList.add(newRuleCondition);
        }
        // Copies are collected into lists first and then keyed by the same populate methods the
        // setters use. With new ids, the conditions are therefore keyed by their new ids.
        newObj.populateConditionMap(newConditionsList);


        // property rule mappings
        List<BruleMapping> propertyRuleMappingList = new ArrayList<BruleMapping>();
        BruleMapping ruleMappingObj = null;
        BruleMapping newRuleMappingObj = null;
        Iterator<Long> iterator = propertyRuleMappingMap.getKeyList().iterator();
        while (iterator.hasNext()) {
            ruleMappingObj = propertyRuleMappingMap.get(iterator.next());
            newRuleMappingObj = new BruleMapping();
            newRuleMappingObj.setRuleMappingId(ruleMappingObj.getRuleMappingId());
            if (setNewIdsFlag) newRuleMappingObj.setRuleMappingId(new Long(newId++));
            newRuleMappingObj.setBrule(newBrule);
            // The mapped property id is copied unchanged and stays the key in the copy's mapping
            // map, even when the mapping id is renewed.
            newRuleMappingObj.setObjectId(ruleMappingObj.getObjectId());
            newRuleMappingObj.setObjectType(ruleMappingObj.getObjectType());
            newRuleMappingObj.setSequenceNum(ruleMappingObj.getSequenceNum());
            propertyRuleMappingList.add(newRuleMappingObj);
        }
        newObj.populatePropertyRuleMappingMap(propertyRuleMappingList);

        // callout property
        List<Bproperty> calloutPropertyList = new ArrayList<Bproperty>();
        // Callout properties keep their source ids even when setNewIdsFlag is true. Their fields
        // are copied into new objects, so later edits to a copied property's own fields do not
        // reach the source.
        if (calloutRuleProperyMap != null && calloutRuleProperyMap.size() > 0) {
            Bproperty fromProperty = null;
            Bproperty newProperty = null;
            Iterator<Bproperty> callOutPropIterator = calloutRuleProperyMap.getOrderedValueList().iterator();
            while (callOutPropIterator.hasNext()) {
                fromProperty = callOutPropIterator.next();
                newProperty = new Bproperty();
                newProperty.setPropertyId(fromProperty.getPropertyId());
                newProperty.setBcodeSet(fromProperty.getBcodeSet());
                newProperty.setPropertyName(fromProperty.getPropertyName());
                newProperty.setObjectType(fromProperty.getObjectType());
                newProperty.setObjectId(fromProperty.getObjectId());
                newProperty.setDataType(fromProperty.getDataType());
                newProperty.setPropertySize(fromProperty.getPropertySize());
                newProperty.setDefaultValue(fromProperty.getDefaultValue());
                newProperty.setSequenceNum(fromProperty.getSequenceNum());
                calloutPropertyList.add(newProperty);
            }
        }
        // Called even when the list is empty, so the copy always gets its own new callout map.
        newObj.initCalloutRuleProperyMap(calloutPropertyList);

        return newObj;
    }

    /**
     * return the rule as text based on its rule type code
     *
     * @return returns rule display in a user readable form for display
     */
    public String getRuleDisplayString(HashMap<Long, Bproperty> propertyLookup) {
        String ruleString = "";

        String ruleTypeCode = "";
        if (rule != null && rule.getRuleTypeCode() != null)
            ruleTypeCode = rule.getRuleTypeCode();

        // The type code picks the text. No rule or no code gives an empty string, and code 9 also
        // gives an empty string. Code 1 with an operator is formatted from the rule's own operator
        // and values, and code 2 lists the callout class and properties. Any other code, including
        // 1 without an operator, is looked up under rule.type plus the code, such as rule.type.5.
        if (ruleTypeCode.equals("")) {
            ruleString = "";
        } else if (ruleTypeCode.equals("1") && rule.getOperator() != null) {
            // based on this rule's operator
            String value1 = rule.getValue1();
            String value2 = rule.getValue2();
            ruleString = CustomPropertyRuleObject.formatPropertyRule(rule.getOperator(), value1, value2, rule.getValue1ObjectId(), rule.getValue2ObjectId(), propertyLookup);
        } else if (ruleTypeCode.equals("2")) {
            // callout rule
            ruleString = "Class: " + rule.getValue1() + "<br/>Properties: " + getCalloutRulePropertyDisplayString();
        } else if (ruleTypeCode.equals("9")) {
            ruleString = "";
        } else {
            ruleString = envMgr.getMessageByLocale("rule.type." + ruleTypeCode.toString(), null);
        }

        return ruleString;
    }

    /**
     * return condition string
     *
     * @return returns a string representing the conditions which exist for this rule
     */
    public String getConditionListDisplayString(HashMap<Long, Bproperty> propertyLookup) {
        String conditionsString = "";

        // conditions
        if (getRuleConditionList() != null) {
            Bcondition condition = null;
            boolean firstCondition = true;
            Iterator<Bcondition> conditionIterator = getRuleConditionList().iterator();
            while (conditionIterator.hasNext()) {
                condition = conditionIterator.next();

                // Null entries are skipped and do not count as the first condition, so no joining
                // word is emitted for them.
                if (condition != null) {
                    // rule and/or indicator on this condition
                    if (!firstCondition) {
                        //get and/or
                        if (rule.getAndOrInd() != null && rule.getAndOrInd().longValue() == 1) {
                            conditionsString += " " + envMgr.getMessageByLocale("rule.label.or", null) + "<BR>";
                        } else {
                            conditionsString += " " + envMgr.getMessageByLocale("rule.label.and", null) + "<BR>";
                        }
                    }

                    // this condition
                    String conditionPropName = "";
                    Bproperty coPropObj = null;
                    // A condition with no object id applies to the property the rule is assigned
                    // to. A condition whose id is missing from the lookup is shown with empty
                    // brackets.
                    if (condition.getObjectId() != null) {
                        coPropObj = propertyLookup.get(condition.getObjectId());
                        if (coPropObj != null) conditionPropName = coPropObj.getPropertyName();
                    } else {
                        conditionPropName = "Property Assigned to Rule";
                    }
                    conditionsString += "[" + conditionPropName + "] ";
                    // formatPropertyRule requires a non-null operator, so every condition shown
                    // here must have one.
                    conditionsString += CustomPropertyRuleObject.formatPropertyRule(condition.getOperator(), condition.getValue1(), condition.getValue2(),
                            condition.getValue1ObjectId(), condition.getValue2ObjectId(), propertyLookup);
                    firstCondition = false;
                }
            }
        }
        return conditionsString;
    }

    /**
     * from the parameters this rule represents return a formatted string suitable for displaying to the user
     *
     * @param operator
     * @param value1
     * @param value2
     * @param propertyId1
     * @param propertyId2
     * @param propertyMap
     * @return
     */
    public static String formatPropertyRule(String operator, String value1, String value2, Long propertyId1, Long propertyId2, HashMap<Long, Bproperty> propertyMap) {
        String ruleString = "";

        String val1 = "";
        String val2 = "";
        // Each side shows a bracketed property name when it refers to a property, or the literal
        // value otherwise. A property id that is not in the map gives an empty string rather than
        // falling back to the literal.
        if (propertyId1 != null) {
            Bproperty val1PropObj = propertyMap.get(propertyId1);
            if (val1PropObj != null) val1 = "[" + val1PropObj.getPropertyName() + "]";
        } else {
            val1 = value1;
        }
        if (propertyId2 != null) {
            Bproperty val2PropObj = propertyMap.get(propertyId2);
            if (val2PropObj != null) val2 = "[" + val2PropObj.getPropertyName() + "]";
        } else {
            val2 = value2;
        }

        // operator must be non-null or this throws NullPointerException, and an operator not
        // listed below yields an empty string. Only BETWEEN uses the second value; the null,
        // not-null, true and false operators use neither value.
        if (operator.equals("=")) {
            ruleString = MessageHelper.formatMessage(envMgr.getMessageByLocale("profile.editor.rule.VALIDATION_OPERATOR_EQUAL", null), val1);
        } else if (operator.equals("<>")) {
            ruleString = MessageHelper.formatMessage(envMgr.getMessageByLocale("profile.editor.rule.VALIDATION_OPERATOR_NOT_EQUAL", null), val1);
        } else if (operator.equals("<")) {
            ruleString = MessageHelper.formatMessage(envMgr.getMessageByLocale("profile.editor.rule.VALIDATION_OPERATOR_LESS", null), val1);
        } else if (operator.equals("<=")) {
            ruleString = MessageHelper.formatMessage(envMgr.getMessageByLocale("profile.editor.rule.VALIDATION_OPERATOR_LESS_OR_EQUAL", null), val1);
        } else if (operator.equals(">")) {
            ruleString = MessageHelper.formatMessage(envMgr.getMessageByLocale("profile.editor.rule.VALIDATION_OPERATOR_GREATER", null), val1);
        } else if (operator.equals(">=")) {
            ruleString = MessageHelper.formatMessage(envMgr.getMessageByLocale("profile.editor.rule.VALIDATION_OPERATOR_GREATER_OR_EQUAL", null), val1);
        } else if (operator.equals("IS NULL")) {
            ruleString = envMgr.getMessageByLocale("profile.editor.rule.VALIDATION_OPERATOR_NULL", null);
        } else if (operator.equals("IS NOT NULL")) {
            ruleString = envMgr.getMessageByLocale("profile.editor.rule.VALIDATION_OPERATOR_NOT_NULL", null);
        } else if (operator.equals("IN")) {
            ruleString = MessageHelper.formatMessage(envMgr.getMessageByLocale("profile.editor.rule.VALIDATION_OPERATOR_IN", null), val1);
        } else if (operator.equals("BETWEEN")) {
            ruleString = MessageHelper.formatMessage(envMgr.getMessageByLocale("profile.editor.rule.VALIDATION_OPERATOR_BETWEEN", null), val1, val2);
        } else if (operator.equals("IS TRUE")) {
            ruleString = envMgr.getMessageByLocale("profile.editor.rule.VALIDATION_OPERATOR_IS_TRUE", null);
        } else if (operator.equals("IS FALSE")) {
            ruleString = envMgr.getMessageByLocale("profile.editor.rule.VALIDATION_OPERATOR_IS_FALSE", null);
        } else if (operator.equals("LIKE")) {
            ruleString = MessageHelper.formatMessage(envMgr.getMessageByLocale("profile.editor.rule.VALIDATION_OPERATOR_LIKE", null), val1);
        } else if (operator.equals("UNIQUE")) {
            ruleString = MessageHelper.formatMessage(envMgr.getMessageByLocale("profile.editor.rule.VALIDATION_OPERATOR_UNIQUE", null), val1);
        }
        return ruleString;
    }

    /**
     * return a list of Bproperty's assigned to this rule
     *
     * @param propertyLookup
     * @return
     */
    public List<Bproperty> getRuleAssignedPropertyList(HashMap<Long, Bproperty> propertyLookup) {
        List<Bproperty> assignedPropertyList = new ArrayList<Bproperty>();
        // property assigned to
        BruleMapping ruleMapping = null;
        Bproperty propObj = null;
        Iterator<BruleMapping> iterator = propertyRuleMappingMap.getOrderedValueList().iterator();
        while (iterator.hasNext()) {
            ruleMapping = iterator.next();
            // Mappings whose property is absent from the lookup are dropped, so the result can be
            // shorter than the mapping map.
            propObj = propertyLookup.get(ruleMapping.getObjectId());
            if (propObj != null) assignedPropertyList.add(propObj);
        }
        return assignedPropertyList;
    }

    /**
     * fills the lists of Bproperty's assigned to this rule and available for assignment
     *
     * @param propertyLookup
     * @param assignedPropertyList
     * @param availablePropertyList
     */
    public void getRuleAssignedAndAvailablePropertyList(HashMap<Long, Bproperty> propertyLookup, ArrayList<Bproperty> assignedPropertyList, ArrayList<Bproperty> availablePropertyList) {
        // property assigned to
        BruleMapping ruleMapping = null;
        Bproperty propObj = null;
        // Results are appended to the caller's lists, which are not cleared first, so lists that
        // already hold entries keep them alongside the new ones.
        Iterator<BruleMapping> iterator = propertyRuleMappingMap.getOrderedValueList().iterator();
        while (iterator.hasNext()) {
            ruleMapping = iterator.next();
            propObj = propertyLookup.get(ruleMapping.getObjectId());
            if (propObj != null) assignedPropertyList.add(propObj);
        }
        // property available to. This is all the properties in the lookup that are not assigned to this rule
        Iterator<Long> propertyIdIterator = propertyLookup.keySet().iterator();
        Long propertyId = null;
        while (propertyIdIterator.hasNext()) {
            propertyId = propertyIdIterator.next();
            // if this property is not assigned to this rule
            if (propertyRuleMappingMap.get(propertyId) == null) availablePropertyList.add(propertyLookup.get(propertyId));
        }

    }

    /**
     * return the property assigned to the rule as a simple string with a delimiter separating each property name
     *
     * @param propertyLookup
     * @param delim
     * @return String
     */
    public String getRuleAssignedPropertyListDisplayString(HashMap<Long, Bproperty> propertyLookup, String delim) {
        // The buffer is created at the first matching name, so the delimiter goes only between
        // names. Names A and B with delimiter ", " give "A, B", and no matching names gives an
        // empty string.
        StringBuffer assignedPropertyListDisplayStrBuf = null;
        // property assigned to
        BruleMapping ruleMapping = null;
        Bproperty propObj = null;
        Iterator<BruleMapping> iterator = propertyRuleMappingMap.getOrderedValueList().iterator();
        while (iterator.hasNext()) {
            ruleMapping = iterator.next();
            propObj = propertyLookup.get(ruleMapping.getObjectId());
            if (propObj != null) {
                if (assignedPropertyListDisplayStrBuf != null) {
                    assignedPropertyListDisplayStrBuf.append(delim);
                } else {
                    assignedPropertyListDisplayStrBuf = new StringBuffer();
                }
                assignedPropertyListDisplayStrBuf.append(propObj.getPropertyName());
            }
        }
        if (assignedPropertyListDisplayStrBuf == null) return "";
        return assignedPropertyListDisplayStrBuf.toString();
    }

    /**
     * return calloutRuleProperyMap
     *
     * @return Map calloutRuleProperyMap
     */
    public OrderedHashMap<Long, Bproperty> getCalloutRuleProperyMap() {
        return calloutRuleProperyMap;
    }

    /**
     * returns callout rule propery list as a formatted string for display in User Interface
     */
    public String getCalloutRulePropertyDisplayString() {

        StringBuffer displayStrBuf = new StringBuffer();
        if (calloutRuleProperyMap != null && calloutRuleProperyMap.size() > 0) {
            Bproperty propObj = null;
            Iterator<Bproperty> iter = calloutRuleProperyMap.getOrderedValueList().iterator();
            int i = 0;
            // Output is a bracketed, comma-separated list of name=default pairs, for example
            // [[color=red], [size=null]] for two properties where the second has no default value,
            // since StringBuffer writes a null as null. An empty map gives an empty string.
            displayStrBuf.append("[");
            while (iter.hasNext()) {
                propObj = iter.next();
                if (i > 0) displayStrBuf.append(", ");
                displayStrBuf.append("[");
                displayStrBuf.append(propObj.getPropertyName());
                displayStrBuf.append("=");
                displayStrBuf.append(propObj.getDefaultValue());
                displayStrBuf.append("]");
                i++;
            }
            displayStrBuf.append("]");
            return displayStrBuf.toString();
        }
        return "";
    }

    /**
     * initializes the callout property map for rule type 2
     *
     * @param calloutRuleProperyList list of callout properties; String entries become new properties with that name
     */
    public void initCalloutRuleProperyMap(List<Bproperty> calloutRuleProperyList) {
        // Always replaces the map with a new one, even for a null or empty list, so old entries
        // are never carried over.
        calloutRuleProperyMap = new OrderedHashMap<Long, Bproperty>();
        if (calloutRuleProperyList != null && calloutRuleProperyList.size() > 0) {
            Object obj = null;
            Bproperty propObj = null;
            long newId = -System.currentTimeMillis();
            for (int i = 0; i < calloutRuleProperyList.size(); i++) {
                obj = calloutRuleProperyList.get(i);
                // The list is typed for Bproperty, but a raw list can carry plain names. Each
                // String becomes a new property with a negative id counted down from the negated
                // clock, for example -1000 then -1001.
                if (obj instanceof Bproperty) {
                    propObj = (Bproperty) obj;
                } else if (obj instanceof String) {
                    propObj = new Bproperty();
                    propObj.setPropertyId(new Long(newId));
                    propObj.setPropertyName((String) obj);
                    newId--;
                }
                if (propObj != null) {
                    // Entries are keyed by property id, so when two properties share an id only
                    // the later one is kept.
                    calloutRuleProperyMap.put(propObj.getPropertyId(), propObj);
                }
            }
        }
    }

    /**
     * Rebuilds the callout property map from a list of property names, keeping existing properties with a matching name
     *
     * @param propertyList
     */
    public void resetCalloutRulePropertyMap(Collection<String> propertyList) {
        // A null or empty collection empties the map. Otherwise the new map follows the order of
        // the names given, and names no longer in the collection lose their properties.
        if (propertyList != null && propertyList.size() > 0) {
            String key = null;
            Bproperty propObj = null;
            OrderedHashMap<Long, Bproperty> tmpCalloutRuleProperyMap = new OrderedHashMap<Long, Bproperty>();
            long newId = -System.currentTimeMillis();
            Iterator<String> propItr = propertyList.iterator();
            while (propItr.hasNext()) {
                propObj = null;
                key = propItr.next();
                // An existing property with the same name is reused with its id and default value.
                // Otherwise a VARCHAR property of size 512 gets a fresh negative id. Lookups read
                // the old map, so a new name repeated in the collection gets two properties with
                // different ids.
                propObj = getCalloutRulePropery(key);
                if (propObj == null) {
                    propObj = new Bproperty();
                    propObj.setPropertyId(new Long(newId));
                    propObj.setPropertyName(key);
                    propObj.setDataType("VARCHAR");
                    propObj.setPropertySize(new Long(512));
                    newId--;
                }
                tmpCalloutRuleProperyMap.put(propObj.getPropertyId(), propObj);
            }
            // The old map is cleared only after every name has been looked up, because
            // getCalloutRulePropery searches it. Clearing also empties it for anyone still holding
            // it from getCalloutRuleProperyMap.
            if (calloutRuleProperyMap != null) calloutRuleProperyMap.clear();
            calloutRuleProperyMap = tmpCalloutRuleProperyMap;
        } else {
            calloutRuleProperyMap = new OrderedHashMap<Long, Bproperty>();
        }
    }

    /**
     * Finds a callout rule property by name
     *
     * @param propertyName
     */
    private Bproperty getCalloutRulePropery(String propertyName) {

        // Linear search that returns the first property whose name matches exactly; null or empty
        // names never match.
        if (propertyName == null || propertyName.equals("")) return null;

        if (calloutRuleProperyMap != null && calloutRuleProperyMap.size() > 0) {
            Bproperty tmpPropObj = null;
            Iterator ruleTypeItr = calloutRuleProperyMap.getOrderedValueList().iterator();
            while (ruleTypeItr.hasNext()) {
                tmpPropObj = (Bproperty) ruleTypeItr.next();
                if (propertyName.equals(tmpPropObj.getPropertyName())) {
                    return tmpPropObj;
                }
            }
        }
        return null;
    }

    /**
     * Update callout rule property values from the map passed in, keyed by property id
     *
     * @param propValMap
     */
    public void updateCalloutRuleProperyValues(HashMap<String, String> propValMap) {
        if (calloutRuleProperyMap != null && calloutRuleProperyMap.size() > 0) {
            if (propValMap != null && propValMap.size() > 0) {
                String propIdStr = "";
                Bproperty propObj = null;
                // Keys are property ids written as decimal text, and a key that is not a number
                // throws NumberFormatException. Ids with no callout property are ignored, and only
                // the default value changes.
                Iterator<String> propIdIterator = propValMap.keySet().iterator();
                while (propIdIterator.hasNext()) {
                    propIdStr = propIdIterator.next();
                    propObj = calloutRuleProperyMap.get(new Long(propIdStr));
                    if (propObj != null)
                        propObj.setDefaultValue(propValMap.get(propIdStr));
                }
            }
        }
    }

    // sets the property map and precomputes the display strings
    public void setPropertyMap(HashMap<Long, Bproperty> propertyMap) {
        this.propertyMap = propertyMap;

        // Each cached string is computed only for a non-null, non-empty map and otherwise reset to
        // empty. Call this again after changing the rule, conditions or mappings, because the
        // no-argument getters below return these cached values.
        ruleDisplayString = "";
        if (this.propertyMap != null && propertyMap.size() > 0)
            ruleDisplayString = this.getRuleDisplayString(this.propertyMap);

        conditionListDisplayString = "";
        if (this.propertyMap != null && propertyMap.size() > 0)
            conditionListDisplayString = this.getConditionListDisplayString(this.propertyMap);

        ruleAssignedPropertyListDisplayString = "";
        // Uses the class-wide delimiter between names.
        if (this.propertyMap != null && propertyMap.size() > 0)
            ruleAssignedPropertyListDisplayString = this.getRuleAssignedPropertyListDisplayString(this.propertyMap, delimitor);
    }

    /**
     * Value cached by the last setPropertyMap call; empty until then.
     */
    public String getRuleDisplayString() {
        return ruleDisplayString;
    }

    public String getConditionListDisplayString() {
        return conditionListDisplayString;
    }

    public String getRuleAssignedPropertyListDisplayString() {
        return ruleAssignedPropertyListDisplayString;
    }
}
