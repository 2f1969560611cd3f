/*
 * Loads one page's word list from a JSON file into a searchable form. All words are joined into a
 * lowercase `text`, each followed by one space, and `wordRects` holds a parallel rectangle per
 * word that records where that word starts in `text`. Word coordinates are flipped to a top-left
 * origin using the page height. Any read or parse failure yields an empty index instead of an
 * exception.
 */
package com.obnomex.pdf.engine.search;

import com.obnomex.pdf.engine.PdfTextRect;
import com.obnomex.util.FileUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PageWordIndex {
    public StringBuilder text = new StringBuilder();
    public PdfTextRect[] wordRects = null;

    public static PageWordIndex load(File dataFile) {
        PageWordIndex index = new PageWordIndex();
        try {
            String data = FileUtils.readFile(dataFile);
            JSONObject obj = new JSONObject(data);
            JSONArray words = obj.getJSONArray("words");
            float pageWidth = (float) obj.getDouble("pageWidth");
            float pageHeight = (float) obj.getDouble("pageHeight");
            index.wordRects = new PdfTextRect[words.length()];
            for (int i = 0; i < words.length(); ++i) {
                JSONObject word = words.getJSONObject(i);
                String text = word.getString("t");
                // Offsets advance by word length plus one space; "Hello", "PDF" gives text "hello
                // pdf " with starts 0 and 6. The rect keeps the original-case word.
                int startIdx = index.text.length();
                index.text.append(text.toLowerCase()).append(' ');
                // Coordinates are read as strings and parsed, not read as JSON numbers.
                float x1 = Float.parseFloat(word.getString("x1"));
                float y1 = Float.parseFloat(word.getString("y1"));
                float x2 = Float.parseFloat(word.getString("x2"));
                float y2 = Float.parseFloat(word.getString("y2"));
                // adjust from bottom-left origin to top-left origin (+flip Y axis)
                index.wordRects[i] = new PdfTextRect(text, startIdx,
                        pageWidth, pageHeight,
                        x1, Math.min(pageHeight - y1, pageHeight - y2),
                        x2, Math.max(pageHeight - y1, pageHeight - y2));

            }
        } catch (Throwable tr) {
            // Reset both parts, so a partly filled index never survives; searching an empty text
            // finds nothing.
            index.wordRects = new PdfTextRect[0];
            index.text.setLength(0);
        }

        return index;
    }
}
