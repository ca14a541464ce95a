package com.zalriria.common.remoteconfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The configuration the server sends in answer to /sync. The values are read from the answer's
 * "data" object; an answer without one is read at its top level.
 */
public class RemoteConfig {

	private JSONObject mConfig = null;

	/** Throws JSONException when aJson is not a JSON object */
	public RemoteConfig(String aJson) throws JSONException {
		JSONObject root = new JSONObject(aJson);
		JSONObject data = root.optJSONObject("data");
		mConfig = (data != null) ? data : root;
	}

	/** The value stored under aKey; throws JSONException when there is none */
	public Object get(String aKey) throws JSONException {
		return mConfig.get(aKey);
	}
}
