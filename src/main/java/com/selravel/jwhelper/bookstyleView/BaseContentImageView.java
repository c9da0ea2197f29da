package com.selravel.jwhelper.bookstyleView;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.OverScroller;

import com.selravel.jwhelper.Debug;
import com.example.bibel.R;

import java.util.ArrayList;

/**
 * Horizontally scrolling view group that shows the views of a BaseContentImageAdapter side by side.
 */
public class BaseContentImageView extends ViewGroup implements View.OnTouchListener{
	BaseContentImageAdapter mAdapter;
	int currentPosition = -1; //use getter/setter if possible
	int currentMode = BaseContentImageAdapter.MODE_ALL;
	View primaryChild; //view that we scroll to when scrolling after check positions
	View recycledView; 
	/**
	 * Adapter positions of the first and last child; -1 while no child exists.
	 */
	int firstVisiblePos = -1, lastVisiblePos = -1; 
	float touchXOffset;
	boolean moved = false;
	private int maxHeight = -2;
	Handler autoScrollHandler = new Handler();
	/**
	 * Steps the OverScroller every SCROLL_INTERVALL ms until it finishes. It then snaps to the
	 * final X and drops children that ended up off screen.
	 */
	protected class AutoScroll implements Runnable{
		@Override
		public void run() {
			if (myScroller.computeScrollOffset()){
				int newX = myScroller.getCurrX();
				scrollStep(newX);
				autoScrollHandler.postDelayed(mAutoScroll, SCROLL_INTERVALL);
			}
			else{
				setScrollPosition(myScroller.getCurrX(), myScroller.getCurrY());
				recycleViews();
			}
		}		
	}
	AutoScroll mAutoScroll = new AutoScroll();
	OverScroller myScroller;
	private static final int SCROLL_INTERVALL = 16;
	
	public BaseContentImageView(Context context) {
		super(context);
		init();
	}

