/*
 * Holds the viewport of a paged document view: the visible rectangle, scale, current page, zoom
 * mode, gesture state, and the soft and hard limits that keep the view near the page. Gesture
 * handlers move or scale the view. Zoom and fling animations are held in scroller, and
 * updateAfterGesture and scrollToAdjacentPage decide whether to settle the zoom, switch between
 * fitted and scrolling modes, or fling to a neighbouring page. copyStateTo steps any running
 * animation and copies the drawing fields into a second instance, which syncWith later compares to
 * decide whether the view can go IDLE. Changing page reprioritises tile work and may launch an
 * HTML5 activity for media linked to the page.
 */
package com.obnomex.doc.engine;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obnomex.p4p.media.Html5Media;
import com.obnomex.p4p.media.MediaItem;
import com.obnomex.pdf.engine.Html5Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ViewportState {
	
	/**
	 * Gesture states kept in state. While ANIMATING, scroller drives the view, and a fling is
	 * recognised by scroller being the engine's flingAnimator.
	 */
	static final int IDLE = 0;
	static final int DRAGGING = 1;
	static final int SCROLLING = 2;
	static final int SCALING = 3;
	static final int ANIMATING = 4;
	
	/**
	 * Zoom modes. VIEW_AS_IS and SPREAD_MODE are the fitted layouts that updateOrientation
	 * chooses. updateAfterGesture moves to FIT_SCROLLING or SPREAD_MODE_SCROLLING once scale
	 * passes the fitted scale, and back again when it falls to it.
	 */
	public static final int VIEW_AS_IS = 0;
	public static final int FIT_SCROLLING = 1;
	public static final int SPREAD_MODE = 2;
	public static final int SPREAD_MODE_SCROLLING = 3;
	
	/**
	 * Starts IDLE in VIEW_AS_IS at scale 1 on page 0 with empty rectangles. Nothing reads the
	 * engine's pages or settings until a method that uses them is called.
	 */
	public ViewportState(final DocViewEngine viewer) {
		docViewer = viewer;
		state = IDLE;
		zoomMode = VIEW_AS_IS;
		pageBounds = new Rect();
		scaledBounds = new Rect();
		contentBounds = new RectF();
		contentRect = new Rect();
		viewRect = new Rect();
		scrollBounds = new Rect();
		clampBounds = new Rect();
		needsClamp = false;
		pendingFlag = false;
		flingStartTime = 0;
		flingEndTime = 0;
		zoomStartRect = new Rect();
		scale = 1.0f;
		zoomStartScale = 1.0f;
		pageIndex = 0;
		activeItem = null;
		lastReportedPage = 0;
	}
	
	/**
	 * A rectangle wider than it is tall selects the spread layout; a square or taller one selects
	 * single-page view. For example, 1920x1080 gives SPREAD_MODE. Any scrolling mode is replaced
	 * by the fitted mode.
	 */
	private synchronized void updateOrientation(final Rect bounds) {
		if (bounds.width() > bounds.height()) {
			zoomMode = SPREAD_MODE;
		} else {
			zoomMode = VIEW_AS_IS;
		}
	}
	
	/**
	 * scrollBounds are soft limits the view may overshoot for a while; clampBounds are hard limits
	 * it is pushed back into. If the image is narrower or shorter than the view, both grow by half
	 * the spare space so the image sits centred. Example: view 1080 wide, image 0..800: margin
	 * 140, so scrollBounds span -140..940. A margin flag adds one overscroll margin to the
	 * hard bounds only.
	 */
	void computeBounds(final Rect imageBounds, final boolean xMargin,
			final boolean yMargin) {
		scrollBounds.set(imageBounds);
		// The overscroll margin widens only the hard limits, so the view can be dragged past
		// scrollBounds by at most this much on each side.
		int deltaX = (xMargin) ? docViewer.settings.overscroll : 0;
		int deltaY = 0;
		int redundantWidth = viewRect.width() - imageBounds.width();
		if (redundantWidth > 0) {
			// The shift halves and rounds down, so an odd surplus leaves the image one pixel off
			// centre. For example, 281 spare pixels give a margin of 140 on each side.
			int margin = redundantWidth >> 1;
			scrollBounds.left = imageBounds.left - margin;
			clampBounds.left = imageBounds.left - margin - deltaX;
			scrollBounds.right = imageBounds.right + margin;
			clampBounds.right = imageBounds.right + margin + deltaX;
		} else {
			// Note: No scroll bounds are added here
			clampBounds.left = imageBounds.left - deltaX;
			clampBounds.right = imageBounds.right + deltaX;
		}
		// Vertical limits follow the same rule. Every call in this class passes false here, so
		// vertically the hard limits equal the soft ones.
		deltaY = (yMargin) ? docViewer.settings.overscroll : 0;
		int redundantHeight = viewRect.height() - imageBounds.height();
		if (redundantHeight > 0) {
			int margin = redundantHeight >> 1;
			scrollBounds.top = imageBounds.top - margin;
			clampBounds.top = imageBounds.top - margin - deltaY;
			scrollBounds.bottom = imageBounds.bottom + margin;
			clampBounds.bottom = imageBounds.bottom + margin + deltaY;
		} else {
			clampBounds.top = imageBounds.top - deltaY;
			clampBounds.bottom = imageBounds.bottom + deltaY;
		}
	}
	
	
	/**
	 * Switches the engine's state to the tapped page, limits scrolling to that page at the end
	 * scale, and animates toward the tapped point scaled by endScale/startScale. For example, a
	 * point at x=400 going from scale 1.0 to 1.5 becomes 600.
	 */
	private void zoomToPage(final PdfPage page, final  float startScale, final float startX, final float startY, final float endScale) {
		// setPageIndex may reprioritise tiles and open the page's media before the animation
		// starts.
		docViewer.state.setPageIndex(page.getPageIndex());
		Rect boundsRect = new Rect(
				Math.round(pageBounds.left * endScale),
				Math.round(pageBounds.top * endScale),
				Math.round(pageBounds.right * endScale),
				Math.round(pageBounds.bottom * endScale));
		// The limits are built for the end scale before the animation starts, so later clamping
		// already uses the zoomed page size.
		computeBounds(boundsRect, false, false);
		docViewer.zoomAnimator.startAnimation(endScale, startX * (endScale / startScale), startY * (endScale / startScale), false);
		scroller = docViewer.zoomAnimator;
		docViewer.zoomAnimator.start(System.currentTimeMillis());
		setState(ANIMATING);
		docViewer.renderThread.signal();
	}
	
	
	/**
	 * The move is relative, then clamped. The view can stay beyond scrollBounds but never beyond
	 * clampBounds, except during a fling, which skips clamping.
	 */
	private synchronized void offsetView(final int xDelta, final int yDelta) {
		viewRect.offset(xDelta, yDelta);
		clampToBounds();
	}
	
	/**
	 * Does nothing without document info or a configured HTML5 activity class. Single-page modes
	 * launch every HTML5 item on the page. Spread modes also gather the facing page's items and
	 * keep only the HTML5 ones. A single item is launched; with several, every item other than
	 * activeItem is launched. A launch that succeeds suppresses the transition animation and
	 * records the item in activeItem.
	 */
	private void openFilesForPage(final int pageNum) {
		List<MediaItem> mediaList = getLinksForPage(pageNum);
		if (mediaList != null && DocEngineConstants.htmlActivityClass != null) {
			if (zoomMode == VIEW_AS_IS || zoomMode == FIT_SCROLLING) {
				for (MediaItem item : mediaList) {
					if (item instanceof Html5Media) {
						Html5Media media = (Html5Media) item;
						File indexFile = media.getIndexFile();
						if (Html5Activity.launch(docViewer.context,
								"file://"+indexFile.getAbsolutePath())) {
							docViewer.activity.overridePendingTransition(0, 0);
							activeItem = media;
						}
					}
				}
			} else {
				// The list is copied so that the additions and removals below leave the list
				// returned by getMediaItems untouched.
				List<MediaItem> neighbourMediaList = new ArrayList<MediaItem>(mediaList);
				PdfPage currentPage = docViewer.state.getCurrentPage();
				// A right spread page is paired with the page after it, and a left spread page
				// with the page before it. The current page is read from the engine's state
				// object.
				if (currentPage.isSpreadRight() && currentPage.hasNextPage()) {
					int rightIndex = currentPage.getNextPage().getPageIndex();
					List<MediaItem> rightLinkList = getLinksForPage(rightIndex);
					if (rightLinkList != null) {
						neighbourMediaList.addAll(rightLinkList);
					}
				} else if (currentPage.isSpreadLeft() && currentPage.hasPreviousPage()) {
					int rightIndex = currentPage.getPreviousPage().getPageIndex();
					List<MediaItem> rightLinkList = docViewer.state.getLinksForPage(rightIndex);
					if (rightLinkList != null) {
						neighbourMediaList.addAll(rightLinkList);
					}
				}
				//filtering for HTML5
				Iterator<MediaItem> iterator = neighbourMediaList.iterator();
				while (iterator.hasNext()) {
					MediaItem nextItem = iterator.next();
					if (nextItem instanceof Html5Media == false) {
						iterator.remove();
					}
				}
				// Exactly one HTML5 item is launched even if it is already activeItem.
				if (neighbourMediaList.size() == 1) {
					Html5Media media = (Html5Media) neighbourMediaList.get(0);
					File indexFile = media.getIndexFile();
					if (Html5Activity.launch(docViewer.context,
							"file://"+indexFile.getAbsolutePath())) {
						docViewer.activity.overridePendingTransition(0, 0);
						activeItem = media;
					}
				} else if (neighbourMediaList.size() > 1) {
					for (MediaItem item : neighbourMediaList) {
						if (item != activeItem && item instanceof Html5Media) {
							Html5Media media = (Html5Media) item;
							File indexFile = media.getIndexFile();
							if (Html5Activity.launch(docViewer.context,
									"file://"+indexFile.getAbsolutePath())) {
								docViewer.activity.overridePendingTransition(0, 0);
								activeItem = media;
							}

						}
					}
				}
			}
		}
	}

	/**
	 * During a fling nothing is clamped. Otherwise the view is pushed back inside clampBounds.
	 * overflowX/Y record the signed overshoot past scrollBounds (negative on the left or top), and
	 * clampX/Y record the origin where the view rests inside them. For example, with
	 * scrollBounds.left -140, clampBounds.left -200 and view.left -250, the view moves to -200,
	 * overflowX becomes -60 and clampX becomes -140.
	 */
	private void clampToBounds() {
		if (state == ANIMATING && scroller == docViewer.flingAnimator) {
			return;
		}
		needsClamp = false;
		overflowX = 0;
		overflowY = 0;
		clampX = viewRect.left;
		clampY = viewRect.top;
		
		if (viewRect.left < scrollBounds.left) {
			needsClamp = true;
			if (viewRect.left < clampBounds.left) {
				viewRect.offset(clampBounds.left - viewRect.left, 0);
			}
			overflowX = viewRect.left -  scrollBounds.left;
			clampX = scrollBounds.left;
		} else if (viewRect.right > scrollBounds.right) {
			needsClamp = true;
			if (viewRect.right > clampBounds.right) {
				viewRect.offset(clampBounds.right - viewRect.right, 0);
			}
			overflowX = viewRect.right - scrollBounds.right;
			// clampX is a left origin, so the view width is taken off the right limit.
			clampX = scrollBounds.right - viewRect.width();
		}
		
		if (viewRect.top < scrollBounds.top) {
			needsClamp = true;
			if (viewRect.top < clampBounds.top) {
				viewRect.offset(0, clampBounds.top - viewRect.top);
			} 
			overflowY = viewRect.top - scrollBounds.top;
			clampY = scrollBounds.top;
		} else if (viewRect.bottom > scrollBounds.bottom) {
			needsClamp = true;
			if (viewRect.bottom > clampBounds.bottom) {
				viewRect.offset(0, clampBounds.bottom - viewRect.bottom);
			}
			overflowY = viewRect.bottom - scrollBounds.bottom;
			clampY = scrollBounds.bottom - viewRect.height();
		}
	}
	
	/**
	 * Rebuilds the scroll limits for the current mode. Vertical extent always comes from the
	 * current page's bounds, scaled by scale except in VIEW_AS_IS. Horizontal extent comes from
	 * pageBounds, scaledBounds, or a span across the spread pages, depending on the mode. Each
	 * case adds the horizontal overscroll margin to the hard limits.
	 */
	final void updateScaledRect() {
		Rect scaledRect;
		PdfPage page;
		switch (zoomMode) {
		case VIEW_AS_IS:
			// In VIEW_AS_IS the limits are unscaled, matching showPageAt, which sets scaledBounds
			// equal to pageBounds in this mode.
			scaledRect = new Rect(pageBounds);
			page = getCurrentPage();
			scaledRect.top = page.getBounds().top;
			scaledRect.bottom = page.getBounds().bottom;
			computeBounds(scaledRect, true, false);
			break;
		case FIT_SCROLLING:
		case SPREAD_MODE_SCROLLING:
			page = getCurrentPage();
			float scaleScrolling = scale;
			scaledRect = new Rect(
					Math.round(scaledBounds.left),
					Math.round(page.getBounds().top * scaleScrolling),
					Math.round(scaledBounds.right),
					Math.round(page.getBounds().bottom * scaleScrolling));
			computeBounds(scaledRect, true, false);
			break;
		case SPREAD_MODE:
			page = getCurrentPage();
			float scaleSpreadMode = scale;
			scaledRect = new Rect(
					Math.round(pageBounds.left * scaleSpreadMode),
					Math.round(page.getBounds().top * scaleSpreadMode),
					Math.round(pageBounds.right * scaleSpreadMode),
					Math.round(page.getBounds().bottom * scaleSpreadMode));
			// The left limit is half a view width left of page 0's scaled centre, so the view can
			// centre on the first page. For example, a 1080-wide view and a centre at 500 give
			// -40. The right limit allows centring on the page that docViewer.currentPage selects.
			scaledRect.left = Math.round(getPage(0).getScaledCenter().x - (viewRect.width() >> 1));
			scaledRect.right = Math.round(getPage(docViewer.currentPage).scaleScaledCenterAlt(scaleSpreadMode).x + (viewRect.width() >> 1));
			computeBounds(scaledRect, true, false);
			break;
		}
		
	}
	
	public final int getState() {
		return state;
	}
	
	/**
	 * The index must lie within docViewer.pages.
	 */
	public final PdfPage getPage(final int page) {
		return docViewer.pages[page];
	}
	
	/**
	 * Handles a zoom toggle at a view point (x, y). Adding the view origin turns it into content
	 * coordinates. Fitted modes zoom in; scrolling modes animate back to the page's base scale,
	 * centred on whichever of the page's two centres is nearer the view centre.
	 */
	protected final synchronized void zoomAtPoint(final float x, final float y) {
		int pageStart;
		int pageEnd;
		PdfPage newPage = null;
		final float startX = x + viewRect.left;
		final float startY = y + viewRect.top;
		switch (zoomMode) {
		case VIEW_AS_IS:
			newPage = getCurrentPage();
			// The target is 1.5 times the page's base scale but at least half its fit scale. For
			// example, base 1.0 and fit 4.0 give max(1.5, 2.0) = 2.0.
			float newScale = Math.max(newPage.getScale() * 1.5f, newPage.getFitScale() * 0.5f);
			zoomToPage(newPage, scale, startX, startY, newScale);
			break;
		case FIT_SCROLLING:
			newPage = getCurrentPage();
			final float startScale = scale;
			PointF pivotCurrent = newPage.scaleBoundsCenterAlt(startScale);
			PointF pivotNext = newPage.scaleBoundsCenter(startScale);
			float currentX = viewRect.exactCenterX();
			float currentY = viewRect.exactCenterY();
			PointF pivot = null;
			// The two candidate centres are compared at the current scale, but the pivot passed on
			// is taken unscaled from the page.
			if (Math.hypot(currentX - pivotCurrent.x, currentY - pivotCurrent.y) < 
					Math.hypot(currentX - pivotNext.x, currentY - pivotNext.y)) {
				pivot = newPage.getBoundsCenterAlt();
			} else {
				pivot = newPage.getBoundsCenter();
			}
			docViewer.zoomAnimator.startAnimation(newPage.getScale(), pivot.x, pivot.y, false);
			scroller = docViewer.zoomAnimator;
			docViewer.zoomAnimator.start(System.currentTimeMillis());
			setState(ANIMATING);
			docViewer.renderThread.signal();
			break;
		case SPREAD_MODE:
			newPage = getCurrentPage();
			int pointX = Math.round(startX);
			int pointY = Math.round(startY);
			// A tap outside the current page searches from two pages before to one page after it,
			// within the document. For page 5 that is pages 3 to 6. If no page contains the point,
			// the last page examined is used.
			if (newPage.getScaledBounds().contains(pointX, pointY) == false) {
				pageStart = newPage.getPageIndex() - 2;
				if (pageStart < 0) {
					pageStart = 0;
				}
				pageEnd = newPage.getPageIndex() + 2;
				if (pageEnd > getPageCount()) {
					pageEnd = getPageCount();
				}
				for (int i = pageStart; i < pageEnd; i++) {
					newPage = getPage(i);
					if (newPage.getScaledBounds().contains(pointX, pointY)) {
						break;
					}
				}
			}
			newScale = Math.max(newPage.getScale() * 1.5f, newPage.getFitScale() * 0.5f);
			zoomToPage(newPage, scale, startX, startY, newScale);
			break;
		case SPREAD_MODE_SCROLLING:
			newPage = getCurrentPage();
			final float endScale = scale;
			pivotCurrent = newPage.scaleScaledCenterAlt(endScale);
			pivotNext = newPage.scaleScaledCenter(endScale);
			currentX = viewRect.exactCenterX();
			currentY = viewRect.exactCenterY();
			pivot = null;
			// Same nearest-centre choice as FIT_SCROLLING, using the page's scaled centres,
			// animating to the spread scale ratio.
			if (Math.hypot(currentX - pivotCurrent.x, currentY - pivotCurrent.y) < 
					Math.hypot(currentX - pivotNext.x, currentY - pivotNext.y)) {
				pivot = newPage.getScaledCenterAlt();
			} else {
				pivot = newPage.getScaledCenter();
			}
			docViewer.zoomAnimator.startAnimation(newPage.getScaleRatio(), pivot.x, pivot.y, false);
			scroller = docViewer.zoomAnimator;
			docViewer.zoomAnimator.start(System.currentTimeMillis());
			setState(ANIMATING);
			docViewer.renderThread.signal();
		}
	}
	
	/**
	 * Applies a pinch factor relative to the scale at beginZoom and acts only while SCALING. The
	 * scale is limited below by settings.endAlpha times the base scale (page scale in single
	 * modes, ratio in spread modes) and above by the fit scale. Below the base scale, the view
	 * centres on the nearer page centre. Otherwise, unless the fit scale capped it, the view
	 * follows the pinch focus. Finally recenterView tightens the result.
	 */
	protected final synchronized void onScale(final float xScale, final float startX, final float startY) {
		int fitScale = 0;
		int minScale = 0;
		if (state == SCALING) {
			// For example, a start scale of 2.0 and a factor of 0.3 give 0.6. With a base of 1.0
			// and endAlpha 0.8 the floor is 0.8, so scale becomes 0.8.
			scale = zoomStartScale * xScale;
			float newScale = getCurrentPage().getScale();
			if (zoomMode != VIEW_AS_IS && zoomMode != FIT_SCROLLING) {
				newScale = getCurrentPage().getScaleRatio();
			}
			float minScaleFactor = docViewer.settings.endAlpha * newScale;
			if (scale < newScale) {
				if (scale < minScaleFactor) {
					scale = minScaleFactor;
					minScale = 1;
				} else {
					minScale = 1;
				}
			}
			final PdfPage page = getCurrentPage();
			if (scale > page.getFitScale()) {
				scale = page.getFitScale();
				fitScale = 1;
			}
			// beginZoom zeroes the focus, so the first scale event of a gesture latches it. A real
			// focus at exactly (0, 0) is also treated as unset.
			if (focusX == 0 && focusY == 0) {
				focusX = startX;
				focusY = startY;
			}
			// The focus in content coordinates at gesture start, scaled by the pinch factor to
			// find where that content point has moved.
			float currentX = focusX + zoomStartRect.left;
			float currentY = focusY + zoomStartRect.top;
			float endX = currentX * xScale;
			float endY = currentY * xScale;
			
			// These casts truncate toward zero instead of rounding.
			scaledBounds.top = (int )(pageBounds.top * scale);
			scaledBounds.left = (int )(pageBounds.left * scale);
			scaledBounds.right = (int )(pageBounds.right * scale);
			scaledBounds.bottom = (int )(pageBounds.bottom * scale);
			// The limits must match the new scale before the view is positioned and clamped below.
			updateScaledRect();
			PointF pivotA;
			PointF pivotB;
			if (minScale == 1) {
				if (zoomMode == VIEW_AS_IS || zoomMode == FIT_SCROLLING) {
					pivotA = page.scaleBoundsCenterAlt(scale);
					pivotB = page.scaleBoundsCenter(scale);
				} else {
					pivotA = page.scaleScaledCenterAlt(scale);
					pivotB = page.scaleScaledCenter(scale);
				}
				currentX = viewRect.exactCenterX();
				currentY = viewRect.exactCenterY();
				if (Math.hypot(currentX - pivotA.x, currentY - pivotA.y) < 
						Math.hypot(currentX - pivotB.x, currentY - pivotB.y)) {
					focusX = pivotA.x;
					focusY = pivotA.y;
				} else {
					focusX = pivotB.x;
					focusY = pivotB.y;
				}
				// Centres the view on the chosen pivot by taking half the view size from it.
				setViewOrigin(Math.round(focusX - (viewRect.width() >> 1)), Math.round(focusY - (viewRect.height() >> 1)));
			} else if (fitScale == 0) {
				setViewOrigin(Math.round(endX - focusX) , Math.round(endY - focusY));
				offsetView(Math.round(focusX - startX), Math.round(focusY - startY));
			}
			
			recenterView();
		}
	}
	
	/**
	 * An absolute move, clamped the same way as offsetView.
	 */
	protected final synchronized void setViewOrigin(final int newX, final int newY) {
		viewRect.offsetTo(newX, newY);
		clampToBounds();
	}
	
	/**
	 * Shows a page and also opens its linked media.
	 */
	final synchronized void showPage(final int newPage, final Rect newRect) {
		showPageAt(newPage, newRect, true);
		
	}
	
	/**
	 * Places the view for a page inside a new surface rectangle. The surface's orientation resets
	 * the zoom mode to a fitted one. The view is centred on the page, or top-aligned when a spread
	 * page is taller than the view. The page's fit is then recomputed and the limits rebuilt.
	 * filesOpen controls whether media is launched.
	 */
	final synchronized void showPageAt(final int newPage, final Rect newRect, final boolean filesOpen) {
		updateOrientation(newRect);
		pageIndex = newPage;
		PdfPage page = docViewer.pages[newPage];
		viewRect.set(newRect);
		PointF center;
		switch (zoomMode) {
		case VIEW_AS_IS:
			scale = page.getScale();
			scaledBounds.set(pageBounds);
			center = page.getBoundsCenter();
			// Moves the view so its centre lands on the page's bounds centre.
			viewRect.offset(Math.round(center.x - viewRect.centerX()),Math.round(center.y - viewRect.centerY()));				
			break;
		case SPREAD_MODE:
			scale = page.getScaleRatio();
			scaledBounds.set(pageBounds);
			scaledBounds.left = (int) (scaledBounds.left * scale);
			scaledBounds.top = (int) (scaledBounds.top * scale);
			scaledBounds.right = (int) (scaledBounds.right * scale);
			scaledBounds.bottom = (int) (scaledBounds.bottom * scale);
			center = page.getScaledCenter();
			if (page.getScaledBounds().height() > viewRect.height()) {
				viewRect.offset(Math.round(center.x - viewRect.centerX()),
						Math.round(page.getScaledBounds().top - viewRect.top));
			} else {
				viewRect.offset(Math.round(center.x - viewRect.centerX()),
						Math.round(center.y - viewRect.centerY()));
			}
			break;
		default:
			break;
		}
		// The fit is computed after the view is placed, and the limits are rebuilt afterwards so
		// they use the new geometry.
		page.computeFit(viewRect, docViewer.settings, 0);
		updateScaledRect();
		// Left non-IDLE so that syncWith can only return to IDLE after a copied state matches this
		// one.
		state = DRAGGING;
		
		if (filesOpen) {
			openFilesForPage(newPage);
		}
	}
	
	/**
	 * Called with the drawing side's copy. Clears redrawRequested and steps any animation to the
	 * current time. An animation whose advance returns false is dropped, the state returns to
	 * DRAGGING, and the engine's state settles through updateAfterGesture. Only the fields needed
	 * to draw are copied; the zoom mode and limits are not.
	 */
	protected final synchronized void copyStateTo(final ViewportState dest) {
		long t = System.currentTimeMillis();
		redrawRequested = false;
		if (state == ANIMATING && scroller != null) {
			boolean done = !scroller.advance(t);
			if (done) {
				scroller = null;
				setState(DRAGGING);
				docViewer.state.updateAfterGesture(true, true);
			}
		}
		dest.scroller = scroller;
		dest.pageBounds.set(pageBounds);
		dest.viewRect.set(viewRect);
		dest.pageIndex = pageIndex;
		dest.state = state;
		dest.scale = scale;
		dest.focusX = focusX;
		dest.focusY = focusY;
	}
	
	/**
	 * During an animation other than a fling, only the neighbouring-page check runs. Otherwise the
	 * mode is compared with the page's base scale. Going above it enters a scrolling mode, and
	 * going below it animates back. For example, scale 1.2 against a page scale of 1.0 in
	 * VIEW_AS_IS switches to FIT_SCROLLING.
	 */
	final synchronized void updateAfterGesture(final boolean scroll, final boolean determineOrientation) {
		PdfPage page;
		if (state == ANIMATING) {
			if (scroller != docViewer.flingAnimator) {
				scrollToAdjacentPage();
			}
		} else {
			if (determineOrientation) {
				// The mode may be reset from the surface orientation before the comparisons below.
				updateOrientation(docViewer.surfaceRect);
			}
			switch (zoomMode) {
			case VIEW_AS_IS:
				if (scale > getCurrentPage().getScale()) {
					zoomMode = FIT_SCROLLING;
					scrollToAdjacentPage();
				} else if (scale < getCurrentPage().getScale()) {
					page = getCurrentPage();
					PointF pivotCurrent = page.scaleBoundsCenterAlt(scale);
					PointF pivotNext = page.scaleBoundsCenter(scale);
					float currentX = viewRect.exactCenterX();
					float currentY = viewRect.exactCenterY();
					if (Math.hypot(currentX - pivotCurrent.x, currentY - pivotCurrent.y) < 
							Math.hypot(currentX - pivotNext.x, currentY - pivotNext.y)) {
						PointF endPivot = page.getBoundsCenterAlt();
						docViewer.zoomAnimator.startAnimation(page.getScale(), endPivot.x, endPivot.y, true);
					} else {
						PointF endPivot = page.getBoundsCenter();
						docViewer.zoomAnimator.startAnimation(page.getScale(), endPivot.x, endPivot.y, true);
					}
					scroller = docViewer.zoomAnimator;
					docViewer.zoomAnimator.start(System.currentTimeMillis());
					setState(ANIMATING);
				} else {
					scrollToAdjacentPage();
				}
				break;
			case FIT_SCROLLING:
				if (scale < getCurrentPage().getScale()) {
					zoomMode = VIEW_AS_IS;
					page = getCurrentPage();
					PointF pivotCurrent = page.scaleBoundsCenterAlt(scale);
					PointF pivotNext = page.scaleBoundsCenter(scale);
					float currentX = viewRect.exactCenterX();
					float currentY = viewRect.exactCenterY();
					if (Math.hypot(currentX - pivotCurrent.x, currentY - pivotCurrent.y) < 
							Math.hypot(currentX - pivotNext.x, currentY - pivotNext.y)) {
						PointF endPivot = page.getBoundsCenterAlt();
						docViewer.zoomAnimator.startAnimation(page.getScale(), endPivot.x, endPivot.y, true);
					} else {
						PointF endPivot = page.getBoundsCenter();
						docViewer.zoomAnimator.startAnimation(page.getScale(), endPivot.x, endPivot.y, true);
					}
					scroller = docViewer.zoomAnimator;
					docViewer.zoomAnimator.start(System.currentTimeMillis());
					setState(ANIMATING);
				} else if (scale == getCurrentPage().getScale()) {
					zoomMode = VIEW_AS_IS;
				} else {
					scrollToAdjacentPage();
				}
				break;
			case SPREAD_MODE:
				if (scale > getCurrentPage().getScaleRatio()) {
					zoomMode = SPREAD_MODE_SCROLLING;
					scrollToAdjacentPage();
				} else if (scale < getCurrentPage().getScaleRatio()) {
					float scaleEnd = getCurrentPage().getScaleRatio();
					PointF endPivot = getCurrentPage().getScaledCenter();
					docViewer.zoomAnimator.startAnimation(scaleEnd, endPivot.x, endPivot.y, true);
					docViewer.zoomAnimator.start(System.currentTimeMillis());
					scroller = docViewer.zoomAnimator;
					setState(ANIMATING);
				} else {
					scrollToAdjacentPage();
				}
				break;
			case SPREAD_MODE_SCROLLING:
				// Unlike FIT_SCROLLING, an exact match here also starts a settling animation.
				if (scale <= getCurrentPage().getScaleRatio()) {
					zoomMode = SPREAD_MODE;
					float scaleEnd = getCurrentPage().getScaleRatio();
					PointF endPivot = getCurrentPage().getScaledCenter();
					docViewer.zoomAnimator.startAnimation(scaleEnd, endPivot.x, endPivot.y, true);
					docViewer.zoomAnimator.start(System.currentTimeMillis());
					scroller = docViewer.zoomAnimator;
					setState(ANIMATING);
				} else {
					scrollToAdjacentPage();
				}
			}
			// The limits are rebuilt for the mode chosen above, and the render thread is woken.
			updateScaledRect();
			docViewer.renderThread.signal();
		}
	}
	
	public final int getPageIndex() {
		return pageIndex;
	}
	
	/**
	 * Returns null when no document info is loaded; callers check for null.
	 */
	protected final List<MediaItem> getLinksForPage(final int pageIndex) {
		if (docViewer.docInfo == null) {
			return null;
		}
		return docViewer.docInfo.getMediaItems(pageIndex);
	}
	
	/**
	 * Goes IDLE only when state, page, page bounds and view all still match the reference exactly
	 * and no redraw was requested since the copy, so a gesture begun after the reference was copied
	 * is kept. A page
	 * change is reported once per page, and only when the reference page is the start or end of
	 * the activity's range.
	 */
	public final synchronized void syncWith(final ViewportState refState) {
		if (!redrawRequested && refState.state == state && refState.pageIndex == pageIndex
				&& refState.pageBounds.equals(pageBounds)
				&& refState.viewRect.equals(viewRect)) {
			state = IDLE;
		}
		// lastReportedPage starts at 0, so a reference page of 0 is reported only after another
		// page has been reported.
		if (lastReportedPage != refState.pageIndex && (refState.pageIndex == docViewer.activity.getRangeStart() || refState.pageIndex == docViewer.activity.getRangeEnd())) {
			lastReportedPage = refState.pageIndex;
			docViewer.activity.onPageChanged(refState.pageIndex);
		}
	}
	
	/**
	 * Returns true when the state was not already SCROLLING. While ANIMATING, the drag is applied
	 * only if scroller.isActive() is true; otherwise the view stays put and false is returned.
	 */
	protected final synchronized boolean startDrag(final int xDelta, final int yDelta) {
		boolean stateChanged = state != SCROLLING;
		if (state != ANIMATING || scroller.isActive()) {
			state = SCROLLING;
			offsetView(xDelta, yDelta);
		} else {
			stateChanged = false;
		}
		return stateChanged;
	}

	public final PdfPage getCurrentPage() {
		return docViewer.pages[pageIndex];
	}
	
	/**
	 * Changes only the state field, with no further effects.
	 */
	protected final synchronized void setState(final int newState) {
		state = newState;
	}

	/**
	 * IDLE becomes DRAGGING; a draw pass already under way is followed by one more.
	 */
	final synchronized void requestRedraw() {
		if (state == IDLE)
			state = DRAGGING;
		redrawRequested = true;
	}

	public final int getPageCount() {
		return docViewer.pages.length;
	}
	
	/**
	 * Only a real change prioritises the new page's tiles and opens its media. Setting the same
	 * index again has no other effect.
	 */
	final synchronized void setPageIndex(final int newIndex) {
		boolean pageChanged = newIndex != pageIndex;
		pageIndex = newIndex;
		if (pageChanged) {
			docViewer.document.getTilePool().prioritize(getCurrentPage(), this);
		}
		if (pageChanged) {
			openFilesForPage(newIndex);
		}
	}
	
	public final Rect getViewRect() {
		return viewRect;
	}
	
	public final float getScale() {
		return scale;
	}
	
	/**
	 * Page bounds in unscaled coordinates; other code multiplies them by scale to get scaled
	 * bounds.
	 */
	final protected Rect pageBounds;
	/**
	 * Working rectangles for recenterView, reused to avoid allocating on each call.
	 */
	private RectF contentBounds;
	private Rect contentRect;
	Rect viewRect;
	
	private Rect scrollBounds; // "Soft" boundaries
	private Rect clampBounds; // "Hard" boundaries
	
	/**
	 * Signed overshoot past scrollBounds, recomputed by each clampToBounds call that is not
	 * skipped.
	 */
	private int overflowX;
	private int overflowY;
	/**
	 * The view origin at which the view would rest inside scrollBounds.
	 */
	private int clampX;
	private int clampY;
	/**
	 * True when the last clamp found the view outside scrollBounds.
	 */
	private boolean needsClamp;
	private boolean pendingFlag;
	private long flingStartTime;
	private long flingEndTime;
	
	/**
	 * The view rectangle at beginZoom; onScale measures the focus from its origin.
	 */
	private Rect zoomStartRect;
	
	/**
	 * pageBounds multiplied by scale, set by showPageAt and onScale.
	 */
	Rect scaledBounds;
	
	/**
	 * Pinch focus in view coordinates, zeroed by beginZoom and latched by onScale.
	 */
	private float focusX;
	private float focusY;
	float scale;
	int state;
	// Set by requestRedraw and cleared by copyStateTo: a redraw asked for after the draw thread's
	// copy keeps the state from going IDLE at syncWith.
	private boolean redrawRequested;

	/**
	 * One of the four zoom-mode constants.
	 */
	int zoomMode;
	
	/**
	 * The scale at beginZoom; onScale multiplies the pinch factor by it.
	 */
	private float zoomStartScale;
	
	/**
	 * The running zoom or fling animation, or null. Identity with the engine's flingAnimator
	 * decides whether clamping and page checks are skipped.
	 */
	private TimedAnimation scroller;
	
	int pageIndex;
	
	final DocViewEngine docViewer;
	
	/**
	 * The HTML5 media most recently launched by openFilesForPage.
	 */
	Html5Media activeItem;
	
	/**
	 * The last page passed to onPageChanged by syncWith.
	 */
	private int lastReportedPage;

	/**
	 * Ignored while an animation runs. A scale gesture settles through settleToPage, and any other
	 * gesture becomes DRAGGING. A neighbouring-page check follows, then updateAfterGesture. The
	 * activity is then notified, with a different call depending on the engine's multiTouch and
	 * scaling flags.
	 */
	protected final synchronized void onGestureEnd() {
		if (state != ANIMATING) {
			if (state == SCALING) {
				settleToPage();
			} else {
				state = DRAGGING;
			}
			scrollToAdjacentPage();
			updateAfterGesture(true, false);
			if (docViewer.multiTouch && !docViewer.scaling) {
				docViewer.notifyActivity();
			} else {
				docViewer.notifyActivity(false);
			}
			docViewer.renderThread.signal();
		}
	}
	
	/**
	 * Records the starting scale and view and clears the focus. VIEW_AS_IS switches to
	 * FIT_SCROLLING so the pinch works in scrolling mode; other modes are kept.
	 */
	protected final synchronized void beginZoom() {
		if (state != ANIMATING || scroller.isActive()) {
			state = SCALING;
			zoomStartScale = scale;
			zoomStartRect.set(viewRect);
			focusX = 0;
			focusY = 0;
			switch (zoomMode) {
			case VIEW_AS_IS:
				zoomMode = FIT_SCROLLING;
				break;
			}
		}
	}
	
	/**
	 * The content is the page's view rect, scaled, and widened to the facing page in spread modes
	 * unless settings.visible is set. Content that is no wider than the view is centred
	 * horizontally. Wider content only moves the view far enough to hide space beyond an edge,
	 * with top and left checked first.
	 */
	protected final void recenterView() {
		// Wraps the page's unscaled view rectangle, which is then scaled into view coordinates.
		PdfPage page = getCurrentPage();
		contentBounds.set(page.getViewRect());
		if (!docViewer.settings.visible && (zoomMode == SPREAD_MODE || zoomMode == SPREAD_MODE_SCROLLING)) {
			if (page.isSpreadRight()) {
				PdfPage nextPage = page.getNextPage();
				contentBounds.right = nextPage.getViewRect().right;
			} else if (page.isSpreadLeft()) {
				PdfPage prevPage = page.getPreviousPage();
				contentBounds.left = prevPage.getViewRect().left;
			}
		}
		// Scaling happens after the spread widening, so both pages share one scale.
		contentBounds.top *= scale;
		contentBounds.bottom *= scale;
		contentBounds.left *= scale;
		contentBounds.right *= scale;
		contentRect.set(Math.round(contentBounds.left), Math.round(contentBounds.top),
				Math.round(contentBounds.right), Math.round(contentBounds.bottom));
		int viewWidth = viewRect.width();
		int viewHeight = viewRect.height();
		if (contentRect.height() <= viewHeight) {
			viewRect.offset(0, contentRect.centerY() - viewRect.centerY());
		} else {
			int deltaY = contentRect.top - viewRect.top;
			if (deltaY > 0) {
				viewRect.offset(0, deltaY);
			} else {
				deltaY = contentRect.bottom - viewRect.bottom;
				if (deltaY < 0) {
					viewRect.offset(0, deltaY);
				}
			}
		}
		if (contentRect.width() <= viewWidth) {
		    final int newLeft = contentRect.centerX() - (viewWidth >> 1);
		    viewRect.offsetTo(newLeft, viewRect.top);
		} else {
			int deltaX = contentRect.left - viewRect.left;
			if (deltaX > 0) {
				viewRect.offset(deltaX, 0);
			} else {
				deltaX = contentRect.right - viewRect.right;
				if (deltaX < 0) {
					viewRect.offset(deltaX, 0);
				}
			}
		}
	}
	/**
	 * Moves a pinch into DRAGGING so updateAfterGesture takes its non-animating branch.
	 */
	protected final synchronized void settleToPage() {
		state = DRAGGING;
		updateAfterGesture(true, false);
	}
	
	
	
	/**
	 * Checks whether the view has moved far enough off the current page to fling to a neighbour,
	 * and returns true only when a fling starts. The threshold is settings.tileSizeAlt. A page
	 * narrower than the view is judged by the distance between centres; a wider page is judged by
	 * how far its edges sit inside the view. A neighbour that is not ready is reported through
	 * onPageChanged instead.
	 */
	public final boolean scrollToAdjacentPage() {
		if (state == ANIMATING && scroller == docViewer.flingAnimator) {
			return false;
		}
		PdfPage page = getCurrentPage();
		if (page.getViewRectF().width() < viewRect.width()) {
			
			PointF center = page.getBoundsCenter();
			float scale2 = scale;
			switch (zoomMode) {
			
			case VIEW_AS_IS:
				scale2 = page.getScale();
				center = page.getBoundsCenter();
				break;
			case FIT_SCROLLING:
				center = page.getBoundsCenter();
				break;
			case SPREAD_MODE:
				scale2 = page.getScaleRatio();
				center = page.scaleScaledCenter(scale2);
				break;
			case SPREAD_MODE_SCROLLING:
				center = page.scaleScaledCenter(scale2);
				break;
			}
			// For example, a view centre of 1400 and a page centre of 900 give 500, which is past
			// a threshold of 300, so the next page is the target.
			int deltaX = viewRect.centerX() - Math.round(center.x);
			if (deltaX < -docViewer.settings.tileSizeAlt) {
				if (getCurrentPage().hasPreviousPage()) {
					int pageNum = docViewer.state.pageIndex - 1;
					PdfPage prevPage = docViewer.state.getPage(pageNum);
					// When the neighbour is a fit page on the left of a spread, the fling targets
					// the page beyond it.
					if (prevPage.isFitPage() && prevPage.isSpreadLeft() && prevPage.hasPreviousPage()) {
						prevPage = docViewer.state.getPage(pageNum - 1);
					}
					if (docViewer.isPageReady(prevPage.getPageIndex())) {
						docViewer.flingAnimator.startAnimation(docViewer.state.getCurrentPage(), prevPage, zoomMode);
						scroller = docViewer.flingAnimator;
						scroller.start(System.currentTimeMillis());
						setState(ANIMATING);
						return true;
					}
					docViewer.activity.onPageChanged(pageNum);
				}
			} else if (deltaX > docViewer.settings.tileSizeAlt) {
				if (getCurrentPage().hasNextPage()) {
					int pageNum = docViewer.state.pageIndex + 1;
					PdfPage nextPage = docViewer.state.getPage(pageNum);
					if (nextPage.isFitPage() && nextPage.isSpreadLeft() && nextPage.hasNextPage()) {
						nextPage = docViewer.state.getPage(pageNum + 1);
					}
					if (docViewer.isPageReady(nextPage.getPageIndex())) {
						docViewer.flingAnimator.startAnimation(docViewer.state.getCurrentPage(), nextPage, zoomMode);
						scroller = docViewer.flingAnimator;
						scroller.start(System.currentTimeMillis());
						setState(ANIMATING);
						return true;
					}
					docViewer.activity.onPageChanged(pageNum);
				} else if (getCurrentPage().getPageIndex() == docViewer.activity.getRangeEnd()) {
					docViewer.activity.onPageChanged(getCurrentPage().getPageIndex());
				}
			}
            // Below the threshold, neighbours that are not ready are still reported, and the view
            // is pulled back onto the page.
            if (deltaX != 0) {
                if (deltaX > 0 && getCurrentPage().hasNextPage()) {
                    if (docViewer.isPageReady(pageIndex + 1) == false) {
                        docViewer.activity.onPageChanged(pageIndex + 1);
                    } else {
                        int pageNum = docViewer.state.pageIndex + 1;
                        PdfPage nextPage = docViewer.state.getPage(pageNum);
                        if (nextPage.isFitPage() && nextPage.isSpreadLeft() && nextPage.hasNextPage()) {
                            nextPage = docViewer.state.getPage(pageNum + 1);
                        }
                        if (docViewer.isPageReady(nextPage.getPageIndex()) == false) {
                            docViewer.activity.onPageChanged(nextPage.getPageIndex());
                        }
                    }
                } else if (getCurrentPage().getPageIndex() == docViewer.activity.getRangeEnd()) {
                    docViewer.activity.onPageChanged(getCurrentPage().getPageIndex());
                }
                if (deltaX < 0 && getCurrentPage().hasPreviousPage()) {
                    if (docViewer.isPageReady(pageIndex - 1) == false) {
                        docViewer.activity.onPageChanged(pageIndex - 1);
                    }
                }
                recenterView();
            }
		} else {
			// left > 0 means blank space shows before the page's left edge; right < 0 means blank
			// space shows past its right edge.
			int left = page.getRoundedViewRect().left - viewRect.left;
			int right = page.getRoundedViewRect().right - viewRect.right;
			if (right < -docViewer.settings.tileSizeAlt) {
				if (getCurrentPage().hasNextPage()) {
					int pageNum = docViewer.state.pageIndex + 1;
					if (docViewer.isPageReady(pageNum)) {
						docViewer.flingAnimator.startAnimation(docViewer.state.getCurrentPage(), docViewer.state.getPage(pageNum), zoomMode);
						scroller = docViewer.flingAnimator;
						scroller.start(System.currentTimeMillis());
						setState(ANIMATING);
						return true;
					}
					docViewer.activity.onPageChanged(pageNum);
				} else if (getCurrentPage().getPageIndex() == docViewer.activity.getRangeEnd()) {
					docViewer.activity.onPageChanged(getCurrentPage().getPageIndex());
				}
			} else if (left > docViewer.settings.tileSizeAlt) {
				if (getCurrentPage().hasPreviousPage()) {
					int pageNum = docViewer.state.pageIndex - 1;
					if (docViewer.isPageReady(pageNum)) {
						docViewer.flingAnimator.startAnimation(docViewer.state.getCurrentPage(), docViewer.state.getPage(pageNum), zoomMode);
						scroller = docViewer.flingAnimator;
						scroller.start(System.currentTimeMillis());
						setState(ANIMATING);
						return true;
					}
					docViewer.activity.onPageChanged(pageNum);
				}
			}
			// A wide page that rounds narrower than the view is recentred instead of being checked
			// edge by edge.
			if (getCurrentPage().getRoundedViewRect().width() < viewRect.width()) {
				float newX = getCurrentPage().getViewRectF().centerX();
				if (getCurrentPage().isSpreadRight()) {
					newX = getCurrentPage().getViewRectF().right;
				}
				recenterView();
			} else if (right < 0) {
				if (getCurrentPage().hasNextPage()) {
					if (docViewer.isPageReady(pageIndex + 1) == false) {
						docViewer.activity.onPageChanged(pageIndex + 1);
					}
				} else if (getCurrentPage().getPageIndex() == docViewer.activity.getRangeEnd()) {
					docViewer.activity.onPageChanged(getCurrentPage().getPageIndex());
				}
				recenterView();
			} else if (left > 0) {
				if (getCurrentPage().hasPreviousPage()) {
					if (docViewer.isPageReady(pageIndex - 1) == false) {
						docViewer.activity.onPageChanged(pageIndex - 1);
					}
				}
				recenterView();
			}
			
		}
		// Reached whenever no fling was started.
		return false;
	}
}
