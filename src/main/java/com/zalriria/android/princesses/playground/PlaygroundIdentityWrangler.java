/*
 * Works out which playground build is running from the last three characters of the version name
 * stored in Preferences, and picks login strings for that build from Android string resources.
 * getPlaygroundIdentity, versionCodeHelper and the two credential getters each re-read the version
 * name on every suffix test. setDeviceKey inspects Build fields and stores a device key in
 * Preferences. The credential getters later read that key back and choose a device-specific
 * resource when it contains one of two marker strings, so the key has to be stored before they are
 * called.
 */
package com.zalriria.android.princesses.playground;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.zalriria.android.preferences.Preferences;
import com.zalriria.android.princesses.R;

import org.apache.commons.lang.StringUtils;

/**
 * Keeps a Context only for resource lookups; Preferences supplies both the version name and the
 * device key.
 */
public class PlaygroundIdentityWrangler {

	private static final String TAG = "DEBUG--PlaygroundIdentityWrangler";
	/**
	 * Public and mutable; when true, setDeviceKey logs the five Build fields at error level before
	 * matching.
	 */
	public static boolean DEBUG = false;
	
	Context mContext;
	Preferences mPrefs;
	
	public PlaygroundIdentityWrangler(Context aContext, Preferences aPrefs)
	{
		mContext = aContext;
		mPrefs = aPrefs;
	}
	
	/**
	 * Leaves mContext null, so any credential getter whose suffix matches calls getString on null
	 * and throws NullPointerException; getPlaygroundIdentity, versionCodeHelper and setDeviceKey
	 * work unchanged.
	 */
	public PlaygroundIdentityWrangler(Preferences aPrefs)
	{
		mPrefs = aPrefs;
	}
	
	/* 
	 * True If The Version Name Ends With One Of The Known Playground Version Codes
	 */
	public boolean getPlaygroundIdentity()
	{
		// True for any suffix from 334 to 368 inclusive. Every candidate is three characters long,
		// so only the final three characters matter and at most one can match: a name ending in
		// "1340" matches 340.
		return(mPrefs.versionName().endsWith("334") || 
				mPrefs.versionName().endsWith("335") || 
				mPrefs.versionName().endsWith("336") || 
				mPrefs.versionName().endsWith("337") || 
				mPrefs.versionName().endsWith("338") || 
				mPrefs.versionName().endsWith("339") || 
				mPrefs.versionName().endsWith("340") || 
				mPrefs.versionName().endsWith("341") || 
				mPrefs.versionName().endsWith("342") || 
				mPrefs.versionName().endsWith("343") || 
				mPrefs.versionName().endsWith("344") || 
				mPrefs.versionName().endsWith("345") || 
				mPrefs.versionName().endsWith("346") || 
				mPrefs.versionName().endsWith("347") || 
				mPrefs.versionName().endsWith("348") || 
				mPrefs.versionName().endsWith("349") || 
				mPrefs.versionName().endsWith("350") || 
				mPrefs.versionName().endsWith("351") || 
				mPrefs.versionName().endsWith("352") || 
				mPrefs.versionName().endsWith("353") || 
				mPrefs.versionName().endsWith("354") || 
				mPrefs.versionName().endsWith("355") || 
				mPrefs.versionName().endsWith("356") || 
				mPrefs.versionName().endsWith("357") || 
				mPrefs.versionName().endsWith("358") || 
				mPrefs.versionName().endsWith("359") || 
				mPrefs.versionName().endsWith("360") || 
				mPrefs.versionName().endsWith("361") || 
				mPrefs.versionName().endsWith("362") || 
				mPrefs.versionName().endsWith("363") || 
				mPrefs.versionName().endsWith("364") || 
				mPrefs.versionName().endsWith("365") || 
				mPrefs.versionName().endsWith("366") ||
				mPrefs.versionName().endsWith("367") ||
				mPrefs.versionName().endsWith("368"));
	}
	
