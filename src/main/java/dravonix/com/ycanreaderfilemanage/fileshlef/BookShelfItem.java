/*
 * Holds one bookshelf entry's parent id, id, name, type, check value, cover string and order as
 * public fields with matching getters and setters, and can be serialized.
 */
package dravonix.com.ycanreaderfilemanage.fileshlef;

import java.io.Serializable;

//这个是作为书架中的对象的实体类，它可以是book，floder
public class BookShelfItem implements Serializable{

	/**
	 * Keeping this value fixed lets objects serialized earlier still be read back.
	 */
	private static final long serialVersionUID = -6465237897027410019L;
	public Integer parentId;
	public Integer itemId;
	public String  itemname;
	public Integer itemtype;
	public Integer itemCheck;
	public String  itemcover;
	/**
	 * Unlike the boxed fields above, this primitive starts at 0.
	 */
	public int     itemOrder;
	
	/**
	 * The Integer fields stay null here, so int getters such as getParentId throw
	 * NullPointerException until set.
	 */
	public BookShelfItem() {
	}
	public BookShelfItem(int parentid,int itemid,String name,int type,int check,String cover,int order) {
		parentId = parentid;
		itemId = itemid;
		itemname = name;
		itemtype = type;
		itemCheck = check;
		itemcover = cover;
		itemOrder = order;
	}
	public int getParentId() {
		return parentId;
	}
	public int getItemId() {
		return itemId;
	}
	public String getItemName() {
		return itemname;
	}
	public int getItemType() {
		return itemtype;
	}
	public int getItemOrder(){
		return itemOrder;
	}
	public String getItemCover() {
		return itemcover;
	}
	public int getItemCheck() {
		return itemCheck;
	}
	public void setParentId(int id) {
		parentId = id;
	}
	public void setItemId(int id) {
		itemId = id;
	}
	public void setItemName(String name) {
		itemname = name;
	}
	public void setItemType(int type) {
		itemtype = type;
	}
	public void setItemCheck(Integer check) {
		itemCheck = check;
	}
	public void setItemCover(String cover) {
		itemcover = cover;
	}
	/**
	 * A null argument throws NullPointerException when unboxed into the int field.
	 */
	public void setItemOrder(Integer order){
		itemOrder = order;
	}
}
