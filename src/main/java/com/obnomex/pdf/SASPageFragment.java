/*
 * onCreateView inflates the ad layout, keeps the banner view and gives it a white rotating loader.
 * onPageVisible then asks the banner for an ad with the stored site id, page name, format id and
 * target, reporting to an AdResponseListener. bannerView is set only in onCreateView, so the
 * visibility and destroy callbacks depend on the view having been created first.
 */
package com.obnomex.pdf;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfViewPage;
import com.obnomex.res.ResourceIds;
import com.obnomex.res.ResourceLayouts;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.ui.SASAdView.AdResponseHandler;
import com.smartadserver.android.library.ui.SASRotatingImageLoader;

/**
 * Pager page that shows a banner ad. The ad is loaded each time the page becomes visible, and the
 * banner is destroyed when the page's view is destroyed.
 */
public class SASPageFragment extends PageFragment {

   protected static final String TAG = SASPageFragment.class.getSimpleName();
   
   

   /**
    * Passed as the targeting string on every load; it stays empty unless assigned elsewhere.
    */
   protected String target = "";
   SASBannerView bannerView = null;
   protected int siteId, formatId;
   protected String pageName;
   protected AdResponseHandler responseHandler = new AdResponseListener(this);

   protected int[] logicalIds;

   /**
    * Fragments need a public no-argument constructor so the framework can recreate them; an
    * instance made this way keeps zero ids and a null page name.
    */
   public SASPageFragment() {
   }

   public SASPageFragment(int pageIndex, PdfViewPage page, final int w, final String zone, final int adFormat) {
      this.pageIndex = pageIndex;
      this.logicalIds = page.getLogicalIdx();
      this.currentPage = page;
      this.pageName = zone;
      
      this.siteId = w; // Smart AdServer site id

      this.formatId = adFormat; // Smart AdServer format id
   }

   @Override
   public final void onPageVisible() {
      super.onPageVisible();

      // Runs on each visibility, so returning to this page requests a fresh ad.
      bannerView.loadAd(siteId, pageName, formatId, true, target, responseHandler);
   }

   @Override
   public final void onPageHidden() {
      super.onPageHidden();
   }

   @Override
   public void onDestroyView() {
      bannerView.onDestroy();
      super.onDestroyView();
   }

   @Override
   public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
      final View v = inflater.inflate(ResourceLayouts.sas_page, container, false);

      bannerView = (SASBannerView) v.findViewById(ResourceIds.sas_banner_view);      
      bannerView.setBackgroundColor(Color.WHITE);
      View loaderView = new SASRotatingImageLoader(getActivity());
      loaderView.setBackgroundColor(Color.WHITE);
      bannerView.setLoaderView(loaderView);
      
      return v;
   }

}
