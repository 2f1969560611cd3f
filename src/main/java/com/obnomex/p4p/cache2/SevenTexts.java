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

  public SevenTexts(CharSequence firstText, CharSequence secondText, CharSequence thirdText, CharSequence fourthText, CharSequence fifthText, CharSequence sixthText, CharSequence seventhText) {
    this.firstText = firstText.toString();
    this.secondText = secondText.toString();
    this.thirdText = thirdText.toString();
    this.fourthText = fourthText.toString();
    this.fifthText = fifthText.toString();
    this.sixthText = sixthText.toString();
    this.seventhText = seventhText.toString();
  }
}