	public BaseContentImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BaseContentImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	public int getCount () {
		return mAdapter.getCount(currentMode);
	}
	public void setAdapter(BaseContentImageAdapter adapter){
		setAdapter(adapter, -1);
	}
	public void setAdapter(BaseContentImageAdapter adapter, int imageId) {
		Debug.printError("BaseContentImageView setAdapter " + adapter);
		mAdapter = adapter;
		// A non-negative imageId jumps to its position; otherwise all children and positions are
		// cleared. checkPositions then fills the viewport.
		if (imageId >= 0) {
			jumpToPosition(adapter.getPositionForImageId(imageId, currentMode));
		} else
			resetStates();
		// if we have a adapter, check positions for adapter change
		if(adapter != null)
			checkPositions(0, 0);
	}
	protected void init () {
	}
	protected void resetStates () {
		// Aborts the running scroll first so AutoScroll does not keep stepping over the views
		// removed below.
		abortLastScroll();
		// remove all child to be sure we only have 1 with this method
		removeAllViews();
		firstVisiblePos = -1;
		lastVisiblePos = -1;
		currentPosition = -1;
		primaryChild = null;
		setScrollPosition(0, 0);
	}
	public void setMode (int mode) {
		currentMode = mode;
	}
	public int getMode () {
		return currentMode;
	}
	public int getCurrentPosition () {
		return currentPosition;
	}
	/**
	 * With a primary child shown, the change waits for a one-second fade-out; otherwise it happens
	 * at once.
	 */
	public void jumpToPosition (final int newPosition) {
		if (primaryChild != null) {
			// fade out current one
			
			AlphaAnimation alphaAnim = new AlphaAnimation (1, 0);
			alphaAnim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					changeCurrentPosition(newPosition);									
				}
			} );
			alphaAnim.setDuration(1000);
			primaryChild.startAnimation(alphaAnim);
		} else {
			changeCurrentPosition (newPosition);
		}
	}
	/**
	 * Sets lastVisiblePos one below newPosition so the increment in insertViewEnd leaves first and
	 * last both at newPosition, e.g. 3 gives first 3, last 2, then 3 after the insert.
	 */
	protected void changeCurrentPosition(int newPosition) {
		resetStates();

		firstVisiblePos = newPosition;
		lastVisiblePos = newPosition - 1;
		insertViewEnd(newPosition);
	}
	/**
	 * Only one recycled view is held, and it is handed to the adapter at most once.
	 */
	protected View getChildView(int position) {
		View newChild = null;
		if (recycledView != null) {
			newChild = mAdapter.getView(currentMode, position, recycledView, this);
			recycledView = null;
		} else {
			newChild = mAdapter.getView(currentMode, position, null, this);
		}
		return newChild;
		
	}
	/**
	 * Get view for position on right end
	 * @param position
	 * @return
	 */
	protected View insertViewEnd(int position) {
		View newChild = getChildView(position);
	
		Debug.Print("insertViewRight " + getLastChildEndPos() + " " + newChild);
	
		// Callers must pass lastVisiblePos + 1, because this counter is bumped without looking at
		// position. The new view also becomes primaryChild, so primaryChild is the last view
		// inserted, not the centred one.
		lastVisiblePos++;
		addView(-1, newChild);
		setPrimaryChild(newChild, position);//TODO change to limit calls with observer?
		return newChild;
	}
	protected View insertViewBefore(int position) {
		View newChild = getChildView(position);

		Debug.Print("insertViewleft " + position);
		
		// Callers must pass firstVisiblePos - 1, because this counter is decremented without
		// looking at position.
		firstVisiblePos -- ;
		addView(0, newChild);
		setPrimaryChild(newChild, position); //TODO change to limit calls with observer?
		return newChild;
	}
	/**
	 * adds view not as normal child but with layouting with fixed position<br>
	 * this method is a special implementation to add a view as child to ViewGroup with a view that is fixed in size for each position<br> 
	 * -> some optimizing but fragile ;-)<br>
	 * <br>
	 * prerequisites: each view can be queried 1.) for its size and 2.) for its start position in ViewGroup 
	 * @param index position of child in viewgroup
	 * @param newChild child view itself
	 * @return view width
	 */
	protected int addView(int index, View newChild) {
		// Every child is measured exactly as wide as this view, so one child fills the viewport
		// and later offsets step in whole view widths.
		newChild.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				getMaxHeight(0)); // we need a view width for next calculations
			
		
		Debug.Print("measured child view " + newChild.getMeasuredWidth() + " " + newChild.getMeasuredHeight() + " " + getMaxHeight(0));
		int posX = -1;
		Debug.Print("getScrollX()+posXl " + getScrollX() + " " + index);
		// A prepended view goes just left of the first child and an appended one at the last
		// child's right. With a width of 480 and the first child at 0, a prepended child is placed
		// at -480.
		if (getChildCount() > 0) {
			if (index == 0) {
				Debug.Print("rescroll");
				posX = getChildAt(0).getLeft() - newChild.getMeasuredWidth();
			} else {
				posX = getChildAt(getChildCount() - 1).getRight();
			}
		}

		int newHeight = newChild.getMeasuredHeight();
		addViewInLayout(newChild, index, new ViewGroup.LayoutParams(newChild.getMeasuredWidth(), newHeight));
		//TODO this is only example animation, realize somehow else
		AlphaAnimation anim = new AlphaAnimation(0, 1);
		anim.setDuration(400);
		newChild.setAnimation(anim);
		
			Debug.Print("main layout " + posX + " 0 " + (posX + newChild.getMeasuredWidth()) + " " + getHeight());
			newChild.layout(posX, 0, posX + newChild.getMeasuredWidth(), getHeight());
		newChild.setOnTouchListener(this);
			
		requestLayout();
		// TODO remove line below because added childs cover whole view width?
		invalidate(); // invalidate because of aniamtion
		return newChild.getMeasuredWidth();
	}
	protected void recycleViews () {
		Debug.Print("recycleViews");
		if (getChildCount() > 0) {
			// right
			int maxRangeView = getWidth() + this.getScrollX();
			View lastView = getChildAt(getChildCount()-1);
			
			// Right pass drops children lying wholly past the right edge (left >= scrollX +
			// width). Left pass drops those wholly before scrollX. Only the first dropped view is
			// kept for reuse.
			while (lastView.getLeft() >= maxRangeView) {
				recycleChild(lastView);
				removeView(lastView);
				lastVisiblePos --;
				lastView = getChildAt(getChildCount()-1);
			}

			// left
			int minRangeView = this.getScrollX();
			View firstView = getChildAt(0);
			while (firstView.getRight() <= minRangeView) {
				recycleChild(firstView);
				firstVisiblePos ++;
				firstView = getChildAt(0);
			}
		}
	}
	protected void recycleChild(View recycleView) {
		removeView(recycleView);
		if (recycledView == null)
			recycledView = recycleView; //it is empty, so use it
	}
	public void setMaxHeight (int newMaxHeight) {
		maxHeight = newMaxHeight;
	}
	/**
	 * -2 means no max height; the parent's spec is passed through unchanged.
	 */
	public int getMaxHeight(int parentHeightMeasureSpec) {
		if (maxHeight != -2)
			return MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
		else
			return parentHeightMeasureSpec;
		
	}
	/**
	 * check positions of currently added views, add new ones if necessary
	 * - do not use scrollTo() in this method
	 * @param scrollX hint for current scrollX location, do not call scrollTo
	 * @param scrollY
	 */
	protected void checkPositions(int scrollX, int scrollY) {
		Debug.Print("check Positions " + getChildCount());
		int fullCount = getCount();
		if (fullCount > 0) { // if we have any entry 
			Debug.Print("firstVisiblePos " + firstVisiblePos);
			// A negative firstVisiblePos means no child exists. insertViewEnd(0) moves
			// lastVisiblePos from -1 to 0, then first is set to match.
			if (firstVisiblePos < 0) {
				insertViewEnd(0); // add first child, happens if there is no child already added
				firstVisiblePos = 0;
				lastVisiblePos = 0;
				Debug.printError("insert first view");
			}
			View lastView = getChildAt(getChildCount()-1);
			int maxX = getWidth()+this.getScrollX();
			int currlastpos = lastView.getLeft(); // TODO wrong last pos, verify/change
			int endX = currlastpos+lastView.getMeasuredWidth();
			// The 5 px slack stops filling when the last child nearly reaches the edge. With width
			// 480, scrollX 0 and a last child ending at 480, 485 < 480 fails and nothing is added.
			while (endX+5 < maxX && lastVisiblePos < fullCount-1) { // check if there is space at the end
				Debug.Print("endX " + endX  + " "+maxX);
				lastView = insertViewEnd (lastVisiblePos+1); 
				endX += lastView.getMeasuredWidth();
			}
			lastView = getChildAt(0);
			int minX = this.getScrollX();
			int startX = lastView.getRight();
			Debug.Print("visibleStartX " + minX + " " + startX + " - " + lastView.getMeasuredWidth());
			// Right minus width is the first child's left edge. Views are prepended while that
			// edge lies right of scrollX and earlier positions exist.
			startX -= lastView.getMeasuredWidth();
			while (startX > minX && firstVisiblePos > 0) { // check if there is space at the beginning
				Debug.Print("startX " + startX + " " + minX);

				lastView = insertViewBefore(firstVisiblePos-1);
				startX -= lastView.getMeasuredWidth();
			}
			
			Debug.Print("check Positions end " + getChildCount());
		}
	}
	protected void setPrimaryChild (View child, int position) {
		currentPosition = position;
		primaryChild = child;
	}
	protected void scrollStep (int newScrollX) {
		scrollTo(newScrollX, getScrollY());
	}
	protected void setScrollPosition(int newScrollX, int newScrollY) {
		// The vertical scroll is always set to 0; newScrollY is not applied.
		scrollTo(newScrollX, 0);
	}
	/**
	 * should return negative values when scrolled, 0 when leftside reached and positive when left of view space.
	 * @param scrollX
	 * @return
	 */
	protected int getFirstChildOffset(int scrollX) {
		return getChildAt(0).getLeft() - scrollX;
	}
	/**
	 * Positive values are the empty gap right of the last child. With no child, the whole width is
	 * empty.
	 */
	protected int getLastChildOffset (int scrollX) {
		Debug.Print ("this.getScrollX() " + scrollX);
		if (getChildCount()>0)
			return getWidth()-getChildAt(getChildCount()-1).getRight() + scrollX;
		else
			return getWidth();
	}
	/**
	 * Get End of last child
	 * @return
	 */
	protected int getLastChildEndPos() {
		int lastPos = 0;
		if (this.getChildCount()>0)
			 lastPos = this.getChildAt(getChildCount()-1).getRight();
		return lastPos;
	}
	/**
	 * scrolls to position with best match from linkedIds, but only 1 time
	 * when onyl asking one single image position, pass it as single int to array list!
	 * @param linkedIds
	 */
	public void requestImageJump (final ArrayList<Integer> linkedIds) {
		if (mAdapter != null) {
			CustomAsyncTask pageJump = new CustomAsyncTask() {
				@Override
				protected Object doInBackground(Object... arg0) {
					// Ids are tried in order and the first one with a position decides. If that
					// position is already current, no jump happens. The lookup runs in the
					// background and the jump in onPostExecute.
					for (int i = 0; i < linkedIds.size(); i++) {
						int newPos = mAdapter.getPositionOfLinkedId(linkedIds.get(i), currentMode);
						if (newPos >=0) {
							Debug.Print("jump to image for linkedId " + linkedIds.get(i));
							if (newPos != currentPosition)
								return newPos;
							else 
								break; // skip scroll, current view suits already best
						}
					}
					return null;
				}
				@Override
				protected void onPostExecute(Object result) {
					if (result != null)
						jumpToPosition( (Integer) result);
				}
			};
			pageJump.execute(0);
		}
	}
	protected class CustomAsyncTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... arg0) {
			return null;
		}
	}
	
	@Override
	public boolean onTouch(View eventView, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) { // scroll, center to next element, 
			// The touch listener sits on the children, so this X is relative to the touched child.
			touchXOffset = event.getX();
			return true;
		} else if (action == MotionEvent.ACTION_MOVE) { // scroll, center to next element, 
			abortLastScroll();
			float newScrollX = event.getX()-touchXOffset;
			Debug.Print("scroll " + touchXOffset + " " + getScrollX() + " " + event.getX());
			
			moved = true;
			// Dragging right gives a positive delta and lowers scrollX, so the content follows the
			// finger. New children are then filled in for the new scroll position.
			setScrollPosition((int)(getScrollX() - newScrollX), 0);
			checkPositions((int)(getScrollX() - newScrollX), 0);
			return true;
		} else if (action == MotionEvent.ACTION_UP) { // center scrolling
			// Counts as a tap only without movement and under 200 ms from touch down.
			if (!moved && ((event.getEventTime() - event.getDownTime()) < 200) ) {
				onClick (eventView); // if we did not move we call click (if some small time period passed since touch down)
			} else {
				myScroller = new OverScroller(getContext(), new DecelerateInterpolator());
				// Snaps to primaryChild's left edge over 300 ms, driven by AutoScroll.
				myScroller.startScroll(getScrollX(), getScrollY(), primaryChild.getLeft()-getScrollX(), getScrollY(), 300);
				autoScrollHandler.postDelayed(mAutoScroll, SCROLL_INTERVALL);
				moved = false;
			}
			return true;
		}
		return false;
	}
	protected void onClick (View childView) {
		showFullScreen(childView);
	}
	protected void abortLastScroll () {
		if (myScroller != null && !myScroller.isFinished()) {
			myScroller.abortAnimation();
			autoScrollHandler.removeCallbacks(mAutoScroll); //just to be sure
		}
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// presets
		int newWidthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
		int newHeightSpec = getMaxHeight(heightMeasureSpec);
		Debug.Print("onMeasure imageViewParent " + MeasureSpec.getSize(widthMeasureSpec) + " " + MeasureSpec.getSize(newHeightSpec));
		// Height follows the primary child only. Without one, a 5 px placeholder height is used.
		if (primaryChild != null) {
			int childHeightSpec;//measure with remaining height
			primaryChild.measure(newWidthSpec, newHeightSpec);

			childHeightSpec = MeasureSpec.makeMeasureSpec(primaryChild.getMeasuredHeight(), MeasureSpec.EXACTLY); // set size exactly to given window size, so layout() and drawing works properly
			setMeasuredDimension(newWidthSpec, childHeightSpec);
		} else  // no child yet, use a minimal height
			setMeasuredDimension(newWidthSpec, MeasureSpec.makeMeasureSpec(5, MeasureSpec.EXACTLY));;
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (this.getChildCount()>0) {
			int lViewPos = getChildAt(0).getLeft();
			// Lays children side by side from the first child's current left, bottom-aligned, with
			// a 1 px gap. At width 480 and the first child at 0, the second starts at 481.
			for (int i = 0; i < this.getChildCount(); i++) {
				View currView = getChildAt(i);
				int rViewPos = lViewPos + currView.getMeasuredWidth(); 
				Debug.Print("childslayout " + lViewPos + " "+(getHeight() - currView.getMeasuredHeight())+" " + rViewPos + " " + getHeight());
				currView.layout(lViewPos, (getHeight() - currView.getMeasuredHeight()), rViewPos, getHeight());
				lViewPos = rViewPos+1;
			}
		}
	}
	protected void showFullScreen (final View source) {
		int[] location = new int[2];
		source.getLocationOnScreen(location);
		Debug.Print("show fullscreen " + source + " " + location[0] + " " + location[1]);
		
		final Dialog detailDialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
	
		int pos = this.indexOfChild(source)+ this.firstVisiblePos;
		
		// The adapter is shared with the full-screen view. Its text size is raised while the
		// dialog is open and restored however the dialog closes.
		final int defaultTextSize = mAdapter.getImageTextSize();
		mAdapter.setImageTextSize(24); //TODO config
		
		// create view with content
		final BaseContentImageView contentImageView = new BaseContentImageView(detailDialog.getContext()) {
			@Override
			protected void onClick(View childView) {
				mAdapter.setImageTextSize(defaultTextSize);
				
				AnimationSet animationSet = new AnimationSet(true);
				animationSet.setInterpolator(new AccelerateInterpolator());
				animationSet.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						detailDialog.dismiss();
					}
				});
				ScaleAnimation scaleAnimation = new ScaleAnimation(
						1, 0.1f, 
						1, 0.1f, 
						Animation.ABSOLUTE, location[0], Animation.ABSOLUTE, location[1]);
				scaleAnimation.setDuration(300);
				animationSet.addAnimation(scaleAnimation);
				AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
				alphaAnimation.setDuration(300);
				animationSet.addAnimation(alphaAnimation);
				
				startAnimation(animationSet);
			}
		};
		Debug.Print("dialig height " + contentImageView.getHeight());
		contentImageView.setMode(BaseContentImageAdapter.MODE_ALL);
		// Opens at the tapped image, resolved through its image id.
		contentImageView.setAdapter(mAdapter, mAdapter.getImageIdForPosition(pos, currentMode));
		Debug.Print("fullscreenview " + contentImageView.getWidth() + " " + contentImageView.getHeight());
		
		detailDialog.setContentView(contentImageView);
		// Black backdrop at alpha 210 of 255.
		detailDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(210, 0, 0, 0)));
		
		AnimationSet scaleUpSet = new AnimationSet(true);
		ScaleAnimation scaleUpAnimation = new ScaleAnimation(
				0.1f, 1f,
				0.1f, 1f, 
				Animation.ABSOLUTE, location[0], Animation.ABSOLUTE, location[1]);
		scaleUpAnimation.setDuration(1000);
		scaleUpSet.setInterpolator(new DecelerateInterpolator());
		scaleUpSet.addAnimation(scaleUpAnimation);
		contentImageView.setAnimation(scaleUpSet);
		
		detailDialog.getWindow().setWindowAnimations(R.style.dialog_animation_fade);
		detailDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mAdapter.setImageTextSize(defaultTextSize); // also after the back key or a cancel
			}
		});
		detailDialog.show();
	}
}
