/*
 * Wraps a QueCoverFlow and a float value in a Runnable; running it reads the flow's data source
 * and the value, and any Throwable is caught and dropped.
 */
package com.obnomex.uilib;

final class FloatUpdateTask implements Runnable

{

    final QueCoverFlow flow;
    private float value;

    public FloatUpdateTask(QueCoverFlow flow, float parameter) {
        this.flow = flow;
        this.value = parameter;
    }

    @Override
    public final void run() {
        try {
            QueFlowAdapter adapter = flow.dataSource;
            float floatValue = value;
        } catch (Throwable _t) {
        }
    }

}
