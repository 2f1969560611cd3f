/*
 * Ties a SurfaceView to an open document. The constructor registers for surface and touch
 * callbacks, builds the detectors, both animators and the render thread, and calls
 * RenderThread.start. showDocument waits for the surface, lays every page out into one bounding
 * rectangle, creates tile slots, places the start page and starts the threads. Gesture callbacks
 * change the shared ViewportState and wake the render thread with signal. surfaceChanged
 * re-centres the current page when the surface changes, and single taps hit-test the page's media
 * items.
 */
package com.obnomex.doc.engine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.obnomex.p4p.media.ArticleHtmlMedia;
import com.obnomex.p4p.media.GoToPageMedia;
import com.obnomex.p4p.media.Html5Media;
import com.obnomex.p4p.media.LinkMedia;
import com.obnomex.p4p.media.MediaItem;
import com.obnomex.p4p.media.MediaList;
import com.obnomex.p4p.media.VideoMedia;
import com.obnomex.pdf.engine.Html5Activity;
import com.obnomex.pdf.engine.PDFArticleViewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.selratec.fakt.R;

/**
 * Draws the document on a SurfaceView and acts as its own touch, gesture, scale and surface
 * listener. IDLE parks the render thread, DRAGGING draws and requests tiles, SCALING blocks
 * gesture detection, and ANIMATING blocks drags.
 */
final class DocViewEngine extends DocEngine implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, SurfaceHolder.Callback, View.OnTouchListener {
	/**
	 * Live viewport state, changed by gesture callbacks and animators; the render thread copies it
	 * into its own state on every pass.
	 */
	ViewportState state;
	PdfPage[] pages;
	Rect surfaceRect;
	DocViewActivity activity;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	ScrollAnimator flingAnimator;
	ZoomAnimator zoomAnimator;
	RenderThread2 renderThread;
	MediaList docInfo;
	/**
	 * Read and written under this engine's monitor: showDocument waits until surfaceCreated sets
	 * it and calls notify.
	 */
	private boolean surfaceReady = false;
	private SurfaceView surfaceView;
	private int pendingAction = 0;
	int currentPage = 0;
	/**
	 * Both flags are set during gestures (onScaleBegin, onTouch) and cleared together by
	 * notifyActivity(boolean).
	 */
	boolean scaling = false;
	boolean multiTouch = false;
	private SurfaceHolder holder;
	DocumentRenderer document;
	Context context;

	public DocViewEngine(SurfaceView view, AnimationParams settings, DocViewActivity activity) {
		this.context = view.getContext();
		holder = view.getHolder();
		holder.addCallback(this);
		surfaceView = view;
		surfaceView.setOnTouchListener(this);
		this.settings = settings;
		this.activity = activity;
		gestureDetector = new GestureDetector(context, this);
		scaleDetector = new ScaleGestureDetector(context, this);
		state = new ViewportState(this);
		flingAnimator = new ScrollAnimator(this, 1000f, new DecelerateInterpolator());
		zoomAnimator = new ZoomAnimator(this, 1000f, new DecelerateInterpolator());
		// The render thread is only constructed here; showDocument starts it once the pages are
		// laid out.
		renderThread = new RenderThread2(this, settings.drawThreadPriority);
		RenderThread.start(this, settings.tileThreadPriority);
	}
	public final void postCanvas(Canvas c) {
		holder.unlockCanvasAndPost(c);
	}

