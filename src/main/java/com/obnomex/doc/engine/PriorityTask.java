/*
 * Base for queued work ordered by an int priority, where a smaller value runs first.
 */
package com.obnomex.doc.engine;

public abstract class PriorityTask implements Comparable {
	protected int priority;

	protected PriorityTask(int priority)
	{
		this.priority = priority;
	}

	protected abstract void execute();

	@Override
	public int compareTo(Object o)
	{
		PriorityTask t = (PriorityTask) o;

		// Compares explicitly rather than subtracting, so extremes such as Integer.MIN_VALUE
		// cannot overflow.
		return priority < t.priority ? -1 : (priority == t.priority ? 0 : 1);
	}

	@Override
	public String toString() {
		return "Task [mPriority=" + priority + "]";
	}

}
