/*
 * Shows a stack of screens in a ViewAnimator: push appends a screen's view as the last child and
 * displays it, and pop removes the top view and displays the one before it. The package-visible
 * screenStack and hidingScreen are shared with the two animation listeners, which hide the covered
 * screen after a push-in and the popped screen after a pop-out.
 */
package com.obnomex.uilib.clouddialog;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

import com.obnomex.resources.AnimRes;

import java.lang.ref.WeakReference;
import java.util.Stack;

public class NavigationViewContainer extends ViewAnimator {
    private Animation popInAnimation;
    private Animation popOutAnimation;
    private Animation pushInAnimation;
    private Animation pushOutAnimation;

    /**
     * The top of the stack matches the last child view, since push appends its view and pop
     * removes it.
     */
    Stack<NavigationScreen> screenStack = new Stack<NavigationScreen>();
    /**
     * Screen removed by the last pop, kept for the pop-out listener to hide; push sets it back to
     * null.
     */
    NavigationScreen hidingScreen = null;

    private WeakReference<NavigationViewContainerListener> listener = null;

    private void notifyListener() {
        if (this.listener != null && this.listener.get() != null) {
            this.listener.get();
        }
    }

    Animation.AnimationListener hidePreviousListener = new HidePreviousListener(
            this);

    Animation.AnimationListener hideCurrentListener = new HideCurrentListener(
            this);

    public NavigationViewContainer(Context context) {
        super(context);
        loadAnimations(context);
    }

    public NavigationViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAnimations(context);
    }

    /**
     * Both constructors call this, so all four animations exist before any push or pop; only
     * push-in and pop-out get listeners.
     */
    private void loadAnimations(Context context) {
        this.popInAnimation = AnimationUtils.loadAnimation(context,
                AnimRes.popIn);
        this.popOutAnimation = AnimationUtils.loadAnimation(context,
                AnimRes.popOut);
        this.pushInAnimation = AnimationUtils.loadAnimation(context,
                AnimRes.pushIn);
        this.pushOutAnimation = AnimationUtils.loadAnimation(context,
                AnimRes.pushOut);

        this.pushInAnimation.setAnimationListener(hidePreviousListener);
        this.popOutAnimation.setAnimationListener(hideCurrentListener);

        // Children that are GONE are left out of measuring, so hidden screens do not size the
        // container.
        setMeasureAllChildren(false);
    }

    private void setTransition(boolean animated, boolean isForward,
                               boolean showNextWhenEnd, boolean hidePreviousWhenEnd) {
        TransitionType transition = TransitionType.NoAnimation;
        if (!animated) {
            transition = TransitionType.NoAnimation;
        } else if (isForward) {
            transition = TransitionType.PushAnimation;
        } else {
            transition = TransitionType.PopAnimation;
        }

        if (transition == TransitionType.NoAnimation) {
            this.setInAnimation(null);
            this.setOutAnimation(null);
        } else if (transition == TransitionType.PushAnimation) {
            this.setInAnimation(this.pushInAnimation);
            this.setOutAnimation(this.pushOutAnimation);
        } else {
            this.setInAnimation(this.popInAnimation);
            this.setOutAnimation(this.popOutAnimation);
        }
    }

    final public void push(NavigationScreen screen, boolean animated) {
        getContext().getResources().getConfiguration();
        this.setTransition(animated, true, true, true);

        // setContainer must come before show, because show and hide do nothing on a screen with
        // no container.
        screen.setContainer(this);
        if (screenStack.size() > 0) {
            screenStack.peek();
        }
        screenStack.push(screen);
        // addView appends the view as the last child, and showNext moves the display one step on
        // to that child when the previous top was shown, e.g. from index 1 to 2; with one child
        // the index wraps to 0.
        this.addView(screen.getView());

        this.showNext();

        this.screenStack.peek().show();

        // Cancels any pending pop, so the pop-out listener hides nothing after this push.
        hidingScreen = null;

        // No animation will end and trigger the listener, so the covered screen is hidden here at
        // once.
        if (!animated)
            hidePreviousListener.onAnimationEnd(null);

        System.gc();

        notifyListener();
    }

    final public void pop(boolean animated) {
        this.setTransition(animated, false, true, true);

        if (screenStack.size() > 0) {
            NavigationScreen screen = screenStack.pop();
            hidingScreen = screen;
            // Detached before removal, so show and hide on this screen no longer change its view.
            screen.setContainer(null);

            this.showPrevious();
            this.removeView(screen.getView());

            // The new top was set GONE when it was covered, so it is made visible again.
            if (screenStack.size() > 0) {
                this.screenStack.peek().show();
            }
        }

        System.gc();

        notifyListener();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Turns animations off so the jump below is instant; the next push or pop sets them again.
        this.setTransition(false, true, true, true);

        for (int i = 0; i < screenStack.size(); ++i) {
            NavigationScreen screen = screenStack.get(i);
            View view = screen.getView();
        }

        this.setDisplayedChild(this.getChildCount() - 1);
    }

}
