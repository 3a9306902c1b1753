/*
 * Pairs an item id with an item history id, both null until set by the two-argument constructor or
 * the setters. Nothing checks or links the two values.
 */
package com.mitevan.epim.shared.model.extensions;

public class CustomItemId
{
	private Long itemId = null;
	private Long itemHistoryId = null;
	
	public CustomItemId()
	{}

	public CustomItemId(Long inItemId, Long inItemHistoryId)
	{
		itemId = inItemId;
		itemHistoryId = inItemHistoryId;
	}
	
	public void setItemId( Long inItemId )
	{
		itemId  = inItemId;
	}
	
	public Long getItemId( )
	{
		return itemId;
	}
	
	public void setItemHistoryId( Long inItemHistoryId )
	{
		itemHistoryId = inItemHistoryId;
	}
	
	public Long getItemHistoryId()
	{
		return itemHistoryId;
	}
}
