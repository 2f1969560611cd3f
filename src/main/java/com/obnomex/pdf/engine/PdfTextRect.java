/*
 * Holds a run of text in page coordinates, together with the page size it was measured against and
 * the text's offset in the page text. drawHighlight scales the rectangle into view space and
 * paints over a character span of it.
 */
package com.obnomex.pdf.engine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class PdfTextRect extends RectF {
    public String text;
    public float pageWidth;
    public float pageHeight;
    public int startIndex;

    public PdfTextRect(String text, int startIndex, float pageWidth, float pageHeight, float left, float top, float right, float bottom) {
        super();
        this.set(left, top, right, bottom);
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.text = text;
        this.startIndex = startIndex;
    }


    /**
     * The end offset is exclusive.
     */
    public final int getEndIndex() {
        return startIndex + text.length();
    }

    public final void drawHighlight(Canvas canvas, Paint paint, int hStart, int hEnd, float width, float height, float xOffset, float yOffset) {
        // Fits the page into width x height keeping the aspect ratio. Page 600x800 in a 300x500
        // view gives ratio max(1.6, 2) = 2 and scale 0.5.
        float ratio = Math.max(pageHeight / height, pageWidth / width);
        float scale = 1 / ratio;

        // All four edges use the same scale plus the view offsets.
        float l = left * scale + xOffset;
        float t = top * scale + yOffset;
        float r = left * scale + xOffset + width() * scale;
        float b = top * scale + yOffset + (height() * scale);

        // Every character is treated as having the same width.
        float cw = (r - l) / text.length();

        // Example: with 10 characters over a scaled width of 100, cw is 10, and hStart 2 with hEnd
        // 5 paints from l+20 to r-50. An hStart of 0 or less, or past the text, starts at l; an
        // hEnd at or past the length, or not above hStart, ends at r.
        canvas.drawRect(hStart <= 0 || hStart >= text.length() ? l : (l + cw * hStart), t, hEnd >= text.length() || hEnd <= hStart ? r : (r + cw * (hEnd - text.length())), b, paint);
    }

    @Override
    public String toString() {
        return "PdfTextRect [text=" + text + ", pageWidth=" + pageWidth + ", pageHeight=" + pageHeight + ", left=" + left
                + ", top=" + top + ", right=" + right + ", bottom=" + bottom + "]";
    }
}
