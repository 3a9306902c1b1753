package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.model.BdynAssoc;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Each node handled here is a PubRepLinkrelNode. The facade and environment singletons are static
 * and shared by every instance.
 */
public class PubUtil
{
	
	/**
	 * This is the facade which handles several API convenience APi's.
	 */
	private static ProfileFacade pf_ = ProfileFacade.getInstance();

	/**
	 * Reference to singleton method that returns server environment information.
	 */
	private static EnvironmentManager env = EnvironmentManager.getInstance();
	

    /**
     * Link node to root node by previous UUID.
     * Extended links and accessory links are attached to the nodes of the
     * root node chain.
     */
    private void linkNodesToRootNodeUsingUUID(BpubContext pubContext,
    		PubSpecObj pubSpecObj,
    		PubRepLinkrelNode rootNode,
			Set<BpubCmRepLinkrel> parentChildLinkRelList, 
			Set<BpubCmRepLinkrel> extendedLinkRelList,
			Set<BpubCmRepLinkrel> accessoryLinkRelList,Long userRepoTypeInd, List<BlinkRelationship> relationshipList,
			boolean addNodeToParent,
			PubDamInfo damInfo, HashMap<Long, Long> linkTokenHash,
			Bsession bsession, PrintWriter logFileWriter)
    	throws CatalogException, Exception
    {
    	// hash to store the link with prvUuid to link list hash
    	HashMap<String,  ArrayList<BpubCmRepLinkrel>> linkRelListHash =
    		new  HashMap<String,  ArrayList<BpubCmRepLinkrel>>();
    	
        // This list is passed to linkNodesUsingUUID. Any entries left in it afterwards are
        // reported below as links not used in mapping.
        ArrayList<BpubCmRepLinkrel> extraLinkRelList =
        	new ArrayList<BpubCmRepLinkrel>();
    	
    	
    	//Link regular relationships using UUID
    	if (parentChildLinkRelList.size() != 0)
    	{
			// store in hash for quick lookup
			Iterator<BpubCmRepLinkrel> iter =
				parentChildLinkRelList.iterator();
			// Parent-child links are grouped by previous UUID so that several links can share one
			// parent. Unlike extended and accessory links, a null previous UUID is not filtered
			// here; HashMap keeps such links under the null key.
			while(iter.hasNext())
			{
				BpubCmRepLinkrel linkRel = iter.next();
				ArrayList<BpubCmRepLinkrel> linkRelList =
					linkRelListHash.get(linkRel.getPrevUuid());
				if (linkRelList ==  null)
				{
					linkRelList = new ArrayList<BpubCmRepLinkrel>();
					linkRelListHash.put(linkRel.getPrevUuid(), linkRelList);
				}
				linkRelList.add(linkRel);
			}
			
			//Link regualr link nodes (parent-child) using uuid
        	this.linkNodesUsingUUID(rootNode, linkRelListHash , extraLinkRelList,
    	    		pubContext, pubSpecObj, userRepoTypeInd, addNodeToParent,
					damInfo,linkTokenHash, bsession, logFileWriter);

    	}
    	
    	// if there is any extra link, print an error for all of them
    	if (extraLinkRelList != null && extraLinkRelList.size() != 0)
    	{
    		// The short names of the unused links are joined with commas. For example, links A and
    		// B give "A,B".
    		String links = null;
    		Iterator<BpubCmRepLinkrel> linkIter = extraLinkRelList.iterator();
    		while(linkIter.hasNext())
    		{
    			BpubCmRepLinkrel pubCmRepLinkrel = linkIter.next();
    			if (links == null)
        			links = pubCmRepLinkrel.getShortName();
    			else
    				    			links = links + "," + pubCmRepLinkrel.getShortName();
    		}
    		
    		// With no log writer, unplaced parent-child links abort the publish with an exception.
    		// With a writer they are only logged and publishing continues.
    		if (logFileWriter ==  null)
    			throw new Exception(
        		    "Warning: Multiple children not allowed.  " +
        		    "Links not used in mapping: " + links);
    		else
    		{
    			// only write to log file, not stop pulish
    			this.writeLog(logFileWriter, "Warning: Multiple children not allowed.  " +
        		    "Links not used in mapping: " + links);
    		}
    	}
    	
		// link extended links
		// Each extended link should have a previous UUID; an extended link
		// without one is not used.
		HashMap<String,  ArrayList<BpubCmRepLinkrel>> extendedLinkHash =
			new  HashMap<String,  ArrayList<BpubCmRepLinkrel>>();
		if (extendedLinkRelList != null)
		{
			Iterator<BpubCmRepLinkrel> iter = extendedLinkRelList.iterator();
			while(iter.hasNext())
			{
				BpubCmRepLinkrel linkrel = iter.next();
				if (linkrel.getPrevUuid() != null)
				{
					ArrayList<BpubCmRepLinkrel> linkrelList =
						extendedLinkHash.get(linkrel.getPrevUuid());
					if (linkrelList == null)
					{
						linkrelList = new ArrayList<BpubCmRepLinkrel>();
						extendedLinkHash.put(linkrel.getPrevUuid(), linkrelList);
					}
					linkrelList.add(linkrel);
				}
				
			// write to log file	
				else
					this.writeLog(logFileWriter, "Warning: Extended Link '" +
						linkrel.getShortName() + "' does not have previous UUID.  " +
						"This link is not used. ");
			}
		}

		// Walk the root chain through getChildNode. Extended links attach only to a chain node
		// whose own UUID equals their previous UUID.
		for (PubRepLinkrelNode node = rootNode; node != null;
			node = node.getChildNode())
		{
			BpubCmRepLinkrel childRepLinkrel = node.getPubCmRepLinkrel();
			
			// link extended link to parent only
			ArrayList<BpubCmRepLinkrel> linkrelList =
				extendedLinkHash.get(childRepLinkrel.getUuid());
			if (linkrelList != null )
			{
				Iterator<BpubCmRepLinkrel> iter = linkrelList.iterator();
				while(iter.hasNext())
				{
					BpubCmRepLinkrel extendedRepLinkrel = iter.next();
					PubRepLinkrelNode extNode = this.createNewPubRepLinkrelNode(
						extendedRepLinkrel, null, false, pubContext, pubSpecObj,
						userRepoTypeInd, damInfo, linkTokenHash, bsession, logFileWriter);
					node.getExtenedLinkNodeList().add(extNode);
				}
			}
			// Remove each matched bucket, so that whatever is still in the hash afterwards had no
			// parent on the chain and is only logged.
			extendedLinkHash.remove(childRepLinkrel.getUuid());
		}
		if (extendedLinkHash.size() !=  0)
		{
			Iterator<ArrayList<BpubCmRepLinkrel>> iter =
				extendedLinkHash.values().iterator();
			while (iter.hasNext())
			{
				ArrayList<BpubCmRepLinkrel> linkrelList = iter.next();
				if (linkrelList != null)
				{
					Iterator<BpubCmRepLinkrel> linkIter = linkrelList.iterator();
					while(linkIter.hasNext())
					{
						BpubCmRepLinkrel linkrel = linkIter.next();
						this.writeLog(logFileWriter, "Warning: Extended Link '" +
								linkrel.getShortName() + "' does not have parent " +
								"repository.  This link is not used. ");
					}
				}
			}			
		}
		
		
		// link accessory link
		// hash to store the link in previous UUID to link list hash
		HashMap<String,  ArrayList<BpubCmRepLinkrel>> accessoryLinkHash =
			new  HashMap<String,  ArrayList<BpubCmRepLinkrel>>();
		if (accessoryLinkRelList != null)
		{
			Iterator<BpubCmRepLinkrel> iter = accessoryLinkRelList.iterator();
			while(iter.hasNext())
			{
				BpubCmRepLinkrel linkrel = iter.next();
				if (linkrel.getPrevUuid() != null)
				{
					ArrayList<BpubCmRepLinkrel> linkrelList =
						accessoryLinkHash.get(linkrel.getPrevUuid());
					if (linkrelList == null)
					{
						linkrelList = new ArrayList<BpubCmRepLinkrel>();
						accessoryLinkHash.put(linkrel.getPrevUuid(), linkrelList);
					}
					linkrelList.add(linkrel);
				}
				else
					this.writeLog(logFileWriter, "Warning: Accessory Link '" +
						linkrel.getShortName() + "' does not have previous UUID.  " +
						"This link is not used. ");
			}
		}
		
		// link accessory link to parent
		for (PubRepLinkrelNode node = rootNode; node != null;
			node = node.getChildNode())
		{
			BpubCmRepLinkrel childRepLinkrel = node.getPubCmRepLinkrel();
			
			// link accessory link to parent only
			ArrayList<BpubCmRepLinkrel> linkrelList =
				accessoryLinkHash.get(childRepLinkrel.getUuid());
			if (linkrelList != null )
			{
				Iterator<BpubCmRepLinkrel> iter = linkrelList.iterator();
				while(iter.hasNext())
				{
					BpubCmRepLinkrel accessoryLinkrel = iter.next();
					ArrayList<BpubCmRepLinkrel> reverseLinkrelList =
						accessoryLinkHash.get(accessoryLinkrel.getUuid());
					
					BpubCmRepLinkrel reverseAccLinkrel = null;
					// For type codes 1, 11, 12, 13, 22 and 23, the reverse link is the first
					// accessory link whose previous UUID is this accessory link's UUID. For all
					// other types it is resolved from relationshipList through
					// getReverseAccessoryLink.
					if (pubContext.getTypeCode().intValue() != 1 &&
						pubContext.getTypeCode().intValue() != 23 &&
						pubContext.getTypeCode().intValue() != 22 &&
						pubContext.getTypeCode().intValue() != 11 &&
						pubContext.getTypeCode().intValue() != 12 &&
						pubContext.getTypeCode().intValue() != 13)
					{
						BlinkRelationship accReverseLink =
							this.getReverseAccessoryLink(
							accessoryLinkrel.getBlinkRelationship(), relationshipList, bsession);
						
						if (accReverseLink !=  null)
						{
							// build the reverse accessory link from the reverse relationship
							PubRepLinkrelNode accessoryLinkNode =
								this.createNewPubRepLinkrelNode(accessoryLinkrel,
								null, false, pubContext, null,
								userRepoTypeInd, damInfo, linkTokenHash,
								bsession, logFileWriter);
							
							reverseAccLinkrel = new BpubCmRepLinkrel();
							reverseAccLinkrel.setBlinkRelationship(accReverseLink);
							PubRepLinkrelNode reverseAccessoryLinkNode =
								this.createNewPubRepLinkrelNode(reverseAccLinkrel, null,
								false, pubContext, null, 
								userRepoTypeInd, damInfo, linkTokenHash,
								bsession, logFileWriter);
							
							accessoryLinkNode.setReverseAccessoryLinkNode(
								reverseAccessoryLinkNode);
						}
					}
					else
					{
						if (reverseLinkrelList != null &&
							reverseLinkrelList.size() != 0)
						{
							reverseAccLinkrel = reverseLinkrelList.get(0);
						}
					}
					
					// An accessory link without a reverse link is fatal. The message names the
					// accessory link and the child repository of the chain node's relationship.
					if (reverseAccLinkrel == null)
					{
						BlinkRelationship childLink = childRepLinkrel.getBlinkRelationship();
						BmasterRepository gChildRepo =  this.getChildRepo(childLink);
						throw new Exception(MessageHelper.formatMessage(
							env.getMessageByLocale("catalog.publish.accessory.reverse.link",bsession),
							accessoryLinkrel.getShortName(),
							gChildRepo.getName()));
					}
					
					// link accessory link and reverse accessory link to parent
					PubRepLinkrelNode accessoryLinkNode =
						this.createNewPubRepLinkrelNode(accessoryLinkrel,
							null, false, pubContext, null, 
						    userRepoTypeInd, damInfo, linkTokenHash,
						    bsession, logFileWriter);
					// Only this node is attached to the parent. Its reverse node hangs off it and
					// is not added to the accessory list.
					node.getAccessoryLinkNodeList().add(accessoryLinkNode);

					PubRepLinkrelNode reverseAccessoryLinkNode =
						this.createNewPubRepLinkrelNode(reverseAccLinkrel,
							null, false, pubContext, pubSpecObj,
							userRepoTypeInd, damInfo, linkTokenHash,
							bsession, logFileWriter);
					accessoryLinkNode.setReverseAccessoryLinkNode(
						reverseAccessoryLinkNode);
					// Removing the map entry does not disturb the loop, because the iterator walks
					// the list already fetched. Both the parent's bucket and the bucket keyed by
					// this accessory link's UUID are dropped, so the reverse links are not
					// reported as orphans below.
					accessoryLinkHash.remove(childRepLinkrel.getUuid());
					accessoryLinkHash.remove(accessoryLinkrel.getUuid());
				}
			}
		}
		// Whatever accessory links remain found no parent node on the chain and are skipped with a
		// warning.
		if (accessoryLinkHash.size() !=  0)
		{
			Iterator<ArrayList<BpubCmRepLinkrel>> iter =
				accessoryLinkHash.values().iterator();
			while (iter.hasNext())
			{
				ArrayList<BpubCmRepLinkrel> linkrelList = iter.next();
				if (linkrelList != null)
				{
					Iterator<BpubCmRepLinkrel> linkIter = linkrelList.iterator();
					while(linkIter.hasNext())
					{
						BpubCmRepLinkrel linkrel = linkIter.next();
						this.writeLog(logFileWriter, "Warning: Accessory Link '" +
								linkrel.getShortName() + "' does not have parent " +
								"repository.  This link is not used. ");
					}
				}
			}			
		}
    }