	@Override public final synchronized void showDocument(DocumentRenderer doc, int startPage, int firstPage, int lastPage, boolean pageStartIndependant) {
		// A value of -1 switches off that limit. Example: first 2, last 5, start 7 fails the last
		// test and throws, while first -1, last -1 accepts any start page.
		if (firstPage > lastPage && lastPage != -1 || firstPage != -1 && (startPage < firstPage) || lastPage != -1 && (startPage > lastPage))
			throw new IllegalArgumentException("showDocument: pageIdx="+startPage+"; pageLimitStartIdx="+firstPage+"; pageLimitEndIdx="+lastPage);
		PdfPage.setLimits(firstPage, lastPage);
		// wait releases this monitor, which lets the synchronized surfaceCreated run, set
		// surfaceRect and notify; the layout below needs surfaceRect.
		if (!surfaceReady) {
			try {
				wait();
			} catch (Exception e) {
			}
		}
		document = doc;
		doc.setController(this);
		final int numPages = doc.countPages();
		pages = doc.getPages();
		pageProps = new PageProps[numPages];
		// The bounds start as a 2-unit tall seed (top -1, bottom 1) and are handed to layoutPage
		// for every in-range page.
		state.pageBounds.setEmpty();
		state.pageBounds.bottom = 1;
		state.pageBounds.top = -1;
		pageSlots = new ArrayList<PageTile>();
		// Every page gets a scale and PageProps, but only pages inside the limits are laid out, so
		// currentPage ends as the last in-range index.
		for (int pageIdx = 0; pageIdx < numPages; pageIdx++) {
			boolean startsNewRow,
				isInSpread,
				isFitPageRight,
				isFitPage;
			if (pageIdx == 0) {
				pages[pageIdx].computeScale(settings, surfaceRect);
				pageProps[pageIdx] = new PageProps(pages[pageIdx], firstPage, lastPage);
				if (pageProps[pageIdx].isInRange()) {
					startsNewRow = false;
					isInSpread = false;
					isFitPageRight = false;
					isFitPage = false;
					pages[pageIdx].layoutPage(state.pageBounds, settings, startsNewRow, isInSpread, isFitPage);
					currentPage = pageIdx;
				}
			} else if (pageIdx == 1) {
				pages[pageIdx].computeScale(settings, surfaceRect);
				// numPages > 3 is tested before pages[2] is read, so documents with three or fewer
				// pages never read it here; page 1 is then laid out starting a new row.
				isFitPageRight = pages[pageIdx].isFitPage()
					&& ((numPages > 3) && pages[pageIdx + 1].isFitPage());
				pageProps[pageIdx] = new PageProps(pages[pageIdx], firstPage, lastPage);
				if (pageProps[pageIdx].isInRange()) {
					pages[pageIdx].layoutPage(state.pageBounds, settings, true, isFitPageRight, isFitPageRight);
					currentPage = pageIdx;
				}
			} else {
				pages[pageIdx].computeScale(settings, surfaceRect);
				// A page continues the previous row only when the previous page is a spread but
				// not its left half, and this page is a fit page.
				if (pages[pageIdx - 1].isSpread()
					&& !pages[pageIdx - 1].isSpreadLeft()
					&& pages[pageIdx].isFitPage()) {
					startsNewRow = false;
				} else {
					startsNewRow = true;
				}
				pages[pageIdx].computeScale(settings, surfaceRect);
				// The last page never gets the fit flag, even when isFitPage is true for it.
				if (pages[pageIdx].isFitPage()
					&& pageIdx != numPages - 1) {
					isFitPage = true;
				} else {
					isFitPage = false;
				}
				pageProps[pageIdx] = new PageProps(pages[pageIdx], firstPage, lastPage);
				if (pageProps[pageIdx].isInRange()) {
					pages[pageIdx].layoutPage(state.pageBounds, settings, startsNewRow, isFitPage, isFitPage && startsNewRow);
					currentPage = pageIdx;
				}
			}
			// Slots are made for every page, whether it is in range or not.
			if (pages[pageIdx].isFitPage()) {
				pageSlots.add(new PageTile(this, pageIdx, false, false));
			} else {
				pageSlots.add(new PageTile(this, pageIdx, true, false));
				pageSlots.add(new PageTile(this, pageIdx, true, true));
			}
		}
		{
			// Widen the page bounds to at least the minimum layout width
			int docWidth = state.pageBounds.width() + settings.overscroll * 2;
			// Example: bounds 800 wide, overscroll 100 and pageHeight 1200 give docWidth 1000, so
			// right grows by 200.
			if (docWidth < settings.pageHeight) {
				state.pageBounds.right += settings.pageHeight - docWidth;
			}
		}
		// Start now
		Log.d("DocView", "showDocument >> initialize TileCache");
		// Tile buffers are sized from page 1 when the document has two or more pages, else from
		// page 0.
		doc.allocateTiles((pages.length > 1) ? pages[1] : pages[0], settings);
		if (doc.getTilePool().isEmpty()) {
			surfaceView.post(new IdleTask(this));
		}
		Log.d("DocView", "showDocument >> TileCache initialized!");
		// The start page is placed before DRAGGING is set and the threads start, so the first frame
		// already shows it.
		state.showPageAt(startPage, surfaceRect, !pageStartIndependant);
		// DRAGGING makes the render thread's first pass draw the frame and request tiles.
		this.state.setState(ViewportState.DRAGGING);
		
		RenderThread.getInstance().start();
		Log.d("DocView", "showDocument >> Starting DrawThread..");
		renderThread.start();
		renderThread.signal();
	}

	public final void setState(ViewportState viewport) {
		state.copyStateTo(viewport);
	}

	public final boolean isPageReady(int pageIndex) {
		// A page is ready when it lies inside the first/last limits given to showDocument.
		return pageProps[pageIndex].isInRange();
	}

