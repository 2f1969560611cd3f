/*
 * Runnable that asks the overlay service to open fileName at pageNumber with the given offsets.
 */
package com.obnomex.doc.engine;

final class ServiceOpenTask implements Runnable
{
    final DocOverlayService service;
    private final String fileName;
    private final int pageNumber;
    private final int offsetX;
    private final int offsetY;

    ServiceOpenTask(final DocOverlayService service, final String fileName, final int pageNumber,
                                 final int offsetX, final int offsetY)
    {
        this.service = service;
        this.fileName = fileName;
        this.pageNumber = pageNumber;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    public final void run()
    {
        // Nothing is opened for a null name or a page number below one, so valid page numbers
        // start at 1.
        if (this.fileName == null || this.pageNumber <= 0)
        {
            return;
        }

        this.service.openDocument( /* fileName */this.fileName, /* page */this.pageNumber, /* offsetX */this.offsetX, /* offsetY */this.offsetY);
    }
}
