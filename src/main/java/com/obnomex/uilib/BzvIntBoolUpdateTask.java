/*
 * Wraps a cover-flow view, an int and a boolean in a Runnable; running it reads the flow's data
 * source and both values inside a try that swallows any Throwable.
 */
package com.obnomex.uilib;

final class BzvIntBoolUpdateTask implements Runnable

{

	final BZVQueCoverFlow flow;
	private int value;
	private boolean value2;

	public BzvIntBoolUpdateTask(BZVQueCoverFlow flow, int parameter1, boolean parameter2) {
		this.flow = flow;
		this.value = parameter1;
		this.value2 = parameter2;
	}

	@Override
	public final void run() {
		try {
			FlowAdapter adapter = flow.dataSource;
			int intValue = value;
			boolean boolValue = value2;
		} catch (Throwable _t) {
		}
	}

}
