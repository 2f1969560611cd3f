/*
 * Supplies the article pager with one fragment per entry of the activity's articles list, each
 * built by the activity's createFragment. Whenever the pager marks a page as primary, that
 * fragment becomes the activity's currentFragment and is told to refresh its font, so a font
 * change made elsewhere reaches the page in view.
 */
package com.obnomex.pdf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

public final class PdfArticlePagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
   final PdfArticleViewActivity activity;

   public PdfArticlePagerAdapter(PdfArticleViewActivity activity, final FragmentManager supportfragmentmanager) {
      super(supportfragmentmanager);

      this.activity = activity;
   }

   @Override
   public final Fragment getItem(int pageIdx) {
      return activity.createFragment(pageIdx);
   }

   @Override
   public final int getCount() {
      return activity.articles.size();
   }

   @Override
   public final void setPrimaryItem(ViewGroup container, int position, Object object) {
      super.setPrimaryItem(container, position, object);

      if (object != null) {
         activity.currentFragment = (PdfArticleViewActivity.ArticleFragment) object;

         activity.currentFragment.refreshFontIfChanged();
      }
   }
}