    /**
     * Set repository link relationship info object.
     * The method is recursive.  It checks the accessory and extended links
     * of the node and constructs a repository link relationship info object
     * for those that do not have one yet, then handles the parent nodes.
     */
    public void setRepLinkrelInfoObj(PubRepLinkrelNode pubRepLinkrelNode,
    		            PubSpecObj pubSpecObj, 
    					BpubContext pubContext,
    					HashMap<Long, ArrayList<BsavedSet>> savedSetHash,
    					HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash,
    					boolean addNodeToParent,
    					Bsession bsession, PrintWriter logFileWriter)
    	throws Exception
    {
    	// The recursion stops at a null node or a node without a link relationship. Parent
    	// recursion otherwise ends only at nodes without parents.
    	if (pubRepLinkrelNode == null ||
    		pubRepLinkrelNode.getPubCmRepLinkrel() == null)
    		return;
    	
    	PubRepLinkrelInfoObj repLinkrelInfoObj;
    	BpubCmRepLinkrel linkRel = pubRepLinkrelNode.getPubCmRepLinkrel();
    	
    	// put this link into the map
	    repLinkrelInfoObj = new PubRepLinkrelInfoObj();
		repLinkrelInfoObj.setLinkrelNode(pubRepLinkrelNode);
		// Entries are keyed by short name, so a later node with the same short name replaces the
		// earlier entry.
		if (repLinkRelInfoHash != null)
			repLinkRelInfoHash.put(linkRel.getShortName(), repLinkrelInfoObj);
		
		//set saved set
		// links with subtype code "2" do not get a saved set
		if (savedSetHash != null &&  
			(linkRel.getBlinkRelationship() == null ||
			!String.valueOf("2").equals(linkRel.getBlinkRelationship().getSubTypeCode())))
		{
			// Saved sets are looked up by the linked master repository id. A repository without an
			// entry gets a null list.
			pubRepLinkrelNode.setSavedSetList(
				savedSetHash.get(pubRepLinkrelNode.getLinkedRepo().
				getMasterRepository().getRepositoryId()));
		}
		
		setSpecialAttrInRepLinkrelInfoObj(repLinkrelInfoObj, pubContext, bsession);
		
		// set text config list
		if (pubSpecObj !=  null && pubSpecObj.getTextSearchConfigListHash() !=  null)
		{
			pubRepLinkrelNode.setTextSearchConfigList(pubSpecObj.getTextSearchConfigListHash().get(pubRepLinkrelNode.getLinkedRepo().getMasterRepository().getRepositoryId()));
		}
		
		
		// the remaining steps are skipped for these publish types
		if (pubContext.getTypeCode() != null && (pubContext.getTypeCode().intValue() == 1
									|| pubContext.getTypeCode().intValue() == 23 ||
									pubContext.getTypeCode().intValue() == 11 ||
									pubContext.getTypeCode().intValue() == 12 ||
									pubContext.getTypeCode().intValue() == 13 ||
									pubContext.getTypeCode().intValue() == 22))
			return;
		
		// set the match link info if it is dynamic split
		if (linkRel.getSplitFileInd() != null &&
			linkRel.getSplitFileInd().intValue() == 1 &&
			linkRel.getDynAssocId() != null)
		{
			// for split file, need to know control attribute
			BformatAttr ctrlAttr = this.getControlFmtAttr(repLinkrelInfoObj,
					linkRel.getDynAssocId(), bsession);
			pubRepLinkrelNode.setDynControlAttr(ctrlAttr);
			BdynAssoc dynAssoc = null;
			// The control attribute's association is replaced by the one loaded through the
			// facade. If either the attribute or the loaded association is missing, only a log
			// line is written.
			if (ctrlAttr != null)
				dynAssoc = pf_.getDynAssocOnly(ctrlAttr.getBdynAssoc().getDynAssocId(), bsession);
			if (dynAssoc != null && ctrlAttr != null)
			{
				ctrlAttr.setBdynAssoc(dynAssoc);
				this.writeLog(logFileWriter, "Split file on dynamic attribute '" +
					ctrlAttr.getName() + "' in '" + linkRel.getShortName() +
					"', dynamic association '" + dynAssoc.getName() + "'");
			}
			else if (ctrlAttr == null)
			{
				this.writeLog(logFileWriter, "No dynamic control attribute to " +
					"split on.");
			}
			else
			{
				this.writeLog(logFileWriter, "No dynamic association to " +
					"split on.");
			}
		}
		
		// lets't check accessory children first if it has
    	if (pubRepLinkrelNode.getAccessoryLinkNodeList() !=  null &&
    		pubRepLinkrelNode.getAccessoryLinkNodeList().size() != 0)
    	{
    		Iterator<PubRepLinkrelNode> iter =
    			pubRepLinkrelNode.getAccessoryLinkNodeList().iterator();
    		while(iter.hasNext())
    		{
    			// Accessory nodes without a link relationship are skipped. Existing info entries
    			// are reused and re-pointed at the accessory node.
    			PubRepLinkrelNode accLinkNode = iter.next();
    			linkRel = accLinkNode.getPubCmRepLinkrel();
    			if (linkRel == null)
    				continue;
        		PubRepLinkrelInfoObj linkInfoObj = repLinkRelInfoHash.get(linkRel.getShortName());
        		if (linkInfoObj == null)
        		{
        			linkInfoObj = new PubRepLinkrelInfoObj();
        			repLinkRelInfoHash.put(linkRel.getShortName(), linkInfoObj);
        		}
        		linkInfoObj.setLinkrelNode(accLinkNode);
        		setSpecialAttrInRepLinkrelInfoObj(repLinkrelInfoObj, pubContext, bsession);
    		}
    	}
    	
    	// check extended link
    	if (pubRepLinkrelNode.getExtenedLinkNodeList() !=  null)
    	{
    		Iterator<PubRepLinkrelNode> iter =
    			pubRepLinkrelNode.getExtenedLinkNodeList().iterator();
    		while(iter.hasNext())
    		{
    			// Extended nodes get their own info entry and saved sets. Unlike the main node,
    			// they are not filtered by relationship subtype.
    			PubRepLinkrelNode extNode = iter.next();
    			linkRel = extNode.getPubCmRepLinkrel();
	    		PubRepLinkrelInfoObj linkInfoObj = repLinkRelInfoHash.get(linkRel.getShortName());
	    		if (linkInfoObj == null)
	    		{
	    			linkInfoObj = new PubRepLinkrelInfoObj();
	    			repLinkRelInfoHash.put(linkRel.getShortName(), linkInfoObj);
	    		}
	    		linkInfoObj.setLinkrelNode(extNode);
	    		if (savedSetHash != null)
					extNode.setSavedSetList(savedSetHash.get(extNode.getLinkedRepo().
						getMasterRepository().getRepositoryId()));
	    		this.setExtendedAttrInRepLinkrelInfoObj(linkInfoObj);
    		}
    	}
    	
    	// either process each parent node fully or only set the parent info objects
    	if(addNodeToParent)
    	{
			// setting the node at each level
    		if (pubRepLinkrelNode.getParentLinkNodeList() != null)
    		{
    			Iterator<PubRepLinkrelNode> iter = pubRepLinkrelNode.getParentLinkNodeList().iterator();
    			while(iter.hasNext())
    			{
    				PubRepLinkrelNode parentNode = iter.next();
    				this.setRepLinkrelInfoObj(parentNode, pubSpecObj,
    						pubContext, savedSetHash, repLinkRelInfoHash, 
    						addNodeToParent, bsession, logFileWriter);
    			}
    		}
    	}
    	else
    	{
    		setParentRepLinkrelInfoObj(pubRepLinkrelNode, pubSpecObj, pubContext, savedSetHash, repLinkRelInfoHash, bsession);
    	}
    }
    
