/*
 * Parses a JSON array of category objects into a cache entry that keeps every category and, in a
 * second list, only those whose isRoot() holds. writeTo writes a version int, the count and each
 * category of the full list, so fromJson must have filled the lists before writeTo runs.
 */
package com.obnomex.p4p.cache2;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class EntitlementList implements CacheEntry {
  private List<Category> availableEntitlements;
  private List<Category> entitlements;

  /**
   * An empty array gives two empty lists. An element that is not an object makes getJSONObject
   * throw JSONException, and no partial result is returned.
   */
  public static EntitlementList fromJson(String json) throws JSONException {
    EntitlementList result = new EntitlementList();
    result.entitlements = new ArrayList<>();
    result.availableEntitlements = new ArrayList<>();
    JSONArray array = new JSONArray(json);
    for (int i = 0; i < array.length(); ++i) {
      Category category = Category.fromJson(array.getJSONObject(i));
      result.entitlements.add(category);
      if (category.isRoot()) {
        result.availableEntitlements.add(category);
      }
    }
    return result;
  }

  @Override
  public final void writeTo(DataOutput target) throws IOException {
  	// The root-only list is not written; only the full list follows the version and count.
  	target.writeInt(1); // version
    int n = this.entitlements.size();
    target.writeInt(n);
    for (int i = 0; i < n; ++i) {
      this.entitlements.get(i).writeTo(target);
    }
  }
}
