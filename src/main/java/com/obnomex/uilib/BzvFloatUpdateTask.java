/*
 * Wraps a cover-flow view and a float value in a Runnable; running it reads the flow's data source
 * and the value, and any Throwable is dropped.
 */
package com.obnomex.uilib;

final class BzvFloatUpdateTask implements Runnable

{

	final BZVQueCoverFlow flow;
	private float value;

	public BzvFloatUpdateTask(BZVQueCoverFlow flow, float parameter) {
		this.flow = flow;
		this.value = parameter;
	}

	@Override
	public final void run() {
		try {
			FlowAdapter adapter = flow.dataSource;
			float floatValue = value;
		} catch (Throwable _t) {
		}
	}

}
