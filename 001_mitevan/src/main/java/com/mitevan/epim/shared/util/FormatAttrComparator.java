package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.model.BformatAttr;

import java.io.Serializable;
import java.util.Comparator;

/**
 * BformatAttr Item class comparator
 */
@SuppressWarnings("serial")
public class FormatAttrComparator implements Comparator<BformatAttr>, Serializable
{

	/**
	 * Names the sort key. It is matched exactly and case-sensitively against the column names
	 * tested in compare. The comparator holds no other state besides the direction flag.
	 */
	private String sortColumn ="battrGroup";
	/**
	 * Ascending unless the three-argument constructor passes false. Descending negates the whole
	 * result, tie-breaks and missing-value placement included.
	 */
	private boolean isAsc = true;

	/**
	 * Default constructor, sorts by sequence number
	 */
	public FormatAttrComparator()
	{
		// Group sequence first, then the attribute's own sequence within the group.
		sortColumn ="sequenceNum";
	}

	/**
	 * Constructor
	 * @param column
	 */
	public FormatAttrComparator(String column)
	{
		// A null column is accepted and sorts the same way as "sequenceNum", because compare tests
		// for null before any name.
		sortColumn = column;
	}

	/**
	 * Constructor
	 * @param column
	 * @param isAscFlag
	 */
	public FormatAttrComparator(String column, boolean isAscFlag)
	{
		sortColumn = column;
		isAsc = isAscFlag;
	}

	/**
	 * Dispatches on sortColumn to one key comparator, then flips the sign for descending order.
	 * Every key comparator returns -1, 0, 1 or a String compareTo difference, so negation cannot
	 * overflow.
	 */
	@Override
	public int compare(BformatAttr o1, BformatAttr o2)
	{
		int ret = 1;
		if (!(o1 instanceof BformatAttr))
			throw new ClassCastException();
		if (!(o2 instanceof BformatAttr))
			throw new ClassCastException();

		// Null and "sequenceNum" share this branch. Any name not listed below falls through to
		// compareWithinGroup, which ignores the attribute group.
		if (sortColumn==null || sortColumn.equals("sequenceNum"))
		{ //default: group sequence, then sequence within group
			ret= compareByDefaultSequence(o1, o2);
			// In descending order the negation also moves entries with a missing key from the end
			// of the list to the front.
			if (isAsc) return ret;
			return -ret;

		}
		else if (sortColumn.equals("BattrTab"))
		{ //Access Tab
			ret= compareByAttrTab(o1, o2);
			if (isAsc)
				return ret;
			return -ret;

		}
		else if (sortColumn.equals("battrGroup"))
		{ //Attribute Group
			ret= compareByAttrGroup(o1, o2);
			if (isAsc)
				return ret;
			return -ret;

		}
		else if (sortColumn.equals("battr"))
		{ //Attribute
			ret= compareByCommonAttr(o1, o2);
			if (isAsc)
				return ret;
			return -ret;

		}
		else if (sortColumn.equals("bcodeSet"))
		{ //Code Set
			ret= compareByCodeSet(o1, o2);
			if (isAsc)
				return ret;
			return -ret;

		}
		else if (sortColumn.equals("attrSecurityOwnerInd"))
		{
			ret= compareByAttrSecurityOwnerInd(o1, o2);
			if (isAsc)
				return ret;
			return -ret;

		}
		else if (sortColumn.equals("dynAttrInd"))
		{
			ret= compareByDynAttrInd(o1, o2);
			if (isAsc)
				return ret;
			return -ret;

		}
		else if (sortColumn.equals("bassocGroup"))
		{ //Association Group
			ret= compareByAssocGroup(o1, o2);
			if (isAsc)
				return ret;
			return -ret;

		}
		else if (sortColumn.equals("bdynAssoc"))
		{ //Dynamic Association
			ret= compareByDynGroup(o1, o2);
			if (isAsc)
				return ret;
			return -ret;

		}
		else if (sortColumn.equals("dataType"))
		{ //Data Type
			ret= compareByDataType(o1, o2);
			if (isAsc)
				return ret;
			return -ret;

		}
		else if (sortColumn.equals("columnDefault"))
		{ //Default Value
			ret= compareByValue(o1, o2);
			if (isAsc)
				return ret;
			return -ret;

		}
		else if (sortColumn.equals("formatAttrId"))
		{ //Attribute Id
			ret= compareById(o1, o2);
			if (isAsc)
				return ret;
			return -ret;

		}
		else if (sortColumn.equals("masterCoreInd"))
		{ //Core Attribute
			ret= compareByCore(o1, o2);
			if (isAsc)
				return ret;
			return -ret;

		}
		else if (sortColumn.equals("hierarchyInd"))
		{ //Hierarchy
			ret= compareByHierarchy(o1, o2);
			if (isAsc)
				return ret;
			return -ret;

		}
		else if (sortColumn.equals("name"))
		{ //Display Name
			ret= compareByName(o1, o2);
			if (isAsc)
				return ret;
			return -ret;

		}
		else if (sortColumn.equals("restrictedName"))
		{ //Physical Name
			ret= compareByRestrictedName(o1, o2);
			if (isAsc)
				return ret;
			return -ret;

		}
		else if (sortColumn.equals("pkeySeqNum"))
		{ //Primary Key
			ret= compareByPrimaryKey(o1, o2);
			if (isAsc)
				return ret;
			return -ret;

		}
		else if (sortColumn.equals("repeatableInd"))
		{ //Repeatable
			ret= compareByRepeatable(o1, o2);
			if (isAsc)
				return ret;
			return -ret;

		}
		else if (sortColumn.equals("nullInd"))
		{ //Required
			ret= compareByRequired(o1, o2);
			if (isAsc)
				return ret;
			return -ret;

		}
		else if (sortColumn.equals("staticInd"))
		{
			ret= compareByStatic(o1, o2);
			if (isAsc)
				return ret;
			return -ret;

		}
		else if (sortColumn.equals("specialFunctionInd"))
		{
			ret= compareBySpecialFunctionInd(o1, o2);
			if (isAsc)
				return ret;
			return -ret;

		}
		else if (sortColumn.equals("customWidgetInd"))
		{
			ret= compareByCustomWidgetInd(o1, o2);
			if (isAsc)
				return ret;
			return -ret;

		}
		else if (sortColumn.equals("busKeySeqNum"))
		{
			ret= compareByBusKeySeqNum(o1, o2);
			if (isAsc)
				return ret;
			return -ret;

		}
		else if (sortColumn.equals("busKeyDupsInd"))
		{
			ret= compareByBusKeyDupsInd(o1, o2);
			if (isAsc)
				return ret;
			return -ret;

		}
		else if (sortColumn.equals("bbusKeyGroup"))
		{
			ret= compareByBbusKeyGroup(o1, o2);
			if (isAsc)
				return ret;
			return -ret;

		}
		else
		{ //sort column is none of the above
			// Unknown column names sort by the attribute's own sequence number only, not by group.
			ret= compareWithinGroup(o1, o2);
			if (isAsc)
				return ret;
			return -ret;
		}

	}	//end compare

