/*
 * Holds one child record read from a JSON object. The JSON constructor copies each field with opt
 * lookups, so a missing key leaves a null field, or 0 for age. The nested profile_image object
 * supplies the avatar path. Setters change every field except age, which only the JSON constructor
 * sets.
 */
package com.zalriria.common.child;

import org.json.JSONObject;

/**
 * One child of a parent account, as the server lists it.
 */
public class Child {
	private String mChildId;
	private String mParentId;
	private String mName;
	private int mAge;
	private String mDob;
	private String mGender;
	/**
	 * Starts as a ProfileImage with a null path, so profile_image() does not return null even for
	 * a child built with the no-argument constructor.
	 */
	private ProfileImage mProfileImage = new ProfileImage(null);

	/** The child's avatar */
	public static class ProfileImage {
		private String mFullImagePath;
		public ProfileImage(String aPath) { mFullImagePath = aPath; }
		public String full_image_path() { return mFullImagePath; }
		public String toString() { return mFullImagePath; }
	}

	public Child() {
	}

	public Child(JSONObject aJson) {
		mChildId = aJson.optString("id", null);
		mParentId = aJson.optString("user_id", null);
		mName = aJson.optString("name", null);
		// optInt gives 0 when "age" is absent or not a number.
		mAge = aJson.optInt("age");
		mDob = aJson.optString("dob", null);
		mGender = aJson.optString("gender", null);
		JSONObject image = aJson.optJSONObject("profile_image");
		mProfileImage = new ProfileImage(image == null ? null : image.optString("full_image_path", null));
	}

	public String childId() { return mChildId; }
	public void childId(String aId) { mChildId = aId; }
	public String parentId() { return mParentId; }
	public void parentId(String aId) { mParentId = aId; }
	public String name() { return mName; }
	public void name(String aName) { mName = aName; }
	public int age() { return mAge; }
	public String dob() { return mDob; }
	public void dob(String aDob) { mDob = aDob; }
	public String gender() { return mGender; }
	public void gender(String aGender) { mGender = aGender; }
	public ProfileImage profile_image() { return mProfileImage; }
}