	@Override final void resume() {
		state.requestRedraw();
		renderThread.signal();
	}

	@Override public final void stop() {
		// Each shutdown step has its own try, so a failure stopping the tile thread still lets the
		// render thread shut down.
		try {
			RenderThread.getInstance().clearTasks();
			RenderThread.getInstance().requestQuit();
		} catch (Throwable t) {
		}
		try {
			renderThread.shutdown();
		} catch (Throwable t) {
		}
	}

	public final void scrollToPage(int page) {
		// Pages outside the limits are not laid out. Instead of scrolling, the activity is paused,
		// reset and told the requested page.
		if (pageProps[page].isInRange()) {
			state.showPage(page, surfaceRect);
			renderThread.signal();
		} else {
			DocViewActivity target = this.activity;
			this.activity.pauseView();
			this.activity.resetView();
			target.onPageChanged(page);
		}
	}

	public final void removeState(ViewportState state2) {
		state.syncWith(state2);
	}

	@Override public final DocumentRenderer getDocument() {
		return document;
	}

	public final AnimationParams getConfig() {
		return settings;
	}

	public final ViewportState createState() {
		return new ViewportState(this);
	}

	public final Canvas lockCanvas() {
		return holder.lockCanvas();
	}

	public final void notifyActivity() {
		activity.refresh();
	}

	/**
	 * Ends a gesture: clears the touch flags, and with show also toggles the overlay.
	 */
	public final void notifyActivity(boolean show) {
		multiTouch = false;
		scaling = false;
		if (show)
			notifyActivity();
	}

	public final int getCurrentPage() {
		return state.pageIndex;
	}

	/**
	 * IDLE makes the render thread wait on its next pass until signalled.
	 */
	public final void resetState() {
		state.state = ViewportState.IDLE;
		renderThread.signal();
	}

	public final void scheduleRedraw() {
		try {
			// Runs DelayedRedrawTask on the UI thread after 200 ms; a failure to post is ignored.
			surfaceView.postDelayed(new DelayedRedrawTask(this), 200);
		} catch (Throwable t) {
		}
	}	


	@Override public final boolean onDoubleTap(MotionEvent e) {
		state.zoomAtPoint(e.getX(), e.getY());
		return true;
	}

	@Override public final boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override public final boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Pages turn only in VIEW_AS_IS, and only at the page's own scale. Other flings are consumed
	 * without effect.
	 */
	@Override public final boolean onFling(MotionEvent down, MotionEvent up, float velX, float velY) {
		switch (state.zoomMode) {
		case ViewportState.VIEW_AS_IS: 
			if (state.getScale() == state.getCurrentPage().getScale())
				state.scrollToAdjacentPage();
			break;
		default:
			break;
		}
		return true;
	}	

	@Override public final void onLongPress(MotionEvent e) {
	}

	@Override public final boolean onScale(ScaleGestureDetector detector) {
		// Factors of 0.1 or less are skipped. Returning false tells the detector the event was not
		// handled, so it keeps measuring the factor from the last handled event instead of
		// restarting on each event.
		if (detector.getScaleFactor() > 0.1f) {
			state.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
		}
		return false;
	}

	@Override public final boolean onScaleBegin(ScaleGestureDetector detector) {
		// signal wakes the render thread if it is parked in IDLE.
		state.beginZoom();
		renderThread.signal();
		scaling = true;
		return true;
	}

	@Override public final void onScaleEnd(ScaleGestureDetector detector) {
		state.settleToPage();
	}

