package com.mitevan.epim.shared.util;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Compare the Strings by their lengths. Longest one first.
 * 
 * 
 */
public class StringMaxLengthComparator implements Comparator<String>, Serializable
{

	/**
	 * Comparator interface implementation 
	 * 
	 * @param o1 String to compare
	 * @param o2 String to compare
	 * @return -1 if String1 is longer than String2, 1 if it is shorter, otherwise the natural String order
	 */
	public int compare(String o1, String o2) 
	{
		if (!(o1 instanceof String))
			throw new ClassCastException();		 							    
		 
		if (!(o2 instanceof String))
			throw new ClassCastException();

		// Equal lengths fall back to the natural String order.
		if (o1.length() > o2.length())
		    return -1;
		else if (o1.length() < o2.length())
		    return 1;
		else
		    return o1.compareTo(o2);
	}
	
	/**
	* Override equals()
	* 
	* A comparator is expected to be equal if is of the same type
	*/
	public boolean equals(Object o)
	{
		// Any two instances count as equal.
		if (o instanceof StringMaxLengthComparator)
			return true;
		else
			return false;
	} 	
	 
 }
