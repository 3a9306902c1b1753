/*
 * Pairs a text search configuration with a user preference. Both are set only through the
 * two-argument constructor and read through getters; the no-argument constructor leaves both null.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPreference;

public class CustomTextSearchSortObject 
{
	private BtextSearchConfig textSearchConfig = null;
	private BuserPreference userPref = null;

	public CustomTextSearchSortObject() {}

	public CustomTextSearchSortObject(BtextSearchConfig textSearchConfig, BuserPreference userPref)
	{
		this.textSearchConfig = textSearchConfig;
		this.userPref = userPref;
	}

	public BtextSearchConfig getTextSearchConfig()
	{
		return textSearchConfig;
	}

	public BuserPreference getUserPref()
	{
		return userPref;
	}
}
