/*
 * Orders BcodeSetDetail objects for sorting. When o1's code set type has hierarchy indicator 1 or
 * 3, details are ordered by parent code compared ignoring case, and ties fall through to sequence
 * number. Otherwise only the sequence number decides. Only o1's code set type is consulted.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.model.BcodeSetDetail;

import java.io.Serializable;
import java.util.Comparator;

public class CodeSetDetailComparator implements Comparator<BcodeSetDetail> , Serializable 
{
	

	public int compare(BcodeSetDetail o1, BcodeSetDetail o2)
	{
		if (!(o1 instanceof BcodeSetDetail))
	        throw new ClassCastException();
		if (!(o2 instanceof BcodeSetDetail))
	        throw new ClassCastException();
		
		
		BcodeSetDetail bcd1 = o1;
		BcodeSetDetail bcd2 = o2;
		
		// hierarchical code sets are ordered by parent code first
		if (bcd1.getBcodeSet().getBcodeSetType().getHierarchyInd()!=null && 
        	(bcd1.getBcodeSet().getBcodeSetType().getHierarchyInd().intValue() == 1 || 
        	 bcd1.getBcodeSet().getBcodeSetType().getHierarchyInd().intValue() == 3))
		{
			// A missing parent code counts as empty, so details without a parent code sort before
			// those with one.
			String pc1=bcd1.getParentCode()==null?"":bcd1.getParentCode();
			String pc2=bcd2.getParentCode()==null?"":bcd2.getParentCode();
			// A nonzero result is returned as is, so parent code outranks sequence number.
			int compareVal=pc1.compareToIgnoreCase(pc2);
			if (compareVal==0)
			{
				return sequenceCheck(bcd1,bcd2);
			}
			else
			{
				return compareVal;
			}
		}
		
		// A null hierarchy indicator, or any value other than 1 or 3, uses sequence number alone.
		return sequenceCheck(bcd1,bcd2);
	}
		
	private static int sequenceCheck(BcodeSetDetail o1, BcodeSetDetail o2)
	{
		// Equal sequence numbers give 0. A detail without a sequence number sorts before one that
		// has one, and two without one are equal.
		if (o1.getSequenceNum() == null) return o2.getSequenceNum() == null ? 0 : -1; 
		else if (o2.getSequenceNum() == null) return 1; 
		else if (o1.getSequenceNum().intValue() < o2.getSequenceNum().intValue()) return -1;
		else if (o1.getSequenceNum().intValue() > o2.getSequenceNum().intValue()) return 1;
		else
		{
			return 0;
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
