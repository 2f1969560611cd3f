/*
 * Parses a JSON array of pdf products against a Catalog and keeps the raw text for getJson.
 * Lookups match the product id ignoring case, or match the prefix before the last dot. Text that
 * is not an array gives an empty catalog, and writeTo writes nothing.
 */
package com.obnomex.p4p.cache2;

import java.io.DataOutput;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A list of products
 * 
 */
public final class ProductCatalog implements CacheEntry {
  private String json;

  private Vector<PdfProduct> products;

  public static ProductCatalog fromJson(String json, Catalog catalog) throws JSONException {
    ProductCatalog result = new ProductCatalog();
    result.json = json;
    result.products = new Vector<PdfProduct>();
    // unparsable json leaves the list empty
    JSONArray array = null;
    // Only the array parse is guarded; a malformed product inside a valid array still throws
    // JSONException from fromJson.
    try {
      array = new JSONArray(json);
    } catch (Exception e) {
      array = null;
    }
    if (array != null) {
      for (int i = 0; i < array.length(); ++i) {
        PdfProduct product = PdfProduct.fromJson(array.getJSONObject(i), catalog);
        result.products.add(product);
      }
    }
    return result;
  }

  /**
   * Returns the first match in parse order, or null when none matches.
   */
  public final PdfProduct findProduct(String id) {
    for (PdfProduct pdfProduct : this.products) {
      if (pdfProduct.getProductId().equalsIgnoreCase(id)) {
        return pdfProduct;
      }
    }
    return null;
  }

  final String getJson() {
    return this.json;
  }

  @Override
  public final void writeTo(DataOutput target) {
  }

  /**
   * With a dot, the part before the last dot is a case-sensitive prefix test. "abo.month.1" gives
   * "abo.month", which matches "abo.month.2" and also "abo.monthly". Without a dot, the id must
   * match exactly, ignoring case.
   */
  public final boolean containsProduct(String recurProductId) {
    int index = recurProductId.lastIndexOf(".");
    if (index != -1) {
      String check = recurProductId.substring(0, index);
      for (PdfProduct pdfProduct : this.products) {
        if (pdfProduct.getProductId().startsWith(check)) {
          return true;
        }
      }
      return false;
    }

    for (PdfProduct product : this.products) {
      if (product.getProductId().equalsIgnoreCase(recurProductId))
        return true;
    }
    return false;
  }
}
