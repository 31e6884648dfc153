/*
 * Stand-in for com.splunk.mint.Mint (Splunk MINT crash reporting): a plain stand-in, not the real
 * library; it only logs. No network.
 */
package com.splunk.mint;

import android.util.Log;

public final class Mint {
	private Mint() {
	}

	public static void logException(Exception exception) {
		Log.e("Mint", "logException", exception);
	}
}
