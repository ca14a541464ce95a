package com.zalriria.common.child;

import android.util.Log;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The children of an account, parsed from the server's children answer.
 */
public class ChildVector extends Vector<Child> {
	private static final String TAG = "DEBUG -- ChildVector";
	private String mJson;

	/** Fill the vector from a children answer; false when it holds no readable list */
	public boolean parse(String aJson) {
		clear();
		try {
			JSONArray data = new JSONObject(aJson).getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				add(new Child(data.getJSONObject(i)));
			}
			mJson = aJson;
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Cannot parse the children [" + e.getMessage() + "]");
			return false;
		}
	}

	/** The answer the children were parsed from */
	public String json() { return mJson; }
}
