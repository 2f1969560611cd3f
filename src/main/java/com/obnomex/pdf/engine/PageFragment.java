/*
 * Base fragment for one pager page. It stores the page index, which is -2 until set, and the
 * PdfViewPage it shows. It supplies empty hooks and a false readiness for subclasses to override.
 * indexIn tells whether that same page object still sits at the stored index in a new page list.
 */
package com.obnomex.pdf.engine;

import android.app.Activity;
import android.support.v4.app.Fragment;

import java.util.List;

public class PageFragment extends Fragment {

    protected int pageIndex = -2;
    protected PdfViewPage currentPage;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override public final void onPause() {
        super.onPause();
    }

    public void onPageSelected(PageFragment newPage) {

    }

    public void onNeighbourChanged(PageFragment newNeighbour) {

    }

    /** Called when this page becomes the pager's current page. */
    public void onPageVisible() {

    }

    /** Called when this page stops being the pager's current page. */
    public void onPageHidden() {

    }

    public PageFragment() {
        // The fragment is not kept across configuration changes.
        this.setRetainInstance(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public final PdfViewPage getPage() {
        return this.currentPage;
    }

    public boolean isDisplayReady() {
        return false;
    }

    public void scheduleInvalidate(int delay) {

    }

    @Override
    public String toString() {
        return "Fragment: " + this.currentPage;
    }

    // -1 when the page is still found at this fragment's index, -2 otherwise
    public final int indexIn(List<PdfViewPage> list) {


        // Pages are compared by identity. Example: with pageIndex 3, a page found at 3 gives -1,
        // and a page found at 5 or not found gives -2.
        if (this.currentPage != null) {

            int newIndex = -2;

            for (int i = 0, l = list.size(); i < l; i++) {
                if (list.get(i) == this.currentPage) {
                    newIndex = i;
                    break;
                }
            }

            // The -2 guard keeps a fragment whose index was never set from matching a page that is
            // absent.
            if (newIndex == this.pageIndex && newIndex != -2) {
                return -1;
            } else {
                return -2;
            }

        } else {
            return -2;
        }
    }
}
