package com.zalriria.android.backbutton;

/**
 * Receives BackButton clicks.
 */
public interface BackButtonDelegate
{

	public void onBackButton();

}
