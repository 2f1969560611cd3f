/*
 * Describes a purchasable product for a group. Its subscription type, validity and display title
 * follow from the period in days, and titles are formatted from label strings in
 * AppConfig.settings. The public constructor and fromJson share the same period mapping, while
 * fromJsonWithIssue always builds an invalid single purchase. writeTo serializes the fields in a
 * fixed order, and getTitle can rebuild the title from the current settings when lazyLabels is
 * set.
 */
package com.obnomex.p4p.cache2;

import com.obnomex.p4p.AppConfig;

import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product is an in-app purchase for a group.
 */
public class Product implements CacheEntry {
  /**
   * Day, month and four-digit year, separated by hyphens.
   */
  public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

  /**
   * Turns AppConfig.fileNamePattern into a regex by replacing each y, M and d with a digit class;
   * a pattern such as yyMMdd becomes six [0-9] classes. Single-purchase products whose id matches
   * this regex are marked invalid.
   */
  private static final String idPattern = AppConfig.fileNamePattern.replace("y", "[0-9]").replace("M", "[0-9]").replace("d", "[0-9]");

  /**
   * Static, so it switches getTitle for every product at once.
   */
  public static boolean lazyLabels = false;

  protected Group edition;
  protected Issue issue;

  protected int available;
  protected int subscriptionPeriod;
  protected String productId;
  protected String sapId = "";
  protected SubscriptionType type;
  protected String title;
  protected boolean valid = false;
  /**
   * Stays "--" until setPrice runs, and is written as-is by writeTo.
   */
  protected String price = "--";

  /**
   * Sets available to 1. Period 1 returns early, so valid keeps the pattern check; every other
   * case ends with valid true, even an INVALID type. Example: period 60 gives ABO_60 and
   * monthsLabel formatted with 2.
   */
  public Product(Group edition, String productId, int subscriptionPeriod) {
    this.edition = edition;
    this.productId = productId;
    this.available = 1;
    this.subscriptionPeriod = subscriptionPeriod;
    switch (this.subscriptionPeriod) {
    case 1:
      this.type = SubscriptionType.SINGLE_PURCHASE;
      this.valid = !this.productId.matches(idPattern);
      this.title = AppConfig.settings.singlePurchaseLabel;
      return;
    case 30:
      this.type = SubscriptionType.ABO_30;
      this.title = String.format(AppConfig.settings.monthLabel, 1);
      break;
    case 60:
      this.type = SubscriptionType.ABO_60;
      this.title = String.format(AppConfig.settings.monthsLabel, 2);
      break;
    case 90:
      this.type = SubscriptionType.ABO_90;
      this.title = String.format(AppConfig.settings.monthsLabel, 3);
      break;
    case 180:
      this.type = SubscriptionType.ABO_180;
      this.title = String.format(AppConfig.settings.monthsLabel, 6);
      break;
    case 365:
      this.type = SubscriptionType.ABO_365;
      this.title = String.format(AppConfig.settings.yearLabel, 1);
      break;
    default:
      // The trial length comes from the edition's properties, so edition must not be null here. A
      // length of 1 uses the single label, more than 1 the multiple label, and 0 or less gives
      // INVALID.
      if (this.productId.startsWith("probeAbo.")) {
        int count = edition.getProperties().getProbeAboDays();
        if (count == 1) {
          this.type = SubscriptionType.PROBE_ABO;
          this.title = String.format(AppConfig.settings.trialSingleLabel, 1);
        } else if (count > 0) {
          this.type = SubscriptionType.PROBE_ABO;
          this.title = String.format(AppConfig.settings.trialMultipleLabel, count);
        } else {
          this.type = SubscriptionType.INVALID;
        }
        this.valid = true;
        break;
      }
      // Other positive periods, such as 45, give ABO_XDAYS with daysLabel formatted with 45. Zero
      // or negative periods give INVALID with a null title.
      if (this.subscriptionPeriod > 0) {
        this.type = SubscriptionType.ABO_XDAYS;
        this.title = String.format(AppConfig.settings.daysLabel, this.subscriptionPeriod);
        break;
      }
      this.type = SubscriptionType.INVALID;
      this.title = null;
      break;
    }
    this.valid = true;
  }

  /**
   * Always a single purchase with period 1 and valid false, whatever the JSON holds. The edition
   * is the root of the issue's publication. available and productId are required; sapId defaults
   * to empty.
   */
  public static Product fromJsonWithIssue(JSONObject object, Issue issue) throws JSONException {
    Product product = new Product();
    product.edition = issue.getPublication().getRoot();
    product.issue = issue;
    product.available = object.getInt("available");
    product.subscriptionPeriod = 1;
	product.type = SubscriptionType.SINGLE_PURCHASE;
	product.valid = false;
	product.title = AppConfig.settings.singlePurchaseLabel;
    product.productId = object.getString("productId");
    product.sapId = object.optString("sapId", "");
    return product;
  }

