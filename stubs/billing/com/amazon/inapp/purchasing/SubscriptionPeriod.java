// Stand-in for the store's billing library, for runs and tests: not the store's code.
package com.amazon.inapp.purchasing;

import java.util.Date;

/**
 * The period of a subscription receipt. A null end date means the subscription still runs.
 */
public class SubscriptionPeriod {

	private final Date mEndDate;

	SubscriptionPeriod(Date aEndDate) {
		mEndDate = aEndDate;
	}

	public Date getEndDate() {
		return mEndDate;
	}
}
