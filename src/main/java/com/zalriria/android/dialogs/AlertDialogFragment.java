package com.zalriria.android.dialogs;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import org.apache.commons.lang.ClassUtils;

/**
 * A dialog fragment that keeps the activity it is attached to in mContext, so a BackButton can be
 * built for it.
 */
public class AlertDialogFragment extends DialogFragment {

	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	/** The activity the dialog is attached to; null until then. */
	public Context mContext = null;

	@Override
	public void onAttach(Activity aActivity) {
		super.onAttach(aActivity);
		Log.d(TAG, "Attached to [" + aActivity + "]");
		mContext = aActivity;
	}
}
