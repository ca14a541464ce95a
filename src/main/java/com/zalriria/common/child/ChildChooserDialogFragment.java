/*
 * Builds an AlertDialog from the ChildVector, delegate and context set before it is shown. Rows
 * are the children's names in vector order, so a row index picks the same child. The Cancel button
 * and onCancel both go through chooserCanceled.
 */
package com.zalriria.common.child;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import org.apache.commons.lang.ClassUtils;

/**
 * Lists the children of the account by name. Picking one hands that child to the delegate's
 * onChildSelected; the Cancel button, back or a touch outside call onChildChooserCanceled.
 */
public class ChildChooserDialogFragment extends DialogFragment {

	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	private static final String TITLE = "Who is playing?";

	private Context mContext = null;
	private ChildChooserDelegate mDelegate = null;
	private ChildVector mChildVector = null;

	public static ChildChooserDialogFragment newInstance() {
		return new ChildChooserDialogFragment();
	}

	public void setContext(Context aContext) {
		mContext = aContext;
	}

	public void setDelegate(ChildChooserDelegate aDelegate) {
		mDelegate = aDelegate;
	}

	public void setChildVector(ChildVector aChildVector) {
		mChildVector = aChildVector;
	}

	@Override
	public Dialog onCreateDialog(Bundle aSavedInstanceState) {
		// A null vector gives zero rows, leaving only the title and the Cancel button.
		int count = (mChildVector == null) ? 0 : mChildVector.size();
		String[] names = new String[count];
		for (int i = 0; i < count; i++) {
			String name = mChildVector.get(i).name();
			// A null name shows as an empty row, so the array has no null entries and row indexes
			// still match the vector.
			names[i] = (name == null) ? "" : name;
		}
		Log.d(TAG, "Choosing among [" + count + "] children");

		// Falls back to the host activity when setContext was not called.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext != null ? mContext : getActivity());
		builder.setTitle(TITLE);
		builder.setItems(names, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface aDialog, int aWhich) {
				// aWhich is the row index, which is also the vector index because names were
				// filled in the same order; tapping the second row gives mChildVector.get(1).
				Child child = mChildVector.get(aWhich);
				Log.d(TAG, "Picked [" + child.childId() + "] [" + child.name() + "]");
				if (mDelegate != null) {
					mDelegate.onChildSelected(child);
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface aDialog, int aWhich) {
				chooserCanceled();
			}
		});
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface aDialog) {
		super.onCancel(aDialog);
		chooserCanceled();
	}

	private void chooserCanceled() {
		Log.d(TAG, "Chooser canceled");
		if (mDelegate != null) {
			mDelegate.onChildChooserCanceled();
		}
	}
}
