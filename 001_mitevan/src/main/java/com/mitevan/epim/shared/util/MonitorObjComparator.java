package com.mitevan.epim.shared.util;

import com.mitevan.epim.webapps.webcm.admin.delegate.MonitorObj;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Sorts MonitorObj rows by the column named in sortBy, ascending or descending. Column names are
 * matched ignoring case, and a null or unknown name sorts by friendly name.
 */
public class MonitorObjComparator implements Comparator<MonitorObj>, Serializable {

	String sortBy = null;
	boolean asc = true;

	/**
	 * Constructor
	 */
	public MonitorObjComparator() {
		sortBy = null;
		asc = true;
	}
	
	/**
	 * Constructor
	 * @param sortByValue     sort by specific column value
	 * @param ascValue        true=ascending, false=descending 
	 */
	public MonitorObjComparator(String sortByValue, boolean ascValue) {
		sortBy = sortByValue;
		asc = ascValue;
	}

	/**
	 * Compares its two arguments for order. Returns a negative integer, zero, or a
	 * positive integer as the first argument is less than, equal to, or greater
	 * than the second.
	 */
	@Override
	public int compare(MonitorObj o1, MonitorObj o2) {
		// Sort by name by default
		if ((sortBy == null) || (sortBy.equalsIgnoreCase("Repository"))) {
			return compareByName(o1, o2);
		} else if (sortBy.equalsIgnoreCase("StageProdInd")) {
			return compareByStageProdInd(o1, o2);
		} else if (sortBy.equalsIgnoreCase("Total")) {
			return compareByTotal(o1, o2);
		} else if (sortBy.equalsIgnoreCase("Valid")) {
			return compareByValid(o1, o2);
		} else if (sortBy.equalsIgnoreCase("Errors")) {
			return compareByErrors(o1, o2);
		} else if (sortBy.equalsIgnoreCase("Not Validated")) {
			return compareByNotValidated(o1, o2);
		} else if (sortBy.equalsIgnoreCase("Validation Status")) {
			return compareByValidationStatus(o1, o2);
		} else if (sortBy.equalsIgnoreCase("Sync Status")) {
			return compareBySyncStatus(o1, o2);
		} else if (sortBy.equalsIgnoreCase("MASTER_REPOSITORY_ID")) {
			return compareByRepoId(o1, o2);
		} else if (sortBy.equalsIgnoreCase("PROFILE_ID")) {
			return compareByProfileId(o1, o2);
		} else {
			// Unknown sort column: fall back to sorting by name.
			return compareByName(o1, o2);
		}
	}

	/**
	 * Sort by object Friendly Name
	 * @param o1
	 * @param o2
	 * @return 
	 */
	public int compareByName(MonitorObj o1, MonitorObj o2) {
		// A null name is treated as empty text, so it sorts first when ascending and last when
		// descending. Equal names return 0.
		String s1 = "";
		String s2 = "";
		if (o1.getFriendlyName() != null)
			s1 = o1.getFriendlyName();
		if (o2.getFriendlyName() != null)
			s2 = o2.getFriendlyName();
		
		if (asc)
			return s1.compareTo(s2);
		else
			return s2.compareTo(s1);
	}

	/**
	 * Sort by StageProdInd
	 * @param o1
	 * @param o2
	 * @return 
	 */
	public int compareByStageProdInd(MonitorObj o1, MonitorObj o2) {
		String s1 = "";
		String s2 = "";
		if (o1.getStagingProduction() != null)
			s1 = o1.getStagingProduction();
		if (o2.getStagingProduction() != null)
			s2 = o2.getStagingProduction();
		
		if (asc)
			return s1.compareTo(s2);
		else
			return s2.compareTo(s1);
	}

	/**
	 * Sort by Total Count
	 * @param o1
	 * @param o2
	 * @return 
	 */
	public int compareByTotal(MonitorObj o1, MonitorObj o2) {
		// Uses comparisons rather than subtraction, so large counts cannot overflow the result.
		// Equal counts return 0 in either direction.
		if (o1.getTotalCount() < o2.getTotalCount())
			return (asc) ? -1 : 1;
		else if (o1.getTotalCount() > o2.getTotalCount())
			return (asc) ? 1 : -1;
		else
			return 0;
	}

	/**
	 * Sort by Valid Count
	 * @param o1
	 * @param o2
	 * @return 
	 */
	public int compareByValid(MonitorObj o1, MonitorObj o2) {
		if (o1.getValidCount() < o2.getValidCount())
			return (asc) ? -1 : 1;
		else if (o1.getValidCount() > o2.getValidCount())
			return (asc) ? 1 : -1;
		else
			return 0;
	}

	/**
	 * Sort by Error Count
	 * @param o1
	 * @param o2
	 * @return 
	 */
	public int compareByErrors(MonitorObj o1, MonitorObj o2) {
		if (o1.getErrorCount() < o2.getErrorCount())
			return (asc) ? -1 : 1;
		else if (o1.getErrorCount() > o2.getErrorCount())
			return (asc) ? 1 : -1;
		else
			return 0;
	}

	/**
	 * Sort by Not Validated Count
	 * @param o1
	 * @param o2
	 * @return 
	 */
	public int compareByNotValidated(MonitorObj o1, MonitorObj o2) {
		// The "Not Validated" column sorts on the unknown count.
		if (o1.getUnknownCount() < o2.getUnknownCount())
			return (asc) ? -1 : 1;
		else if (o1.getUnknownCount() > o2.getUnknownCount())
			return (asc) ? 1 : -1;
		else
			return 0;
	}

	/**
	 * Sort by object Validation Status
	 * @param o1
	 * @param o2
	 * @return 
	 */
	public int compareByValidationStatus(MonitorObj o1, MonitorObj o2) {
		String s1 = "";
		String s2 = "";
		if (o1.getValidationStatus() != null)
			s1 = o1.getValidationStatus();
		if (o2.getValidationStatus() != null)
			s2 = o2.getValidationStatus();
		
		if (asc)
			return s1.compareTo(s2);
		else
			return s2.compareTo(s1);
	}

	/**
	 * Sort by object Sync Status
	 * @param o1
	 * @param o2
	 * @return 
	 */
	public int compareBySyncStatus(MonitorObj o1, MonitorObj o2) {
		String s1 = "";
		String s2 = "";
		// The "Sync Status" column compares only the sync-in status.
		if (o1.getSyncInStatus() != null)
			s1 = o1.getSyncInStatus();
		if (o2.getSyncInStatus() != null)
			s2 = o2.getSyncInStatus();
		
		if (asc)
			return s1.compareTo(s2);
		else
			return s2.compareTo(s1);
	}

	/**
	 * Sort by object RepId
	 * @param o1
	 * @param o2
	 * @return 
	 */
	public int compareByRepoId(MonitorObj o1, MonitorObj o2) {
		if (o1.getRepId() < o2.getRepId())
			return (asc) ? -1 : 1;
		else if (o1.getRepId() > o2.getRepId())
			return (asc) ? 1 : -1;
		else
			return 0;
	}

	/**
	 * Sort by object ProfileId
	 * @param o1
	 * @param o2
	 * @return 
	 */
	public int compareByProfileId(MonitorObj o1, MonitorObj o2) {
		if (o1.getProfileId() < o2.getProfileId())
			return (asc) ? -1 : 1;
		else if (o1.getProfileId() > o2.getProfileId())
			return (asc) ? 1 : -1;
		else
			return 0;
	}
	
	/**
	 * Any two instances are equal, whatever their sortBy or asc.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MonitorObjComparator)) {
			return false;
		}
		return true;
	}
}
