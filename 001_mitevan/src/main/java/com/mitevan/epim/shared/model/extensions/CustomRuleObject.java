/*
 * Groups a Brule with its conditions and properties, each kept in an OrderedHashMap keyed by its
 * id so they can be listed in stored order and looked up, added or removed one at a time.
 * copyCustomRuleObject produces an incomplete copy with fresh negative ids. setNewFormatAttrId
 * redirects the rule and conditions to other format attributes through two lookup maps.
 * setNewRuleId gives the rule a new id and renumbers its conditions without rekeying the condition
 * map.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.Bcondition;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.util.OrderedHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CustomRuleObject {
	
	private Brule rule = null;
	
	private OrderedHashMap<Long, Bcondition> ruleConditionMap = new OrderedHashMap<Long, Bcondition>();
	
	private OrderedHashMap<Long, Bproperty> rulePropertyMap = new OrderedHashMap<Long, Bproperty>();

	/**
	 * Defaults to true; copies made by copyCustomRuleObject are marked false, and nothing else in
	 * this class changes it.
	 */
	private boolean isComplete = true;
	
    /**
     * Not filled by either constructor and not carried over by copyCustomRuleObject, so it stays
     * null unless set.
     */
    private List<BruleMapping> ruleFmtAttrMappingList;

    public CustomRuleObject() { 
    	
    }
    
    /**
     * Both lists are required: a null list throws NullPointerException when its map is built.
     */
    public CustomRuleObject(Brule rule, List<Bcondition> ruleConditionList, List<Bproperty> rulePropertyList) {
    	
    	this.rule = rule;

    	setRuleConditionList(ruleConditionList);
		
    	setRulePropertyList(rulePropertyList);
		
    }
    
    public List<BruleMapping> getRuleFmtAttrMappingList() {
        return ruleFmtAttrMappingList;
    }

    public void setRuleFmtAttrMappingList(List<BruleMapping> ruleFmtAttrMappingList) {
        this.ruleFmtAttrMappingList = ruleFmtAttrMappingList;
    }
    
	/**
	 * Builds a new map rather than merging with the current one, so conditions added earlier
	 * through addCondition are dropped.
	 */
	private void populateConditionMap( List<Bcondition> ruleConditionList ) {
		
		ruleConditionMap = new OrderedHashMap<Long, Bcondition>();
		
		Iterator<Bcondition> iter = ruleConditionList.iterator();
		
		while( iter.hasNext() ) {
			Bcondition element = iter.next();
			ruleConditionMap.put( element.getConditionId(), element );
		}
		
	}

	private void populatePropertyMap( List<Bproperty> rulePropertyList ) {
		
		rulePropertyMap = new OrderedHashMap<Long, Bproperty>();
		
		Iterator<Bproperty> iter = rulePropertyList.iterator();
		
		while( iter.hasNext() ) {
			Bproperty element = iter.next();
			rulePropertyMap.put( element.getPropertyId(), element );
		}
		
	}

	public Brule getBrule() { return rule; }
	public List<Bcondition> 	getRuleConditionList() { return ruleConditionMap.getOrderedValueList(); }
	public List<Bproperty> 		getRulePropertyList() { return rulePropertyMap.getOrderedValueList(); }

	public void setBrule( Brule rule ) {
		 this.rule = rule;
	}
	
	public void setRuleConditionList( List<Bcondition> ruleConditionList ) {
		populateConditionMap( ruleConditionList );
	}
	
	public void setRulePropertyList( List<Bproperty> rulePropertyList ) {
		populatePropertyMap( rulePropertyList );
	}
	
	public OrderedHashMap<Long, Bcondition> 	getConditionMap() { return ruleConditionMap; }
	public OrderedHashMap<Long, Bproperty>  	getPropertyMap() { return rulePropertyMap; }
	
	/**
	 * Stores the given map itself, unlike setRulePropertyList, which builds a new map from a list.
	 */
	public void setPropertyMap( OrderedHashMap<Long, Bproperty> rulePropertyMap) {
		this.rulePropertyMap = rulePropertyMap;
    }
	
	/**
	 * Keyed by the condition's id at the time of the call, so changing that id afterwards leaves
	 * the condition under its old key.
	 */
	public void addCondition( Bcondition bCondition ) {
		ruleConditionMap.put(bCondition.getConditionId(), bCondition);
	}
	
	public void removeCondition( Long conditionId ) {
		ruleConditionMap.remove(conditionId);
	}
	
	public Bcondition getCondition( Long conditionId ) {
		return ruleConditionMap.get(conditionId);
	}
	
	public void addProperty( Bproperty bRuleProperty ) {
		rulePropertyMap.put(bRuleProperty.getPropertyId(), bRuleProperty);
	}
	
	public void removeProperty( Long propertyId ) {
		rulePropertyMap.remove(propertyId);
	}
	
	public Bproperty getProperty( Long propertyId ) {
		return  rulePropertyMap.get(propertyId);
	}
	
	public boolean isComplete() { 
		return isComplete; 
	}
	
	public void setComplete( boolean isComplete ) { 
		this.isComplete = isComplete; 
	}
	
	/**
	 * Sets the rule's id, then points every condition at this rule and gives it a decreasing
	 * negative id derived from the current time. At 1000 ms the conditions become -1001, -1002 and
	 * so on in map order. The condition map keeps the old keys, so getCondition and
	 * removeCondition must use the ids from before the call. Properties are left unchanged.
	 */
	public void setNewRuleId(Long newRuleId) { 
		// set the new id for the rule
		rule.setRuleId(newRuleId);
				
		long nextSeqNum = -System.currentTimeMillis();

		Iterator<Long> iter = rulePropertyMap.getKeyList().iterator();
		
		while( iter.hasNext() ) {
			Long key = iter.next();
			Bproperty bproperty = rulePropertyMap.get(key);
		}
		

		// attach the conditions to the rule with new temporary (negative) ids
		Iterator<Long> iter1 = ruleConditionMap.getKeyList().iterator();
		
		while( iter1.hasNext() ) {
			Long key = iter1.next();
			Bcondition ruleCondition = ruleConditionMap.get(key);
	    	ruleCondition.setBrule(rule);
	    	ruleCondition.setConditionId( new Long( (--nextSeqNum) ) );
		}

	}
	
	
	/**
	 * Each referenced id is looked up in sourceToCopyformatAttrMap to get the copy's id, which is
	 * then looked up in newFormatAttrMap. The found BformatAttr's own id is stored, with the type
	 * set to BformatAttr. For example, a rule value 1 of 10, with 10 mapped to 20 and 20 mapped to
	 * an attribute whose id is 20, becomes 20. An id missing from either map throws
	 * NullPointerException partway through, leaving earlier references already changed; null ids
	 * are skipped.
	 */
	public void setNewFormatAttrId(HashMap<Long, Long> sourceToCopyformatAttrMap, 
			HashMap<Long, BformatAttr> newFormatAttrMap) { 
		Long newFormatAttrId =  null;
		BformatAttr newFormatAttr = null;
		if( rule.getValue1ObjectId() != null) {
			newFormatAttrId = sourceToCopyformatAttrMap.get(rule.getValue1ObjectId());
			newFormatAttr = (newFormatAttrMap.get(newFormatAttrId));
			rule.setValue1ObjectId(newFormatAttr.getFormatAttrId());
			rule.setValue1ObjectType("BformatAttr");
		}
		
		if( rule.getValue2ObjectId() != null) {
			newFormatAttrId = sourceToCopyformatAttrMap.get(rule.getValue2ObjectId());
			newFormatAttr = (newFormatAttrMap.get(newFormatAttrId));
			rule.setValue2ObjectId(newFormatAttr.getFormatAttrId());
			rule.setValue2ObjectType("BformatAttr");
		}

		Iterator<Long> iter = ruleConditionMap.getKeyList().iterator();
		while( iter.hasNext() ) {
			Long key = iter.next();
			Bcondition ruleCondition = ruleConditionMap.get(key);
			
			if( ruleCondition.getObjectId() != null) {
				newFormatAttrId = sourceToCopyformatAttrMap.get(ruleCondition.getObjectId());
				newFormatAttr = (newFormatAttrMap.get(newFormatAttrId));
				ruleCondition.setObjectId(newFormatAttr.getFormatAttrId());
				ruleCondition.setObjectType("BformatAttr");
			} 
			
			if( ruleCondition.getValue1ObjectId() != null) {
					if( ruleCondition.getValue1ObjectId() != null) {
					newFormatAttrId = sourceToCopyformatAttrMap.get(ruleCondition.getValue1ObjectId());
					newFormatAttr = (newFormatAttrMap.get(newFormatAttrId));
					ruleCondition.setValue1ObjectId(newFormatAttr.getFormatAttrId());
					ruleCondition.setValue1ObjectType("BformatAttr");	
				}
			}
			
			if( ruleCondition.getValue2ObjectId() != null ) {
				if( ruleCondition.getValue2ObjectId() != null) {
					newFormatAttrId = sourceToCopyformatAttrMap.get(ruleCondition.getValue2ObjectId());
					newFormatAttr = (newFormatAttrMap.get(newFormatAttrId));
					ruleCondition.setValue2ObjectId(newFormatAttr.getFormatAttrId());
					ruleCondition.setValue2ObjectType("BformatAttr");						
				}
			}			
		}
	
	}

	public CustomRuleObject copyCustomRuleObject() {
		
		// Ids count up from the negative current time: at 1000 ms the rule gets -1000 and the
		// conditions get -999, -998 and so on in map order.
		long newId = -System.currentTimeMillis();
		
		CustomRuleObject newObj = new CustomRuleObject();
		
		Brule newBrule = new Brule();
		
		newBrule.setRuleId(new Long(newId++));
		newBrule.setOperator(rule.getOperator());
		newBrule.setValue1(rule.getValue1());
		newBrule.setValue2(rule.getValue2());
		newBrule.setRuleTypeCode(rule.getRuleTypeCode());
		newBrule.setAndOrInd(rule.getAndOrInd());
		newBrule.setValidInd(rule.getValidInd());		
		// The temporary BformatAttr only passes the id through, so the copy points at the same
		// format attributes as the source until setNewFormatAttrId remaps them.
		if( rule.getValue1ObjectId() != null) {
			BformatAttr formatAttr = new BformatAttr();
			formatAttr.setFormatAttrId(rule.getValue1ObjectId());
			newBrule.setValue1ObjectId(formatAttr.getFormatAttrId());
			newBrule.setValue1ObjectType("BformatAttr");
		} else {
			newBrule.setValue1ObjectId(null);
		}
		if( rule.getValue2ObjectId() != null) {
			BformatAttr formatAttr = new BformatAttr();
			formatAttr.setFormatAttrId(rule.getValue2ObjectId());
			newBrule.setValue2ObjectId(formatAttr.getFormatAttrId());
			newBrule.setValue2ObjectType("BformatAttr");
		} else {
			newBrule.setValue2ObjectId(null);
		}
		newBrule.setBulkRuleText(rule.getBulkRuleText());
		newBrule.setBulkRuleMsg(rule.getBulkRuleMsg());
		newBrule.setSeverityInd(rule.getSeverityInd());
		newBrule.setMappingType(rule.getMappingType());

		newObj.setBrule(newBrule);
		
		newObj.setComplete(false);
		
		ArrayList<Bcondition> newConditionsList = new ArrayList<Bcondition>();
		Bcondition newRuleCondition = null;
						
		Iterator<Long> iter = ruleConditionMap.getKeyList().iterator();
		while( iter.hasNext() ) {
			Long key = iter.next();
			Bcondition ruleCondition = ruleConditionMap.get(key);
			// Only the operator and the three object ids are copied. The object type is set to
			// BformatAttr even when the object id is null, while the value types are not set.
			newRuleCondition = new Bcondition();
			newRuleCondition.setConditionId(new Long(newId++));
			newRuleCondition.setOperator(ruleCondition.getOperator());
			if( ruleCondition.getObjectId() != null) {
				BformatAttr formatAttr = new BformatAttr();
				formatAttr.setFormatAttrId(ruleCondition.getObjectId());
				newRuleCondition.setObjectId(formatAttr.getFormatAttrId());
				newRuleCondition.setObjectType("BformatAttr");
			} else {
				newRuleCondition.setObjectId(null);
				newRuleCondition.setObjectType("BformatAttr");				
			}
			if( ruleCondition.getValue1ObjectId() != null) {
					BformatAttr formatAttr = new BformatAttr();
					formatAttr.setFormatAttrId(ruleCondition.getValue1ObjectId());
					newRuleCondition.setValue1ObjectId(formatAttr.getFormatAttrId());
			} else {
					newRuleCondition.setValue1ObjectId(null);				
			}
			if( ruleCondition.getValue2ObjectId() != null) {
					BformatAttr formatAttr = new BformatAttr();
					formatAttr.setFormatAttrId(ruleCondition.getValue2ObjectId());
					newRuleCondition.setValue2ObjectId(formatAttr.getFormatAttrId());
			} else {
					newRuleCondition.setValue2ObjectId(null);				
			}
			// Conditions point at the new rule, not at the source rule.
			newRuleCondition.setBrule(newBrule);
			newConditionsList.add(newRuleCondition);			
		}		
		newObj.setRuleConditionList(newConditionsList);			

		ArrayList<Bproperty> newPropList = new ArrayList<Bproperty>();
		
		Iterator<Long> iter1 = rulePropertyMap.getKeyList().iterator();
		while( iter1.hasNext() ) {
			Long key = iter1.next();
			Bproperty bproperty = rulePropertyMap.get(key);
			// Properties are shared, not copied: the same Bproperty objects appear in both rule
			// objects, so editing one changes the other.
			newPropList.add(bproperty);
		}		
		
		newObj.setRulePropertyList(newPropList);
		
		return newObj;
		
	}
	
	
}
