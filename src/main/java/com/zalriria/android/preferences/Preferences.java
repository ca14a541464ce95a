/*
 * Keeps the application's settings in one private SharedPreferences file, read and written through
 * four small helpers that default a missing string to null and a missing boolean to false. Every
 * write commits at once, and each setter starts its own edit, so a value is stored when the setter
 * returns. Besides plain settings it forgets the demo account, counts uses per child under keys
 * built from the child id, reads version data from the package manager, and stores the children
 * list as JSON through ChildVector.
 */
package com.zalriria.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.util.Log;

import com.zalriria.android.princesses.R;
import com.zalriria.common.child.ChildVector;

import java.util.UUID;

import org.apache.commons.lang.ClassUtils;
import org.json.JSONException;

/**
 * The application's persistent settings, kept in SharedPreferences. Each setting is a pair of
 * overloads: the getter without argument and the setter with the new value.
 */
public class Preferences {
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	private static final String PREFS_NAME = "playgroundPrefs";
	private Context mContext;
	private SharedPreferences mStore;

	public Preferences(Context aContext) {
		mContext = aContext;
		// Every instance opens the same named file, so a value written through one Preferences is
		// read back by any other.
		mStore = aContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * commit writes synchronously and blocks the calling thread until stored; storing null through
	 * str removes the key, so it reads back as null.
	 */
	private String str(String aKey) { return mStore.getString(aKey, null); }
	private void str(String aKey, String aValue) { mStore.edit().putString(aKey, aValue).commit(); }
	private boolean bool(String aKey) { return mStore.getBoolean(aKey, false); }
	private void bool(String aKey, boolean aValue) { mStore.edit().putBoolean(aKey, aValue).commit(); }

	/** Remove every stored setting */
	public void clear() { mStore.edit().clear().commit(); }

	/** Forget the user when it is the generic (demo) one, so that no session starts with it */
	public void clearGenericUser() {
		// Compared ignoring case with the demo email resource; only name, password, token and user
		// id are cleared, while child data and other settings stay.
		String user = getUsername();
		if (user != null && user.equalsIgnoreCase(mContext.getString(R.string.generic_user_email))) {
			saveUsername(null);
			password(null);
			loginToken(null);
			currentUserId(null);
		}
	}

	public String getUsername() { return str("username"); }
	public void saveUsername(String aName) { str("username", aName); }
	public String password() { return str("password"); }
	public void password(String aPassword) { str("password", aPassword); }
	/**
	 * Returns exactly the value password() gives; no conversion is done here.
	 */
	public String plainTextPassword() { return password(); }
	public boolean rememberMyPassword() { return bool("rememberMyPassword"); }
	public void rememberMyPassword(boolean aRemember) { bool("rememberMyPassword", aRemember); }

	/**
	 * getEnteypoint and setEntryPoint share the key entryPoint, so an unset entry point reads
	 * false.
	 */
	public boolean getEnteypoint() { return bool("entryPoint"); }
	public void setEntryPoint(boolean aFromParentButton) { bool("entryPoint", aFromParentButton); }
	public boolean getChildrenChoser() { return bool("childrenChooser"); }
	public void setChildrenChooser(boolean aShow) { bool("childrenChooser", aShow); }

	public boolean appIsRunning() { return bool("appIsRunning"); }
	public void appIsRunning(boolean aRunning) { bool("appIsRunning", aRunning); }
	public String playgroundState() { return str("playgroundState"); }
	public void playgroundState(String aState) { str("playgroundState", aState); }
	public String serverSessionState() { return str("serverSessionState"); }
	public void serverSessionState(String aState) { str("serverSessionState", aState); }
	public boolean serverCommError() { return bool("serverCommError"); }
	public void serverCommError(boolean aError) { bool("serverCommError", aError); }
	public String networkSpeed() { return str("networkSpeed"); }
	public void networkSpeed(String aSpeed) { str("networkSpeed", aSpeed); }

	/**
	 * These setters have no matching getters in this class; their values are only written here.
	 */
	public void hasFlashPlayer(boolean aHas) { bool("hasFlashPlayer", aHas); }
	public void hasGallery(boolean aHas) { bool("hasGallery", aHas); }
	public void hasSettings(boolean aHas) { bool("hasSettings", aHas); }
	public void insideOfAnotherApp(boolean aInside) { bool("insideOfAnotherApp", aInside); }
	/**
	 * Ints go straight through putInt rather than a helper; playaState and parentMonth have no
	 * reader in this class.
	 */
	public void playaState(int aState) { mStore.edit().putInt("playaState", aState).commit(); }

	public String activeBaseUrl() { return str("activeBaseUrl"); }
	public void activeBaseUrl(String aUrl) { str("activeBaseUrl", aUrl); }
	/**
	 * swActiveBaseUrl, site and childRegCnt are only read in this class; nothing here writes them.
	 */
	public String swActiveBaseUrl() { return str("swActiveBaseUrl"); }
	public String loginToken() { return str("loginToken"); }
	public void loginToken(String aToken) { str("loginToken", aToken); }
	public String uniqueID() { return str("uniqueID"); }
	public void uniqueID(String aId) { str("uniqueID", aId); }
	public String xid() { return str("xid"); }
	public void xid(String aXid) { str("xid", aXid); }
	public String site() { return str("site"); }
	public String referrer() { return str("referrer"); }
	public void referrer(String aReferrer) { str("referrer", aReferrer); }
	public String deviceKey() { return str("deviceKey"); }
	public void deviceKey(String aKey) { str("deviceKey", aKey); }

	/** An identifier of this device: the platform's Android id, or a random one */
	public static String deviceXid(Context aContext) {
		// Static, so it needs no instance; a missing or empty ANDROID_ID falls back to a random
		// UUID, which differs on each call because nothing stores it.
		String id = Settings.Secure.getString(aContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		return (id != null && id.length() > 0) ? id : UUID.randomUUID().toString();
	}

	public String versionName() {
		// A missing package info or versionName gives an empty string, and versionCode gives 0, so
		// neither returns null.
		PackageInfo info = packageInfo();
		return (info != null && info.versionName != null) ? info.versionName : "";
	}

	public int versionCode() {
		PackageInfo info = packageInfo();
		return (info != null) ? info.versionCode : 0;
	}

	private PackageInfo packageInfo() {
		try {
			// Looks up this application's own package; any exception is logged and turned into
			// null for versionName and versionCode.
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		} catch (Exception e) {
			Log.e(TAG, "No package information [" + e.getMessage() + "]");
			return null;
		}
	}

	public String currentUserId() { return str("currentUserId"); }
	public void currentUserId(String aId) { str("currentUserId", aId); }
	public String currentChildId() { return str("currentChildId"); }
	public void currentChildId(String aId) { str("currentChildId", aId); }
	public void currentChildAge(String aAge) { str("currentChildAge", aAge); }
	public String childRegCnt() { return str("childRegCnt"); }
	public void parentMonth(int aMonth) { mStore.edit().putInt("parentMonth", aMonth).commit(); }
	public void parentYear(String aYear) { str("parentYear", aYear); }

	/**
	 * Counts live under childUse_ plus the id, so child 42 uses childUse_42; an unset count reads
	 * 0, the first increment stores 1, and reset removes the key so it reads 0 again.
	 */
	public int getChildUseCounter(String aChildId) { return mStore.getInt("childUse_" + aChildId, 0); }
	public void incrementChildUseCounter(String aChildId) {
		mStore.edit().putInt("childUse_" + aChildId, getChildUseCounter(aChildId) + 1).commit();
	}
	public void resetChildUseCounter(String aChildId) { mStore.edit().remove("childUse_" + aChildId).commit(); }

	public String getLoginJson() { return str("loginJson"); }
	public void saveLoginJson(String aJson) { str("loginJson", aJson); }
	public String getChildrenJson() { return str("childrenJson"); }
	public void saveChildrenJson(String aJson) { str("childrenJson", aJson); }
	public String mediaFeed() { return str("mediaFeed"); }
	public void mediaFeed(String aJson) { str("mediaFeed", aJson); }
	public void playgroundJson(String aJson) { str("playgroundJson", aJson); }
	public String playgroundBackground() {
		String background = str("playgroundBackground");
		// An unset background reads as rainbow rather than null.
		return (background != null) ? background : "rainbow";
	}

	public int lastViewId() { return mStore.getInt("lastViewId", 0); }
	public void lastViewId(int aId) { mStore.edit().putInt("lastViewId", aId).commit(); }

	/** The children of the current account, as last stored */
	public ChildVector childVector() throws JSONException {
		ChildVector children = new ChildVector();
		// parse gets the stored string, null when nothing was saved; a false result becomes a
		// JSONException, so callers must catch it rather than test for null.
		if (!children.parse(str("childVector"))) {
			throw new JSONException("No children stored");
		}
		return children;
	}

	/**
	 * Stores the json() form under childVector, the key childVector() parses; json() is called on
	 * aChildren, so it must not be null.
	 */
	public void childVector(ChildVector aChildren) { str("childVector", aChildren.json()); }
}
