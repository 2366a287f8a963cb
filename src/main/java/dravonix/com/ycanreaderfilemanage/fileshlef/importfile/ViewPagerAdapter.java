package dravonix.com.ycanreaderfilemanage.fileshlef.importfile;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager over a fixed list of views: page i is the list's view i, added to the pager when needed and
 * removed when it leaves.
 */
public class ViewPagerAdapter extends PagerAdapter {
	private List<? extends View> mViewList;

	public ViewPagerAdapter(List<? extends View> viewList) {
		mViewList = viewList;
	}

	@Override
	public int getCount() {
		return mViewList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mViewList.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
