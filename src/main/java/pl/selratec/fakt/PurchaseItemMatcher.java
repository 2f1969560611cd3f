/*
 * Links one store product to its buy button: matchProduct scans a purchase list for the entry
 * whose key equals the product id, copies its price text to the product and into the button label
 * through priceFormat, and enables the button.
 */
package pl.selratec.fakt;

import android.widget.Button;

import com.obnomex.p4p.cache2.Product;
import com.obnomex.paylib.Purchase;

import java.util.Iterator;
import java.util.List;

final class PurchaseItemMatcher {
    PurchaseItemMatcher(final BuyActivity activity, final Button button, final Product store,
            final String priceFormat) {
        super();
        this.activity = activity;
        this.button = button;
        this.store = store;
        this.priceFormat = priceFormat;
    }

    final BuyActivity activity;

    Button button;

    Product store;

    Purchase matchedProduct;

    String priceFormat;

    final boolean matchProduct(final List<Purchase> purchases) {
        final Iterator<Purchase> pIt = purchases.iterator();
        while (pIt.hasNext()) {
            final Purchase p = pIt.next();
            if (p.getKey().equals(store.getProductId())) {
                matchedProduct = p;
                store.setPrice(p.getPriceText());
                // Removes the match from the caller's list in place, so a later scan of the same
                // list cannot match it again.
                pIt.remove();

                button.setText(String.format(priceFormat, matchedProduct.getPriceText()));
                button.setEnabled(true);
                return true;
            }
        }
        return false;
    }
}
