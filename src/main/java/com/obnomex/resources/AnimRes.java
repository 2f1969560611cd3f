/*
 * Maps anim resource ids from the generated R class to camel-case constants, so callers refer to
 * animations through this class instead of R.
 */
package com.obnomex.resources;

import com.obnomex.R;

/**
 * Ids of anim resources, from the generated R.
 */
public final class AnimRes
{
  public static final int arrow_flip = R.anim.arrow_flip;
  /**
   * From here the field names differ from the anim file names, so renaming a file means changing
   * its R reference here, not in the callers.
   */
  public static final int popIn = R.anim.pop_in;
  public static final int popOut = R.anim.pop_out;
  public static final int pushIn = R.anim.push_in;
  public static final int pushOut = R.anim.push_out;
  public static final int browserEnter = R.anim.browser_enter;
  public static final int browserExit = R.anim.browser_exit;
  public static final int html5OpenEnter = R.anim.html5_open_enter;
  public static final int closeExit = R.anim.close_exit;
  public static final int articleOpenEnter = R.anim.article_open_enter;
  public static final int articleOpenExit = R.anim.article_open_exit;
  public static final int articleCloseEnter = R.anim.article_close_enter;
  public static final int articleCloseExit = R.anim.article_close_exit;
}
