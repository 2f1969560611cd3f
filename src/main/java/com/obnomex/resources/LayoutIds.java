/*
 * Layout identifiers: one fixed integer and one taken from the generated R class.
 */
package com.obnomex.resources;

import com.obnomex.R;

public final class LayoutIds
{
  public static final int pageLayout = 2131427333;
  public static final int pdfViewPage = R.layout.pdf_view_page;
}