	/**
	 * Compare by attribute group sequence, then by sequence within the group
	 * @param o1
	 * @param o2
	 * @return <0 o1 before o2, 0=o1 and o2 equal, >0 o1 after o2
	 */
	private static int compareByDefaultSequence(BformatAttr o1, BformatAttr o2)
	{
		// Group sequence decides the order only when both attributes have a group with a sequence.
		// If either is missing, the pair is ordered by attribute sequence alone.
		if (o1.getBattrGroup()!=null && o1.getBattrGroup().getSequenceNum()!=null
			&& o2.getBattrGroup() !=null && o2.getBattrGroup().getSequenceNum()!=null)
		{

			// Comparing intValue() results avoids reference comparison of boxed numbers.
			if (o1.getBattrGroup().getSequenceNum().intValue() < o2.getBattrGroup().getSequenceNum().intValue())
				return -1;
			if (o1.getBattrGroup().getSequenceNum().intValue() > o2.getBattrGroup().getSequenceNum().intValue())
				return 1;
			//groups are the same, sort within group
			else if (o1.getBattrGroup().getSequenceNum().intValue() == o2.getBattrGroup().getSequenceNum().intValue())
				return compareWithinGroup(o1, o2);
			else return 1;
		}
		else return compareWithinGroup(o1, o2);
	}

	/*
	 * Sort by Sequence Number
	 */
	private static int compareWithinGroup(BformatAttr o1, BformatAttr o2) {
		// Orders by the attribute's own sequence number, lowest first.
		if (o1.getSequenceNum() != null && o2.getSequenceNum() != null)
		{
			//o1 has sequence, and o2 has sequence
			if (o1.getSequenceNum().intValue() < o2.getSequenceNum().intValue())
				return -1;
			else if (o1.getSequenceNum().intValue() > o2.getSequenceNum().intValue())
				return 1;
			else
			{
				return 0;
			}
		}
		//o1 has no sequence, or o2 has no sequence
		else if (o1.getSequenceNum() == null && o2.getSequenceNum() == null)
			return 0;
		else return (o1.getSequenceNum() == null) ? 1 : -1;
	}

	@Override
	public boolean equals(Object o) {
		if (! (o instanceof FormatAttrComparator) ) {
		      return false;
		    }
		else
			return true;
	}

