/*
 * Holds one link entry parsed from a JSON object. Only positionId is required; missing numbers
 * default to -1 and missing strings to null.
 */
package com.obnomex.p4p.cache2;

import org.json.JSONException;
import org.json.JSONObject;

public final class PdfLink {
  protected int positionId;
  protected int issuePositionId;
  protected String image;
  protected String modified;
  protected String linkText;
  protected int pdfPlace;
  protected String url;

  /**
   * A missing or non-integer positionId throws JSONException; the optional keys never do.
   */
  public static PdfLink fromJson(JSONObject object) throws JSONException {
    PdfLink link = new PdfLink();
    link.positionId = object.getInt("positionId");
    link.issuePositionId = object.optInt("issuePositionId", -1);
    link.image = object.optString("image", null);
    link.modified = object.optString("modified", null);
    link.linkText = object.optString("linkText", null);
    link.pdfPlace = object.optInt("pdfPlace", -1);
    link.url = object.optString("url", null);
    return link;
  }
}
