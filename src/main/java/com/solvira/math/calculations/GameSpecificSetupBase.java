/*
 * Declares the setup values a subclass supplies: the public key is abstract, while the product
 * name and regime default to game_unlock and DEMO.
 */
package com.solvira.math.calculations;

public abstract class GameSpecificSetupBase {

	public static final String DEFAULT_PRODUCT_UNLOCK = "game_unlock";

	protected enum GameRegime {DEMO, FULL, FORBIDDEN};
	
	public String getGameUnlockProductName() {
		return DEFAULT_PRODUCT_UNLOCK;
	}
	
	public GameRegime getGameRegime() {
		return GameRegime.DEMO;
	}

	abstract public String getBase64EncodedPublicKey();
	
}
