/*
 * Shows a contact's avatar as a square tile: an inflated layout holds a letter fallback, an image
 * view and a presence indicator. Callers set a letter or load an image from a URL, resource id,
 * file or other source. setImageResource and integer URIs hide the letter, and refreshAvatar shows
 * it again and clears the image. onMeasure forces a square and sizes the letter text and, for
 * small icons, the indicator. onLayout then places the indicator on the circle's lower-right edge.
 */
package com.zenvavan.glocomgo.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.signature.MediaStoreSignature;

import com.zenvavan.glocomgo.StyleableAttributes;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.snetconnect.mobile6.R;

import app.util.AppUtils;
import app.util.ImageLoader;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;

import java.io.File;

public class ContactIconView extends FrameLayout {

	private boolean aspectRatioEnabled;
	private float aspectRatio;
	private int dominantMeasurement;
	private TextView letterView;
	private ImageView avatarView;
	private View statusView;
	private int presenceIconScaleFactor = 1;
	private Object uri;
	
	public ContactIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
		inflateLayout();
	}
	
	private void readAttributes(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableAttributes.CONTACT_ICON_VIEW);
		
		// Indexes are positions in the CONTACT_ICON_VIEW array; defaults are ratio 1, ratio
		// disabled and measurement 0.
		aspectRatio = a.getFloat(0, 1f);
		aspectRatioEnabled = a.getBoolean(1, false);
		dominantMeasurement = a.getInt(2, 0);
		
		a.recycle();
	}
	
	private void inflateLayout() {
		// Clears any children first so the inflated layout is the only content.
		removeAllViews();
		
		LayoutInflater.from(getContext()).inflate(R.layout.view_contact_icon, this, true);
		letterView = (TextView) findViewById(R.id.view_contact_icon_letter);
		avatarView = (ImageView) findViewById(R.id.view_contact_icon_avatar);
		statusView = findViewById(R.id.view_contact_icon_status);
	}
	public void refreshAvatar() {
		Context context = getContext();
		// Returns early when AppUtils.isActivityValid rejects the context, so the views are left
		// untouched.
		if (!AppUtils.isActivityValid(context))
			return;
		letterView.setVisibility(View.VISIBLE);
		avatarView.setImageResource(R.drawable.ic_transparent);
		// Also clears the image loader's request for the avatar view after resetting its image.
		ImageLoader.with(context).clear(avatarView);
	}

	public float getAspectRatio() {
		return aspectRatio;
	}
	
	public boolean getAspectRatioEnabled() {
		return aspectRatioEnabled;
	}
	
	public int getDominantMeasurement() {
		return dominantMeasurement;
	}
	
	public ImageView getImageView() {
		return avatarView;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		int width =getWidth();
		int halfWidth =width/2;		
		// r1 is the gap along the diagonal between the circle of radius halfWidth and the corner;
		// d2 is that gap on each axis. Example: width 100 gives halfWidth 50, r1 about 20.71 and
		// d2 14, so the circle's lower-right edge sits near 86 on both axes.
		double r1 = Math.sqrt(2 * halfWidth * halfWidth) - halfWidth;
		int d2 = (int) Math.sqrt((r1 * r1) / (double) 2);
		// A factor above 1 sizes the indicator to a fraction of the width; width 100 and factor 4
		// give 25.
		if (presenceIconScaleFactor > 1) {
			int statusDiameter =getWidth() / presenceIconScaleFactor;
			ViewGroup.LayoutParams paramsStatus =statusView.getLayoutParams();
			paramsStatus.height =statusDiameter;
			paramsStatus.width =statusDiameter;
			statusView.setLayoutParams(paramsStatus);
		}
		// getWidth returns the indicator's size from the last layout, not the params just set.
		int statusWidth =statusView.getWidth();
		int x = width - d2 - statusWidth/2;//statusWidth/2 : pogodak na sredinu
		// The indicator moves only if it fits within the width, and otherwise keeps its layout
		// position. Example: width 100, d2 14 and indicator 20 give x 76, and 96 < 100, so it goes
		// to (76, 76).
		if(x + statusWidth < width) {
			statusView.setX(x);
			statusView.setY(x);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int width = 0;
		int height = 0;
		
		width = MeasureSpec.getSize(widthMeasureSpec);
		// Height is capped at the width, and both specs below are made exact, so the view is
		// always a square on the smaller side.
		height = Math.min(width, MeasureSpec.getSize(heightMeasureSpec));

		// setTextSize takes scaled pixels, so a 100 px tile gets 10 sp text.
		letterView.setTextSize(height/10);
		// Icons narrower than 50 dp get a fixed 15 dp indicator.
		if (width < AppUtils.dpToPx(50)) {
			ViewGroup.LayoutParams paramsStatus = statusView.getLayoutParams();
			paramsStatus.height = AppUtils.dpToPx(15);
			paramsStatus.width = AppUtils.dpToPx(15);
			statusView.setLayoutParams(paramsStatus);
		}

		super.onMeasure(MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}
	
	public void setAspectRatio(float aspectRatio) {
		this.aspectRatio = aspectRatio;
		
		if (aspectRatioEnabled)
			requestLayout();
	}
	
	public void setAspectRatioEnabled(boolean enabled) {
		aspectRatioEnabled = enabled;
		requestLayout();
	}

	public void setAvatarUrl(String photoUrl) {
		Context context = getContext();
		if (TextUtils.isEmpty(photoUrl) || !AppUtils.isActivityValid(context))
			return;
		ImageLoader.with(context).load(AppUtils.getAvatarRequest(photoUrl)).into(avatarView);
	}
	
	/**
	 * Only 0 and 1 are accepted; any other value throws.
	 */
	public void setDominantMeasurement(int measurement) {
		if (measurement == 0 || measurement == 1) {
			dominantMeasurement = measurement;
			requestLayout();
		}
		else
			throw new IllegalArgumentException("Invalid measurement type.");
	}

	public void setGroupImage(Uri uri) {
		File f = new File (uri.getPath());
		if (f.exists()) {
			// The signature keys Glide's cache on the file's modification time, so a rewritten
			// image at the same path loads again. A missing file falls back to the group icon.
			RequestBuilder<Drawable> request =Glide.with(getContext()).load(f).signature(new MediaStoreSignature(null, f.lastModified(), 0));
			request.into(avatarView);
		}
		else {
			setImageResource(R.drawable.ic_groupicon);
		}
	}

	public void setImageResource(int resId) {
		letterView.setVisibility(View.GONE);
		avatarView.setImageResource(resId);
	}
	
	public void setLetter(String firstL) {
		String firstLetter;
		// Null or empty input shows '#'.
		if (firstL == null || firstL.length() == 0) {
			firstL = "#";
			letterView.setText(firstL);
			return;
		}
		// Shows the first character in upper case, and a digit becomes '#'. Example: 'anna' shows
		// 'A' and '42' shows '#'.
		firstLetter = firstL.substring(0, 1).toUpperCase();
		if (TextUtils.isDigitsOnly(firstLetter)) {
			firstLetter = "#";
		}

		letterView.setText(firstLetter);
	}
	
	public void setPresenceIcon(int presenceStatusValue) {
		// The indicator's background must be a LevelListDrawable; the status value becomes its
		// level, which picks the item shown.
		LevelListDrawable drawable = (LevelListDrawable)statusView.getBackground();
		drawable.setLevel(presenceStatusValue);

	}
	
	public void setPresenceIconScaleFactor(int factor) {
		// Zero and negative factors are ignored; 1 leaves the indicator at its layout size.
		if (factor <= 0)
			return;
		
		presenceIconScaleFactor = factor;
		requestLayout();
	}
	
	public void setUri(Object uri) {
		// Null and empty strings are ignored and keep the previous image and stored uri.
		if (uri == null)
			return;
		if (uri instanceof String && TextUtils.isEmpty((String)uri))
			return;
		this.uri = uri;

		// An Integer is taken as a drawable resource and hides the letter; anything else goes to
		// the image loader with a circular crop.
		if (uri instanceof Integer) {
			letterView.setVisibility(View.GONE);
			avatarView.setImageResource((int)uri);
		} else {
			Context context = getContext();
			if (!AppUtils.isActivityValid(context)) return;
			ImageLoader.with(context).load(uri).transform(new CircleCrop()).into(avatarView);
		}
	}
}
