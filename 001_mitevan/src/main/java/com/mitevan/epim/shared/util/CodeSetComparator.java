/*
 * Orders BcodeSet objects by the column named in sortBy, matched ignoring case; a null or
 * unrecognised name falls back to name order. Text columns treat a null value as the empty string
 * and compare case-sensitively. Date and id columns put null values first when ascending and last
 * when descending. Direction is chosen by swapping the operands, so a descending sort returns the
 * mirrored comparison.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.model.BcodeSet;

import java.io.Serializable;
import java.util.Comparator;

/** 
 * Comparator class for sorting code sets lists
 */
	public class CodeSetComparator implements Comparator<BcodeSet>, Serializable {

		/**
		 * Column key checked in compare; null selects the name ordering.
		 */
		String sortBy = null;
		/**
		 * True keeps o1-before-o2 order; false swaps the operands in every branch.
		 */
		boolean asc = true;

		/**
		 * Constructor 
		 */
		public CodeSetComparator()
		{	
			sortBy = null;
			asc = true;
		}

		/**
		 * Constructor 
		 * @param sort column to sort on
		 * @param ascFlag ascending flag
		 */
		public CodeSetComparator(String sort, boolean ascFlag)
		{
			sortBy = sort;
			asc = ascFlag;
		}

		/**
		 * Compare items being sorted
		 * @param o1 first code set being compared
		 * @param o2 second code set being compared
		 * @return int less than 0 for o1 < o2
		 */
		public int compare(BcodeSet o1, BcodeSet o2) {

			// The null test comes first, so equalsIgnoreCase is never called on a null key.
			if(sortBy == null || sortBy.equalsIgnoreCase("Name")){
				String s1 = "";
				String s2 = "";

				// A null name becomes "", so it ties with an empty name and sorts first when
				// ascending: null against "A" gives "".compareTo("A") = -65.
				if (o1.getName () != null)
					s1 = o1.getName ();
				if (o2.getName () != null)
					s2 = o2.getName ();

				if(asc)
					return s1.compareTo(s2);
				else
					return s2.compareTo(s1);
			}

			else if(sortBy.equalsIgnoreCase("Description")){

				String s1 = "";
				String s2 = "";

				if (o1.getDescription () != null)
					s1 = o1.getDescription ();
				if (o2.getDescription () != null)
					s2 = o2.getDescription ();

				if(asc)
					return s1.compareTo(s2);
				else
					return s2.compareTo(s1);
			}

			else if(sortBy.equalsIgnoreCase("CREATED_BY")){

				String s1 = "";
				String s2 = "";

				if (o1.getCreatedByLogin () != null)
					s1 = o1.getCreatedByLogin ();
				if (o2.getCreatedByLogin () != null)
					s2 = o2.getCreatedByLogin ();

				if(asc)
					return s1.compareTo(s2);
				else
					return s2.compareTo(s1);
			}

			else if(sortBy.equalsIgnoreCase("CREATION_DATETIME")){
				
				// Nulls are handled before compareTo so they are never dereferenced: o1 null and
				// o2 set gives -1 ascending and 1 descending, and both null gives 0.
				if(o1.getCreationDatetime () == null){
					if(o2.getCreationDatetime()== null)
						return 0;
					return asc?-1:1;
				}
				else if(o2.getCreationDatetime()== null)
					return asc?1:-1;	
				
				if(asc)
					return o1.getCreationDatetime ().compareTo(o2.getCreationDatetime ());
				else
					return o2.getCreationDatetime ().compareTo(o1.getCreationDatetime ());
			}

			else if(sortBy.equalsIgnoreCase("LAST_UPDATE_BY")){

				String s1 = "";
				String s2 = "";

				if (o1.getLastUpdateByLogin () != null)
					s1 = o1.getLastUpdateByLogin ();
				if (o2.getLastUpdateByLogin () != null)
					s2 = o2.getLastUpdateByLogin ();

				if(asc)
					return s1.compareTo(s2);
				else
					return s2.compareTo(s1);
			}

			else if(sortBy.equalsIgnoreCase("LAST_UPDATE_DATETIME")){

				if(o1.getLastUpdateDatetime () == null){
					if(o2.getLastUpdateDatetime()== null)
						return 0;
					return asc?-1:1;
				}
				else if(o2.getLastUpdateDatetime()== null)
					return asc?1:-1;	
				
				if(asc)
					return o1.getLastUpdateDatetime ().compareTo(o2.getLastUpdateDatetime ());
				else
					return o2.getLastUpdateDatetime ().compareTo(o1.getLastUpdateDatetime ());
			}

			else if(sortBy.equalsIgnoreCase("CODE_SET_ID")){

				// Same null-first rule as the date columns, applied to the code set id.
				if(o1.getCodeSetId() == null){
					if(o2.getCodeSetId()== null)
						return 0;
					return asc?-1:1;
				}
				else if(o2.getCodeSetId()== null)
					return asc?1:-1;	

				if(asc)
					return o1.getCodeSetId().compareTo(o2.getCodeSetId());
				else
					return o2.getCodeSetId().compareTo(o1.getCodeSetId());
			}

			else{
				// Any unrecognised column name sorts by name, the same as a null key.
				String s1 = "";
				String s2 = "";

				if (o1.getName () != null)
					s1 = o1.getName ();
				if (o2.getName () != null)
					s2 = o2.getName ();

				if(asc)
					return s1.compareTo(s2);
				else
					return s2.compareTo(s1);
			}
		}

		@Override
		public boolean equals(Object arg0) 
		{
			if (!(arg0 instanceof CodeSetDetailComparator))
	        { 
				return false;
			}
			return true;
		}
	
}