  /**
   * Uses the same period mapping as the constructor, but available comes from JSON. A missing
   * available, subscriptionPeriod or productId throws JSONException.
   */
  public static Product fromJson(JSONObject object, Group edition) throws JSONException {
    Product product = new Product();
    product.edition = edition;
    product.available = object.getInt("available");
    product.subscriptionPeriod = object.getInt("subscriptionPeriod");
    product.productId = object.getString("productId");
    product.sapId = object.optString("sapId", "");
    
    switch (product.subscriptionPeriod) {
    case 1:
      product.type = SubscriptionType.SINGLE_PURCHASE;
      product.valid = !product.productId.matches(idPattern);
      product.title = AppConfig.settings.singlePurchaseLabel;
      return product;
    case 30:
      product.type = SubscriptionType.ABO_30;
      product.title = String.format(AppConfig.settings.monthLabel, 1);
      break;
    case 60:
      product.type = SubscriptionType.ABO_60;
      product.title = String.format(AppConfig.settings.monthsLabel, 2);
      break;
    case 90:
      product.type = SubscriptionType.ABO_90;
      product.title = String.format(AppConfig.settings.monthsLabel, 3);
      break;
    case 180:
      product.type = SubscriptionType.ABO_180;
      product.title = String.format(AppConfig.settings.monthsLabel, 6);
      break;
    case 365:
      product.type = SubscriptionType.ABO_365;
      product.title = String.format(AppConfig.settings.yearLabel, 1);
      break;
    default:
      if (product.productId.startsWith("probeAbo.")) {
        int count = product.edition.getProperties().getProbeAboDays();
        if (count == 1) {
          product.type = SubscriptionType.PROBE_ABO;
          product.title = String.format(AppConfig.settings.trialSingleLabel, 1);
        } else if (count > 0) {
          product.type = SubscriptionType.PROBE_ABO;
          product.title = String.format(AppConfig.settings.trialMultipleLabel, count);
        } else {
          product.type = SubscriptionType.INVALID;
        }
        product.valid = true;
        break;
      }
      if (product.subscriptionPeriod > 0) {
        product.type = SubscriptionType.ABO_XDAYS;
        product.title = String.format(AppConfig.settings.daysLabel, product.subscriptionPeriod);
        break;
      }
      product.type = SubscriptionType.INVALID;
      product.title = null;
      break;
    }
    product.valid = true;
    return product;
  }

  /**
   * Used only by the factories, which set type, edition and the other fields afterwards.
   */
  private Product() {
    price = "--";
  }

  public final Group getEdition() {
    return this.edition;
  }

  public static List<String> getProductIds(List<Product> products) {
    Vector<String> result = new Vector<String>();
    for (int i = 0; i < products.size(); ++i) {
      result.add(products.get(i).productId);
    }
    return result;
  }

  public final int getSubscriptionPeriod() {
    return this.subscriptionPeriod;
  }

  /**
   * True only for exactly eight ASCII letters or digits, since the nested brackets form one class.
   * "Ab3dE5gh" matches; seven characters or a hyphen fail.
   */
  public static boolean isValidCode(String code) {
    return code.matches("([[A-Z][a-z][0-9]]){8}");
  }

  /**
   * FORMAT: <br>
   * {@code [VALUE 1] Blob Version} -> int<br>
   * {@code [VALUE 2] SubscriptionType Ordinal} -> int<br>
   * {@code [VALUE 3] Subscription Period in Days} -> int<br>
   * {@code [VALUE 4] Available} -> int<br>
   * {@code [VALUE 5] Valid} -> boolean<br>
   * {@code [VALUE 6] Product ID} -> String<br>
   * {@code [VALUE 7] SAP ID} -> String<br>
   * {@code [VALUE 8] Title, "nUlL" if missing} -> String<br>
   * {@code [VALUE 9] Price} -> String<br>
   */
  @Override
  public final void writeTo(DataOutput target) throws IOException {
	target.writeInt(1); // [1] Content Version
	target.writeInt(this.type.ordinal()); // [2] Subscription Type
	target.writeInt(this.subscriptionPeriod); // [3] in Days
	target.writeInt(this.available);
	target.writeBoolean(valid);
	target.writeUTF(this.productId); // [6] Product ID
	target.writeUTF(this.sapId);
	target.writeUTF(this.title != null ? this.title : "nUlL");
	target.writeUTF(this.price);
  }

  public final void setPrice(String price) {
    this.price = price;
  }

  /**
   * Any positive value counts as available.
   */
  public final boolean isAvailable() {
    return this.available > 0;
  }
  
  public final boolean isValid() {
    return this.valid;
  }
  
  public final String getProductId() {
    return this.productId;
  }

  @Override
  public String toString() {
    return super.toString();
  }

  /**
   * Without lazyLabels, returns the stored title. With it, the title is rebuilt from the current
   * settings and stored, but the type is not changed. For a trial length of 0 or less, the
   * previous title is kept.
   */
  public final String getTitle() {
    if (!lazyLabels)
      return this.title;

    // recompute the label from the current settings
    switch (this.subscriptionPeriod) {
    case 1:
      this.title = AppConfig.settings.singlePurchaseLabel;
      break;
    case 30:
      this.title = String.format(AppConfig.settings.monthLabel, 1);
      break;
    case 60:
      this.title = String.format(AppConfig.settings.monthsLabel, 2);
      break;
    case 90:
      this.title = String.format(AppConfig.settings.monthsLabel, 3);
      break;
    case 180:
      this.title = String.format(AppConfig.settings.monthsLabel, 6);
      break;
    case 365:
      this.title = String.format(AppConfig.settings.yearLabel, 1);
      break;
    default:
      if (this.productId.startsWith("probeAbo.")) {
        int count = this.edition.getProperties().getProbeAboDays();
        if (count == 1) {
          this.title = String.format(AppConfig.settings.trialSingleLabel, 1);
        } else if (count > 0) {
          this.title = String.format(AppConfig.settings.trialMultipleLabel, count);
        }
        break;
      }
      if (this.subscriptionPeriod > 0) {
        this.title = String.format(AppConfig.settings.daysLabel, this.subscriptionPeriod);
        break;
      }
      this.title = null;
      break;
    }
    return this.title;
  }
  
  public final SubscriptionType getType() {
    return this.type;
  }
}
