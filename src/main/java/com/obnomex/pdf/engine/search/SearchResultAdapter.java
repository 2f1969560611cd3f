/*
 * Connects the search box, the result list and a search provider. Text changes cancel a request
 * whose query differs and post a SearchQueryUpdater, which starts a new search with this adapter
 * as listener. The search thread's callbacks update shared state under this object's lock and post
 * a ResultCountUpdater so the list changes only on its own thread. A callback counts only if its
 * request is the current `activeRequest`. `getView` renders result rows plus an optional footer,
 * and clicks post a ResultClickHandler.
 */
package com.obnomex.pdf.engine.search;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PageView;

import java.util.ArrayList;
import java.util.List;

public final class SearchResultAdapter extends BaseAdapter implements
        TextWatcher, AdapterView.OnItemClickListener, SearchListener {

    protected EditText searchBox;
    protected SearchRequest activeRequest;
    protected SearchProvider provider;
    /**
     * Non-null while a search is scanning pages; the footer then shows "loading" instead of the
     * count.
     */
    protected int[] highlightPages;
    protected List<SearchResult> results = new ArrayList<SearchResult>();
    protected int minQueryLength = 3;
    protected ListView listView;
    protected SearchResult selectedResult;
    protected boolean searchDone = false;
    protected String emptyText;
    /**
     * The count the list sees; it is changed only inside posted runnables, not directly by the
     * search callbacks.
     */
    protected int itemCount = 0;
    /**
     * A single runnable instance is reused for every count refresh.
     */
    private Runnable updateRunnable = new ResultCountUpdater(this);

    public SearchResultAdapter(SearchProvider provider) {
        this.provider = provider;
        minQueryLength = PdfReaderActivity.getInstance().getResources().getInteger(com.obnomex.resources.Integers.searchMinQueryLength);
        emptyText = PdfReaderActivity.getInstance().getResources().getString(com.obnomex.resources.ResourceStrings.searchResultCount);
    }
    private synchronized void clearSelection() { selectedResult = null; }
    public final int getMinQueryLength() { return minQueryLength; }
    /**
     * The listener is added after `setText`, so restoring an in-flight query does not itself
     * trigger a new search.
     */
    public synchronized final void setSearchBox(EditText searchBox) {
        this.searchBox = searchBox;
        if (activeRequest != null) {
            this.searchBox.setText(activeRequest.getQuery());
        }
        this.searchBox.addTextChangedListener(this);
    }

    public synchronized final void setListView(ListView listView) {
        this.listView = listView;
        this.listView.setAdapter(this);
        this.listView.setOnItemClickListener(this);
    }

    @Override
    public synchronized final void onPageStart(SearchRequest request, PageView pageView) {
        try {
            // Identity comparison drops callbacks from cancelled or replaced requests.
            if (request == activeRequest) {
                highlightPages = pageView.getPageIds();
                listView.post(updateRunnable);
                listView.postInvalidateDelayed(500);
            }
        } catch (Throwable tr) { }
    }

    @Override
    public synchronized final void onSearchDone(SearchRequest request, List<SearchResult> resultList) {
        try {
            if (request == activeRequest) {
                // The final list also contains every result already added page by page, so
                // clearing first avoids duplicates.
                results.clear();
                results.addAll(resultList);
                // Clearing the request and marking done switches the footer to the result count.
                activeRequest = null;
                searchDone = true;
                highlightPages = null;
                listView.post(updateRunnable);
                listView.postInvalidateDelayed(500);
            }
        } catch (Throwable tr) { }
    }

    @Override
    public synchronized final void afterTextChanged(Editable editable) {
        try {
            clearSelection();
            searchDone = false;
            final String query = editable.toString();
            // A case-insensitively equal query keeps the running request alive; any other text
            // cancels it.
            if (activeRequest != null && !activeRequest.getQuery().equalsIgnoreCase(query)) {
                activeRequest.cancel();
                highlightPages = null;
            }
            // Called on the UI thread, `runOnUiThread` runs the updater at once, still inside this
            // lock.
            PdfReaderActivity.getInstance().runOnUiThread(new SearchQueryUpdater(this, query));
        } catch (Throwable tr) { }
    }

    public synchronized final SearchResult getSelectedResult() {
        return selectedResult;
    }

    @Override
    public synchronized final void onPageResults(SearchRequest request, List<SearchResult> resultList) {
        try {
            if (request == activeRequest) {
                results.addAll(resultList);
                listView.post(updateRunnable);
                listView.postInvalidateDelayed(500);
            }
        } catch (Throwable tr) {}
    }
    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) { }
    @Override
    public synchronized final int getCount() { return itemCount; }
    /**
     * Items are not exposed; `getView` reads `results` directly.
     */
    @Override
    public synchronized final Object getItem(int i) { return null; }
    @Override
    public synchronized final long getItemId(int i) { return i; }

    @Override
    public synchronized final View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            view = inflater.inflate(com.obnomex.resources.Layouts.searchResultItem, viewGroup, false);
            view.setTag(new ResultViewHolder(this, view));
        }

        ResultViewHolder holder = (ResultViewHolder) view.getTag();
        // The position right after the last result is the footer row, which exists only when
        // `itemCount` includes it.
        if (i == results.size()) {
            // footer
            if (highlightPages == null) {
                // With no page being scanned, the footer shows the result count; otherwise it
                // shows the loading text.
                holder.showResultCount(results.size());
            } else {
                holder.showLoading();
            }
        } else {
            holder.bind(results.get(i));
        }

        return view;
    }

    @Override
    public synchronized final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ResultViewHolder holder = (ResultViewHolder) view.getTag();
        if (holder != null) {
            // A holder that was never bound to a result is the footer row; clicking it does
            // nothing.
            if (holder.result == null) {
                // this is the 'no. found/loading' row
            } else {
                // The navigation is posted rather than run inside the click handler.
                parent.post(new ResultClickHandler(this, holder));
                parent.postInvalidateDelayed(200);
            }
        }
    }
    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) { }
}
