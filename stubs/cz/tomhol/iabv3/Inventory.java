/*
 * Stand-in for the app maker's in-app billing library (see IabHelper): the purchases owned by
 * the user, by product id. On this machine nothing is owned.
 */
package cz.tomhol.iabv3;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return mPurchases.containsKey(sku);
	}
}
