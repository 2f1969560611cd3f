/*
 * Wraps a QueCoverFlow, an int and a boolean in a Runnable; running it reads the flow's data
 * source and both values inside a try that swallows any Throwable.
 */
package com.obnomex.uilib;

final class IntBoolUpdateTask implements Runnable

{

	final QueCoverFlow flow;
	private int value;
	private boolean value2;

	public IntBoolUpdateTask(QueCoverFlow flow, int parameter1, boolean parameter2) {
		this.flow = flow;
		this.value = parameter1;
		this.value2 = parameter2;
	}

	@Override
	public final void run() {
		try {
			QueFlowAdapter adapter = flow.dataSource;
			int intValue = value;
			boolean boolValue = value2;
		} catch (Throwable _t) {
		}
	}

}
