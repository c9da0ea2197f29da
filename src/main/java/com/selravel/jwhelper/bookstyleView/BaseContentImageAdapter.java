/*
 * Turns the media records supplied by a cache object into captioned image views. An index from
 * media id to linked id is built once from the cache's media data. Besides showing all images, the
 * adapter can split the ids into wide and high groups by aspect ratio; these lists are made on
 * demand and kept in modeMappings. A position is resolved to a media id through that index for
 * MODE_ALL, or through a mode list otherwise. getView creates or reuses a ContentImageView holding
 * an ImageView and a TextView and fills both from the media record. ContentImageView then measures
 * and places the caption either beside or below the image.
 */
package com.selravel.jwhelper.bookstyleView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selravel.jwhelper.CacheFileRoutines;
import com.selravel.jwhelper.ChapterData.BaseDataList;
import com.selravel.jwhelper.Debug;
import com.selravel.jwhelper.datatypes.ContentImageData;

import java.util.ArrayList;

public class BaseContentImageAdapter {
    /**
     * Mode value that selects every indexed image, in ascending media id order; any other mode is
     * resolved through getModeMapping.
     */
    public static final int MODE_ALL = 0;
    /**
     * Aspect ratio above which an image counts as wide; the test is strict, so a ratio of exactly
     * 1.3 lands in the high group.
     */
    protected static final float RATIO_LIMIT = 1.3f;
    /**
     * Mode values for the two ratio groups, also used as keys into modeMappings; RATIO_HIGH is
     * 1001.
     */
    public static final Integer RATIO_WIDE = 1000;
    public static final Integer RATIO_HIGH = RATIO_WIDE + 1;
    
	protected CacheFileRoutines cacheFile;
	/**
	 * Maps media id to the id that image is linked to; SparseArray keeps keys sorted, so MODE_ALL
	 * position i is the i-th smallest media id. It stays empty if the cache returns no media data.
	 */
	protected SparseArray<Integer> imageIndex = new SparseArray<Integer>();
    /**
     * Created lazily by getModeMapping and filled with both ratio lists the first time either
     * ratio mode is requested.
     */
    protected SparseArray<ArrayList<Integer>> modeMappings;

    /**
     * -1 means unset; getView applies the size only when it is positive, and only to views it
     * creates.
     */
    private int imageTextSize = -1;
	public BaseContentImageAdapter(CacheFileRoutines cacheFile) {
		this.cacheFile = cacheFile;
		// The index is filled here; nothing else in this class rebuilds it.
		generateImageIndex();
	}

    public void setImageTextSize(int size) {
        imageTextSize = size;
    }

    public int getImageTextSize() {
        return imageTextSize;
    }

    protected void generateImageIndex() {
        BaseDataList<ContentImageData> imageData = cacheFile.getMediaData();
        if (imageData != null) {
            // A fresh array replaces the old index, so a repeated call leaves no stale entries.
            imageIndex = new SparseArray<Integer>();
            for (int i = 0; i < imageData.size(); i++) {
                imageIndex.put(imageData.keyAt(i), imageData.valueAt(i).getLinkedTo());
                Debug.Print("inserted " + imageData.keyAt(i) + " " + imageIndex.get(imageData.keyAt(i)));
            }
        }
    }

	public int getCount(int mode) {
	    Debug.Print("getCount " + mode + " " + imageIndex + " " + modeMappings);
	    return mode != MODE_ALL ? getModeMapping(mode).size() : imageIndex.size();
	}

    /**
     * Always returns 0 in this class, whatever ids are passed.
     */
    public int getCountVisibleParagraphs(Integer... paragraphIds) {
        return 0;
    }

	public int getImageIdForPosition(int position, int mode) {
	    // Maps a position within the given mode to a media id; the inverse of
	    // getPositionForImageId.
	    return mode != MODE_ALL ? getModeMapping(mode).get(position) : imageIndex.keyAt(position);
	}

	public int getPositionForImageId(Integer ImageId, int mode) {
	    // Result is negative when the id is not in the selected list or index.
	    return mode != MODE_ALL ? getModeMapping(mode).indexOf(ImageId) : imageIndex.indexOfKey(ImageId);
    }

