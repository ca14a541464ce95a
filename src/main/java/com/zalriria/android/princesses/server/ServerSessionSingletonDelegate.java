package com.zalriria.android.princesses.server;

/**
 * Hears how a Singleton server call ended, on the main thread; each call ends in exactly one of
 * these.
 */
public interface ServerSessionSingletonDelegate {

	/** A call with nothing to hand back (a rating) succeeded; aJson is the server's answer */
	public void onSuccess(String aJson);

	/** The server answered with status false; aJson is its answer */
	public void onFailure(String aJson);

	/**
	 * A call with a result succeeded: aFunction is the Singleton.FUNCTION_ code of the call, aExtra
	 * its result (the Child the server now holds, for adding or updating a child)
	 */
	public void onSuccess(int aFunction, Object aExtra);

	/** The call could not be made or its answer could not be read */
	public void onError(String aMsg);
}
