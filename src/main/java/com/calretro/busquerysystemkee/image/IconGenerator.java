/*
 * Builds a map marker bitmap: the setters only store settings, which stay for later calls so one
 * generator can make many icons, and makeIcon assembles an off-screen vertical LinearLayout from
 * them, measures it at its natural size, lays it out and draws it into an ARGB_8888 bitmap.
 */
package com.calretro.busquerysystemkee.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Draws a map marker icon: a text, and under it either an image or a circle holding a short text.
 */
public class IconGenerator
{
	Context mContext;
	int mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom;
	/**
	 * Given to TextView.setTextSize, so both are in scaled pixels.
	 */
	int mTextSize = 14, mCircleTextSize = 14;
	int mTextColor = 0xff000000;
	/**
	 * Zero means no image; any other value is used as a drawable resource id.
	 */
	int mImageType = 0;
	/**
	 * Either may stay null, which leaves that view without a background.
	 */
	Drawable mCircleTextBackground, mBackground;
	String mCircleText;

	public IconGenerator(Context context)
	{
		mContext = context;
	}

	public void setContentPadding(int left, int top, int right, int bottom)
	{
		mPaddingLeft = left;
		mPaddingTop = top;
		mPaddingRight = right;
		mPaddingBottom = bottom;
	}

	public void setTextSize(int size)
	{
		mTextSize = size;
	}

	public void setTextColor(int color)
	{
		mTextColor = color;
	}

	/**
	 * A drawable resource shown under the text; it takes the place of the circle.
	 */
	public void setImageType(int drawableId)
	{
		mImageType = drawableId;
	}

	public void setCircleTextBackground(Drawable background)
	{
		mCircleTextBackground = background;
	}

	public void setCircleTextSize(int size)
	{
		mCircleTextSize = size;
	}

	public void setCircleText(String text)
	{
		mCircleText = text;
	}

	public void setBackground(Drawable background)
	{
		mBackground = background;
	}

	public Bitmap makeIcon(String text)
	{
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setBackground(mBackground);
		layout.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);

		TextView tvText = new TextView(mContext);
		tvText.setText(text);
		tvText.setTextSize(mTextSize);
		tvText.setTextColor(mTextColor);
		layout.addView(tvText);

		// The image wins over the circle; setting the image type back to 0 brings the circle text
		// back.
		if(mImageType != 0)
		{
			ImageView ivImage = new ImageView(mContext);
			ivImage.setImageResource(mImageType);
			layout.addView(ivImage);
		}
		else if(mCircleText != null)
		{
			TextView tvCircle = new TextView(mContext);
			tvCircle.setText(mCircleText);
			tvCircle.setTextSize(mCircleTextSize);
			tvCircle.setTextColor(mTextColor);
			tvCircle.setGravity(Gravity.CENTER);
			tvCircle.setBackground(mCircleTextBackground);
			layout.addView(tvCircle);
		}

		// UNSPECIFIED lets the layout take the size its text, image and padding need.
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		layout.measure(spec, spec);
		// Clamped to 1 because createBitmap rejects a zero width or height, e.g. an empty text
		// with no padding and no image or circle.
		int width = Math.max(layout.getMeasuredWidth(), 1);
		int height = Math.max(layout.getMeasuredHeight(), 1);
		// The layout must be laid out before draw, or its children have no positions and nothing
		// is drawn.
		layout.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		layout.draw(new Canvas(bitmap));
		return bitmap;
	}
}
