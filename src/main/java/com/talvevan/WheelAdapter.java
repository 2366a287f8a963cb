/*
 * Declares what a wheel's data source supplies: an item count, each item's text and a maximum
 * length.
 */
package com.talvevan;


public interface WheelAdapter {

    int getMaximumLength();
    
    public int getItemsCount();
    
    public String getItem(int index);
    
}
