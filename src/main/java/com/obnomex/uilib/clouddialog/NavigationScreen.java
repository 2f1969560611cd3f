package com.obnomex.uilib.clouddialog;

import android.content.Context;
import android.view.View;

/**
 * One page of a NavigationViewContainer. hide and show change visibility only while the screen
 * belongs to a container; otherwise they leave the view as it is.
 */
public abstract class NavigationScreen  {
	private Context context;
	private NavigationViewContainer container;
	
	public NavigationScreen(Context context) {
		this.context = context;
	}
	
	public final NavigationViewContainer getContainer() {
		return this.container;
	}
	
	public final void setContainer(NavigationViewContainer container) {
		this.container = container;
	}
	
	public abstract View getView();
	
	protected final Context getContext() {
		return this.context;
	}
	
	final public void hide()  {
		if ( this.container != null ) {
			this.getView().setVisibility(View.GONE);
		}
	}
 
	final public void show() {
		if ( this.container != null ) {
			this.getView().setVisibility(View.VISIBLE);
		}
	}
}
