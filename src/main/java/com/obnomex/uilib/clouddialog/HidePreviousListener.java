/*
 * Runs when the push-in animation ends, and is also called directly after an unanimated push, to
 * hide the screen lying just under the top of the container's stack.
 */
package com.obnomex.uilib.clouddialog;

import android.view.animation.Animation;

final class HidePreviousListener implements Animation.AnimationListener {
	
	final NavigationViewContainer container;
	
	HidePreviousListener(NavigationViewContainer container) {
		this.container = container;
	}	
	
	@Override
	public final void onAnimationEnd(Animation animation) {
		NavigationScreen currentScreen = null;
		if ( this.container.screenStack.size() > 0 ) {
			currentScreen = this.container.screenStack.peek();
		}
		
		// Needs at least two screens; size()-2 is the one below the top, e.g. index 1 when three
		// are stacked.
		if ( this.container.screenStack.size() > 1 ) {
			NavigationScreen prevScreen = this.container.screenStack.get(this.container.screenStack.size()-2);
			prevScreen.hide();
		}
	}

	@Override
	public final void onAnimationRepeat( Animation animation ) {
	}

	@Override
	public final void onAnimationStart( Animation animation ) {
	}
	
}
