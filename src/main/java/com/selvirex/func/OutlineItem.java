/*
 * Holds one entry of a tree: its id, parent id, level, parent and child flags, title, page number
 * and an expand state that starts at 0. Because the class is Serializable, any field added must
 * also be serializable.
 */
package com.selvirex.func;

import java.io.Serializable;

public class OutlineItem implements Serializable {
	private int mitemId;
	private int mparent;
	private int mlevel;
	private boolean mhasParent;
	private boolean mhasChild;
	private String mtitle;
	private int mExpand;
	private int mPageNum;
	
	public OutlineItem(int itemid, int parent, int level, boolean hasParent, boolean hasChild, int nPage, String title)  
    {  
		mitemId = itemid;
		mparent = parent;
		mlevel = level;
		mhasParent = hasParent;
		mhasChild = hasChild;
    	mtitle = title;
        mExpand = 0;
        mPageNum = nPage;
    }
	
	public int getItemId() {
		return mitemId;
	}
	public int getParent() {
		return mparent;
	}
	public int getLevel() {
		return mlevel;
	}
	/**
	 * The flags are returned as 1 or 0 rather than as booleans.
	 */
	public int hasParent() {
		return mhasParent?1:0;
	}
	public int hasChild() {
		return mhasChild?1:0;
	}
	public String getTitle() {
		return mtitle;
	}
	public int isExpand() {
		return mExpand;
	}
	/**
	 * Stores the new state and returns it.
	 */
	public int setExpand(int expand) {
		mExpand = expand;
		return mExpand;
	}
	public int getPageNum() {
		return mPageNum;
	}
}
