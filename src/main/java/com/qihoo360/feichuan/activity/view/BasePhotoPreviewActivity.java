/*
 * Shows a copy of the history images in a ViewPager, one PhotoPreview per page, loading each from
 * its sent or saved path depending on the record's type. onCreate copies the list and clamps the
 * start position before the adapter is attached. The page-change callback then keeps current and
 * the title bar in step. isUp tracks whether the top bar has slid away, so each tap plays the
 * opposite animation.
 */
package com.qihoo360.feichuan.activity.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.feichuan.model.History_FileInfo;
import com.qihoo360.feichuan.util.AnimationUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen pager over the received (or sent) images that the caller put into
 * DataCenter.fileInfos, opened at extra int "position". Tapping an image hides or shows the top bar.
 */
public class BasePhotoPreviewActivity extends Activity implements ViewPager.OnPageChangeListener {

	private List<History_FileInfo> photos;
	private int current;
	private boolean isUp;
	private View layoutTop;
	private TextView title;
	private TextView tvPercent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_photopreview);
		layoutTop = findViewById(R.id.photopreview_top);
		title = (TextView) findViewById(R.id.photopreview_title);
		tvPercent = (TextView) findViewById(R.id.photopreview_percent);
		findViewById(R.id.photopreview_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// A copy, so the pages stay as they are if another screen refills the shared list.
		photos = new ArrayList<History_FileInfo>(DataCenter.getInstance().fileInfos);
		// Clamps into [0, size-1]: with 5 photos, position 9 gives 4 and -2 gives 0; an empty list
		// gives max(0, min(p, -1)) = 0, which update() then ignores.
		current = Math.max(0, Math.min(getIntent().getIntExtra("position", 0), photos.size() - 1));
		ViewPager pager = (ViewPager) findViewById(R.id.photopreview_pager);
		pager.setAdapter(adapter);
		pager.setCurrentItem(current);
		// The listener is added after setCurrentItem, so the opening page's title comes from the
		// explicit update() call below.
		pager.addOnPageChangeListener(this);
		update();
	}

	private static String pathOf(History_FileInfo info) {
		// Sent records show their sendPath, all others their savePath.
		return "send".equals(info.type) ? info.sendPath : info.savePath;
	}

	/**
	 * Built with the activity, but only queried after setAdapter in onCreate, by which point
	 * photos is set.
	 */
	private final PagerAdapter adapter = new PagerAdapter() {
		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			PhotoPreview preview = new PhotoPreview(BasePhotoPreviewActivity.this);
			container.addView(preview);
			preview.loadImage("file://" + pathOf(photos.get(position)));
			preview.setOnClickListener(toggleTop);
			return preview;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page the pager drops, so only pages near the current one stay in the
			// container.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is the view itself, as instantiateItem returns it.
			return view == object;
		}
	};

	private final View.OnClickListener toggleTop = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// isUp true plays the slide-down animation and false the slide-up one; fill-after
			// keeps the bar where the animation ends.
			new AnimationUtil(BasePhotoPreviewActivity.this, isUp ? R.anim.translate_down_current : R.anim.translate_up)
					.setInterpolator(new LinearInterpolator()).setFillAfter(true).startAnimation(layoutTop);
			isUp = !isUp;
		}
	};

	/** Title and "n/total" of the page on screen. */
	private void update() {
		// With no photos there is no page to describe, and get(current) would throw.
		if (photos.isEmpty()) {
			return;
		}
		title.setText(photos.get(current).fileName);
		// current is zero-based, so the third of 7 pages reads 3/7.
		tvPercent.setText((current + 1) + "/" + photos.size());
	}

	@Override
	public void onPageSelected(int position) {
		current = position;
		update();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
