/*
 * One match of a query on a page: the match offset into the page's lowercase word text, a preview
 * string, the page, and the word rectangles the match spans. `drawHighlights` paints each
 * rectangle but clips it to the characters that fall inside the match.
 */
package com.obnomex.pdf.engine.search;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PageView;
import com.obnomex.pdf.engine.PdfTextRect;

public final class SearchResult {
    /**
     * Shared across all results and created on the first draw, which needs the activity's
     * resources.
     */
    private static Paint highlightPaint = null;
    private PdfTextRect[] rects;
    private String query;
    private int matchIndex;
    private String context;
    private PageView page;

    public SearchResult(String query, int matchIndex, String context, PageView pageView, PdfTextRect[] rects) {
        this.query = query;
        this.matchIndex = matchIndex;
        this.context = context;
        this.page = pageView;
        this.rects = rects;
    }

    public final String getContext() {
        return context;
    }
    public final void drawHighlights(Canvas canvas, float offX, float offY, float scale, float pdfScale) {
        if (highlightPaint == null) {
            highlightPaint = new Paint();
            highlightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            highlightPaint.setColor(PdfReaderActivity.getInstance().getResources().getColor(com.obnomex.resources.ViewIds.searchHighlight));
        }

        int matchEndIndex = matchIndex + query.length();
        for (int i = 0; i < rects.length; ++i) {
            PdfTextRect rect = rects[i];
            int startIdx = 0;
            int endIdx = rect.text.length();
            // When a word starts before the match, highlighting begins at the match's offset
            // within that word; a word at 6 with a match at 8 starts at character 2.
            if (rect.startIndex < matchIndex) {
                startIdx = matchIndex - rect.startIndex;
            }
            // When a word extends past the match, highlighting stops at the match end relative to
            // the word start; a match ending at 12 on a word starting at 10 ends at character 2.
            if (rect.getEndIndex() > matchEndIndex) {
                endIdx = matchEndIndex - rect.startIndex;
            }
            rect.drawHighlight(canvas, highlightPaint, startIdx, endIdx, offX, offY, scale, pdfScale);
        }
    }
    public final PageView getPage() {
        return page;
    }
}
