// Stand-in for the store's billing library, for runs and tests: not the store's code.
package com.amazon.inapp.purchasing;

/**
 * Where a purchase updates request starts reading receipts. BEGINNING reads them all.
 */
public class Offset {

	public static final Offset BEGINNING = new Offset("BEGINNING");

	private final String mValue;

	private Offset(String aValue) {
		mValue = aValue;
	}

	@Override
	public String toString() {
		return mValue;
	}
}
