/*
 * Receives merges and moves of items between positions, plus the end of a long press.
 */
package dravonix.com.ycanreaderfilemanage.globalinterface;

/**
 * 回调接口，所有实现此接口的类都需要实现其中的回调函数
 */
public interface ICallBack
{
    public void onItemMerge(int fromPosition, int toPosition);
    public void onItemChange(int startPosition, int endPosition);
	public void onItemLongClickUp();
}
