/*
 * Parses a JSON array of link objects into PdfLink values and keeps the source text for getJson.
 * writeTo adds no bytes to the output.
 */
package com.obnomex.p4p.cache2;

import java.io.DataOutput;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A list of links to pdf documents.
 */
public final class PdfLinkList implements CacheEntry {
  private String json;

  private Vector<PdfLink> links;

  public static PdfLinkList fromJson(String json) throws JSONException {
    PdfLinkList list = new PdfLinkList();
    // Null input gives an empty array, and the stored text becomes "[]" from array.toString().
    JSONArray array = json == null ? new JSONArray() : new JSONArray(json);
    list.json = json == null ? array.toString() : json;
    list.links = new Vector<PdfLink>();
    for (int i = 0; i < array.length(); ++i) {
      // Any element that is not a valid link object throws, so no list is returned.
      PdfLink link = PdfLink.fromJson(array.getJSONObject(i));
      list.links.add(link);
    }
    return list;
  }

  final String getJson() {
    return this.json;
  }

  @Override
  public final void writeTo(DataOutput target) {
  }
}
