/*
 * Holds one image for book content: its bitmap, file path, caption text and a linked id. Setting a
 * non-null bitmap works out the width-to-height ratio and sorts the image as portrait or
 * landscape. A static helper gives the ratio of an image file by reading only its size, without
 * loading the bitmap.
 */
package com.selravel.jwhelper.datatypes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selravel.jwhelper.Debug;

public class ContentImageData {
	public static final Integer APPEAERANCE_PORTRAIT = 1;
	/**
	 * The landscape value is derived from the portrait value, so the two constants always differ.
	 */
	public static final Integer APPEAERANCE_LANDSCAPE = APPEAERANCE_PORTRAIT+1;
	protected Bitmap ImageBitmap;
	protected String ImagePath;
	protected String text;
	protected Integer linkedTo;
	/**
	 * Stays -1 until a non-null bitmap is set; setting null leaves the last value in place.
	 */
	protected Integer ImageAppearance=-1;

	public void setBitmap(Bitmap bmp) {
		ImageBitmap = bmp;
		if (null != ImageBitmap)
			calculateImageAppearance();
	}

	public Bitmap getBitmap() {
		return ImageBitmap;
	}

	public void setText(String description) {
		text = description;
	}

	public String getText() {
		return text;
	}

	public void setFilePath(String Path) {
		ImagePath = Path;
	}

	public String getFilePath() {
		return ImagePath;
	}

	public void linkTo(Integer id) {
		linkedTo = id;
	}

	public Integer getLinkedTo() {
		return linkedTo;
	}

	/**
	 * @return PORTRAIT or LANDSCAPE
	 */
	protected int calculateImageAppearance() {
		// A ratio above 1.3 counts as landscape: a 1600x1200 image (1.33) is landscape, while
		// 1200x1200 (1.0) and 1300x1000 (exactly 1.3) are portrait.
		final double limit = 1.3;
		if (getImageRatio() > limit) {
			ImageAppearance = APPEAERANCE_LANDSCAPE;
		} else {
			ImageAppearance = APPEAERANCE_PORTRAIT;
		}
		return ImageAppearance;
	}

	public float getImageRatio() {
		float ratio;
		if (null != ImageBitmap) {
			ratio = ((float)ImageBitmap.getWidth()) / ImageBitmap.getHeight();
		} else {
			System.out.println("getRatio error: no image set");
			// With no bitmap the ratio is 0, which calculateImageAppearance would sort as
			// portrait.
			ratio = 0;
		}
		return ratio;
	}

	public static float getImageRatio(String imagepath){
		float ratio;
		Debug.Print("image path " + imagepath);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and allocates
		// no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagepath, options);
		Debug.Print("image dimensions " + options.outWidth + " " + options.outHeight);

		ratio = ((float)options.outWidth) / options.outHeight;
		return ratio;
	}

	public Integer getImageAppearance() {
		return ImageAppearance;
	}
}
