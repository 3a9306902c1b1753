/*
 * Forms a tree of nodes, each mapping Long keys to strings in pkHash; itemHash starts as null and,
 * once set, maps names to child nodes.
 */
package com.mitevan.epim.shared.catalog;

import java.util.HashMap;

public class ItemFromEnableFile {

	HashMap<Long,String> pkHash = new HashMap<Long,String>();
	HashMap<String,ItemFromEnableFile> itemHash = null;

	public HashMap<Long, String> getPkHash() {
		return pkHash;
	}
	public void setPkHash(HashMap<Long, String> pkHash) {
		this.pkHash = pkHash;
	}
	public HashMap<String, ItemFromEnableFile> getItemHash() {
		return itemHash;
	}
	public void setItemHash(HashMap<String, ItemFromEnableFile> itemHash) {
		this.itemHash = itemHash;
	}
}
