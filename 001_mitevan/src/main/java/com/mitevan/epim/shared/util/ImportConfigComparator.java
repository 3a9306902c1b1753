/*
 * Orders BimportConfig objects by one column, chosen by a key given at construction, with a
 * direction flag that flips every result. compare picks one branch by a case-insensitive match on
 * sortBy. Each branch takes one value from each config (name, root repository label, description,
 * type code, user login or id, timestamp or id) and replaces nulls with "" or 0 or orders them
 * explicitly before comparing. The two user columns look up the user id, as a string, in the map
 * passed to the constructor, and compare raw ids when no map was given. A null or unrecognised key
 * falls back to name order.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.Buser;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/************
 * This class is used to sort two ImportConfigs byAttribute.
 * 
 ***********/
public class ImportConfigComparator  implements Comparator<BimportConfig>, Serializable {
	/**
	 * Column key; null, "Name", "rownum" and any unrecognised value all sort by name.
	 */
	String sortBy=null;
	/**
	 * When false, each branch swaps its operands or negates the result, so the whole order is
	 * reversed, null placement included.
	 */
	boolean asc = true;
	/**
	 * Keys are the string form of user ids; left null by the no-argument constructor, which makes
	 * the user columns compare raw ids.
	 */
	HashMap<String, Buser> userIdToUserObjMap=null;
	
	/**
	 * Sorts by name ascending, with no user map.
	 */
	public ImportConfigComparator()
	{
		this.sortBy=null;
		this.asc = true;
	}
	
	public ImportConfigComparator(String sortBy, boolean asc, HashMap<String, Buser> userIdToUserObjMap)
	{
		this.sortBy=sortBy;
		this.asc = asc;
		this.userIdToUserObjMap = userIdToUserObjMap;
	}
	
