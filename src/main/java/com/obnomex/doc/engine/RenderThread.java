/*
 * Single background worker that runs PriorityTask objects for a DocEngine. submit adds a task to a
 * set and wakes the worker, and run loops over takeTask, which returns the task with the smallest
 * priority value. While the set is empty, idle time goes to filling missing thumbnails with a
 * borrowed tile. The thread sleeps only when every page has a thumb. requestQuit ends the loop
 * through a QuitTask.
 */
package com.obnomex.doc.engine;

import java.util.HashSet;
import java.util.Iterator;

final class RenderThread extends Thread {
	static RenderThread instance = null;

	boolean running = true;

	private DocEngine controller;

	private int pendingCount = 0;

	/**
	 * A set, so submitting a tile that is already queued does not queue it twice; order comes only
	 * from the scan in takeTask.
	 */
	private HashSet<PriorityTask> tasks = new HashSet<PriorityTask>();

	private RenderThread(DocEngine controller, int prio) {
		this.controller = controller;

		setPriority(prio);
	}

	public static RenderThread getInstance() {
		return instance;
	}

	public static void release() {

	}

	public static void start(DocEngine controller, int prio)
	{
		if (instance == null)
			instance = new RenderThread(controller, prio);
	}

	private synchronized PriorityTask takeTask() {
		Iterator<PriorityTask> iter = null;

		// we use wait and notify
		while (tasks.isEmpty() && running) {

			final int index = controller.getDocument().getThumbs().findFreeSlot();

			// Every page has a thumb: put the borrowed tile back, repaint, and sleep until submit
			// calls notify.
			if (index < 0) {

				controller.getDocument().getTilePool().releaseDetached();

				controller.notifyInvalidate();

				try {
					wait();
				} catch (Exception e) {
				}
			} else {
				// no pending tasks: use a detached tile to fill the next missing thumb
				controller.getDocument().getTilePool().detachFarthestTile();
				return controller.getDocument().getTilePool().getTile(index);
			}
		}

		iter = tasks.iterator();

		// find the highest priority task
		PriorityTask topTask = iter.hasNext() ? iter.next() : null;

		while (iter.hasNext()) {
			PriorityTask p = iter.next();

			if (p.priority < topTask.priority)
				topTask = p;
		}

		tasks.remove(topTask);

		if (running) {
			controller.notifyLayoutChanged();
		}

		return topTask;
	}

	@Override
	public final void run() {
		while (true) {
			PriorityTask p;

			try {
				p = takeTask();

				// A null task arrives when the wait loop ended because running was cleared with
				// nothing queued.
				if (running && p != null)
					p.execute();

			} catch (Throwable t) {
				// ignore
			}

			if (!running)
				break;
		}
	}

	public final synchronized void submit(PriorityTask p)
	{
		if (p != null) {
			this.tasks.add(p);
			this.notify();
		}
	}

	public final void requestQuit()
	{
		submit(new QuitTask(this));
	}

	public final synchronized void cancel(PriorityTask p)
	{
	    tasks.remove(p);
	}

	public final synchronized void clearTasks()
	{
		tasks.clear();
	}

}
