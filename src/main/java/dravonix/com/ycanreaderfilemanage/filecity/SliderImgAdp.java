package dravonix.com.ycanreaderfilemanage.filecity;

import android.widget.ImageView;

import java.util.List;

import dravonix.com.ycanreaderfilemanage.fileshlef.importfile.ViewPagerAdapter;

/**
 * The banner pager: one page per banner image, the same ImageView instances the page fills later.
 */
public class SliderImgAdp extends ViewPagerAdapter {

	public SliderImgAdp(List<ImageView> bannerImages) {
		super(bannerImages);
	}
}
