package com.obnomex.res;

import com.obnomex.R;

/**
 * Ids of layout resources, from the generated R.
 */
public final class ResourceLayouts
{
  public static final int pdf_reader = R.layout.pdf_reader;
  public static final int sas_page = R.layout.sas_page;
}
