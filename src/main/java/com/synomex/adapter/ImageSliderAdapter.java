/*
 * Pages a ViewPager through a JSONArray of image entries, one zoomable page per entry.
 * instantiateItem inflates the page layout and reads the entry's fields. It then either decodes
 * inline base64 imageData at once or hands a file or remote path to Picasso, adds the page to the
 * pager and returns it as the page key. isViewFromObject and destroyItem cast that key to
 * FrameLayout, so the layout's root must be one.
 */
package com.synomex.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alphabiov3.R;
import com.synomex.utils.AppUtils;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import com.synomex.utils.BitmapUtils;

public class ImageSliderAdapter extends PagerAdapter {


	private Context context;
	private JSONArray items;
	private LayoutInflater inflater;


	public ImageSliderAdapter(Context context, JSONArray items) {

		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {

		// With no array there are no pages.
		if(items !=null)
			return items.length();
		else
			return 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page view itself serves as the key returned by instantiateItem.
		return view == ((FrameLayout) object);
	}

	/**
	 * The wheel is hidden at once because decoding here is synchronous. Zoom, pan and double tap
	 * are enabled and the bitmap is fitted to the screen.
	 */
	private void showEncodedImage(View view, String imageData)
	{
		ImageViewTouch imgDisplay = (ImageViewTouch) view.findViewById(R.id.imagePreview);
		ProgressWheel progressWheel = (ProgressWheel) view.findViewById(R.id.loading_wheel);
		progressWheel.setVisibility(View.GONE);
		imgDisplay.setDoubleTapEnabled(true);
		imgDisplay.setScaleEnabled(true);
		imgDisplay.setScrollEnabled(true);
		imgDisplay.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		imgDisplay.setImageBitmap(BitmapUtils.decodeBase64(imageData));
	}

	/**
	 * isLocal picks Picasso's File overload for paths on the device and its string overload for
	 * remote locations. fit().centerInside() scales the image to the view's bounds and keeps its
	 * aspect ratio.
	 */
	private void loadImage(View view, final String path, boolean isLocal)
	{
		ImageViewTouch imgDisplay = (ImageViewTouch) view.findViewById(R.id.imagePreview);
		final ProgressWheel progressWheel = (ProgressWheel) view.findViewById(R.id.loading_wheel);

		imgDisplay.setDoubleTapEnabled(true);
		imgDisplay.setScaleEnabled(true);
		imgDisplay.setScrollEnabled(true);
		imgDisplay.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

		// Local paths are passed as a File and others as a string. The wheel stays visible until
		// one of the two callbacks runs, and both hide it.
		if ( isLocal ){
			progressWheel.setVisibility(View.VISIBLE);
			Picasso.with(context)
					.load(new File(path))
					.fit().centerInside().into(imgDisplay, new Callback() {
				@Override
				public void onSuccess() {
					// hide
					progressWheel.setVisibility(View.GONE);

				}

				@Override
				public void onError() {

					progressWheel.setVisibility(View.GONE);
				}
			});
		}
		else{
			progressWheel.setVisibility(View.VISIBLE);
			Picasso.with(context)
					.load(path)
					.fit().centerInside().into(imgDisplay, new Callback() {
				@Override
				public void onSuccess() {
					// hide
					progressWheel.setVisibility(View.GONE);

				}

				@Override
				public void onError() {

					progressWheel.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = null;
		try {

			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.image_slider_item_layout, container, false);

			// Source order is imageData, then s3FilePath, then a local file. For example, with
			// imageData and s3FilePath empty and fileName "a.jpg", the path becomes the app
			// directory plus the separator plus "a.jpg", loaded with isLocal true.
			JSONObject item = items.getJSONObject(position);
			final String s3FilePath = AppUtils.getJsonString(item,"s3FilePath");
			final String fileName = AppUtils.getJsonString(item, "fileName");
			final String imageData = AppUtils.getJsonString(item, "imageData");
			if ( !TextUtils.isEmpty (imageData)){
				showEncodedImage(view, imageData);
			}
			else
				loadImage(view, TextUtils.isEmpty(s3FilePath) ? AppUtils.getAppDirectory().getAbsolutePath()+ File.separator + fileName:s3FilePath, TextUtils.isEmpty(s3FilePath));
			((ViewPager) container).addView(view);

		} catch ( Exception exc ){
			// On any exception the trace is printed and the view built so far is returned. It may
			// not have been added to the pager, or may be null if inflation failed.
			exc.printStackTrace();
		}


		return view;
	}

	/**
	 * Removes exactly the page view that instantiateItem returned for this position.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((FrameLayout) object);

	}

}
