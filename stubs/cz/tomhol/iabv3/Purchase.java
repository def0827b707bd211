/*
 * Stand-in for the app maker's in-app billing library (see IabHelper): one purchase of a product.
 */
package cz.tomhol.iabv3;

public class Purchase {
	private final String mSku;

	public Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}
}
