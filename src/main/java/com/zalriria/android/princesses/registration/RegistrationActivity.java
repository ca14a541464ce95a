package com.zalriria.android.princesses.registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.zalriria.android.backbutton.BackButtonDelegate;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.android.princesses.R;
import com.zalriria.android.princesses.server.ServerSessionActivity;
import com.zalriria.android.princesses.server.ServerSessionSingletonDelegate;
import com.zalriria.android.princesses.server.Singleton;
import com.zalriria.android.screens.ChildEditScreen;
import com.zalriria.android.screens.ChildListScreen;
import com.zalriria.android.screens.ChildListScreenDelegate;
import com.zalriria.android.screens.RegistrationScreen;
import com.zalriria.common.child.Child;
import com.zalriria.common.child.ChildVector;

import org.apache.commons.lang.ClassUtils;
import org.json.JSONObject;

/**
 * Registration: the parent's account form, then the account's children. The account is created
 * by a ServerSessionActivity started with the extra createAccount; the children are added and
 * changed through the Singleton.
 */
public class RegistrationActivity extends FragmentActivity implements BackButtonDelegate, ChildListScreenDelegate, ServerSessionSingletonDelegate {
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	public static final int REQUEST_CREATE_ACCOUNT = 1;
	public Preferences mPrefs = null;
	public static Singleton mSingleton = null;
	RegistrationScreen mRegistrationScreen = null;
	ChildListScreen mChildListScreen = null;
	ChildEditScreen mChildEditScreen = null;
	// A new account has no children until they are added here
	ChildVector mChildVector = new ChildVector();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPrefs = new Preferences(this);
		mSingleton = new Singleton(this);
		mRegistrationScreen = new RegistrationScreen(this);
		setContentView(mRegistrationScreen.getLayout());
		findViewById(R.id.regSubmitButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View aView) { onSubmit(); }
		});
	}

	/** A valid form is saved and the account created; its answer comes to onActivityResult */
	public void onSubmit() {
		if (mRegistrationScreen.validateForm()) {
			mRegistrationScreen.saveValues();
			mRegistrationScreen.showCircle();
			startActivityForResult(new Intent(this, ServerSessionActivity.class).putExtra("createAccount", "true"), REQUEST_CREATE_ACCOUNT);
		}
	}

	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
		super.onActivityResult(aRequestCode, aResultCode, aData);
		mRegistrationScreen.hideCircle();
		// On a refusal the session has shown the server's reason; the form stays
		if (aRequestCode == REQUEST_CREATE_ACCOUNT && aResultCode == Activity.RESULT_OK) {
			Log.d(TAG, "Account created, user [" + mPrefs.currentUserId() + "]");
			mChildListScreen = new ChildListScreen(this);
			mChildListScreen.setDelegate(this);
			mChildListScreen.getLayout().findViewById(R.id.regAddChildButton).setOnClickListener(new View.OnClickListener() {
				public void onClick(View aView) {
					// The generic child id marks a new child for ChildEditScreen
					Child child = new Child();
					child.childId(getString(R.string.generic_child_id));
					editChild(child);
				}
			});
			mChildListScreen.load(mChildVector);
		}
	}

	@Override
	public void editChild(Child aChild) {
		mChildEditScreen = new ChildEditScreen(this);
		if (!mChildEditScreen.init(aChild)) {
			Log.e(TAG, "Cannot edit child [" + aChild.childId() + "]");
			mChildListScreen.reload(mChildVector);
			return;
		}
		setContentView(mChildEditScreen.getLayout());
		findViewById(R.id.regSaveChildButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View aView) {
				if (mChildEditScreen.validateForm() && mChildEditScreen.saveValues() && mChildEditScreen.transmitToServer()) {
					mChildEditScreen.showCircle();
				}
			}
		});
	}

	/** The child as the server now holds it: added to the list, or in place of its old copy */
	@Override
	public void onSuccess(int aFunction, Object aExtra) {
		Child child = (Child) aExtra;
		int i = 0;
		while (i < mChildVector.size() && !mChildVector.get(i).childId().equals(child.childId())) {
			i++;
		}
		if (i < mChildVector.size()) {
			mChildVector.set(i, child);
		} else {
			mChildVector.add(child);
		}
		mChildListScreen.reload(mChildVector);
	}

	@Override
	public void onSuccess(String aJson) {
		Log.d(TAG, "Server call done [" + aJson + "]");
	}

	@Override
	public void onFailure(String aJson) {
		String flash = aJson;
		try {
			flash = new JSONObject(aJson).optString("flash", aJson);
		} catch (Exception e) {
			Log.e(TAG, "Cannot read the answer [" + aJson + "]");
		}
		onError(flash);
	}

	@Override
	public void onError(String aMsg) {
		if (mChildEditScreen != null) {
			mChildEditScreen.hideCircle();
		}
		Toast.makeText(this, aMsg, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onBackButton() {
		finish();
	}
}
