/*
 * Draws item views as a cover flow: the current item fills a front rectangle, and later items
 * shrink and fade toward a back rectangle. Touches go to a GestureDetector. Drags change
 * scrollPosition directly, while flings and release snaps drive a Scroller that each onDraw reads.
 * Every frame clamps the position, picks the front index and paints cached bitmaps of the views
 * BzvViewRecycler returns. onMeasure must run before onLayout, which needs its orientation and
 * size. dataSource must be set by layout time, because only then does onLayout build the recycler
 * and scroll limits, and onDraw draws nothing without a recycler.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class BZVQueCoverFlow extends View implements GestureDetector.OnGestureListener {

	// ----------------------------------------------------------------------
	// / Protected data
	// ----------------------------------------------------------------------

	public static final int SCROLL_FACTOR = 100;

	protected BzvViewRecycler adapter;
	protected OrientationState orientation;
	protected boolean isScrolling;

	/**
	 * Both limits are in scroll units, are set in onLayout, and clampScroll keeps every position
	 * between them.
	 */
	protected float maxScroll;
	protected float minScroll;
	protected FlowAdapter dataSource;
	/**
	 * Recomputed in onDraw by rounding scrollPosition/100 with halves going down, so .5 stays and
	 * .51 moves on.
	 */
	protected int selectedIndex = 0;

	/**
	 * Total visible items - 1 (underflow)
	 */
	protected int extraItemCount;

	protected int visibleItems;

	protected int viewWidth;
	protected int viewHeight;
	protected int itemWidth;
	protected int itemHeight;

	// Layout parameters
	protected FrameLayout container = null;
	protected int widthMeasureSpec;
	protected int heightMeasureSpec;
	protected RectF itemDrawRect = new RectF();
	protected Rect itemSrcRect = new Rect();
	protected Paint paint = new Paint();
	protected float scrollPosition = 0;
	/**
	 * Last delta handed to applyScrollDelta; further deltas of the same sign are dropped while it
	 * is non-zero, and selectItem with wait resets it to 0.
	 */
	protected float pendingScroll = 0;
	protected RectF frontRect = new RectF();
	protected RectF backRect = new RectF();
	protected RectF layoutRect = new RectF();
	/**
	 * Padding and front sizes are fractions of the view size; the landscape fields copy the
	 * portrait defaults when the object is built.
	 */
	protected float paddingPortLeft = 0;
	protected float paddingPortTop = 0;
	protected float paddingPortRight = .005f;
	protected float paddingPortBottom = 0.0f;
	protected float paddingLandLeft = paddingPortLeft;
	protected float paddingLandTop = paddingPortTop;
	protected float paddingLandRight = paddingPortRight;
	protected float paddingLandBottom = paddingPortBottom;
	protected float frontWidthPort = 1;
	protected float frontHeightPort = 1;
	protected float frontWidthLand = 1;
	protected float frontHeightLand = frontHeightPort;
	/**
	 * Scale of the rearmost slot and alpha factor there; .9 gives an alpha of 255*.9 = 229.5 at
	 * the back.
	 */
	protected float backScalePort = .7f;
	protected float backScaleLand = backScalePort;
	protected float backAlpha = .90f;
	/**
	 * Drag distances and fling velocities are multiplied by this and then halved, so a 40-pixel
	 * drag moves 10 units.
	 */
	protected float scrollSpeedMult = .5f;
	/**
	 * With the default of 1, onLayout makes extraItemCount 0, so onDraw draws only the front item
	 * and max_s is 100 units.
	 */
	protected int maxVisibleItems = 1;
	protected int maxNavItems = 20;

	// Gesture detector
	protected GestureDetector gestureDetector = new GestureDetector(getContext(), this);
	protected Scroller scroller = new Scroller(getContext());

	// ---------------------------------------------------------------------
	// / Helpers
	// ---------------------------------------------------------------------

	private float clampScroll(final float do_scroll) {
		// onFling passes the int extremes through here to read minScroll and maxScroll themselves.
		float s = do_scroll;

		if (s < minScroll) {
			s = minScroll;
		} else if (s > maxScroll) {
			s = maxScroll;
		}

		return s;
	}

	private static final float interpolate(final float val, final float in_limit, final float min, final float max) {
		// Linear map: val 0 gives min, val in_limit gives max, and values outside extrapolate;
		// interpolate(50, 100, 1, .7) = .3*.5 + .7 = .85.
		return (min - max) * (in_limit - val) / in_limit + max;
	}

	private void snapToNearest() {
		if (isScrolling) {
			return;
		}

		int snap_val = (int) (selectedIndex * SCROLL_FACTOR);
		int offset = snap_val - Math.round(scrollPosition);

		if (offset == 0) {
			scrollPosition = selectedIndex * SCROLL_FACTOR;

			isScrolling = false;
			postInvalidate();
		} else {
			// Offsets up to one item, and every backward offset, take 500 ms, longer ones 1500 ms;
			// selectedIndex 2 at position 230 gives offset -30 and a 500 ms scroll back.
			int time = offset <= SCROLL_FACTOR ? 500 : 1500;

			scroller.startScroll(Math.round(scrollPosition), 0, offset, 0, time);

			isScrolling = true;
			postInvalidate();
		}
	}

	private synchronized void selectItem(final int newIndex, final boolean wait) {
		if (wait) {
			pendingScroll = 0f;
		}

		// post() queues the task on the view's UI thread, so the selection takes effect after the
		// current call returns.
		this.post(new BzvIntBoolUpdateTask(this, newIndex, wait));
	}

	private synchronized void applyScrollDelta(final float deltaScroll) {
		if ((pendingScroll < 0f && deltaScroll < 0f) || (pendingScroll > 0f && deltaScroll > 0f)) {
			return; // Don't overflow pending scrolls
		}

		// Only a delta of the opposite sign, or one after pendingScroll was reset, is recorded and
		// posted.
		pendingScroll = deltaScroll;

		this.post(new BzvFloatUpdateTask(this, deltaScroll));
	}

	// ----------------------------------------------------------------------
	// / Constructors
	// ----------------------------------------------------------------------

	public BZVQueCoverFlow(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BZVQueCoverFlow(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	// ----------------------------------------------------------------------
	// / Gestures
	// ----------------------------------------------------------------------

	@Override
	public boolean onDown(final MotionEvent e) {
		// Returning true claims the gesture, so the detector goes on to report scrolls and flings.
		return true;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		if (adapter == null) {
			if (this.isInEditMode()) {
				// Use entire layout
				Paint p = new Paint();
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeWidth(3f);
				p.setColor(Color.GREEN);
				canvas.drawRect(layoutRect, p);

				// Edit mode controls
				p.setStrokeWidth(2f);
				p.setColor(Color.BLUE);
				canvas.drawRect(backRect, p);
				p.setColor(Color.RED);
				canvas.drawRect(frontRect, p);
			}

			return; // nothing to draw
		}

		// Should we snap?
		final boolean snap = (Math.abs(scrollPosition % SCROLL_FACTOR) < .001f);

		// Update current state
		if (isScrolling) {
			// computeScrollOffset advances the scroller to the current time; while it still moves,
			// a redraw is requested 20 ms later, which keeps the animation running.
			if (scroller.computeScrollOffset()) {
				this.postInvalidateDelayed(20); // Redraw after small delay
			}

			scrollPosition = (float) scroller.getCurrX();
			scrollPosition = clampScroll(scrollPosition);

			// snap was measured before this frame's update, so an animation ending exactly on an
			// item reselects it with wait, and any other ending starts a snap scroll.
			if (scroller.isFinished()) {
				isScrolling = false;

				if (snap) {
					selectItem(selectedIndex, true);
				} else {
					// Assume user stopped scroller and snap to nearest
					snapToNearest();
				}
			}
		}

		scrollPosition = clampScroll(scrollPosition);

		// Precise values
		float offset_exact = scrollPosition / SCROLL_FACTOR;
		float offset_int = (float) Math.floor(offset_exact);
		float offset_frac = offset_exact - offset_int;
		// Position 230 gives exact 2.3, frac .3 and c_index 2; position 260 gives frac .6 and
		// c_index 3.
		int c_index = (int) (offset_frac > .5f ? 1 : 0) + (int) offset_int;
		float max_s = maxVisibleItems * SCROLL_FACTOR;

		if (selectedIndex != c_index) {
			selectItem(c_index, snap);
		}

		selectedIndex = c_index;

		// Pre-selected index and calculation
		if (selectedIndex < 0) {
			selectedIndex = 0;
		}

		// Draws from the front item up to extraItemCount items behind it, never past the last item
		// of dataSource.
		final int maxDrawVal = Math.min(extraItemCount + c_index, dataSource.getCount() - 1);

		// Draw from back to front
		for (int p = maxDrawVal; p >= c_index; --p) {
			View v = adapter.obtainView(selectedIndex, p);

			if (v != null) {
				// Alpha falls linearly from 255 at distance 0 to 255*backAlpha at max_s; with
				// max_s 100, an item 50 units away gets 242.
				int alpha = Math.round(interpolate(p * SCROLL_FACTOR - scrollPosition, max_s, 255, 255 * backAlpha));

				// Fix alpha for overflowing item once per cycle
				if (p == maxDrawVal && (maxDrawVal - c_index) >= maxVisibleItems && (offset_frac >= .5f)) {
					// The rearmost item fades in from 0 at frac .5 to 255*backAlpha as frac nears
					// 1.
					alpha = Math.round((offset_frac - .5f) * (255 * backAlpha) / .5f);
				} else if (p == c_index && alpha > 255) {
					// A front item the scroll has already passed has a negative distance and an
					// alpha above 255, so instead it fades from 255 at frac 0 to 0 at frac .5;
					// frac .25 gives 128.
					alpha = Math.round(interpolate(offset_frac, .5f, 255, 0));
				}

				paint.setAlpha(alpha);

				// Scale and the top-left corner move together from frontRect at distance 0 to
				// backRect and the back scale at max_s.
				float pos = interpolate(p * SCROLL_FACTOR - scrollPosition, max_s, 1f,
						(orientation == OrientationState.PORTRAIT) ? backScalePort : backScaleLand);
				float left = interpolate(p * SCROLL_FACTOR - scrollPosition, max_s, frontRect.left, backRect.left);
				float top = interpolate(p * SCROLL_FACTOR - scrollPosition, max_s, frontRect.top, backRect.top);

				itemDrawRect.set(frontRect);
				// Scaling all four edges by pos shrinks the size, and offsetTo then drops the
				// scaled origin and places the rectangle at the interpolated corner.
				itemDrawRect.left *= pos;
				itemDrawRect.top *= pos;
				itemDrawRect.right *= pos;
				itemDrawRect.bottom *= pos;
				itemDrawRect.offsetTo(left, top);

				// Draw the bitmap with correct scaling
				if (v.getDrawingCache() == null || v.getDrawingCache().isRecycled()) {
					v.buildDrawingCache();
				}

				Bitmap b = v.getDrawingCache();
				// The whole cached bitmap is the source, so it is stretched to itemDrawRect
				// whatever its own size.
				itemSrcRect.set(0, 0, b.getWidth(), b.getHeight());
				canvas.drawBitmap(v.getDrawingCache(), itemSrcRect, itemDrawRect, paint);
			}
		}
	}

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
		// A leftward or downward fling gives a positive value and moves forward, the same
		// direction as a drag in onScroll.
		int next = Math.round(scrollSpeedMult * (velocityY - velocityX) / 2);
		int min = Math.round(clampScroll(Integer.MIN_VALUE));
		int max = Math.round(clampScroll(Integer.MAX_VALUE));

		scroller.fling(Math.round(scrollPosition), 0, next, 0, min, max, 0, 0);

		// Update request
		isScrolling = true;

		postInvalidate();

		return true;
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Rebuilds only when layout changed or on the first pass, since container stays null until
		// then.
		if (changed || container == null) {

			if (dataSource != null) {
				// Flow parameters keep their default values

				maxScroll = (this.dataSource.getCount() + .3f - 1.f); // Force first-last item fit
				maxScroll *= SCROLL_FACTOR;
				minScroll = -.4f * SCROLL_FACTOR;
				// Twice the visible count, capped at the item count: 2 with the defaults, or 1 for
				// a single item.
				adapter = new BzvViewRecycler(this, Math.min(maxVisibleItems * 2, this.dataSource.getCount())); // max visible * 2
				visibleItems = maxVisibleItems;
				extraItemCount = visibleItems - 1;
			}

			container = new FrameLayout(this.getContext());

			switch (orientation) {
			case PORTRAIT:
				layoutRect.left = this.viewWidth * paddingPortLeft;
				layoutRect.right = this.viewWidth * (1 - paddingPortRight);
				layoutRect.top = this.viewHeight * paddingPortTop;
				layoutRect.bottom = this.viewHeight * (1 - paddingPortBottom);

				// Matrix
				itemWidth = Math.round(layoutRect.width() * frontWidthPort);
				itemHeight = Math.round(layoutRect.height() * frontHeightPort);
				frontRect.set(0, 0, itemWidth, itemHeight);
				backRect.set(0, 0, itemWidth, itemHeight);
				backRect.left *= backScalePort;
				backRect.top *= backScalePort;
				backRect.right *= backScalePort;
				backRect.bottom *= backScalePort;

				// Position
				frontRect.offsetTo(layoutRect.left, layoutRect.bottom - frontRect.height());
				// The front item sits at the bottom-left of the layout area and the back slot at
				// the top-right, lowered by 30% of the height difference, so heights 500 and 350
				// lower it by 45.
				backRect.offsetTo(layoutRect.right - backRect.width(), layoutRect.top + (frontRect.height() - backRect.height()) * .3f);
				break;

			case LANDSCAPE:
				layoutRect.left = this.viewWidth * paddingLandLeft;
				layoutRect.right = this.viewWidth * (1 - paddingLandRight);
				layoutRect.top = this.viewHeight * paddingLandTop;
				layoutRect.bottom = this.viewHeight * (1 - paddingLandBottom);

				// Matrix
				itemWidth = Math.round(layoutRect.width() * frontWidthLand);
				itemHeight = Math.round(layoutRect.height() * frontHeightLand);
				frontRect.set(0, 0, itemWidth, itemHeight);
				backRect.set(0, 0, itemWidth, itemHeight);
				backRect.left *= backScaleLand;
				backRect.top *= backScaleLand;
				backRect.right *= backScaleLand;
				backRect.bottom *= backScaleLand;

				// Position
				frontRect.offsetTo(layoutRect.left, layoutRect.bottom - frontRect.height());
				backRect.offsetTo(layoutRect.right - backRect.width(), layoutRect.top + (frontRect.height() - backRect.height()) * .3f);
				break;

			case INVALID:
				layoutRect.left = this.viewWidth * paddingPortLeft;
				layoutRect.right = this.viewWidth * (1 - paddingPortRight);
				layoutRect.top = this.viewHeight * paddingPortTop;
				layoutRect.bottom = this.viewHeight * (1 - paddingPortBottom);

				// Matrix
				itemWidth = Math.round(layoutRect.width() * frontWidthPort);
				itemHeight = Math.round(layoutRect.height() * frontHeightPort);
				frontRect.set(0, 0, itemWidth, itemHeight);
				backRect.set(0, 0, itemWidth, itemHeight);
				backRect.left *= backScalePort;
				backRect.top *= backScalePort;
				backRect.right *= backScalePort;
				backRect.bottom *= backScalePort;

				// Position (centered)
				frontRect.offsetTo(layoutRect.left + (layoutRect.width() - frontRect.width()) / 2, layoutRect.bottom - frontRect.height());
				// INVALID centers both rectangles horizontally and puts the back slot at the very
				// top.
				backRect.offsetTo(layoutRect.left + (layoutRect.width() - backRect.width()) / 2, layoutRect.top);
				break;

			default:
				throw new IllegalStateException();
			}

			widthMeasureSpec = MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.AT_MOST);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.AT_MOST);

			container.measure(widthMeasureSpec, heightMeasureSpec);

			final int left_item = (viewWidth - itemWidth) / 2;
			final int top_item = (viewHeight - itemHeight) / 2;

			// The container is measured at most one item's size and laid out centered in the view.
			container.layout(left_item, top_item, left_item + itemWidth, top_item + itemHeight);
		}
	}

	@Override
	public void onLongPress(final MotionEvent e) {
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		viewWidth = this.getMeasuredWidth();
		viewHeight = this.getMeasuredHeight();

		// Only a view wider than tall is landscape; a square view is portrait.
		if (viewWidth > viewHeight) {
			orientation = OrientationState.LANDSCAPE;
		} else {
			orientation = OrientationState.PORTRAIT;
		}
	}

	@Override
	public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
		// A drag takes over from any animation, because onDraw reads the scroller only while
		// isScrolling is true.
		isScrolling = false;

		float orig = scrollPosition;

		scrollPosition += scrollSpeedMult * (distanceX - distanceY) / 2;
		scrollPosition = clampScroll(scrollPosition);

		// A position already pinned at a limit does not change, so no delta is posted and no
		// redraw is requested.
		if (orig != scrollPosition) {
			applyScrollDelta(scrollPosition - orig);
			postInvalidate();
		}

		return true;
	}

	@Override
	public void onShowPress(final MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(final MotionEvent e) {
		// A tap counts as handled only inside the front item's rectangle.
		boolean consumed = frontRect.contains(e.getX(), e.getY());

		return consumed;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// The detector runs first, so a fling on this up event has already set isScrolling, and
		// snapToNearest leaves it alone.
		boolean consumed = gestureDetector.onTouchEvent(event);

		// Only a single-pointer release, cancel or outside touch snaps to the nearest item.
		if (event.getPointerCount() == 1) {
			switch (event.getActionMasked()) {

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_OUTSIDE:
				snapToNearest();
				break;

			default:
				break;
			}
		}

		return consumed;
	}
}