	/**
	 * Tests suffixes 334 to 350 in order and returns the matching resource string, or null when
	 * none of them matches. Within a suffix the device key picks the variant, and the marker
	 * stored by setDeviceKey's first branch is tested before the second one, so a key containing
	 * both gets the first variant. Suffixes with no marker test always get the plain resource.
	 * Example: a name ending in 336 with the key from setDeviceKey's second branch fails the first
	 * test and returns the second-marker resource.
	 */
	public String getPlaygroundUsername()
	{
		// containsIgnoreCase returns false for a null device key, so a key that was never stored
		// falls through to the plain resource.
		return(mPrefs.versionName().endsWith("334") ?
				StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "kurio") ? mContext.getString(R.string.baby_animals_user_email_kurio) : 
					StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "tabeo") ? mContext.getString(R.string.baby_animals_user_email_tabeo) :
					mContext.getString(R.string.baby_animals_user_email) : 
			mPrefs.versionName().endsWith("335") ?
					StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "kurio") ? mContext.getString(R.string.funny_animals_user_email_kurio) :
					mContext.getString(R.string.funny_animals_user_email) :
			mPrefs.versionName().endsWith("336") ? 
					StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "kurio") ? mContext.getString(R.string.pirates_user_email_kurio) :
					StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "tabeo") ? mContext.getString(R.string.pirates_user_email_tabeo) : 
					mContext.getString(R.string.pirates_user_email) :
			mPrefs.versionName().endsWith("337") ?
					StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "kurio") ? mContext.getString(R.string.princesses_user_email_kurio) :
					mContext.getString(R.string.princesses_user_email) :
			mPrefs.versionName().endsWith("338") ?
					StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "kurio") ? mContext.getString(R.string.monsters_user_email_kurio) :
					mContext.getString(R.string.monsters_user_email) :
			mPrefs.versionName().endsWith("339") ?
					StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "kurio") ? mContext.getString(R.string.ponies_user_email_kurio) :
					StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "tabeo") ? mContext.getString(R.string.ponies_user_email_tabeo) : 
					mContext.getString(R.string.ponies_user_email) :
			mPrefs.versionName().endsWith("340") ?
					StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "kurio") ? mContext.getString(R.string.fairies_user_email_kurio) :
					mContext.getString(R.string.fairies_user_email) :
			mPrefs.versionName().endsWith("341") ?
					StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "kurio") ? mContext.getString(R.string.cars_user_email_kurio) :
					mContext.getString(R.string.cars_user_email) :
			mPrefs.versionName().endsWith("342") ?
					StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "kurio") ? mContext.getString(R.string.cats_user_email_kurio) :
					StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "tabeo") ? mContext.getString(R.string.cats_user_email_tabeo) : 
					mContext.getString(R.string.cats_user_email) :
			mPrefs.versionName().endsWith("343") ?
					StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "kurio") ? mContext.getString(R.string.robots_user_email_kurio) :
					mContext.getString(R.string.robots_user_email) :
			mPrefs.versionName().endsWith("344") ? mContext.getString(R.string.dr_user_email) :
			mPrefs.versionName().endsWith("345") ? 
					StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "tabeo") ? mContext.getString(R.string.mowgli_user_email_tabeo) :
					mContext.getString(R.string.mowgli_user_email) :
			mPrefs.versionName().endsWith("346") ? mContext.getString(R.string.farm_animals_user_email) :
			mPrefs.versionName().endsWith("347") ? mContext.getString(R.string.under_the_sea_user_email) :
			mPrefs.versionName().endsWith("348") ? mContext.getString(R.string.firefighters_user_email) :
			mPrefs.versionName().endsWith("349") ? 
					StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "tabeo") ? mContext.getString(R.string.christmas_user_email_tabeo) :
					mContext.getString(R.string.christmas_user_email) :
					mPrefs.versionName().endsWith("350") ? mContext.getString(R.string.oceantales_user_email) :
						null
			);
	}
	
	 
	/**
	 * Mirrors getPlaygroundUsername branch for branch with the password resources, so a given
	 * suffix and device key select a username and a password from the same branch; both chains
	 * need the same change when a suffix is added.
	 */
	public String getPlaygroundPassword()
	{
		return(mPrefs.versionName().endsWith("334") ? 
				StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "kurio") ? mContext.getString(R.string.baby_animals_user_pw_kurio) : 
					StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "tabeo") ? mContext.getString(R.string.baby_animals_user_pw_tabeo) :
					mContext.getString(R.string.baby_animals_user_pw) : 
			mPrefs.versionName().endsWith("335") ? 
					StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "kurio") ? mContext.getString(R.string.funny_animals_user_pw_kurio) :
					mContext.getString(R.string.funny_animals_user_pw) 
					: 
			mPrefs.versionName().endsWith("336") ? 
					StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "kurio") ? mContext.getString(R.string.pirates_user_pw_kurio) :
					StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "tabeo") ? mContext.getString(R.string.pirates_user_pw_tabeo) :
					mContext.getString(R.string.pirates_user_pw)
					: 
			mPrefs.versionName().endsWith("337") ?  
					StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "kurio") ? mContext.getString(R.string.princesses_user_pw_kurio) :
					mContext.getString(R.string.princesses_user_pw)
					: 
			mPrefs.versionName().endsWith("338") ?  
					StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "kurio") ? mContext.getString(R.string.monsters_user_pw_kurio) :
					mContext.getString(R.string.monsters_user_pw)
					: 
			mPrefs.versionName().endsWith("339") ?
					StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "kurio") ? mContext.getString(R.string.ponies_user_pw_kurio) :
					StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "tabeo") ? mContext.getString(R.string.ponies_user_pw_tabeo) :
					mContext.getString(R.string.ponies_user_pw)
					: 
			mPrefs.versionName().endsWith("340") ?
					StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "kurio") ? mContext.getString(R.string.fairies_user_pw_kurio) :
					mContext.getString(R.string.fairies_user_pw)
					: 
			mPrefs.versionName().endsWith("341") ?
					StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "kurio") ? mContext.getString(R.string.cars_user_pw_kurio) :
					mContext.getString(R.string.cars_user_pw)
					: 
			mPrefs.versionName().endsWith("342") ?  
					StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "kurio") ? mContext.getString(R.string.cats_user_pw_kurio) :
					StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "tabeo") ? mContext.getString(R.string.cats_user_pw_tabeo) :
					mContext.getString(R.string.cats_user_pw)
					: 
			mPrefs.versionName().endsWith("343") ?  
					StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "kurio") ? mContext.getString(R.string.robots_user_pw_kurio) :
					mContext.getString(R.string.robots_user_pw)
					: 
			mPrefs.versionName().endsWith("344") ?  mContext.getString(R.string.dr_user_pw) : 
			mPrefs.versionName().endsWith("345") ?  
					StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "tabeo") ? mContext.getString(R.string.mowgli_user_pw_tabeo) :
					mContext.getString(R.string.mowgli_user_pw)
					: 
			mPrefs.versionName().endsWith("346") ?  mContext.getString(R.string.farm_animals_user_pw) : 
			mPrefs.versionName().endsWith("347") ?  mContext.getString(R.string.under_the_sea_user_pw) :
			mPrefs.versionName().endsWith("348") ?  mContext.getString(R.string.firefighters_user_pw) :
			mPrefs.versionName().endsWith("349") ?  
					StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "tabeo") ? mContext.getString(R.string.christmas_user_pw_tabeo) :
					mContext.getString(R.string.christmas_user_pw) :
			mPrefs.versionName().endsWith("350") ?  mContext.getString(R.string.oceantales_user_pw) :
					null
			);
	}
	
	/**
	 * Returns the suffix as an int, or -1 when the version name ends in none of 334 through 368;
	 * for example, a name ending in "337" gives 337. Each tested suffix maps to its own numeric
	 * value, so whenever getPlaygroundIdentity is true the result equals the last three characters
	 * read as a number.
	 */
	public int versionCodeHelper()
	{
		return(mPrefs.versionName().endsWith("334") ? 334 : 
			mPrefs.versionName().endsWith("335") ? 335 : 
			mPrefs.versionName().endsWith("336") ? 336 : 
			mPrefs.versionName().endsWith("337") ? 337 : 
			mPrefs.versionName().endsWith("338") ? 338 : 
			mPrefs.versionName().endsWith("339") ? 339 : 
			mPrefs.versionName().endsWith("340") ? 340 : 
			mPrefs.versionName().endsWith("341") ? 341 : 
			mPrefs.versionName().endsWith("342") ? 342 : 
			mPrefs.versionName().endsWith("343") ? 343 : 
			mPrefs.versionName().endsWith("344") ? 344 : 
			mPrefs.versionName().endsWith("345") ? 345 : 
			mPrefs.versionName().endsWith("346") ? 346 : 
			mPrefs.versionName().endsWith("347") ? 347 : 
			mPrefs.versionName().endsWith("348") ? 348 :
			mPrefs.versionName().endsWith("349") ? 349 : 
			mPrefs.versionName().endsWith("350") ? 350 : 
			mPrefs.versionName().endsWith("351") ? 351 : 
			mPrefs.versionName().endsWith("352") ? 352 : 
			mPrefs.versionName().endsWith("353") ? 353 : 
			mPrefs.versionName().endsWith("354") ? 354 : 
			mPrefs.versionName().endsWith("355") ? 355 : 
			mPrefs.versionName().endsWith("356") ? 356 : 
			mPrefs.versionName().endsWith("357") ? 357 : 
			mPrefs.versionName().endsWith("358") ? 358 : 
			mPrefs.versionName().endsWith("359") ? 359 : 
			mPrefs.versionName().endsWith("360") ? 360 : 
			mPrefs.versionName().endsWith("361") ? 361 : 
			mPrefs.versionName().endsWith("362") ? 362 : 
			mPrefs.versionName().endsWith("363") ? 363 : 
			mPrefs.versionName().endsWith("364") ? 364 : 
			mPrefs.versionName().endsWith("365") ? 365 : 
			mPrefs.versionName().endsWith("366") ? 366 : 
			mPrefs.versionName().endsWith("367") ? 367 : 
			mPrefs.versionName().endsWith("368") ? 368 : 
				-1    
		);
	}
	
	/**
	 * Stores a device key only when one of four marker groups matches. The groups are checked in
	 * order, so the first matching group wins, and when nothing matches the key already in
	 * Preferences is left untouched. The first two groups store bracketed keys that the credential
	 * getters find with a case-insensitive contains. The credential getters do not test the keys
	 * stored by the last two groups, so those devices get the plain credentials.
	 */
	public void setDeviceKey()
	{
		if (DEBUG)
		{
		Log.e(TAG, "Device Model [" + Build.MODEL + "]");
		Log.e(TAG, "Device Product [" + Build.PRODUCT + "]");
		Log.e(TAG, "Device Manufacturer [" + Build.MANUFACTURER + "]");
		Log.e(TAG, "Device Device [" + Build.DEVICE + "]");
		Log.e(TAG, "Device Brand [" + Build.BRAND + "]");
		}
				
		// Each group tests MODEL, PRODUCT, MANUFACTURER, DEVICE and BRAND with containsIgnoreCase,
		// which returns false rather than throwing when a field is null; a match in any one field
		// is enough.
		if (StringUtils.containsIgnoreCase(Build.MODEL, "kurio") ||  
			StringUtils.containsIgnoreCase(Build.PRODUCT, "kurio") || 
			StringUtils.containsIgnoreCase(Build.MANUFACTURER, "kurio") ||
			StringUtils.containsIgnoreCase(Build.DEVICE, "kurio") || 
			StringUtils.containsIgnoreCase(Build.BRAND, "kurio") )
		{
			mPrefs.deviceKey("[Kurio]");
		}
		else if (StringUtils.containsIgnoreCase(Build.MODEL, "tabeo") ||  
				StringUtils.containsIgnoreCase(Build.PRODUCT, "tabeo") || 
				StringUtils.containsIgnoreCase(Build.MANUFACTURER, "tabeo") ||
				StringUtils.containsIgnoreCase(Build.DEVICE, "tabeo") || 
				StringUtils.containsIgnoreCase(Build.BRAND, "tabeo"))
		{
			mPrefs.deviceKey("[Tabeo]");
		}
		else if (StringUtils.containsIgnoreCase(Build.MODEL, "kindle") ||  
				StringUtils.containsIgnoreCase(Build.PRODUCT, "kindle") || 
				StringUtils.containsIgnoreCase(Build.MANUFACTURER, "amazon") ||
				StringUtils.containsIgnoreCase(Build.DEVICE, "kindle") || 
				StringUtils.containsIgnoreCase(Build.BRAND, "amazon") )
		{
			// This group looks for one marker in MODEL, PRODUCT and DEVICE but a different one in
			// MANUFACTURER and BRAND.
			mPrefs.deviceKey("kindle-fire");
			Log.d(TAG, "[Kindle]");	
		}
		
		else if (StringUtils.containsIgnoreCase(Build.MODEL, "cr7045B") ||  
				StringUtils.containsIgnoreCase(Build.PRODUCT, "cr7045B") || 
				StringUtils.containsIgnoreCase(Build.MANUFACTURER, "rockchip") ||
				StringUtils.containsIgnoreCase(Build.DEVICE, "cr7045B") || 
				StringUtils.containsIgnoreCase(Build.BRAND, "cr7045B") )
		{
			// Here MANUFACTURER is matched against a different marker from the other four fields,
			// so a device matching only that manufacturer marker also lands in this branch.
			mPrefs.deviceKey("hottcorp");
			Log.d(TAG, "[HottCorp]");	
		}
	}
}
