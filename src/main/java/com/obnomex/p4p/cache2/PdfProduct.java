/*
 * Builds a pdf product from JSON and resolves its pdfPlaces ids to groups through a Catalog;
 * hasEdition then answers whether a group id is among them. The inherited edition is passed as
 * null, and the groups are kept in editions instead.
 */
package com.obnomex.p4p.cache2;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product that covers the pdfs of several groups.
 */
public final class PdfProduct extends Product {
  private Vector<Group> editions;

  private PdfProduct(String productId, int subscriptionPeriod, int available) {
    super(null, productId, subscriptionPeriod);
    // Replaces the 1 that Product's constructor sets with the JSON value.
    this.available = available;
  }

  public static PdfProduct fromJson(JSONObject object, Catalog catalog) throws JSONException {
    PdfProduct product = new PdfProduct(object.getString("productId"), object.getInt("subscriptionPeriod"), object.getInt("available"));
    product.editions = new Vector<Group>();
    JSONArray pdfPlaceIds = object.getJSONArray("pdfPlaces");
    for (int i = 0; i < pdfPlaceIds.length(); ++i) {
      // Ids the catalog cannot resolve are skipped, so editions may be shorter than pdfPlaces.
      Group group = catalog.findGroup(pdfPlaceIds.getInt(i));
      if (group != null)
        product.editions.add(group);
    }
    return product;
  }

  /**
   * Returns false when editions is empty or null.
   */
  public final boolean hasEdition(int id) {
    if (this.editions != null && this.editions.size() > 0) {
      for (Group group : this.editions) {
        if (group.getId() == id)
          return true;
      }
    }
    return false;
  }

  @Override
  public final String toString() {
    return super.toString();
  }
}
