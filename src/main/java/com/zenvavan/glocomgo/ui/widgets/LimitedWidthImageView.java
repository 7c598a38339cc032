package com.zenvavan.glocomgo.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Thumbnail of a chat or SMS attachment. Once the image's dimensions are known (from the server or
 * the local file, before any pixels arrive) it reserves a box of the image's aspect ratio, as wide
 * as the image but no wider than android:maxWidth and the width its parent offers.
 */
public class LimitedWidthImageView extends AppCompatImageView {

	private int imageWidth;
	private int imageHeight;

	public LimitedWidthImageView(Context context) {
		super(context);
	}

	public LimitedWidthImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LimitedWidthImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/** Sets the size of the image to show (pixels); non-positive values are ignored. */
	public void setImageDimensions(int width, int height) {
		if (width <= 0 || height <= 0 || (width == imageWidth && height == imageHeight)) {
			return;
		}
		imageWidth = width;
		imageHeight = height;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (imageWidth <= 0 || imageHeight <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int limit = getMaxWidth();
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			limit = Math.min(limit, MeasureSpec.getSize(widthMeasureSpec));
		}
		int width = Math.min(imageWidth, limit);
		int height = (int) ((long) width * imageHeight / imageWidth);
		if (getMaxHeight() < height) {
			height = getMaxHeight();
		}
		setMeasuredDimension(width, height);
	}
}
