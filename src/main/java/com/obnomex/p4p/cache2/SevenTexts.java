package com.obnomex.p4p.cache2;

/**
 * Holds seven texts converted to String once. A null argument throws in the constructor.
 */
public final class SevenTexts {
  public final String firstText;
  public final String secondText;
  public final String thirdText;
  public final String fourthText;
  public final String fifthText;
  public final String sixthText;
  public final String seventhText;

  /**
   * The product labels, in the order Product checks the periods: single purchase, one month
   * ("%d"), several months ("%d"), year ("%d"), trial of one ("%d"), trial of several ("%d"),
   * days ("%d").
   */
  public final String singlePurchaseLabel;
  public final String monthLabel;
  public final String monthsLabel;
  public final String yearLabel;
  public final String trialSingleLabel;
  public final String trialMultipleLabel;
  public final String daysLabel;

  public SevenTexts(CharSequence firstText, CharSequence secondText, CharSequence thirdText, CharSequence fourthText, CharSequence fifthText, CharSequence sixthText, CharSequence seventhText) {
    this.firstText = firstText.toString();
    this.secondText = secondText.toString();
    this.thirdText = thirdText.toString();
    this.fourthText = fourthText.toString();
    this.fifthText = fifthText.toString();
    this.sixthText = sixthText.toString();
    this.seventhText = seventhText.toString();
    this.singlePurchaseLabel = this.firstText;
    this.monthLabel = this.secondText;
    this.monthsLabel = this.thirdText;
    this.yearLabel = this.fourthText;
    this.trialSingleLabel = this.fifthText;
    this.trialMultipleLabel = this.sixthText;
    this.daysLabel = this.seventhText;
  }
}
