/*
 * Task with the smallest possible priority, so the render thread takes it before any other; it
 * stops the loop and clears the shared instance.
 */
package com.obnomex.doc.engine;

final class QuitTask extends PriorityTask
{
    final RenderThread thread;

    protected QuitTask(final RenderThread thread)
    {
        super(Integer.MIN_VALUE);
        this.thread = thread;
    }

    @Override
    protected final void execute()
    {
        thread.running = false;

        RenderThread.instance = null;
    }

}