    /**
     * returns the position of imageId which links itself to the given linkedTo id
     */
	public int getPositionOfLinkedId(Integer linkedTo, int mode) {
        // The index is keyed by media id, so finding a linked id needs a linear scan of the
        // values; it stops at the first match, so when two images link to the same id the smaller
        // media id wins.
        int position = -1;
        for (int i = 0; i < imageIndex.size() && position < 0; i++) // by value, not by instance
            if (linkedTo.equals(imageIndex.valueAt(i))) position = i;
        // The index position is turned into a media id and then looked up in the mode list.
        // Example: keys {5, 9, 12} linked to {100, 200, 300}; linkedTo 200 gives position 1, key
        // 9, and with a wide list [9, 12] the result is 0.
        if (position >= 0 && mode != MODE_ALL) {
            ArrayList<Integer> mapping = getModeMapping(mode);
            Debug.Print("getPositionOfLinkedId " + linkedTo + " " + mapping.indexOf(imageIndex.keyAt(position)) + " " + searchInArrayList(mapping, imageIndex.keyAt(position)));
            return mapping.indexOf(imageIndex.keyAt(position));
        } else {
            return position;
        }
    }

	/**
	 * Compares unboxed int values, so Integer instances that are not the same object still match;
	 * returns the first matching index or -1. In this class it is called only from the debug
	 * output above.
	 */
	protected int searchInArrayList(ArrayList<Integer> list, Integer intValue) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).intValue() == intValue.intValue()) {
                return i;
            }
        }
        return -1;
    }

    public void visibleParagraphsChanged(Integer... paragraphIds) {}

    /**
     * A cached list is returned only for the two ratio modes; any other mode goes to
     * generateModeMapping every time.
     */
    protected ArrayList<Integer> getModeMapping(int mode) {
        if (modeMappings == null) {
            modeMappings = new SparseArray<ArrayList<Integer>>();
        }
        ArrayList<Integer> mapping = null;
        if (mode == RATIO_WIDE || mode == RATIO_HIGH) {
            mapping = modeMappings.get(mode);
        }
        return mapping != null ? mapping : generateModeMapping(mode);
    }

    public ContentImageData getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    // splits the images into wide and high ones by their aspect ratio
    protected ArrayList<Integer> generateModeMapping(int mode) {
        // Both ratio lists are built in one pass, so asking for either mode also caches the other.
        if (mode == RATIO_WIDE || mode == RATIO_HIGH) {
            ArrayList<Integer> indexWide = new ArrayList<Integer>();
            ArrayList<Integer> indexHigh = new ArrayList<Integer>();

            // The empty lists are stored first and then filled in place.
            modeMappings.put(RATIO_WIDE, indexWide);
            modeMappings.put(RATIO_HIGH, indexHigh);
            BaseDataList<ContentImageData> mediaList = cacheFile.getMediaData();

            for (int i = 0; i < imageIndex.size(); i++) {
                // Each indexed id is expected to have a record in the cache's media data; its file
                // under the media base path is read to get the ratio.
                ContentImageData data = mediaList.get(imageIndex.keyAt(i));
                if (ContentImageData.getImageRatio(cacheFile.getMediaBasePath() + data.getFilePath()) > RATIO_LIMIT) {
                    indexWide.add(imageIndex.keyAt(i));
                } else {
                    indexHigh.add(imageIndex.keyAt(i));
                }
            }
        }
        Debug.Print("generate mapping fin " + modeMappings.size() + " " + modeMappings.get(mode));
        // For a mode other than the two ratio modes nothing is generated, and whatever
        // modeMappings holds under that key is returned.
        return modeMappings.get(mode);
    }
	
	/**
	 * type is a mode value as used by getCount. A non-null convertView is cast to ContentImageView
	 * and its children are found by the fixed ids below.
	 */
	public View getView(int type, int position, View convertView, ViewGroup parent) {
		Debug.Print("getView position " + position);
		long startTime = System.currentTimeMillis();
		ImageView imageView;
		TextView imageText;
        ContentImageView contentView;
        Context context = parent.getContext();

        if (convertView == null) {
            imageView = new ImageView(context);
            imageText = new TextView(context);
            
            imageView.setId(IMAGEVIEW_ID);
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            
            imageText.setId(TEXTVIEW_ID);
            imageText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            imageText.setPadding(5, 5, 5, 5);
            imageText.setTextColor(Color.BLACK);
            imageText.setBackgroundColor(Color.rgb(240,240,240));
            // Text size is applied only here, so a reused view keeps the size it was created with.
            int size = getImageTextSize();
            if (size > 0) {
                imageText.setTextSize(size);
            }

            contentView = new ContentImageView(context);
            contentView.setId(LAYOUT_ID);

            contentView.addView(imageView);
            contentView.addView(imageText);

        } else {
            contentView = (ContentImageView) convertView;
            imageView = (ImageView)contentView.findViewById(IMAGEVIEW_ID);
            imageText = (TextView)contentView.findViewById(TEXTVIEW_ID);

            // A reused view is invalidated and relaid so onMeasure runs again and picks the
            // caption placement for the new image.
            contentView.invalidate();
            contentView.requestLayout();
            imageView.invalidate();
            imageView.requestLayout();
            imageText.invalidate();
            imageText.requestLayout();
        }

        // Position is resolved through the mode to a media id, then to its record.
        ContentImageData imageData = getContentImageData(getMediaId(position, type));
        Debug.Print("set image text '" + imageData.getText() + "'");
        imageText.setText(imageData.getText());
        // The image file is decoded again on every call; decodeFile yields null for a file it
        // cannot decode, and the view then shows no bitmap.
        Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getMediaBasePath() + imageData.getFilePath());
        Debug.Print("setImage ");
		imageView.setImageBitmap(bitmap);
		return contentView;
	}
    /**
     * Passing null as convertView always builds a new ContentImageView.
     */
    public View getFullScreenView(int type, int position, ViewGroup parent) {
        ContentImageView contentView = (ContentImageView) getView(type, position, null, parent);
        return contentView;
    }

	
	/**
	 * Fixed ids with consecutive values, used only to find the two children with findViewById.
	 */
	public static final Integer LAYOUT_ID = 92837428;
	public static final Integer IMAGEVIEW_ID = LAYOUT_ID + 1;
	public static final Integer TEXTVIEW_ID = IMAGEVIEW_ID + 1;
	
	
	/**
	 * Same mapping as getImageIdForPosition, but returns the boxed id.
	 */
	protected Integer getMediaId(int position, int type) {
        return type != MODE_ALL ? getModeMapping(type).get(position) : imageIndex.keyAt(position);
	}

    protected ContentImageData getContentImageData(Integer mediaId) {
	    Debug.Print("getContentImageData " + mediaId);
        return cacheFile.getMediaData(mediaId);
	}

    /**
     * ViewGroup holding the image as child 0 and the caption as child 1; onMeasure chooses the
     * caption's placement and onLayout positions both children accordingly.
     */
    class ContentImageView extends ViewGroup {

        /**
         * Set in onMeasure and read in onLayout, so layout follows the most recent measure; it
         * keeps its old value when the caption is empty.
         */
        int orientation = LinearLayout.HORIZONTAL;
        public ContentImageView(Context context) {
            super(context);
        }


        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            Debug.Print("measure contentView max " + MeasureSpec.getMode(widthMeasureSpec) + " " + MeasureSpec.getSize(widthMeasureSpec) + " " + MeasureSpec.getMode(heightMeasureSpec) + " " + MeasureSpec.getSize(heightMeasureSpec));
            ImageView imageView = (ImageView)findViewById(IMAGEVIEW_ID);
            TextView imageText = (TextView)findViewById(TEXTVIEW_ID);

            int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
            int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

            // First pass measures the image at most the available size, to learn its natural size.
            imageView.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec),MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST));

            int imageWidth = imageView.getMeasuredWidth();
            int imageHeight = imageView.getMeasuredHeight();

            // Ratio taken from the first measure, before any enlargement, and compared with the
            // available area's ratio.
            float imageRatio = ((float) imageWidth / imageHeight );
            float maxRatio = (float) maxWidth / maxHeight;

            Debug.Print("measure imageView check " + imageWidth + " " + maxWidth * 0.9 + " " + imageHeight + " " + maxHeight * 0.9);
            // An image under 90% of both dimensions is measured again to fill the whole area
            // exactly. Example: area 1000x800 and image 400x300 are below 900 and 720, so the
            // image becomes 1000x800.
            if (imageWidth < maxWidth * 0.9 && imageHeight < maxHeight * 0.9) {
                imageView.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec),MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
                imageWidth = imageView.getMeasuredWidth();
                imageHeight = imageView.getMeasuredHeight();
            }

            Debug.Print("measure imageView max " + imageView.getMeasuredWidth() + " " + imageView.getMeasuredHeight());
            int textWidth = 0;
            int textHeight = 0;
            if (imageText.getText().length() > 0) {
                // The caption is detached before its layout params are edited and reattached below
                // at index 1 with them, so it stays the second child.
                detachViewFromParent(imageText);

                LayoutParams params = imageText.getLayoutParams();
                Debug.Print("choose orient " + imageView.getMeasuredWidth() + " " + MeasureSpec.getSize(widthMeasureSpec));
                // The caption goes beside the image when the area is wider than 300 and the image
                // is relatively narrower than the area. Example: area 1200x800 (ratio 1.5) and
                // image 600x800 (0.75) give horizontal, with the caption at most 300 wide.
                if (maxWidth > 300 && imageRatio < maxRatio) { // layout absolute, with text not overlapping with image
                    orientation = LinearLayout.HORIZONTAL;
                    params.width = MeasureSpec.getSize(widthMeasureSpec) / 4;
                    params.height = MeasureSpec.getSize(heightMeasureSpec);
                    imageText.measure(MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST));
                    // If image and caption together overflow the width, the image width is reduced
                    // by the caption width. Example: 1000 + 300 > 1200 gives an image width of
                    // 700.
                    if (imageView.getMeasuredWidth() + imageText.getMeasuredWidth() > maxWidth) {
                        imageWidth = imageWidth - imageText.getMeasuredWidth();
                    }
                    imageView.measure(MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));
                } else { // positioned below
                    // The caption below takes the full width exactly. If image plus caption exceed
                    // the height, the image gets what is left. Example: max 800, caption 100,
                    // image 800 gives 700.
                    orientation = LinearLayout.VERTICAL;
                    imageText.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST));

                    params.width = imageWidth;
                    params.height = imageHeight;

                    if (imageView.getMeasuredHeight() + imageText.getMeasuredHeight() > maxHeight) {
                        imageHeight = maxHeight - imageText.getMeasuredHeight();
                    }
                    imageView.measure(MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));
                }
                attachViewToParent(imageText, 1, params);
                Debug.Print("measured imageText " + imageText.getMeasuredWidth() + " " + imageText.getMeasuredHeight());
                Debug.Print("measure imageView max new " + imageWidth + " " + imageHeight);

                textWidth = imageText.getMeasuredWidth();
                textHeight = imageText.getMeasuredHeight();
                imageText.setVisibility(VISIBLE);
            } else {
                // An empty caption is hidden and adds no size.
                imageText.setVisibility(GONE);
            }
            Debug.Print("textHeight " + textWidth + " " + textHeight + " " + orientation);
            Debug.Print("onmeasure imageView max " + imageWidth + " " + imageHeight);

            // The total size is the image plus the caption along the chosen direction; an EXACTLY
            // spec from the parent overrides either dimension.
            int width = imageView.getMeasuredWidth();
            int height = imageView.getMeasuredHeight();
            if (orientation == LinearLayout.HORIZONTAL) { // next to each other
                width = imageView.getMeasuredWidth() + textWidth;
            } else {
                height = imageView.getMeasuredHeight() + textHeight;
            }
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
                width = MeasureSpec.getSize(widthMeasureSpec);
            }
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                height = MeasureSpec.getSize(heightMeasureSpec);
            }
            Debug.Print("measured total " + width + " " + height);
            setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            Debug.Print("contentImageLayout layout " + l + " " + t + " " + r + " " + b);
            ImageView imageView = (ImageView)findViewById(IMAGEVIEW_ID);
            TextView imageText = (TextView)findViewById(TEXTVIEW_ID);
            int textWidth = 0;
            int textHeight = 0;
            // A hidden caption takes no space in the placement below.
            if (imageText.getVisibility() != GONE) {
                textWidth = imageText.getMeasuredWidth();
                textHeight = imageText.getMeasuredHeight();
            }

            if (orientation == LinearLayout.HORIZONTAL) { // next to each other
                // Beside mode aligns both children to the bottom right, with the caption
                // rightmost. Example: width 1200, image 700, caption 300 puts the image at
                // 200..900 and the caption at 900..1200.
                imageView.layout(getMeasuredWidth() - imageView.getMeasuredWidth() - textWidth, getHeight() - imageView.getMeasuredHeight(),
                        getMeasuredWidth() - textWidth, getHeight());
                Debug.Print("layout hor 0 " + (getHeight() - imageView.getMeasuredHeight()) + " " + (imageView.getMeasuredWidth()) + " " + getHeight() + " ");
                if (imageText.getVisibility() != GONE) {
                    imageText.layout(getMeasuredWidth() - textWidth, getHeight() - textHeight,
                            getMeasuredWidth(), getHeight());
                }
            } else { // text below image
                // Below mode puts the image at the top left, ending where the caption starts, and
                // the caption spans the full width down to the bottom.
                imageView.layout(0, 0,
                        imageView.getMeasuredWidth(), getHeight() - textHeight);
                if (imageText.getVisibility() != GONE) {
                    imageText.layout(0, getHeight() - textHeight,
                            getMeasuredWidth(), getMeasuredHeight());
                }
            }
            Debug.Print("imageView layout " + imageView.getLeft()+ " " + imageView.getTop() + " " + imageView.getRight() + " " + imageView.getBottom());
            Debug.Print("imageText layout " + imageText.getLeft()+ " " + imageText.getTop() + " " + imageText.getWidth() + " " + imageText.getHeight());
        }
    }
}
