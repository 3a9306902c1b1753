package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.model.BmasterRepository;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Compare the repositories based on their repository group, then on the repository itself,
 * either by sequence number or by name.
 */
public class RepositoryComparator implements Comparator<BmasterRepository>, Serializable
{	
	/**
	 * 1 sorts by name; any other value, including the default 0, sorts by sequence number.
	 */
	int compareType = 0;
	
	/**
	 * ctor
	 */
	public RepositoryComparator()
	{		
		this.compareType = 0;
	}
	
	/**
	 * ctor
	 */
	public RepositoryComparator(int compareType)
	{		
		this.compareType = compareType;
	}
		
	/**
	 * Sorts the repos by name when compareType is 1, otherwise by sequence number
	 */
	public int compare(BmasterRepository o1, BmasterRepository o2)	
	{
		if (compareType == 1)  // sort by name
			return compareByName(o1, o2);
		else // sort by sequence num		
			return compareBySequence(o1, o2);
	}
	
	/**
	 * Compare by the  Group Sequence Number, and then by Repo Sequence Number
	 */
	public int compareBySequence(BmasterRepository o1, BmasterRepository o2)
	{			
		// The group sequence decides first; the repository sequence only breaks ties within the
		// same group sequence.
		int c = compareByRepoGroupSequence(o1, o2);
		if (c == 0)
			c = compareByRepoSequence(o1, o2);
		
		return c;
	}

	/**
	 * Compare by the Group Sequence Number
	 * 
	 * @param o1 repository1 to compare
	 * @param o2 repository2 to compare
	 * @return negative integer, zero, or a positive integer as repo1 is less than, equal to, or greater than repo2
	 */
	private static int compareByRepoGroupSequence(BmasterRepository o1, BmasterRepository o2)
	{		
		// if the repo group sequence is null, put it at the end of a list
		int seq1 = 9999999;
		// A real group sequence of exactly 9999999 ties with a missing one, and larger ones sort
		// after it.
		int seq2 = 9999999;

		if (o1.getBrepositoryGroup() != null &&
		    o1.getBrepositoryGroup().getSequenceNum() != null)	
			seq1 = o1.getBrepositoryGroup().getSequenceNum().intValue();
		if (o2.getBrepositoryGroup() != null &&
			o2.getBrepositoryGroup().getSequenceNum() != null)	
			seq2 = o2.getBrepositoryGroup().getSequenceNum().intValue();
		
		if (seq1 < seq2)
			return -1;
		else if (seq1 > seq2)
			return 1;
		else	
			return 0;
	}
	
	
	/**
	 * Compare by the Repository Sequence Number
	 * 
	 * @param o1 repository1 to compare
	 * @param o2 repository2 to compare
	 * @return -1, 0, 1 as repo1 is less than, equal to, or greater than repo2
	 */
	private static int compareByRepoSequence(BmasterRepository o1, BmasterRepository o2)
	{
		// if the repo sequence is null, put it at the end of a list
		int seq1 = 9999999;
		// As with groups, a real sequence of 9999999 ties with a missing one, and larger ones sort
		// after it.
		int seq2 = 9999999;
		
		if (o1.getSequenceNum() != null)
			seq1 = o1.getSequenceNum().intValue();
		if (o2.getSequenceNum() != null)
			seq2 = o2.getSequenceNum().intValue();
						
		if (seq1 < seq2)
			return -1;
		else if (seq1 > seq2)
			return 1;
		else
			return 0;													
	}
	
	/**
	 * Compare the repos by their RepositoryGroup Name, then Repository Name.
	 * A missing group name sorts last; a missing repository name counts as equal.
	 */
	public int compareByName(BmasterRepository o1, BmasterRepository o2)	
	{
		int c = compareByRepoGroupName(o1, o2);	
		if (c == 0)
			c = compareByRepoName(o1, o2);	
	
		return c; 
	}

	/**
	 * Compare by the Group Name
	 * 
	 * @param o1 repository1 to compare
	 * @param o2 repository2 to compare
	 * @return negative integer, zero, or a positive integer as repo1 is less than, equal to, or greater than repo2
	 */
	private static int compareByRepoGroupName(BmasterRepository o1, BmasterRepository o2)
	{		
		// A missing group or group name sorts after a present one; when both are missing this
		// returns 0, so the repository name alone decides that pair.
		boolean missing1 = o1.getBrepositoryGroup() == null || 
			o1.getBrepositoryGroup().getName() == null;
		boolean missing2 = o2.getBrepositoryGroup() == null || 
			o2.getBrepositoryGroup().getName() == null;
		if (missing1 || missing2)
			return missing1 == missing2 ? 0 : (missing1 ? 1 : -1);
		
		
		return o1.getBrepositoryGroup().getName().compareTo(o2.getBrepositoryGroup().getName());
	}
	
	
	/**
	 * Compare by the Repository Name
	 * 
	 * @param o1 repository1 to compare
	 * @param o2 repository2 to compare
	 * @return negative integer, zero, or a positive integer as repo1 is less than, equal to, or greater than repo2
	 */
	private static int compareByRepoName(BmasterRepository o1, BmasterRepository o2)
	{
		// return 0 if there is no name
		if (o1.getName() == null)		
			return 0;
		
		// return 0 if there is no name
		if (o2.getName() == null)		
			return 0;					
				
		return o1.getName().compareTo(o2.getName());
	}
		
	/**
	* Override equals()
	* 
	* A comparator is expected to be equal if is of the same type
	*/
	public boolean equals(Object o)
	{
		// Any two instances count as equal, whatever their compareType.
		if (o instanceof RepositoryComparator)
			return true;
		else
			return false;
	}
	
	
}
