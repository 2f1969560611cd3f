/*
 * Searches per-page word indexes stored as JSON files named by 1-based page number in a
 * "wordindex" directory. `startSearch` spawns a SearchThread, which calls `searchPage` for each
 * page. Each page index is loaded on first use and kept. Every occurrence of the lowercase query
 * in the page text becomes a SearchResult holding the word rects it covers and a preview. The
 * provider reports itself available only if that directory exists and holds at least one file
 * accepted by the filter.
 */
package com.obnomex.pdf.engine.search;

import android.util.Log;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PageView;
import com.obnomex.pdf.engine.PdfSource;
import com.obnomex.pdf.engine.PdfTextRect;
import com.obnomex.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class WordIndexSearchProvider implements SearchProvider {

    private File indexDir;
    private boolean available = false;
    private PageView[] pages;
    private PageWordIndex[] pageIndexes;
    private int maxPreviewLength = 80;

    public WordIndexSearchProvider(File pdfServerData, PdfSource source) {
        try {
            this.pages = source.getPages();
            this.pageIndexes = new PageWordIndex[pages.length];

            indexDir = new File(pdfServerData, "wordindex");
            available = (indexDir.exists() && indexDir.isDirectory());
            if (available) {
                available = indexDir.listFiles(FileUtils.FILE_FILTER).length > 0;
            }
            // Any failure during setup, including the resource lookup, marks the provider
            // unavailable.
            maxPreviewLength = PdfReaderActivity.getInstance().getResources().getInteger(com.obnomex.resources.Integers.searchPreviewLength);
        } catch (Throwable tr) {
            Log.e(getClass().getSimpleName(), "Error PdfServerWordIndexSearchProvider init", tr);
            available = false;
        }
    }

    @Override
    public SearchRequest startSearch(String query, SearchListener l) {
        SearchThread thread = new SearchThread(this, query, l);
        return thread;
    }

    public List<SearchResult> searchPage(int page, String query) {
        List<SearchResult> result = new ArrayList<SearchResult>();
        // Out-of-range pages give an empty list rather than an exception.
        if (page < 0 || page >= pageIndexes.length) {
            return result;
        }
        if (pageIndexes[page] == null) {
            // Page 0 reads "1.json"; `load` never returns null, so a missing file simply caches an
            // empty index.
            pageIndexes[page] = PageWordIndex.load(new File(indexDir, String.valueOf((page + 1)) + ".json"));
        }

        PageWordIndex idx = pageIndexes[page];
        String lowerQuery = query.toLowerCase();
        // Both sides are lowercase, and words are joined by single spaces, so a match can start
        // mid-word or span several words.
        int matchIdx = idx.text.indexOf(lowerQuery);
        List<PdfTextRect> rects = new ArrayList<PdfTextRect>();
        while (matchIdx >= 0) {
            rects.clear();
            int rectIdx = -1;
            // Finds the first word starting after the match and steps back one to reach the word
            // containing the match start. In "hello pdf world " with starts 0, 6, 10, a match at 7
            // yields word 1.
            for (int i = 0; i < idx.wordRects.length; ++i) {
                if (idx.wordRects[i].startIndex > matchIdx) {
                    // match is at end of prev rect or somewhere after
                    rectIdx = i > 0 ? i - 1 : i;
                    break;
                }
            }
            // No word starts after the match, so the match lies in the last word.
            if (rectIdx < 0) {
                // just use last rect
                rectIdx = idx.wordRects.length - 1;
            }
            // add all matching rects
            int rectEndIdx = matchIdx + query.length();
            PdfTextRect rect = idx.wordRects[rectIdx];
            // Collects words that start before the match end. A match of length 4 at 7 ends at 11
            // and takes "pdf" (6) and "world" (10), stopping at the array's end.
            while (rect.startIndex < rectEndIdx) {
                rects.add(rect);
                ++rectIdx;
                if (rectIdx >= idx.wordRects.length) {
                    break;
                }
                rect = idx.wordRects[rectIdx];
            }
            // build preview text
            String context = idx.text.substring(matchIdx, Math.min(matchIdx + maxPreviewLength, idx.text.length()));
            SearchResult searchResult = new SearchResult(query, matchIdx, context, pages[page], rects.toArray(new PdfTextRect[rects.size()]));
            // Searching again from one past the match also finds overlapping occurrences: "aa" in
            // "aaa" matches at 0 and 1.
            matchIdx = idx.text.indexOf(lowerQuery, matchIdx + 1);
            result.add(searchResult);
        }

        return result;
    }

    @Override
    public boolean isAvailable() {
        return available;
    }
}
