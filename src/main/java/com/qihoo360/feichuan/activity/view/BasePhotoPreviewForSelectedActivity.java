/*
 * Shows the images of one album full screen in a swipeable pager, starting at the page given by
 * the "position" extra. The list is looked up by the "album" extra in DataCenter's
 * allImageListMap. Each page change updates current and then refreshes the counter, the title and
 * the check mark from that page's ImageInfo. The check button writes ImageInfo.selected on the
 * objects in that list. Tapping an image slides the top bar up or back down.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.business.media.model.ImageInfo;
import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.feichuan.util.AnimationUtil;

import java.util.ArrayList;
import java.util.List;

public class BasePhotoPreviewForSelectedActivity extends Activity implements
		ViewPager.OnPageChangeListener, View.OnClickListener {

	/**
	 * Replaced in onCreate by the list stored for the album; it can become null, so getCount and
	 * updatePercent both guard against null.
	 */
	protected List<ImageInfo> photos = new ArrayList<>();


	/**
	 * Index of the page on screen; onPageSelected keeps it in step with the pager, and the check
	 * button reads it.
	 */
	protected int current;


	private RelativeLayout layoutTop; 
	


	private ViewPager mViewPager;

	/**
	 * True while the top bar is slid up; each image tap flips it.
	 */
	protected boolean isUp; 

	private	RelativeLayout btnBack;
	private	TextView tvPercent; 
	private ImageView imageCheck; 
	private TextView title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_photopreview_forselected);

		layoutTop =  (RelativeLayout) findViewById(R.id.layout_top_app_forselected);

		btnBack =   (RelativeLayout) findViewById(R.id.btn_back_app_forselected);
		tvPercent = (TextView)findViewById(R.id.tv_percent_app_forselected);

		mViewPager =(ViewPager) findViewById(R.id.vp_base_app_forselected);

		imageCheck = (ImageView)findViewById(R.id.detail_image_check_forselected);
		imageCheck.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		mViewPager.setOnPageChangeListener(this);
		title = (TextView) findViewById(R.id.photo_s_title);
		overridePendingTransition(R.anim.activity_alpha_action_in, 0);

		// If the intent has no extras, the exception is caught, current stays 0 and album stays
		// null.
		String album = null;
		try {
			current =getIntent().getExtras().getInt("position", 0);
			album = getIntent().getExtras().getString("album","");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			photos = DataCenter.getInstance().allImageListMap.get(album);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs before bindData, so the header already shows the starting page.
		updatePercent();
		bindData();

	}

	protected void bindData() {

		mViewPager.setAdapter(mPagerAdapter);
		// Called after setAdapter so the adapter's page count already covers current.
		mViewPager.setCurrentItem(current);

	}

	private PagerAdapter mPagerAdapter = new PagerAdapter() {

		@Override
		public int getCount() {
			return photos==null ? 0 : photos.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			// Each page gets a new PhotoPreview, and that view is also the key object returned, so
			// isViewFromObject can compare by identity.
			PhotoPreview photoPreview = new PhotoPreview(getApplicationContext());
			((ViewPager) container).addView(photoPreview);
			try {
				photoPreview.loadImage("file://"+photos.get(position).filePath);
				photoPreview.setOnClickListener(photoItemClickListener);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return photoPreview;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {

			return view == object;
		}
	};

	private View.OnClickListener photoItemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!isUp) {
				new AnimationUtil(getApplicationContext(),
						R.anim.translate_up).setInterpolator(
								new LinearInterpolator()).setFillAfter(true)
								.startAnimation(layoutTop);
				isUp =  true;
			} else {
				new AnimationUtil(getApplicationContext(),
						R.anim.translate_down_current).setInterpolator(
								new LinearInterpolator()).setFillAfter(true)
								.startAnimation(layoutTop);
				isUp = false;
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.btn_back_app_forselected) {
			finish();
		}else if(v.getId()==R.id.detail_image_check_forselected){
			try {
				ImageInfo imageInfo=photos.get(current);
				// The model takes the inverse of the view's old state, and then the view is
				// flipped, so both end up equal.
				imageInfo.selected=!v.isSelected();
				v.setSelected(!v.isSelected());
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int index, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int index) {
		current = index;
		updatePercent();
	}

	protected void updatePercent() {
		if (null != photos && photos.size() > 0) {
			try {

				// Shows a 1-based counter, e.g. current 2 in a list of 10 gives "3/10".
				tvPercent.setText((current+1)+"/"
						+photos.size());
				ImageInfo imageInfo=photos.get(current);
				title.setText(imageInfo.fileName);

				imageCheck.setSelected(imageInfo.selected);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


}
