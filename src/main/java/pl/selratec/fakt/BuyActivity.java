package pl.selratec.fakt;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppSession;
import com.obnomex.p4p.cache2.Issue;
import com.obnomex.p4p.cache2.Product;
import com.obnomex.p4p.cache2.ProductDocumentPair;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.ProductsListener;
import com.obnomex.paylib.Purchase;
import com.obnomex.paylib.PurchaseListener;
import com.obnomex.util.image.ImageCallback;
import com.obnomex.util.image.ImageLoader;
import com.obnomex.util.image.ImageRequest;

import java.util.List;

/**
 * Activity to display subscription products for purchase
 * 
 */
public class BuyActivity extends CBActivity implements View.OnClickListener, ProductsListener, PurchaseListener, ImageCallback {
	Button weekButton, monthButton, quarterButton, yearButton;
	String weekLabel, monthLabel, quarterLabel, yearLabel;
	ImageView coverImage;
	ImageRequest imageRequest;
	Issue product;

	/**
	 * Set when a payment starts and cleared when onPurchaseFinished arrives, whatever the outcome.
	 */
	boolean purchasing = false;

	/**
	 * Called when a purchase has finished.
	 */
	@Override
	public final void onPurchaseFinished(Purchase info, boolean status, Object extra) {
		// On success the subscription is activated with the purchased SKU before the activity
		// closes. Failure work goes through runOnUiThread, so it runs on the UI thread.
		if (status) {
			App.getInstance().applyPurchase((ProductDocumentPair) extra, info.getSku(), true);

			hideProgress();
			closeActivity();
		} else {
			runOnUiThread(new BuyActivityRunnable(this));
		}

		purchasing = false;
	}

	/**
	 * Passes the products received from the billing service to each
	 * button.
	 */
	@Override
	public final void onProductsLoaded(List<Purchase> products) {
		// A button carries a PurchaseItemMatcher tag only when the publication has a product of its
		// duration; the others stay disabled.
		PurchaseItemMatcher weekProduct = (PurchaseItemMatcher) weekButton.getTag();
		if (weekProduct != null)
			weekProduct.matchProduct(products);
		PurchaseItemMatcher monthProduct = (PurchaseItemMatcher) monthButton.getTag();
		if (monthProduct != null)
			monthProduct.matchProduct(products);
		PurchaseItemMatcher quarterProduct = (PurchaseItemMatcher) quarterButton.getTag();
		if (quarterProduct != null)
			quarterProduct.matchProduct(products);
		PurchaseItemMatcher yearProduct = (PurchaseItemMatcher) yearButton.getTag();
		if (yearProduct != null)
			yearProduct.matchProduct(products);
	}

	/**
	 * Updates displayed publication image view once image downloads finish
	 */
	@Override
	public final boolean onImageLoaded(ImageRequest request) {
		// Only the request made in onCreate updates the cover; other requests are ignored.
		if (imageRequest == request)
			coverImage.setImageBitmap(request.getBitmap());
		return true;
	}

	/**
	 * Starts the purchase of the subscription bound to the clicked button.
	 * 
	 * @param view
	 *            the clicked button
	 */
	public void aboBtnClick(View view) {
		// matchedProduct is whatever onProductsLoaded matched for this button. The progress shown
		// here is hidden on success in onPurchaseFinished.
		PurchaseItemMatcher pi = (PurchaseItemMatcher) view.getTag();
		showProgress();
		purchasing = true;
		// The store and issue travel as the extra and come back in onPurchaseFinished for
		// activation.
		App.startPurchase(this, this /* Purchase Listener */, pi.store, pi.matchedProduct, new ProductDocumentPair(pi.store, product));
	}

	/**
	 * Not used since buttons are preconfigured to respond to onClick event
	 */
	@Override
	public void onClick(View v) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (App.getInstance().getSession() == null) {
			closeActivity();
			return;
		}

		setContentView(R.layout.activity_buy);

		product = App.getInstance().getSession().getCurrentItem();
		// The screen needs a current issue; without one it closes before any view is touched.
		if (product == null) {
			closeActivity();
			return;
		}

		/* Image view */
		coverImage = (ImageView) findViewById(R.id.cover_image);
		/* Request Image View */
		imageRequest = ImageLoader.getInstance().load(product.getDownloadUrl(false), product.getVersion(), this);
		/* Set img to imgView (as place holder) */
		coverImage.setImageBitmap(imageRequest.getBitmap());

		/* Buttons */
		weekButton = (Button) findViewById(R.id.week_button);
		monthButton = (Button) findViewById(R.id.month_button);
		quarterButton = (Button) findViewById(R.id.quarter_button);
		yearButton = (Button) findViewById(R.id.year_button);

		weekLabel = getString(R.string.week_label);
		monthLabel = getString(R.string.month_label);
		quarterLabel = getString(R.string.quarter_label);
		yearLabel = getString(R.string.year_label);

		/* Set appropriate Tags for each button */
		for (Product item : product.getPublication().getProducts()) {
			// Durations 7, 30, 90 and 365 map to the week, month, quarter and year buttons. Other
			// durations get no button, and a later product with the same duration replaces the
			// tag.
			switch (item.getSubscriptionPeriod()) {
			case 7:
				weekButton.setTag(new PurchaseItemMatcher(this, weekButton, item, weekLabel));
				break;
			case 30:
				monthButton.setTag(new PurchaseItemMatcher(this, monthButton, item, monthLabel));
				break;
			case 90:
				quarterButton.setTag(new PurchaseItemMatcher(this, quarterButton, item, quarterLabel));
				break;
			case 365:
				yearButton.setTag(new PurchaseItemMatcher(this, yearButton, item, yearLabel));
				break;
			}
		}

		PayLib payLib = PayLib.getInstance();
		List<String> productIds = Product.getProductIds(product.getPublication().getProducts());
		AppSession.getInstance().getLocale();
		// Results arrive in onProductsLoaded, which matches them to the button tags.
		payLib.loadProducts(this, productIds);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		/* Nothing to do */
	}
}
