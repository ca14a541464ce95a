package com.zalriria.android.welcome;

/**
 * Told by a WelcomeScreen what the user did in its message box: closed it, or asked to log in or
 * to register.
 */
public interface WelcomeScreenDelegate {

	/** The message box was closed */
	public void onCancel();

	/** The user asked to log in */
	public void onLogin();

	/** The user asked to register */
	public void onRegister();
}
