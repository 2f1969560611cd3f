package com.obnomex.p4p.cache2;

/**
 * The kinds of products and subscriptions.
 */
public enum SubscriptionType {
  /**
   * Product.writeTo stores ordinals, so add new constants only at the end.
   */
  PROBE_ABO, SINGLE_PURCHASE, COUPON_PURCHASE,
  ABO_30, ABO_60, ABO_90,
  ABO_180, ABO_365,
  ABO_XDAYS,
  INVALID
}
