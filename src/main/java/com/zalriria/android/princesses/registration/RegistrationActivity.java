package com.zalriria.android.princesses.registration;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zalriria.android.backbutton.BackButtonDelegate;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.android.princesses.server.Singleton;
import com.zalriria.android.screens.RegistrationScreen;

import org.apache.commons.lang.ClassUtils;

/**
 * Registration: the parent's account form, then the account's children.
 */
public class RegistrationActivity extends FragmentActivity implements BackButtonDelegate {
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	public Preferences mPrefs = null;
	public static Singleton mSingleton = null;
	RegistrationScreen mRegistrationScreen = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPrefs = new Preferences(this);
		mSingleton = new Singleton(this);
		mRegistrationScreen = new RegistrationScreen(this);
		setContentView(mRegistrationScreen.getLayout());
	}

	@Override
	public void onBackButton() {
		finish();
	}
}
