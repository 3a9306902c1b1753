/*
 * Caches, for one export template (a BpubContext), a root PubRepLinkrelNode and a map of
 * PubRepLinkrelInfoObj by string key, held separately for each userRepoTypeInd, together with a
 * linked ImportTemplateCacheObject. Both per-key setters create the outer map and the key's entry
 * on demand, so either may be called first. The getters return null until the outer map exists and
 * the key has an entry.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.catalog.PubRepLinkrelInfoObj;
import com.mitevan.epim.shared.catalog.PubRepLinkrelNode;
import com.mitevan.epim.shared.model.BpubContext;

import java.util.HashMap;

public class ExportTemplateCacheObject {
	/**
	 * Pairs the two cached values for one userRepoTypeInd; its map starts empty, so a key created
	 * only through setRootNode yields an empty map, not null, from getLinkRelInfoHash.
	 */
	private class NodeInfo
	{
		private PubRepLinkrelNode rootNode = null;
		private HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = new HashMap<String, PubRepLinkrelInfoObj>();
		
		/**
		 * @return the rootNode
		 */
		public PubRepLinkrelNode getRootNode() {
			return rootNode;
		}
		/**
		 * @param rootNode the rootNode to set
		 */
		public void setRootNode(PubRepLinkrelNode rootNode) {
			this.rootNode = rootNode;
		}
		/**
		 * @return the repLinkRelInfoHash
		 */
		public HashMap<String, PubRepLinkrelInfoObj> getRepLinkRelInfoHash() {
			return repLinkRelInfoHash;
		}
		/**
		 * @param repLinkRelInfoHash the repLinkRelInfoHash to set
		 */
		public void setRepLinkRelInfoHash(
				HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash) {
			this.repLinkRelInfoHash = repLinkRelInfoHash;
		}
	}
	
	private BpubContext template = null;
	/**
	 * Null until the first per-key setter runs; looked up by Long equality, so any Long with the
	 * same value finds the entry.
	 */
	private HashMap<Long, NodeInfo> nodeInfoHash = null;
	
	private ImportTemplateCacheObject importTemplateObj = null;
	
	public PubRepLinkrelNode getRootNode(Long userRepoTypeInd)
	{
		if (nodeInfoHash != null)
		{
			NodeInfo nodeInfo = nodeInfoHash.get(userRepoTypeInd);
			if (nodeInfo != null)
				return nodeInfo.getRootNode();
		}
		return null;
	}
	
	public void setRootNode(Long userRepoTypeInd, PubRepLinkrelNode obj)
	{
		if (nodeInfoHash == null)
			nodeInfoHash = new HashMap<Long, ExportTemplateCacheObject.NodeInfo>();
		NodeInfo nodeInfo = nodeInfoHash.get(userRepoTypeInd);
		if (nodeInfo == null)
		{
			nodeInfo = new NodeInfo();
			nodeInfoHash.put(userRepoTypeInd, nodeInfo);
		}
		nodeInfo.setRootNode(obj);
	}
	
	public HashMap<String, PubRepLinkrelInfoObj> getLinkRelInfoHash(Long userRepoTypeInd)
	{
		if (nodeInfoHash != null)
		{
			NodeInfo nodeInfo = nodeInfoHash.get(userRepoTypeInd);
			if (nodeInfo != null)
				return nodeInfo.getRepLinkRelInfoHash();
		}
		return null;
	}
	
	/**
	 * Replaces only the map of this key and keeps any root node already set for it; the map passed
	 * in is stored by reference, so later changes by the caller show through.
	 */
	public void setLinkRelInfoHash(Long userRepoTypeInd, HashMap<String, PubRepLinkrelInfoObj> obj)
	{
		if (nodeInfoHash == null)
			nodeInfoHash = new HashMap<Long, ExportTemplateCacheObject.NodeInfo>();
		NodeInfo nodeInfo = nodeInfoHash.get(userRepoTypeInd);
		if (nodeInfo == null)
		{
			nodeInfo = new NodeInfo();
			nodeInfoHash.put(userRepoTypeInd, nodeInfo);
		}
		nodeInfo.setRepLinkRelInfoHash(obj);
	}
	
	public BpubContext getTemplate() {
		return template;
	}
	public void setTemplate(BpubContext template) {
		this.template = template;
	}

	public ImportTemplateCacheObject getImportTemplateObj() {
		return importTemplateObj;
	}

	public void setImportTemplateObj(ImportTemplateCacheObject importTemplateObj) {
		this.importTemplateObj = importTemplateObj;
	}
	
}
