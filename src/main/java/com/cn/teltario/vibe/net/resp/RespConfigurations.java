/*
 * Typed Aggregate of VariableItem entries that also carries a total count, which is kept apart
 * from the list size.
 */
package com.cn.teltario.vibe.net.resp;

import com.cn.teltario.vibe.net.data.VariableItem;
import com.cn.teltario.vibe.net.pubclass.Aggregate;

import java.util.ArrayList;
import java.util.List;

public final class RespConfigurations extends Aggregate {
    private int total;
    
    /**
     * Resets total along with the items, which setItemList does not do.
     */
    @Override
    public void clear() {
        super.clear();
        total = 0;
    }
    
    @Override
    public VariableItem getItemAt(final int index) {
        return (VariableItem)super.getItemAt(index);
    }
    
    public int getTotal() {
        return total;
    }
    
    public void setTotal(final int total) {
        this.total = total;
    }    
    
    @SuppressWarnings("unchecked")
    @Override
    public List<VariableItem> getItemList() {
        return (List<VariableItem>)list;
    }
    
    /**
     * Calls super.clear rather than clear, so a total set earlier survives when the list is
     * replaced; the list is copied, and null stores nothing after the clear.
     */
    public void setItemList(final List<VariableItem> list) {
        super.clear();
        
        if(list != null) {
            this.list = new ArrayList<VariableItem>(list);
        }
    }
}