	public int compare(BimportConfig ic1, BimportConfig ic2) { 
		if(sortBy==null || sortBy.equalsIgnoreCase("Name") || sortBy.equalsIgnoreCase("rownum"))
		{
			// Null names become "", so in ascending order a nameless config comes before every
			// named one.
			String g1="";
			String g2="";
			if(ic1.getName()!=null)
			{
				g1 = ic1.getName();
			}
			if(ic2.getName()!=null)
			{
				g2 = ic2.getName();
			}
			
			if(asc)
			{
				return g1.compareTo(g2);
			}
			else
			{
				return g2.compareTo(g1);
			}
		}	
		else if(sortBy.equalsIgnoreCase("Root Repository"))
		{
			String g1="";
			String g2="";
			

			// Label comes from the first detail whose start indicator is above zero, e.g. group
			// "Sales" and tab "Orders" give "Sales - Orders"; without a group name the
			// repository's own name is used, and with no such detail the label stays "".
			if(ic1!=null && ic1.getBimportConfigDetails()!=null)
			{
				Iterator<BimportConfigDetail> iter = ic1.getBimportConfigDetails().iterator();
				BimportConfigDetail icDetail =null;
				while(iter.hasNext())
				{
					icDetail = iter.next();
					if(icDetail.getStartRepositoryInd()!=null && icDetail.getStartRepositoryInd()>0L)
					{
						if(icDetail.getBmasterRepository().getBrepositoryGroup()!=null && icDetail.getBmasterRepository().getBrepositoryGroup().getName()!=null )
							g1 =icDetail.getBmasterRepository().getBrepositoryGroup().getName()+" - "+ icDetail.getBmasterRepository().getTabName();
						else
							g1 =icDetail.getBmasterRepository().getName();
						// Stops at the first matching detail, so any later detail that also has
						// the indicator set is ignored.
						break;
					}
				}
			}
			if(ic2!=null && ic2.getBimportConfigDetails()!=null)
			{
				Iterator<BimportConfigDetail> iter = ic2.getBimportConfigDetails().iterator();
				BimportConfigDetail icDetail =null;
				while(iter.hasNext())
				{
					icDetail = iter.next();
					if(icDetail.getStartRepositoryInd()!=null && icDetail.getStartRepositoryInd()>0L)
					{
						if(icDetail.getBmasterRepository().getBrepositoryGroup()!=null && icDetail.getBmasterRepository().getBrepositoryGroup().getName()!=null )
							g2=icDetail.getBmasterRepository().getBrepositoryGroup().getName()+" - "+ icDetail.getBmasterRepository().getTabName();
						else
							g2=icDetail.getBmasterRepository().getName();
						break;
					}
				}
			}			
			
			if(asc)
			{
				return g1.compareTo(g2);
			}
			else
			{
				return g2.compareTo(g1);
			}
		}		
		else if(sortBy.equalsIgnoreCase("Description"))
		{
			String g1="";
			String g2="";
			
			if(ic1.getDescription() != null )
			{
				g1 = ic1.getDescription();
			}
			
			if(ic2.getDescription()!=null)
			{
				g2 = ic2.getDescription();
			}
			if(asc)
				return g1.compareTo(g2);
			else
				return g2.compareTo(g1);
		}
		else if(sortBy.equalsIgnoreCase("TypeCode"))
		{
			// Null type codes count as 0, so they tie with a real code of 0.
			Long g1 = ic1.getTypeCode();
			Long g2 = ic2.getTypeCode();

			if(g1==null)
				g1 = new Long(0);
			if(g2==null)
				g2 = new Long(0);
			
			int ret = g1.compareTo(g2);
			// Equal codes fall back to names in the same direction, e.g. codes 3 and 3 with names
			// "b" and "a" return a positive value ascending, putting "a" first.
			if(ret==0)
			{
				String n1 = ic1.getName();
				String n2 = ic2.getName();

				if(n1==null)
					n1 = "";
				if(n2==null)
					n2 = "";
				
				if(asc)
					return n1.compareTo(n2);
				else
					return n2.compareTo(n1);
			}
			else
			{
				if(asc)
					return ret;
				else
					return -ret;
			}
		}
		else if(sortBy.equalsIgnoreCase("CREATED_BY"))
		{
			if(userIdToUserObjMap!=null)
			{
				String g1="";
				String g2="";
				
				Buser u1 = null; 
				Buser u2 = null;
				
				if(ic1.getCreatedBy()!=null)
				{
					// Lookup uses toString of the id, so the map must be keyed by that string
					// form.
					u1 = userIdToUserObjMap.get(ic1.getCreatedBy().toString());
				}
				if(ic2.getCreatedBy()!=null)
				{
					u2 = userIdToUserObjMap.get(ic2.getCreatedBy().toString());
				}
				
				// deal with deleted users
				g1 = (u1==null)?("user deleted -"+ic1.getCreatedBy()):u1.getLogin();
				// An id absent from the map, or a null id, yields "user deleted -" plus the id,
				// e.g. "user deleted -42", which then sorts as an ordinary string among the
				// logins.
				g2 = (u2==null)?("user deleted -"+ic2.getCreatedBy()):u2.getLogin();					
				
				if(asc)
				{
					return g1.compareTo(g2);
				}
				else
				{
					return g2.compareTo(g1);
				}
			}
			else // compare the raw user ids
			{
				// Without a map, two null ids are equal, and a null id sorts before any set id
				// ascending and after it descending.
				if(ic1.getCreatedBy()==null)
				{
					if(ic2.getCreatedBy()==null)
						return 0;
					else
					{
						if(asc)
						{
							return -1;
						}
						else
						{
							return 1;
						}		
					}
				}
				else if(ic2.getCreatedBy()==null)
				{
					if(asc)
					{
						return 1;
					}
					else
					{
						return -1;
					}
				}
				else
				{
				if(asc)
				{
					return ic1.getCreatedBy().compareTo(ic2.getCreatedBy());
				}
				else
				{
					return ic2.getCreatedBy().compareTo(ic1.getCreatedBy());
				}
				}
			}
		}
		else if(sortBy.equalsIgnoreCase("CREATION_DATETIME"))
		{
			// Same null rule as the raw ids: missing timestamps come first ascending and last
			// descending; set ones use their own compareTo.
			if(ic1.getCreationDatetime()==null)
			{
				if(ic2.getCreationDatetime()==null)
				{
					return 0;
				}
				else
				{
					if(asc)						{
						return -1;
				} 
				else
				{
					return 1;
				}
			}
		}
		else if(ic2.getCreationDatetime() == null)
		{
			if(asc)
			{
				return 1;
			} 
			else
			{
				return -1;
			}
		}
		else
		{		
			if(asc)
			{
				return ic1.getCreationDatetime().compareTo(ic2.getCreationDatetime());
			}
			else
			{
				return ic2.getCreationDatetime().compareTo(ic1.getCreationDatetime());
			}
		}
		}	
		else if(sortBy.equalsIgnoreCase("LAST_UPDATE_BY"))
		{
			// Same as the creator branch, but resolves the last updater's id through the map.
			if(userIdToUserObjMap!=null)
			{
				String g1="";
				String g2="";
				
				Buser u1 = null; 
				Buser u2 = null;

				
				if(ic1.getLastUpdateBy()!=null)
				{
					u1 = userIdToUserObjMap.get(ic1.getLastUpdateBy().toString());
				}
				if(ic2.getLastUpdateBy()!=null)
				{
					u2 = userIdToUserObjMap.get(ic2.getLastUpdateBy().toString());
				}

				// deal with deleted users
				g1 = (u1==null)?("user deleted -"+ic1.getLastUpdateBy()):u1.getLogin();
				// Missing updaters get the same "user deleted -" placeholder as missing creators.
				g2 = (u2==null)?("user deleted -"+ic2.getLastUpdateBy()):u2.getLogin();

				if(asc)
				{
					return g1.compareTo(g2);
				}
				else
				{
					return g2.compareTo(g1);
				}
			
			}
			else // compare the raw user ids
			{
				// Raw updater ids use the same null-first-when-ascending rule.
				if(ic1.getLastUpdateBy()==null)
				{
					if(ic2.getLastUpdateBy()==null)
						return 0;
					else
					{
						if(asc)
						{
							return -1;
						}
						else
						{
							return 1;
						}				
					}
				}
				else if(ic2.getLastUpdateBy()==null)
				{
					if(asc)
					{
						return 1;
					}
					else
					{
						return -1;
					}
				}
				else
				{
					if(asc)
					{
						return ic1.getLastUpdateBy().compareTo(ic2.getLastUpdateBy());
					}
					else
					{
						return ic2.getLastUpdateBy().compareTo(ic1.getLastUpdateBy());
					}
				}
			}
		}
			else if(sortBy.equalsIgnoreCase("LAST_UPDATE_DATETIME"))
		{
			// Missing update timestamps follow the same null placement as creation timestamps.
			if(ic1.getLastUpdateDatetime()==null)
			{
				if(ic2.getLastUpdateDatetime()==null)
				{
					return 0;
				}
				else
				{
					if(asc)
					{
						return -1;
					} 
					else
					{
						return 1;
					}
				}
			}
			else if(ic2.getLastUpdateDatetime() == null)
			{
				if(asc)
				{
					return 1;
				} 
				else
				{
					return -1;
				}
			}
			else
			{

				if(asc)
				{
					return ic1.getLastUpdateDatetime().compareTo(ic2.getLastUpdateDatetime());
				}
				else
				{
					return ic2.getLastUpdateDatetime().compareTo(ic1.getLastUpdateDatetime());
				}
			}		
		}	
		else if(sortBy.equalsIgnoreCase("IMPORT_CONFIG_ID"))
		{
			// Null ids sort first ascending and last descending; two null ids are equal.
			if(ic1.getImportConfigId()==null)
			{
				if(ic2.getImportConfigId()==null)
				{
					return 0;
				}
				else
				{
					if(asc)
					{
						return -1;
					} 
					else
					{
						return 1;
					}
				}
			}
			else if(ic2.getImportConfigId() == null)
			{
				if(asc)
				{
					return 1;
				} 
				else
				{
					return -1;
				}
			}
			else
			{
				if(asc)
				{
					return ic1.getImportConfigId().compareTo(ic2.getImportConfigId());
				}
				else
				{
					return ic2.getImportConfigId().compareTo(ic1.getImportConfigId());
				}
			}		
		}
		else // defaulting to name
		{
			// Same name order as the first branch, used when the key matches none of the known
			// columns.
			String g1="";
			String g2="";
			if(ic1.getName()!=null)
			{
				g1 = ic1.getName();
			}
			if(ic2.getName()!=null)
			{
				g2 = ic2.getName();
			}
			if(asc)
			{
				return g1.compareTo(g2);
			}
			else
			{
				return g2.compareTo(g1);
			}

		}

	}
}
