// Stand-in for Google Pay's com.google.android.gms.wallet.WalletConstants (play-services-wallet is not served).
package com.google.android.gms.wallet;

public final class WalletConstants {
	public static final int ENVIRONMENT_PRODUCTION = 1;
	public static final int ENVIRONMENT_TEST = 3;
	/** Google Pay is not available on this device. */
	public static final int ERROR_CODE_SERVICE_UNAVAILABLE = 402;

	private WalletConstants() {
	}
}