	/**
	 * Compare by preferred display name
	 * @param o1 BformatAttr
	 * @param o2 BformatAttr
	 * @return 1 or result of compareTo
	 */
	private static int compareByName(BformatAttr o1, BformatAttr o2) {

		if (o1.getName() != null && o2.getName()!= null) {
			// Lower-casing both names makes the comparison case-insensitive. toLowerCase() uses
			// the JVM default locale, so the folding of some letters depends on that locale.
			return (o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase()));//for case insensitive compare
		}
		else if (o1.getName() == null && o2.getName() == null)
			return 0;
		else return (o1.getName() == null) ? 1 : -1;
	}

	/**
	 * Compare by restricted physical name
	 * @param o1 BformatAttr
	 * @param o2 BformatAttr
	 * @return 1 or result of compareTo
	 */
	private static int compareByRestrictedName(BformatAttr o1, BformatAttr o2) {

		if (o1.getRestrictedName() != null && o2.getRestrictedName()!= null) {
			// Same case-insensitive rule as compareByName, applied to the physical name.
			return (o1.getRestrictedName().toLowerCase().compareTo(o2.getRestrictedName().toLowerCase()));//for case insensitive compare
		}
		else if (o1.getRestrictedName() == null && o2.getRestrictedName() == null)
			return 0;
		else return (o1.getRestrictedName() == null) ? 1 : -1;
	}

	/**
	 * Compare by access tab name
	 * @param o1
	 * @param o2
	 * @return <0 return 1 before 2, 0 equal, >0 1 after 2
	 */
	private static int compareByAttrTab(BformatAttr o1, BformatAttr o2) {
		// A missing group, tab or tab name becomes the empty string. The empty string compares
		// below any non-empty name, so such attributes come first in ascending order.
		String tabName1 = "";
		String tabName2 = "";

		if (o1.getBattrGroup() != null && o1.getBattrGroup().getBattrTab()!= null && o1.getBattrGroup().getBattrTab().getName()!= null)
			tabName1 = o1.getBattrGroup().getBattrTab().getName();
		if (o2.getBattrGroup() != null && o2.getBattrGroup().getBattrTab()!= null && o2.getBattrGroup().getBattrTab().getName()!= null)
			tabName2 = o2.getBattrGroup().getBattrTab().getName();

		int result = 0;
		// The tab comparison is case-sensitive, unlike the display name, so uppercase sorts before
		// lowercase. For example, "Zeta".compareTo("alpha") = 90 - 97 = -7.
		result = tabName1.compareTo(tabName2);
		if (result == 0)
		{//Compare Attribute Group
			// When the tab names are equal, the order falls back to group name and then to display
			// name.
			result = compareByAttrGroup(o1,o2);
		}
		return result;
	}

	/**
	 * Compare by Attribute Group name
	 * @param o1 BformatAttr
	 * @param o2 BformatAttr
	 * @return <0 return 1 before 2, 0 equal, >0 1 after 2
	 */
	private static int compareByAttrGroup(BformatAttr o1, BformatAttr o2) {
		// Attributes without a group go after those with one. When both lack a group, the display
		// name decides.
		if (o1.getBattrGroup()==null && o2.getBattrGroup()!=null)
			return 1;
		else if (o1.getBattrGroup()!=null && o2.getBattrGroup()==null)
			return -1;
		else if (o1.getBattrGroup()==null && o2.getBattrGroup()==null)
			return compareByName(o1,o2);// no group, so sort by name
		else
		{
			// A missing group name follows the same rule as a missing group: it goes last, and
			// when both are missing the display name decides.
			if (o1.getBattrGroup().getName()==null && o2.getBattrGroup().getName()!=null)
				return 1;
			else if (o1.getBattrGroup().getName()!=null && o2.getBattrGroup().getName()==null)
				return -1;
			else if (o1.getBattrGroup().getName()==null && o2.getBattrGroup().getName()==null)
				return compareByName(o1,o2);// no group name, so sort by name
			else
			{
				// The group name comparison is case-sensitive, while the display name tie-break is
				// not.
				int compare = o1.getBattrGroup().getName().compareTo(o2.getBattrGroup().getName());
				if (compare == 0)
					return compareByName(o1,o2); //groups are the same, so sort by name
				else
					return compare;
			}
		}
	}

	/**
	 * Compare by association group name
	 * @param o1 BformatAttr
	 * @param o2 BformatAttr
	 * @return <0 return 1 before 2, 0 equal, >0 1 after 2
	 */
	private static int compareByAssocGroup(BformatAttr o1, BformatAttr o2) {
		// Same null-last, name-then-display-name rule as compareByAttrGroup, applied to the
		// association group.
		if (o1.getBassocGroup()==null && o2.getBassocGroup()!=null)
			return 1;
		else if (o1.getBassocGroup()!=null && o2.getBassocGroup()==null)
			return -1;
		else if (o1.getBassocGroup()==null && o2.getBassocGroup()==null)
			return compareByName(o1,o2);// no group, so sort by name
		else
		{
			if (o1.getBassocGroup().getName() == null && o2.getBassocGroup().getName() != null)
				return 1;
			else if (o1.getBassocGroup().getName() != null && o2.getBassocGroup().getName() == null)
				return -1;
			else if (o1.getBassocGroup().getName() == null && o2.getBassocGroup().getName() == null)
				return compareByName(o1,o2);// no group name, so sort by name
			else
			{
				int compare = o1.getBassocGroup().getName().compareTo(o2.getBassocGroup().getName());
				if (compare == 0)
					return compareByName(o1,o2); //groups are the same, so sort by name
				else
					return compare;
			}
		}
	}

	/**
	 * Compare by Dynamic Group name
	 * @param o1 BformatAttr
	 * @param o2 BformatAttr
	 * @return <0 return 1 before 2, 0 equal, >0 1 after 2
	 */
	private static int compareByDynGroup(BformatAttr o1, BformatAttr o2) {
		// Same null-last, name-then-display-name rule, applied to the dynamic association.
		if (o1.getBdynAssoc()==null && o2.getBdynAssoc()!=null)
			return 1;
		else if (o1.getBdynAssoc()!=null && o2.getBdynAssoc()==null)
			return -1;
		else if (o1.getBdynAssoc()==null && o2.getBdynAssoc()==null)
			return compareByName(o1,o2);// no group, so sort by name
		else
		{
			if (o1.getBdynAssoc().getName() == null && o2.getBdynAssoc().getName() != null)
				return 1;
			else if (o1.getBdynAssoc().getName() != null && o2.getBdynAssoc().getName() == null)
				return -1;
			else if (o1.getBdynAssoc().getName() == null && o2.getBdynAssoc().getName() == null)
				return compareByName(o1,o2);// no group name, so sort by name
			else
			{
				int compare = o1.getBdynAssoc().getName().compareTo(o2.getBdynAssoc().getName());
				if (compare == 0)
					return compareByName(o1,o2); //groups are the same, so sort by name
				else
					return compare;
			}
		}
	}

	/**
	 * Compare by Code Set name
	 * @param o1 BformatAttr
	 * @param o2 BformatAttr
	 * @return 1, -1 or result of compareTo
	 */
	private static int compareByCodeSet(BformatAttr o1, BformatAttr o2) {
		// Same null-last, name-then-display-name rule, applied to the code set.
		if (o1.getBcodeSet()==null && o2.getBcodeSet()!=null)
			return 1;
		else if (o1.getBcodeSet()!=null && o2.getBcodeSet()==null)
			return -1;
		else if (o1.getBcodeSet()==null && o2.getBcodeSet()==null)
			return compareByName(o1,o2);// no code set, so sort by name
		else
		{
			if (o1.getBcodeSet().getName() == null && o2.getBcodeSet().getName() != null)
				return 1;
			else if (o1.getBcodeSet().getName() != null && o2.getBcodeSet().getName() == null)
				return -1;
			else if (o1.getBcodeSet().getName() == null && o2.getBcodeSet().getName() == null)
				return compareByName(o1,o2);// no code set name, so sort by name
			else
			{
				int compare = o1.getBcodeSet().getName().compareTo(o2.getBcodeSet().getName());
				if (compare == 0)
					return compareByName(o1,o2); //code sets are the same, so sort by name
				else
					return compare;
			}
		}
	}

	/**
	 * Compare by Common Attribute name
	 * @param o1 BformatAttr
	 * @param o2 BformatAttr
	 * @return 1, -1 or result of compareTo
	 */
	private static int compareByCommonAttr(BformatAttr o1, BformatAttr o2) {
		// Same null-last, name-then-display-name rule, applied to the common attribute.
		if (o1.getBattr()==null && o2.getBattr()!=null)
			return 1;
		else if (o1.getBattr()!=null && o2.getBattr()==null)
			return -1;
		else if (o1.getBattr()==null && o2.getBattr()==null)
			return compareByName(o1,o2);// no common attribute, so sort by name
		else
		{
			if (o1.getBattr().getName() == null && o2.getBattr().getName() != null)
				return 1;
			else if (o1.getBattr().getName() != null && o2.getBattr().getName() == null)
				return -1;
			else if (o1.getBattr().getName() == null && o2.getBattr().getName() == null)
				return compareByName(o1,o2);// no common attribute name, so sort by name
			else
			{
				int compare = o1.getBattr().getName().compareTo(o2.getBattr().getName());
				if (compare == 0)
					return compareByName(o1,o2); //common attributes are the same, so sort by name
				else
					return compare;
			}
		}
	}

	/**
	 * Compare by data type
	 * @param o1 BformatAttr
	 * @param o2 BformatAttr
	 * @return 1, -1 or result of compareTo
	 */
	private static int compareByDataType(BformatAttr o1, BformatAttr o2) {
		if (o1.getDataType()==null && o2.getDataType()!=null)
			return 1;
		else if (o1.getDataType()!=null && o2.getDataType()==null)
			return -1;
		else if (o1.getDataType()==null && o2.getDataType()==null)
			return compareByName(o1,o2);// no data type, so sort by name
		else
		{
			// The data type's natural order decides. Equal types are ordered by display name.
			int compare = o1.getDataType().compareTo(o2.getDataType());
			if (compare == 0)
				return compareByName(o1,o2); //types are the same, so sort by name
			else
				return compare;
		}
	}

	/**
	 * Compare by default value
	 * @param o1 BformatAttr
	 * @param o2 BformatAttr
	 * @return 1, -1 or result of compareTo
	 */
	private static int compareByValue(BformatAttr o1, BformatAttr o2) {
		if (o1.getColumnDefault()==null && o2.getColumnDefault()!=null)
			return 1;
		else if (o1.getColumnDefault()!=null && o2.getColumnDefault()==null)
			return -1;
		else if (o1.getColumnDefault()==null && o2.getColumnDefault()==null)
			return compareByName(o1,o2);// no default value, so sort by name
		else
		{
			// Default values compare with their natural order, and equal defaults fall back to
			// display name. A missing default goes after any present one.
			int compare = o1.getColumnDefault().compareTo(o2.getColumnDefault());
			if (compare == 0)
				return compareByName(o1,o2); //same, so sort by name
			else
				return compare;
		}
	}

	/**
	 * Compare by attribute id
	 * @param o1 BformatAttr
	 * @param o2 BformatAttr
	 * @return 1, -1 or result of compareTo
	 */
	private static int compareById(BformatAttr o1, BformatAttr o2) {
		if (o1.getFormatAttrId()==null && o2.getFormatAttrId()!=null)
			return 1;
		else if (o1.getFormatAttrId()!=null && o2.getFormatAttrId()==null)
			return -1;
		else if (o1.getFormatAttrId()==null && o2.getFormatAttrId()==null)
			return compareByName(o1,o2);// no id, so sort by name
		else
		{
			// Ids compare with their natural order. Entries without an id go last.
			int compare = o1.getFormatAttrId().compareTo(o2.getFormatAttrId());
			if (compare == 0)
				return compareByName(o1,o2); //same, so sort by name
			else
				return compare;
		}
	}

	/**
	 * Compare by special function indicator
	 * @param o1 BformatAttr
	 * @param o2 BformatAttr
	 * @return 1, -1 or result of compareTo
	 */
	private static int compareBySpecialFunctionInd(BformatAttr o1, BformatAttr o2) {
		if (o1.getSpecialFunctionInd()==null && o2.getSpecialFunctionInd()!=null)
			return 1;
		else if (o1.getSpecialFunctionInd()!=null && o2.getSpecialFunctionInd()==null)
			return -1;
		else if (o1.getSpecialFunctionInd()==null && o2.getSpecialFunctionInd()==null)
			return compareByName(o1,o2);// no indicator, so sort by name
		else
		{
			// Indicators without a value go last. Equal values fall back to display name.
			int compare = o1.getSpecialFunctionInd().compareTo(o2.getSpecialFunctionInd());
			if (compare == 0)
				return compareByName(o1,o2); //same, so sort by name
			else
				return compare;
		}
	}

	/**
	 * Compare by customWidgetInd
	 * @param o1 BformatAttr
	 * @param o2 BformatAttr
	 * @return 1, -1 or result of compareTo
	 */
	private static int compareByCustomWidgetInd(BformatAttr o1, BformatAttr o2) {
		if (o1.getCustomWidgetInd()==null && o2.getCustomWidgetInd()!=null)
			return 1;
		else if (o1.getCustomWidgetInd()!=null && o2.getCustomWidgetInd()==null)
			return -1;
		else if (o1.getCustomWidgetInd()==null && o2.getCustomWidgetInd()==null)
			return compareByName(o1,o2);// no indicator, so sort by name
		else
		{
			// Indicators without a value go last. Equal values fall back to display name.
			int compare = o1.getCustomWidgetInd().compareTo(o2.getCustomWidgetInd());
			if (compare == 0)
				return compareByName(o1,o2); //same, so sort by name
			else
				return compare;
		}
	}

	/**
	 * Compare by attrSecurityOwnerInd
	 * @param o1 BformatAttr
	 * @param o2 BformatAttr
	 * @return 1, -1 or result of compareTo
	 */
	private static int compareByAttrSecurityOwnerInd(BformatAttr o1, BformatAttr o2) {
		if (o1.getAttrSecurityOwnerInd()==null && o2.getAttrSecurityOwnerInd()!=null)
			return 1;
		else if (o1.getAttrSecurityOwnerInd()!=null && o2.getAttrSecurityOwnerInd()==null)
			return -1;
		else if (o1.getAttrSecurityOwnerInd()==null && o2.getAttrSecurityOwnerInd()==null)
			return compareByName(o1,o2);// no indicator, so sort by name
		else
		{
			// Indicators without a value go last. Equal values fall back to display name.
			int compare = o1.getAttrSecurityOwnerInd().compareTo(o2.getAttrSecurityOwnerInd());
			if (compare == 0)
				return compareByName(o1,o2); //same, so sort by name
			else
				return compare;
		}
	}

	/**
	 * Compare by dynAttrInd
	 * @param o1 BformatAttr
	 * @param o2 BformatAttr
	 * @return 1, -1 or result of compareTo
	 */
	private static int compareByDynAttrInd(BformatAttr o1, BformatAttr o2) {
		if (o1.getDynAttrInd()==null && o2.getDynAttrInd()!=null)
			return 1;
		else if (o1.getDynAttrInd()!=null && o2.getDynAttrInd()==null)
			return -1;
		else if (o1.getDynAttrInd()==null && o2.getDynAttrInd()==null)
			return compareByName(o1,o2);// no indicator, so sort by name
		else
		{
			// Indicators without a value go last. Equal values fall back to display name.
			int compare = o1.getDynAttrInd().compareTo(o2.getDynAttrInd());
			if (compare == 0)
				return compareByName(o1,o2); //same, so sort by name
			else
				return compare;
		}
	}

	/**
	 * Compare by busKeySeqNum
	 * @param o1 BformatAttr
	 * @param o2 BformatAttr
	 * @return 1, -1, 0 or result of compareTo
	 */
	private static int compareByBusKeySeqNum(BformatAttr o1, BformatAttr o2) {
		// Bus key group order takes priority. The sequence is only consulted when the group
		// comparison returns 0.
		int compare = compareBusKeyGroupOnly(o1,o2);	//compare by bus key group
		if (compare == 0)
		{	//same bus key group
			if (o1.getBusKeySeqNum()==null && o2.getBusKeySeqNum()!=null)
				return 1;
			else if (o1.getBusKeySeqNum()!=null && o2.getBusKeySeqNum()==null)
				return -1;
			else if (o1.getBusKeySeqNum()==null && o2.getBusKeySeqNum()==null)
				return 0;
			else
			{	//compare bus key sequence by sequence number
				// Sequences compare with their natural order. No name tie-break is applied to
				// equal sequences.
				compare = o1.getBusKeySeqNum().compareTo(o2.getBusKeySeqNum());
			}
		}
		return compare;
	}

	/**
	 * Compare by busKeyDupsInd
	 * @param o1 BformatAttr
	 * @param o2 BformatAttr
	 * @return 1, -1, 0 or result of compareTo
	 */
	private static int compareByBusKeyDupsInd(BformatAttr o1, BformatAttr o2) {
		// Bus key group order takes priority over the duplicate indicator.
		int compare = compareBusKeyGroupOnly(o1,o2);	//compare by bus key group
		if (compare == 0)
		{	//same bus key group
			if (o1.getBusKeyDupsInd()==null && o2.getBusKeyDupsInd()!=null)
				return 1;
			else if (o1.getBusKeyDupsInd()!=null && o2.getBusKeyDupsInd()==null)
				return -1;
			else if (o1.getBusKeyDupsInd()==null && o2.getBusKeyDupsInd()==null)
				return 0;
			else
			{	//compare by duplicate indicator
				// Indicators compare with their natural order. Equal values return 0 with no
				// further tie-break.
				compare = o1.getBusKeyDupsInd().compareTo(o2.getBusKeyDupsInd());
			}
		}
		return compare;
	}

	/*
	 * Compare by bus key group only, without a display name tie-break
	 */
	private static int compareBusKeyGroupOnly(BformatAttr o1, BformatAttr o2) {
		if (o1.getBbusKeyGroup()==null || o2.getBbusKeyGroup()==null)
			return (o1.getBbusKeyGroup()==null ? 1 : 0) - (o2.getBbusKeyGroup()==null ? 1 : 0);
		if (o1.getBbusKeyGroup().getName()==null || o2.getBbusKeyGroup().getName()==null)
			return (o1.getBbusKeyGroup().getName()==null ? 1 : 0) - (o2.getBbusKeyGroup().getName()==null ? 1 : 0);
		return o1.getBbusKeyGroup().getName().compareTo(o2.getBbusKeyGroup().getName());
	}

	/**
	 * Compare by bbusKeyGroup
	 * @param o1 BformatAttr
	 * @param o2 BformatAttr
	 * @return 1, -1 or result of compareTo
	 */
	private static int compareByBbusKeyGroup(BformatAttr o1, BformatAttr o2) {
		// Same null-last, name-then-display-name rule as compareByAttrGroup, applied to the bus
		// key group.
		if (o1.getBbusKeyGroup()==null && o2.getBbusKeyGroup()!=null)
			return 1;
		else if (o1.getBbusKeyGroup()!=null && o2.getBbusKeyGroup()==null)
			return -1;
		else if (o1.getBbusKeyGroup()==null && o2.getBbusKeyGroup()==null)
			return compareByName(o1,o2);// no group, so sort by name
		else
		{
			if (o1.getBbusKeyGroup().getName() == null && o2.getBbusKeyGroup().getName() != null)
				return 1;
			else if (o1.getBbusKeyGroup().getName() != null && o2.getBbusKeyGroup().getName() == null)
				return -1;
			else if (o1.getBbusKeyGroup().getName() == null && o2.getBbusKeyGroup().getName() == null)
				return compareByName(o1,o2);// no group name, so sort by name
			else
			{
				int compare = o1.getBbusKeyGroup().getName().compareTo(o2.getBbusKeyGroup().getName());
				if (compare == 0)
					return compareByName(o1,o2); //groups are the same, so sort by name
				else
					return compare;
			}
		}
	}

	/**
	 * Compare by required flag
	 * @param o1 BformatAttr
	 * @param o2 BformatAttr
	 * @return <0 return 1 before 2, 0 equal, >0 1 after 2
	 */
	private static int compareByRequired(BformatAttr o1, BformatAttr o2) {
		// A null flag goes after any set flag. Two nulls fall back to display name.
		if (o1.getNullInd()==null && o2.getNullInd()!=null)
			return 1;
		else if (o1.getNullInd()!=null && o2.getNullInd()==null)
			return -1;
		else if (o1.getNullInd()==null && o2.getNullInd()==null)
			return compareByName(o1,o2);// no required flag, so sort by name
		else
		{
			// Comparing with the int literal unboxes the value. Any non-zero value sorts before 0,
			// and non-zero values then sort ascending. For example, flags 2, 0, 1 give 1, 2, 0.
			if (o1.getNullInd() == 0 && o2.getNullInd() != 0)
				return 1;//optional fields at end of list
			else if (o1.getNullInd() != 0 && o2.getNullInd() == 0)
				return -1;
			else
			{//both optional or both required
				int compare = o1.getNullInd().compareTo(o2.getNullInd());
				if (compare == 0)
					return compareByName(o1,o2); //required both or optional both, so sort by name
				else
					return compare;
			}
		}
	}

	/**
	 * Compare by primary key
	 * @param o1 BformatAttr
	 * @param o2 BformatAttr
	 * @return <0 return 1 before 2, 0 equal, >0 1 after 2
	 */
	private static int compareByPrimaryKey(BformatAttr o1, BformatAttr o2) {
		if (o1.getPkeySeqNum()==null && o2.getPkeySeqNum()!=null)
			return 1;
		else if (o1.getPkeySeqNum()!=null && o2.getPkeySeqNum()==null)
			return -1;
		else if (o1.getPkeySeqNum()==null && o2.getPkeySeqNum()==null)
			return compareByName(o1,o2);// no primary key sequence, so sort by name
		else
		{
			// Non-zero sequences come first, in ascending order, then 0, then null. For example,
			// 3, 0, 1, null gives 1, 3, 0, null.
			if (o1.getPkeySeqNum() == 0 && o2.getPkeySeqNum() != 0)
				return 1;//non-pkey fields at end of list
			else if (o1.getPkeySeqNum() != 0 && o2.getPkeySeqNum() == 0)
				return -1;
			else
			{//both non-pkey or both pkey
				int compare = o1.getPkeySeqNum().compareTo(o2.getPkeySeqNum());
				if (compare == 0)
					return compareByName(o1,o2); //pkey both or non-pkey both, so sort by name
				else
					return compare;
			}
		}
	}

	/**
	 * Compare by hierarchy flag
	 * @param o1 BformatAttr
	 * @param o2 BformatAttr
	 * @return <0 return 1 before 2, 0 equal, >0 1 after 2
	 */
	private static int compareByHierarchy(BformatAttr o1, BformatAttr o2) {
		if (o1.getHierarchyInd()==null && o2.getHierarchyInd()!=null)
			return 1;
		else if (o1.getHierarchyInd()!=null && o2.getHierarchyInd()==null)
			return -1;
		else if (o1.getHierarchyInd()==null && o2.getHierarchyInd()==null)
			return compareByName(o1,o2);// no hierarchy flag, so sort by name
		else
		{
			// Non-zero values come first, in ascending order, then 0, then null. Equal values fall
			// back to display name.
			if (o1.getHierarchyInd() == 0 && o2.getHierarchyInd() != 0)
				return 1;//non-hierarchy fields at end of list
			else if (o1.getHierarchyInd() != 0 && o2.getHierarchyInd() == 0)
				return -1;
			else
			{//both non-hierarchy or both hierarchy
				int compare = o1.getHierarchyInd().compareTo(o2.getHierarchyInd());
				if (compare == 0)
					return compareByName(o1,o2); //hierarchy both or non-hierarchy both, so sort by name
				else
					return compare;
			}
		}
	}

	/**
	 * Compare by core flag
	 * @param o1 BformatAttr
	 * @param o2 BformatAttr
	 * @return <0 return 1 before 2, 0 equal, >0 1 after 2
	 */
	private static int compareByCore(BformatAttr o1, BformatAttr o2) {
		if (o1.getMasterCoreInd()==null && o2.getMasterCoreInd()!=null)
			return 1;
		else if (o1.getMasterCoreInd()!=null && o2.getMasterCoreInd()==null)
			return -1;
		else if (o1.getMasterCoreInd()==null && o2.getMasterCoreInd()==null)
			return compareByName(o1,o2);// no core flag, so sort by name
		else
		{
			// Non-zero values come first, in ascending order, then 0, then null. Equal values fall
			// back to display name.
			if (o1.getMasterCoreInd() == 0 && o2.getMasterCoreInd() != 0)
				return 1;//non-core fields at end of list
			else if (o1.getMasterCoreInd() != 0 && o2.getMasterCoreInd() == 0)
				return -1;
			else
			{//both non-core or both core
				int compare = o1.getMasterCoreInd().compareTo(o2.getMasterCoreInd());
				if (compare == 0)
					return compareByName(o1,o2); //core both or non-core both, so sort by name
				else
					return compare;
			}
		}
	}

	/**
	 * Compare by repeatable flag
	 * @param o1 BformatAttr
	 * @param o2 BformatAttr
	 * @return <0 return 1 before 2, 0 equal, >0 1 after 2
	 */
	private static int compareByRepeatable(BformatAttr o1, BformatAttr o2) {
		if (o1.getRepeatableInd()==null && o2.getRepeatableInd()!=null)
			return 1;
		else if (o1.getRepeatableInd()!=null && o2.getRepeatableInd()==null)
			return -1;
		else if (o1.getRepeatableInd()==null && o2.getRepeatableInd()==null)
			return compareByName(o1,o2);// no repeatable flag, so sort by name
		else
		{
			// Non-zero values come first, in ascending order, then 0, then null. Equal values fall
			// back to display name.
			if (o1.getRepeatableInd() == 0 && o2.getRepeatableInd() != 0)
				return 1;//non-repeatable fields at end of list
			else if (o1.getRepeatableInd() != 0 && o2.getRepeatableInd() == 0)
				return -1;
			else
			{//both non-repeatable or both repeatable
				int compare = o1.getRepeatableInd().compareTo(o2.getRepeatableInd());
				if (compare == 0)
					return compareByName(o1,o2); //repeatable both or non-repeatable both, so sort by name
				else
					return compare;
			}
		}
	}

	/**
	 * Compare by static flag 
	 * @param o1 BformatAttr
	 * @param o2 BformatAttr
	 * @return <0 return 1 before 2, 0 equal, >0 1 after 2
	 */
	private static int compareByStatic(BformatAttr o1, BformatAttr o2) {
		if (o1.getStaticInd()==null && o2.getStaticInd()!=null)
			return 1;
		else if (o1.getStaticInd()!=null && o2.getStaticInd()==null)
			return -1;
		else if (o1.getStaticInd()==null && o2.getStaticInd()==null)
			return compareByName(o1,o2);// no static flag, so sort by name
		else
		{
			// Non-zero values come first, in ascending order, then 0, then null. Equal values fall
			// back to display name.
			if (o1.getStaticInd() == 0 && o2.getStaticInd() != 0)
				return 1;//non-static fields at end of list
			else if (o1.getStaticInd() != 0 && o2.getStaticInd() == 0)
				return -1;
			else
			{//both non-static or both static
				int compare = o1.getStaticInd().compareTo(o2.getStaticInd());
				if (compare == 0)
					return compareByName(o1,o2); //static both or non-static both, so sort by name
				else
					return compare;
			}
		}
	}
}
