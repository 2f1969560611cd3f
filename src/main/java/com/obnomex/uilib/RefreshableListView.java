/*
 * Adds a pull-to-refresh header as the list's first row. On touch down onInterceptTouchEvent
 * removes queued header animation steps and records the start point; dispatchTouchEvent then
 * resizes the header to half the drag distance while the list is at its top, and setHeaderHeight
 * flips the arrow and status text when the height crosses pullThreshold. On release onTouchEvent
 * enters the refreshing state or collapses the header through RefreshHandler, and performItemClick
 * hides the header's row from click positions.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.resources.AnimRes;
import com.obnomex.resources.LayoutRes;
import com.obnomex.resources.ResourceStrings;
import com.obnomex.resources.ViewIds;

public class RefreshableListView extends ListView {

    private static final String TAG = RefreshableListView.class.getSimpleName();
    private static final String LOG_TAG = RefreshableListView.class.getSimpleName();

    // message codes handled by RefreshHandler
    static final int REFRESH_EVENT = 0;
    /**
     * Codes other than REFRESH_EVENT, this one included, animate the header to zero height.
     */
    static final int RELEASE_EVENT = 1;

    private View headerView = null;
    private View arrowContainer = null;
    private ImageView arrowImage = null;
    private ProgressBar progressBar = null;
    private TextView statusText = null;

    /**
     * Y of the touch-down point, the origin for every header height computed during the gesture.
     */
    private float touchStartY = 0f;
    /**
     * Y of the last move handled while the first row was visible; its difference from the new Y
     * gives the drag direction.
     */
    private float lastTouchY = 0f;
    private int lastChildTop = 0;
    /**
     * Header height at touch down, added to each computed height so a new drag continues from
     * where the header was.
     */
    private int headerHeightAtDown = 0;


    /**
     * True after an upward move has been rewritten as ACTION_DOWN, so that rewrite happens once
     * per gesture.
     */
    private boolean swipeInjected = false;
    /**
     * True while the header counts as past pullThreshold; keeps each crossing to a single arrow
     * flip.
     */
    private boolean readyToRefresh = false;
    /**
     * Set on a release past the threshold; while true, setHeaderHeight changes sizes only and a
     * release settles back to pullThreshold.
     */
    private boolean refreshing = false;

    /**
     * Header height in pixels needed to start a refresh and where the refreshing header settles;
     * package-visible for RefreshHandler.
     */
    int pullThreshold = 0;
    private RefreshCallback listener = null;

    public RefreshableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHeader();
    }

    public RefreshableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHeader();
    }

    private void initHeader() {


        LayoutInflater factory = (LayoutInflater) this.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        headerView = factory.inflate(LayoutRes.refresh_header, null);

        arrowContainer = (View) headerView.findViewById(ViewIds.refresh_arrow_container);
        arrowImage = (ImageView) headerView.findViewById(ViewIds.refresh_arrow);
        progressBar = (ProgressBar) headerView.findViewById(ViewIds.refresh_progress);
        statusText = (TextView) headerView.findViewById(ViewIds.refresh_status);

        addHeaderView(headerView);

        float d = getContext().getResources().getDisplayMetrics().density;

        // 62 dp in pixels, truncated: density 1.5 gives 93, density 2 gives 124.
        pullThreshold = (int) ((62f) * d);
        setHeaderHeight(0);


    }

    /**
     * Package-visible so RefreshHandler can drive it. Heights of 0 or 1 hide the arrow container.
     */
    final void setHeaderHeight(int paramInt) {
        if (paramInt <= 1) {
            arrowContainer.setVisibility(View.GONE);
        } else {
            arrowContainer.setVisibility(View.VISIBLE);
        }
        AbsListView.LayoutParams localLayoutParams = (AbsListView.LayoutParams) headerView
                .getLayoutParams();
        // Before the list lays out the header its params can be null, so MATCH_PARENT width and
        // WRAP_CONTENT height (-1, -2) are used as a base.
        if (localLayoutParams == null)
            localLayoutParams = new AbsListView.LayoutParams(-1, -2);
        localLayoutParams.height = paramInt;
        headerView.setLayoutParams(localLayoutParams);

        // The cast requires the layout resource to place the arrow container inside a
        // LinearLayout.
        LinearLayout.LayoutParams localLayoutParams2 = (LinearLayout.LayoutParams) arrowContainer.getLayoutParams();
        if (localLayoutParams2 == null)
            localLayoutParams2 = new LinearLayout.LayoutParams(-1, -2);
        // Slides the arrow container down with the header: with pullThreshold 124 a height of 62
        // gives margin -62 and a height of 124 gives 0.
        localLayoutParams2.topMargin = (-1 * pullThreshold + paramInt);
        arrowContainer.setLayoutParams(localLayoutParams2);
        if (refreshing)
            return;

        // Strict comparisons leave a height equal to pullThreshold in whichever state it had, so
        // each crossing flips the arrow and text once.
        if ((paramInt > pullThreshold) && (!readyToRefresh)) {
            arrowImage.startAnimation(AnimationUtils.loadAnimation(getContext(), AnimRes.arrow_flip));
            statusText.setText(statusText.getResources().getString(ResourceStrings.release_to_refresh));
            rotateArrow();
            readyToRefresh = true;
        } else {
            if ((paramInt < pullThreshold) && (readyToRefresh)) {
                arrowImage.startAnimation(AnimationUtils.loadAnimation(getContext(), AnimRes.arrow_flip));
                statusText.setText(statusText.getResources().getString(ResourceStrings.pull_to_refresh));
                rotateArrow();
                readyToRefresh = false;
            }
        }
    }

    /**
     * Replaces the arrow image with its current drawable drawn rotated 180 degrees about its
     * center, so each call reverses the arrow; the drawable needs a positive intrinsic size for
     * createBitmap.
     */
    private void rotateArrow() {
        Drawable d = arrowImage.getDrawable();
        Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.save();
        c.rotate(180, c.getWidth() / 2f, c.getHeight() / 2f);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        d.draw(c);
        c.restore();
        arrowImage.setImageBitmap(b);
    }

    /**
     * Runs before the list's own handling, so move events can resize the header and be changed
     * before the list sees them.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        try {

            if (event.getAction() == MotionEvent.ACTION_MOVE && getFirstVisiblePosition() == 0) {

                float deltaY = event.getY() - lastTouchY;
                // Half the drag plus the starting height, never below zero: start at 100, now at
                // 340, header 0 at down gives 120.
                int padding = (int) (event.getY() - touchStartY) / 2 + headerHeightAtDown;
                if (padding < 0)
                    padding = 0;

                // Moves within the touch slop of the start leave the header and the event
                // unchanged.
                if (Math.abs(touchStartY - event.getY()) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    if (deltaY > 0) {
                        // A top of 0 on child 0, the header row, means the list is scrolled fully
                        // to the top.
                        if (getChildAt(0).getTop() == 0) {

                            setHeaderHeight(padding);
                            // Cancelling the move keeps the list from scrolling or pressing an
                            // item while the header is pulled down.
                            event.setAction(MotionEvent.ACTION_CANCEL);
                            swipeInjected = false;
                        }
                    } else if (deltaY < 0) {

                        if (getChildAt(0).getTop() == 0) {
                            setHeaderHeight(padding);

                            // When pushing up has collapsed the header far enough that the second
                            // child reaches the top, the move is turned into ACTION_DOWN once,
                            // letting the list start its own scroll from this point.
                            if (getChildAt(1) != null && getChildAt(1).getTop() <= 1 && !swipeInjected) {
                                event.setAction(MotionEvent.ACTION_DOWN);
                                swipeInjected = true;
                            }

                        }
                    }
                }

                lastTouchY = event.getY();
            }
            boolean ret = false;
            try {
                ret = super.dispatchTouchEvent(event);
                return ret;
            } catch (Exception _ex) {
            }
        } catch (Throwable _t) {
        }
        // Any exception from the resizing or the list's handling ends here, reporting the event as
        // not handled.
        return false;

    }

    /**
     * Created with the view on the constructing thread's looper, so header animation steps run on
     * that thread.
     */
    final Handler handler = new RefreshHandler(this);

    /**
     * On touch down queued animation steps are removed so the finger takes over the header at its
     * current height; without params the previous gesture's height is kept.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {


        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handler.removeMessages(REFRESH_EVENT);
                handler.removeMessages(RELEASE_EVENT);
                touchStartY = lastTouchY = event.getY();
                if (headerView.getLayoutParams() != null) {
                    headerHeightAtDown = headerView.getLayoutParams().height;
                }
                break;

        }
        return super.onInterceptTouchEvent(event);


    }

    /**
     * On release, one of three header animations is queued from the final drag height, computed as
     * in dispatchTouchEvent but not clamped at zero.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {


        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                lastChildTop = getChildAt(0).getTop();
                break;
            case MotionEvent.ACTION_UP:

                if (!refreshing) {
                    // Past the threshold: the spinner replaces the arrow and the header settles at
                    // pullThreshold, e.g. a release at 200 with threshold 124 shrinks it to 124.
                    if (readyToRefresh) {
                        arrowImage.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        statusText.setText(statusText.getResources().getString(ResourceStrings.refreshing));
                        refreshing = true;
                        handler.sendMessage(handler.obtainMessage(REFRESH_EVENT, (int) (event.getY() - touchStartY) / 2 + headerHeightAtDown, 0));
                    } else if (getChildAt(0).getTop() == 0) {
                        handler.sendMessage(handler.obtainMessage(RELEASE_EVENT, (int) (event.getY() - touchStartY) / 2 + headerHeightAtDown, 0));
                    }
                } else {
                    // Already refreshing: a further drag settles back to pullThreshold.
                    handler.sendMessage(handler.obtainMessage(REFRESH_EVENT, (int) (event.getY() - touchStartY)
                            / 2 + headerHeightAtDown, 0));
                }

                // Cleared so the next gesture may inject its ACTION_DOWN again.
                swipeInjected = false;
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Clicks on the header row, position 0, are consumed; others pass on one position lower, so a
     * tap on list position 3 reports 2.
     */
    @Override
    public boolean performItemClick(View view, int position, long id) {

        return position == 0 ? true : super.performItemClick(view, position - 1, id);
    }
}
