/*
 * Runs when the pop-out animation ends: hides the screen the container last popped, unless a push
 * since then has cleared that field, and then clears the field so that screen is hidden just once.
 */
package com.obnomex.uilib.clouddialog;

import android.view.animation.Animation;

final class HideCurrentListener implements Animation.AnimationListener {
	
	final NavigationViewContainer container;
	
	HideCurrentListener(NavigationViewContainer container) {
		this.container = container;
	}
	
	@Override
	public final void onAnimationEnd( Animation animation ) {
		NavigationScreen currentScreen = null;
		if ( this.container.screenStack.size() > 0 ) {
			currentScreen = this.container.screenStack.peek();
		}
		
		if ( this.container.hidingScreen != null ) {
			this.container.hidingScreen.hide();
		
			this.container.hidingScreen = null;
		}

		System.gc();
	}

	@Override
	public final void onAnimationRepeat( Animation animation ) {
	}

	@Override
	public final void onAnimationStart( Animation animation ) {
	}
	
}
