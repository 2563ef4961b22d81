/*
 * Adapts a JSON array to list rows whose title, description and image are read from each item by
 * keys set after construction. getView inflates or reuses the row layout and fills both text views
 * through setText, which colours them from a style object in the app's json. It then loads the
 * image through the application's Volley image loader at the configured size. setItems refreshes
 * the list; the key setters do not, so their changes show only when rows are next drawn.
 */
package com.galbevo.com;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the items of a json array: a title and a description, coloured by a style of the app's json, and an image
 */
public class AppsBuilderAdapter extends BaseAdapter {

	private final Activity activity;
	private final int layout;
	private final boolean clickable;
	/**
	 * Starts empty, and setItems swaps null for an empty array, so getCount never sees a null
	 * array.
	 */
	private JSONArray items = new JSONArray();
	private String titleStyleKey, titleKey, descriptionStyleKey, descriptionKey, imageKey;
	private boolean blackFont, showImage, cropImage;
	private int imageSize;

	public AppsBuilderAdapter(Activity a, int layout, boolean clickable) {
		this.activity = a;
		this.layout = layout;
		this.clickable = clickable;
	}

	public void setItems(JSONArray items) {
		this.items = items == null ? new JSONArray() : items;
		notifyDataSetChanged();
	}

	public void setJSTitleKeys(String styleKey, String titleKey) {
		this.titleStyleKey = styleKey;
		this.titleKey = titleKey;
	}

	public void setJSDescriptionKeys(String styleKey, String descriptionKey) {
		this.descriptionStyleKey = styleKey;
		this.descriptionKey = descriptionKey;
	}

	public void setBlackFont(boolean blackFont) {
		this.blackFont = blackFont;
	}

	public void setJSImageKey(String imageKey, boolean showImage, int size, boolean cropImage) {
		this.imageKey = imageKey;
		this.showImage = showImage;
		this.imageSize = size;
		this.cropImage = cropImage;
	}

	@Override
	public int getCount() {
		return items.length();
	}

	@Override
	public JSONObject getItem(int position) {
		return items.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows are enabled or disabled all together by the constructor flag, never per item.
		return clickable;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused when the list offers one; each view's visibility and content
		// are set again below, so nothing from the previous item shows.
		View view = convertView != null ? convertView : activity.getLayoutInflater().inflate(layout, parent, false);
		JSONObject item = getItem(position);
		setText((TextView) view.findViewById(R.id.title), item, titleKey, titleStyleKey);
		setText((TextView) view.findViewById(R.id.description), item, descriptionKey, descriptionStyleKey);

		ImageView image = (ImageView) view.findViewById(R.id.image);
		// With no image key the url is empty, which hides the image just as a missing or empty
		// value does, since optString gives "" for a missing key.
		String url = imageKey == null ? "" : item.optString(imageKey);
		image.setVisibility(showImage && !TextUtils.isEmpty(url) ? View.VISIBLE : View.GONE);
		if (image.getVisibility() == View.VISIBLE) {
			image.setAdjustViewBounds(true);
			image.setMaxWidth(imageSize);
			image.setMaxHeight(imageSize);
			image.setScaleType(cropImage ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
			// Passing imageSize as the maximum width and height lets Volley decode a scaled-down
			// bitmap. The listener puts it into this ImageView, and 0 means no placeholder or
			// error drawable.
			AppsBuilderApplication.getImageLoader(activity).get(url, ImageLoader.getImageListener(image, 0, 0), imageSize, imageSize);
		}
		return view;
	}

	/**
	 * The item's "key" in the colour of the app's style "styleKey" (black or white font without one); none without a key
	 */
	private void setText(TextView view, JSONObject item, String key, String styleKey) {
		view.setVisibility(key == null ? View.GONE : View.VISIBLE);
		view.setText(key == null ? "" : item.optString(key));
		// The font flag's colour stays when there is no style key, no app json, no style object,
		// no color entry, or a string Color.parseColor rejects; "#336699", for example, replaces
		// it.
		int color = blackFont ? Color.BLACK : Color.WHITE;
		JSONObject jsonApp = AppsBuilderApplication.getJsonApp(activity);
		JSONObject style = styleKey == null || jsonApp == null ? null : jsonApp.optJSONObject(styleKey);
		if (style != null && style.has("color")) {
			try {
				color = Color.parseColor(style.optString("color"));
			} catch (IllegalArgumentException e) {
				// keep the font's colour
			}
		}
		view.setTextColor(color);
	}
}