    /**
     * Registers or refreshes an info entry by short name for every ancestor, recursing upward.
     * When an ancestor has a linked master repository, it also sets saved sets (skipping subtype
     * "2"), special attributes and the text search config. It does no accessory, extended or
     * split-file handling.
     */
    private void setParentRepLinkrelInfoObj(PubRepLinkrelNode pubRepLinkrelNode,
    		PubSpecObj pubSpecObj, BpubContext pubContext,
    		HashMap<Long, ArrayList<BsavedSet>> savedSetHash,
    		HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash,
    		Bsession bsession)
    		throws Exception
    {
        // checks the parent
    	List<PubRepLinkrelNode> parentLinkrelList = pubRepLinkrelNode.getParentLinkNodeList();
		if (parentLinkrelList != null)
		{
			Iterator<PubRepLinkrelNode> iter = parentLinkrelList.iterator();
			while(iter.hasNext())
			{
				PubRepLinkrelNode parentLinkrelNode = iter.next();
				BpubCmRepLinkrel linkRel = parentLinkrelNode.getPubCmRepLinkrel();
        		PubRepLinkrelInfoObj linkInfoObj = repLinkRelInfoHash.get(linkRel.getShortName());
        		if (linkInfoObj == null)
        		{
        			linkInfoObj = new PubRepLinkrelInfoObj();
        			repLinkRelInfoHash.put(linkRel.getShortName(), linkInfoObj);
        		}
        		linkInfoObj.setLinkrelNode(parentLinkrelNode);
        		
        		Long parentRepoId = null;
				if(parentLinkrelNode.getLinkedRepo() != null && parentLinkrelNode.getLinkedRepo().getMasterRepository() != null)
					parentRepoId = parentLinkrelNode.getLinkedRepo().getMasterRepository().getRepositoryId();
        		
        		// A parent without a linked master repository still gets an info entry, and its
        		// own parents are still visited.
        		if (parentRepoId != null){
        			//set saved set
		    		if (savedSetHash != null &&
		    				(linkRel.getBlinkRelationship() == null ||
		    				!String.valueOf("2").equals(linkRel.getBlinkRelationship().getSubTypeCode())))
		    		{
		    			parentLinkrelNode.setSavedSetList(savedSetHash.get(parentRepoId));
		    		}	
			    		
		    		setSpecialAttrInRepLinkrelInfoObj(linkInfoObj, pubContext, bsession);
		    		
		    		// set text config list
		    		if (pubSpecObj !=  null && pubSpecObj.getTextSearchConfigListHash() !=  null)
		    		{
		    			
		    			parentLinkrelNode.setTextSearchConfigList(
		    					pubSpecObj.getTextSearchConfigListHash().get(parentRepoId));
		    		}
        		}
        		
				this.setParentRepLinkrelInfoObj(parentLinkrelNode, pubSpecObj,
						pubContext, savedSetHash, repLinkRelInfoHash, bsession);
			}
		}
    }

