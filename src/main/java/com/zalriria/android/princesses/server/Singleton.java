package com.zalriria.android.princesses.server;

import android.content.Context;
import android.util.Log;
import android.zalriria.api.ApiRequestDelegate;
import android.zalriria.api.ApiRequestTask;

import com.zalriria.android.preferences.Preferences;
import com.zalriria.common.child.Child;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.ClassUtils;
import org.json.JSONObject;

/**
 * Makes the server calls that screens need outside a ServerSessionActivity run: rating a photo,
 * adding a child and updating one. Each call is sent to the active base URL with the stored login
 * token, and its outcome goes to the context when that implements ServerSessionSingletonDelegate.
 */
public class Singleton implements ApiRequestDelegate {

	public static boolean DEBUG = false;
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());

	/** The calls, as onSuccess(int, Object) names them */
	public static final int FUNCTION_RATE_PHOTO   = 1;
	public static final int FUNCTION_ADD_CHILD    = 2;
	public static final int FUNCTION_UPDATE_CHILD = 3;

	private Context mContext = null;
	private Preferences mPrefs = null;
	private ServerSessionSingletonDelegate mDelegate = null;

	// Which call each running task makes
	private HashMap<ApiRequestTask, Integer> mFunctions = new HashMap<ApiRequestTask, Integer>();

	public Singleton(Context aContext) {
		mContext = aContext;
		mPrefs = new Preferences(aContext);

		if (aContext instanceof ServerSessionSingletonDelegate) {
			mDelegate = (ServerSessionSingletonDelegate) aContext;
		}
	}

	/**
	 * Sends the current child's rating of a photo; 0 clears it. The delegate hears onSuccess(String).
	 */
	public void ratePhoto(int aMediaItemId, int aRating) {
		if (DEBUG) Log.d(TAG, "Rating photo [" + aMediaItemId + "] [" + aRating + "]");

		send(FUNCTION_RATE_PHOTO, "/rate_media_item", "hash", mPrefs.loginToken(),
				"childId", mPrefs.currentChildId(), "mediaItemId", aMediaItemId, "rating", aRating);
	}

	/**
	 * Adds aChild to the account. The delegate hears onSuccess(FUNCTION_ADD_CHILD, Child) with the
	 * child as the server made it, its new id included.
	 */
	public void addNewChild(Child aChild) {
		send(FUNCTION_ADD_CHILD, "/add_child", childParams(aChild, false));
	}

	/**
	 * Sends the changed fields of the child aChild.childId() names. The delegate hears
	 * onSuccess(FUNCTION_UPDATE_CHILD, Child) with the child as the server now holds it.
	 */
	public void updateChild(Child aChild) {
		send(FUNCTION_UPDATE_CHILD, "/update_child", childParams(aChild, true));
	}

	private Object[] childParams(Child aChild, boolean aWithId) {
		ArrayList<Object> params = new ArrayList<Object>();

		String userId = aChild.parentId() != null ? aChild.parentId() : mPrefs.currentUserId();

		params.add("hash");    params.add(mPrefs.loginToken());
		params.add("user_id"); params.add(userId);
		if (aWithId) {
			params.add("childId"); params.add(aChild.childId());
		}
		params.add("name");    params.add(aChild.name());
		params.add("dob");     params.add(aChild.dob());
		params.add("gender");  params.add(aChild.gender());

		// The avatar goes by its file name, the last part of its path
		String avatar = aChild.profile_image().full_image_path();
		if (avatar != null && avatar.length() > 0) {
			params.add("avatar"); params.add(avatar.substring(avatar.lastIndexOf('/') + 1));
		}

		return params.toArray();
	}

	private void send(int aFunction, String aPath, Object... aParams) {
		if (mPrefs.activeBaseUrl() == null) {
			report(aFunction, "No server to send to");
			return;
		}

		Object[] args = new Object[aParams.length + 2];
		args[0] = mPrefs.activeBaseUrl() + aPath;
		args[1] = "POST";
		System.arraycopy(aParams, 0, args, 2, aParams.length);

		ApiRequestTask task = new ApiRequestTask(mContext);
		task.setDelegate(this);
		mFunctions.put(task, aFunction);
		task.execute(args);
	}

	private void report(int aFunction, String aMsg) {
		Log.e(TAG, "Server call [" + aFunction + "] failed [" + aMsg + "]");
		if (mDelegate != null) {
			mDelegate.onError(aMsg);
		}
	}

	@Override
	public void onApiRequestResult(ApiRequestTask aTask, String aJson) {
		Integer function = mFunctions.remove(aTask);
		if (function == null) {
			Log.e(TAG, "Answer for a task this Singleton did not send");
			return;
		}

		if (aJson == null) {
			report(function, "No answer from the server");
			return;
		}

		JSONObject answer;
		try {
			answer = new JSONObject(aJson);
		} catch (Exception e) {
			report(function, "Cannot read the answer [" + aJson + "]");
			return;
		}

		if (!answer.optBoolean("status", false)) {
			Log.e(TAG, "Server call [" + function + "] refused [" + answer.optString("flash") + "]");
			if (mDelegate != null) {
				mDelegate.onFailure(aJson);
			}
			return;
		}

		if (DEBUG) Log.d(TAG, "Server call [" + function + "] done [" + aJson + "]");

		if (function == FUNCTION_RATE_PHOTO) {
			if (mDelegate != null) {
				mDelegate.onSuccess(aJson);
			}
		} else {
			JSONObject data = answer.optJSONObject("data");
			if (data == null) {
				report(function, "No child in the answer [" + aJson + "]");
			} else if (mDelegate != null) {
				mDelegate.onSuccess(function, new Child(data));
			}
		}
	}

	@Override
	public void onApiErrorResult(ApiRequestTask aTask, String aMessage) {
		Integer function = mFunctions.remove(aTask);
		report(function == null ? 0 : function, aMessage);
	}
}
