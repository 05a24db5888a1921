// Stand-in for Google Pay's com.google.android.gms.wallet.PaymentData (play-services-wallet is not served).
package com.google.android.gms.wallet;

import android.content.Intent;

/** The card the user chose, as Google Pay API JSON; carried in the result Intent of AutoResolveHelper. */
public final class PaymentData {
	static final String EXTRA = "com.google.android.gms.wallet.PaymentData";

	private final String json;

	PaymentData(String json) {
		this.json = json;
	}

	/** null when the Intent carries none. */
	public static PaymentData getFromIntent(Intent intent) {
		String json = intent == null ? null : intent.getStringExtra(EXTRA);
		return json == null ? null : new PaymentData(json);
	}

	public String toJson() {
		return json;
	}
}