	@Override public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distX, float distY) {
		// Drags are ignored while ANIMATING. Distances are rounded to whole pixels (2.6 becomes
		// 3), and the render thread is woken only when startDrag returns true.
		if (state.state != ViewportState.ANIMATING && state.startDrag(Math.round(distX), Math.round(distY))) {
			renderThread.signal();
		}
		return true;
	}

	@Override public final void onShowPress(MotionEvent e) {

	}

	@Override public final boolean onSingleTapConfirmed(MotionEvent e) {
		final List<MediaItem> links0 = state.getLinksForPage(state.pageIndex);
		// Works on a copy, so adding the other spread half's links never changes the list
		// getLinksForPage returned; a null result becomes an empty list.
		List<MediaItem> links = links0 == null ? new ArrayList<MediaItem>() : new ArrayList<MediaItem>(links0);
		// In the spread modes, links on the other half of the spread are also hit-tested.
		if (state.zoomMode == ViewportState.SPREAD_MODE || state.zoomMode == ViewportState.SPREAD_MODE_SCROLLING) {
			PdfPage page = state.getCurrentPage();
			if (page.isSpreadRight() && page.hasNextPage()) {
				List<MediaItem> links1 = state.getLinksForPage(page.getNextPage().getPageIndex());
				if (links1 != null) links.addAll(links1);
			} else
				if (page.isSpreadLeft() && page.hasPreviousPage()) {
					List<MediaItem> links1 = state.getLinksForPage(page.getPreviousPage().getPageIndex());
					if (links1 != null) links.addAll(links1);
				}
		}
		for (MediaItem item : links) {
			// Items are hit-tested in list order, using the raw touch coordinates against each
			// item's page rect; the first item that is handled ends the tap.
			if (!item.getPageRect().contains(e.getX(), e.getY())) continue;
			if (item instanceof VideoMedia) {
				((VideoMedia) item).play(context, context.getText(R.string.video_text));
				return true;
			} else if (DocEngineConstants.articleActivityClass != null && item instanceof ArticleHtmlMedia) {
				// When a launch returns false, the item counts as a miss and the loop moves on to
				// the next one.
				if (!PDFArticleViewActivity.launch(context, item, docInfo)) continue;
				return true;
						} else if ((DocEngineConstants.htmlActivityClass != null) && (item instanceof Html5Media)) {
							Html5Media b = (Html5Media) item;
							File indexFile = b.getIndexFile();
							if (!Html5Activity.launch(context, "file://" + indexFile.getAbsolutePath())) continue;
							// An HTML item turns off the activity transition and is remembered in
							// activeItem.
							activity.overridePendingTransition(0, 0);
							state.activeItem = b;
						} else if (item instanceof LinkMedia) {
							((LinkMedia) item).openLink(context);
						} else if (item instanceof GoToPageMedia) {
							// consumed without further action
						} else {
							continue;
						}
						return true;
		}
		// Reached only when no item handled the tap, so the activity refreshes instead.
		if (activity != null) 
			activity.refresh();
		return true;
	}

	@Override public final boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * The scale detector sees every event, even one the gesture detector consumes. While SCALING
	 * only the scale detector is fed. Returning false leaves the event unconsumed.
	 */
	@Override public final boolean onTouch(View v, MotionEvent event) {
		// multiTouch is set on any event with two pointers and is cleared only by
		// notifyActivity(boolean).
		if (event.getPointerCount() == 2)
			multiTouch = true;
		boolean b = state.getState() != ViewportState.SCALING && gestureDetector.onTouchEvent(event);
		if (b | scaleDetector.onTouchEvent(event)) {
			// A gesture end is reported only for a one-pointer UP, CANCEL or OUTSIDE event that a
			// detector consumed.
			if (event.getPointerCount() == 1) {
				switch(event.getActionMasked()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					state.onGestureEnd();
					break;
				}
			}
		}
		return false;
	}

	@Override public final synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		this.surfaceRect = holder.getSurfaceFrame();
		// Before showDocument sets a document, only the surface rect is stored.
		if (document == null) {
			return;
		}
		PdfPage currentPage = state.getCurrentPage();
		state.viewRect.set(surfaceRect);
		PointF scaled_center = currentPage.getBoundsCenter();
		float scale = currentPage.getScale();
		// A landscape surface, such as 1920 by 1080, uses the page's scaled centre and scale
		// ratio; portrait uses its bounds centre and plain scale.
		if (surfaceRect.width() > surfaceRect.height()) {
			scaled_center = currentPage.getScaledCenter();
			scale = currentPage.getScaleRatio();
		}
		// Shifts the view rect so its centre lands on the chosen page centre: centre x 1500
		// against a view centre of 540 gives dx 960.
		int dx = Math.round(scaled_center.x - state.viewRect.centerX());
		int dy = Math.round(scaled_center.y - state.viewRect.centerY());
		state.viewRect.offset(dx, dy);
		state.scale = scale;
		currentPage.updateViewRect(state);
		state.updateAfterGesture(true, true);
		state.updateScaledRect();
		// DRAGGING plus signal makes the render thread draw the new layout and request tiles.
		state.setState(ViewportState.DRAGGING);
		renderThread.signal();
	}

	@Override public final synchronized void surfaceCreated(SurfaceHolder holder) {
		this.surfaceRect = holder.getSurfaceFrame();
		surfaceReady = true;
		// Wakes showDocument if it is waiting for the surface.
		notify();
	}

	@Override public final synchronized void surfaceDestroyed(SurfaceHolder holder) {
		// A later showDocument blocks again until the surface is created again.
		this.surfaceRect = null;
		surfaceReady = false;
	}

}