    /**
     * Get the control attribute of the dynamic association
     */
    private BformatAttr getControlFmtAttr(PubRepLinkrelInfoObj linkInfoObj,
    		Long dynAssocId, Bsession bsession)
    	throws Exception
    {
    	BformatAttr controlAttr = null;
    	// A missing info object, association id, linked repository or mapping list yields null
    	// rather than an error.
    	if (linkInfoObj == null || dynAssocId == null)
    		return null;
    	MasterRepositoryObject masterRepositoryObj =
    		linkInfoObj.getLinkrelNode().getLinkedRepo();
    	if (masterRepositoryObj == null ||
    		masterRepositoryObj.getRepositoryFmtAttrMappingList() == null)
    		return null;

    	Iterator<BrepositoryFmtAttrMapping> iter =
    		masterRepositoryObj.getRepositoryFmtAttrMappingList().iterator();
    	while(iter.hasNext())
    	{
    		BrepositoryFmtAttrMapping mapping = iter.next();
    		BformatAttr battr = mapping.getBformatAttr();
    		// Mapped attributes without a dynamic association id cannot be control attributes.
    		if (battr.getBdynAssoc() == null ||
    			battr.getBdynAssoc().getDynAssocId() == null)
    		{
    			continue;
    		}
    		if (battr.getBdynAssoc().getDynAssocId().intValue() ==
    			dynAssocId.intValue())
    		{
    			// Exactly one mapped attribute may carry the given dynamic association. A second
    			// match throws, and no match returns null.
    			if (controlAttr == null)
    			{
    				controlAttr = battr;
    			}
    			else
    			{
    				// the dynamic association has been used more than once
    				throw new Exception("CodeSet '" + controlAttr.getName() +
    				"' is used by more than one dyncamic control attributes.");
    			}
    			// do not break, let's check if it is used by other control
    			// attributes
    		}
    	}
    	return controlAttr;
    }


}
