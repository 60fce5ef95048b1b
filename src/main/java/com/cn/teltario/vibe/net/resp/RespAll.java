/*
 * Typed view of an Aggregate whose items are ItemAll objects; it casts on read and copies the list
 * on write.
 */
package com.cn.teltario.vibe.net.resp;

import com.cn.teltario.vibe.net.data.ItemAll;
import com.cn.teltario.vibe.net.pubclass.Aggregate;

import java.util.ArrayList;
import java.util.List;

public final class RespAll extends Aggregate 
{
	@Override
	public ItemAll getItemAt(int index) {
		return (ItemAll)super.getItemAt(index); 
	}
	@SuppressWarnings("unchecked")
	@Override
	public List<ItemAll> getItemList() 
	{ 
		return (List<ItemAll>)list; 
	}
	/**
	 * Clears first and then stores a copy, so later changes to the caller's list do not reach this
	 * response; a null argument stores nothing after the clear.
	 */
	public void setItemList(List<ItemAll> list) 
	{ 
		super.clear(); 
		
		if(list != null) 
		{ 
			this.list = new ArrayList<ItemAll>(list); 
		} 
     } 
}
