/*
 * Runnable that either refreshes an already open overlay document or opens a new one. When the
 * service already holds a path, thumbnails and a document, it rebuilds the ThumbsStore for that
 * path with the service's page count. It then renders targetPage and notifies the listener.
 * Otherwise it opens fileName at pageNumber with the given offsets.
 */
package com.obnomex.doc.engine;

final class ServiceInitTask implements Runnable
{
    final DocOverlayService service;
    private final String fileName;

    private final int pageNumber;

    private final int offsetX;

    private final int offsetY;

    private final int targetPage;

    ServiceInitTask(final DocOverlayService service, final String fileName, int pageNumber,
                                 final int offsetX, final int offsetY, int targetPage)
    {
        this.service = service;
        this.fileName = fileName;
        this.pageNumber = pageNumber;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.targetPage = targetPage;
    }

    @Override
    public final void run()
    {
        if(this.service.docPath != null && this.service.thumbnails != null && this.service.document != null)
        {
            this.service.document = new ThumbsStore(service.docPath);
            this.service.document.open(service.pageCount, null);
            this.service.renderPage(targetPage);
            OnChangedListener l = this.service.listener;
            if(l != null)
                l.onChanged();
            return;
        }

        // A missing name or a page number of zero or less leaves the service untouched.
        if (this.fileName == null || this.pageNumber <= 0)
        {
            return;
        }

        this.service.openDocument( /* fileName */this.fileName, /* page */this.pageNumber, /* offsetX */this.offsetX, /* offsetY */this.offsetY);
    }
}
