package com.obnomex.paylib.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.obnomex.p4p.BillingConfig;
import com.obnomex.paylib.PayCallback;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.ProductType;
import com.obnomex.paylib.ProductsListener;
import com.obnomex.paylib.Purchase;
import com.obnomex.paylib.PurchaseListener;
import com.obnomex.paylib.google.BillingConstants;
import com.obnomex.paylib.google.util.Base64;
import com.obnomex.paylib.google.util.Base64DecoderException;

import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * billing provider using the google play in-app billing service
 */
public final class GoogleBillingProvider extends PayLib {
	private static Calendar calendar = Calendar.getInstance();

	// interface to google play billing
	IInAppBillingService billingService ;
	private boolean testMode = false;
	protected boolean inAppSupported = false;

	protected boolean subscriptionsSupported = false;

	protected String publicKey;	// the app's public key
	
	// execute simple tasks
	Executor taskExecutor = Executors.newSingleThreadExecutor();

	/**
	 * init provider
	 *
	 * @param context : the application / activity context
	 * @param publicKey : the public key used to verify the purchase signatures
	 * @param devmode : set to true, will use google test purchases
	 */
	public GoogleBillingProvider(Context context, String publicKey, boolean devmode) {
		super(context);
		
		this.testMode = devmode;
		this.publicKey = publicKey;
		
		// create the connection with google
		Intent serviceIntent = new Intent(BillingConfig.current.serviceAction);
		serviceIntent.setPackage(BillingConfig.current.servicePackage);
		this.context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * a simple helper to get the start of the given day
	 * @param date
	 * @return startofday Date
	  */
	public static Date truncateToDay(Date date) {
	    calendar.setTime(date);
	    calendar.set(Calendar.HOUR_OF_DAY, 0);
	    calendar.set(Calendar.MINUTE, 0);
	    calendar.set(Calendar.SECOND, 0);
	    calendar.set(Calendar.MILLISECOND, 0);

	    return calendar.getTime();
	}

	// connects us with google
	ServiceConnection serviceConnection = new BillingServiceConnection(this);

	// stores the purchase and corresponding information
	protected PendingPurchase pendingPurchase = null;

	/**
	 * starts a pending purchase with all information needed when the result arrives
	 * 
	 * @param developerPayload
	 * @param listener
	 * @param product
	 * @param customPayload
	 * @return success true if not aborted
	 */
	private synchronized boolean beginPurchase(String developerPayload, PurchaseListener listener, Purchase product, Object customPayload) {
		if(pendingPurchase != null) return false;
		
		pendingPurchase = new PendingPurchase(this, developerPayload, listener, product, customPayload);
		return true;
	}


	/**
	 * called if a purchase was processed completely
	 *
	 * the product is freed and the purchase listener called
	 *
	 * @param success : true if successfull
	 * @param sku : the actually purchased sku/variant
	 */
	private synchronized void finishPurchase(boolean success, String sku) {
		try {
			pendingPurchase.product.setSku(sku);
			pendingPurchase.listener.onPurchaseFinished(pendingPurchase.product, success, pendingPurchase.payload);
		} catch(Throwable e) {
		}
		pendingPurchase = null;
	}

	protected RestorePurchasesTask restoreTask = null;
	

	/**
	 * checks if the signature of a given message is valid and actually verifies the message hash
	 */
	private static boolean verifySignature(PublicKey publicKey, String signedData, String signature) {
		try {
			Signature sig = Signature.getInstance(BillingConfig.current.signatureAlgorithm);
			sig.initVerify(publicKey);
			sig.update(signedData.getBytes());

			if(!sig.verify(Base64.decode(signature)))
				return false;

			return true;
		} catch(NoSuchAlgorithmException e) {
		} catch(InvalidKeyException e) {
		} catch(SignatureException e) {
		} catch(Base64DecoderException e) {
		}
		return false;
	}

	/**
	 * checks the signature and message hash using java reflection
	 * @param message
	 * @param publicKey
	 * @param signature
	 * @return true if signature is valid
	 */
	private boolean verifyReflective(byte[] message, Object publicKey, byte[] signature) {
		try {
			Class<?> stubClazz = Class.forName(BillingConfig.current.stubClassName);
			Class<?> callbackClazz = Class.forName(BillingConfig.current.callbackClassName);
			Object stub = stubClazz.getDeclaredMethod(BillingConfig.current.stubFactoryMethod, new Class<?>[] { String.class}).invoke(this, new Object[] {BillingConfig.current.signatureAlgorithm});

			Method setCallback = stub.getClass().getMethod(BillingConfig.current.setCallbackMethod, new Class<?>[] {callbackClazz});
			Method setMessage = stub.getClass().getMethod(BillingConfig.current.setDataMethod, new Class<?>[] {Class.forName(BillingConfig.current.byteArrayClassName)});
			Method verify = stub.getClass().getMethod(BillingConfig.current.verifyMethod, new Class<?>[] {Class.forName(BillingConfig.current.byteArrayClassName)});

			setCallback.invoke(stub, new Object[] {publicKey});
			setMessage.invoke(stub, new Object[] {message});
			Object result = verify.invoke(stub, new Object[] {signature});

			return !result.equals(Boolean.FALSE);
		} catch(Throwable e) {
		}

		return false;
	}

	/**
	 * helper that loads the key to check signatures
	 * @param publicKey
	 * @return
	 */
	private static PublicKey loadOptions(String publicKey) {
		try {
			byte[] decodedKey = Base64.decode(publicKey);
			KeyFactory keyFactory = KeyFactory.getInstance(BillingConfig.current.keyAlgorithm);
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch(NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch(InvalidKeySpecException e) {
			throw new IllegalArgumentException(e);
		} catch(Base64DecoderException e) {
			throw new IllegalArgumentException(e);
		}
	}


	@Override
	public final String startPurchase(Activity activity, PurchaseListener listener, Purchase product, Object payload) {
		if(product.getType() == ProductType.SUBSCRIPTION && !subscriptionsSupported)
			return null;
		if(!inAppSupported)
			return null;

		try {
			String testSku = product.getTitle();
			if(product.getType() == ProductType.SUBSCRIPTION)
				testSku = appendSuffix(testSku);

			String developerPayload = testSku + "-" + System.currentTimeMillis();

			if(!beginPurchase(developerPayload, listener, product, payload))
				return null;

			Bundle buyIntentBundle = billingService.getBuyIntent(3, context.getPackageName(), (testMode) ? BillingConstants.testProductId : testSku, (product.getType() == ProductType.SUBSCRIPTION) ? "subs" : "inapp", developerPayload);
			int responseCode = buyIntentBundle.getInt("RESPONSE_CODE", 6);

			if(responseCode == 7) {
				// user already owns the item
				if(product.getType() == ProductType.CONSUMABLE) {
					new ConsumeOwnedItemTask(this).execute(new String[] {(testMode) ? BillingConstants.testProductId : testSku});
				}

				finishPurchase(false, null);
				return null;
			} else if(responseCode != 0) {
				finishPurchase(false, null);
				return null;
			}

			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 724840119, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));

			return developerPayload;
		} catch(Throwable e) {
			e.printStackTrace();
			finishPurchase(false, null);
		}

		return null;
	}

	@Override
	public final void dispose() {
		if(serviceConnection != null) {
			context.unbindService(serviceConnection);
		}
	}

	// loads the details of the given skus from google
	@Override
	public final void loadProducts( ProductsListener listener, List<String> productSkus) {
		LoadProductDetailsTask task = new LoadProductDetailsTask(this, productSkus, listener);

		if(Build.VERSION.SDK_INT <= 10) {
			task.execute((Void) null);
		} else {
			task.executeOnExecutor(taskExecutor, (Void) null);
		}
	}

	@Override
	public final boolean onActivityResult(int requestCode, int responseCode, Intent intent) {
		if(requestCode == 724840119) {
			try {
				int bgResponseCode = intent.getIntExtra("RESPONSE_CODE", 6);
				String purchaseData = intent.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = intent.getStringExtra("INAPP_DATA_SIGNATURE");

				if(responseCode == Activity.RESULT_OK && bgResponseCode == 0) {
					if(purchaseData != null && dataSignature != null) {
						PurchaseData purchase = new PurchaseData(this, pendingPurchase.itemType, purchaseData, dataSignature);

						if((!pendingPurchase.sku.equals(purchase.developerPayload)) || !(testMode || verifyPurchase(publicKey, purchaseData, dataSignature))) {
							finishPurchase(false, purchase.orderId);
						} else {
							if(pendingPurchase.product.getType() == ProductType.CONSUMABLE || testMode) {
								ConsumePurchaseTask task = new ConsumePurchaseTask(this, purchase.token);
								task.execute((Void) null);
							}

							finishPurchase(true, purchase.orderId);
						}

					} else {
						finishPurchase(false, null);
					}
				} else {
					finishPurchase(false, null);
				}
			} catch(Throwable e) {
				e.printStackTrace();
				finishPurchase(false, null);
			}
			return true;
		}

		return false;
	}

	@Override
	public final boolean handleCallback(PayCallback callback, Object customPayload) {
		if(restoreTask == null) {
			restoreTask = new RestorePurchasesTask(this, callback, null);
			restoreTask.execute((Void) null);

			return true;
		}
		return false;
	}
	
	protected final boolean verifyPurchase(String publicKeyText, String signedData, String signature) {
		boolean verify = false;

		try {
			if(signedData == null)
				return false;
			if(TextUtils.isEmpty(signature))
				return false;

			PublicKey pk = loadOptions(publicKeyText);
			verify = verifySignature(pk, signedData, signature) && verifyReflective(signedData.getBytes(), pk, Base64.decode(signature));
		} catch(Throwable e) {
		}

		return verify;
	}
}
