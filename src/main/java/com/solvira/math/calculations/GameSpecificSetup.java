/*
 * Supplies concrete setup values: a fixed public key string, the default unlock product name, and
 * the DEMO regime.
 */
package com.solvira.math.calculations;

public class GameSpecificSetup extends GameSpecificSetupBase {

	@Override
	public String getBase64EncodedPublicKey() {
		return "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	}

	@Override
	public String getGameUnlockProductName() {
		return DEFAULT_PRODUCT_UNLOCK;
	}
	
	@Override
	public GameRegime getGameRegime() {
		return GameRegime.DEMO;
	}
}
