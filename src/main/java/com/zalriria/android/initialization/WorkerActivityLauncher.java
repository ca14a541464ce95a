/*
 * Maps an app-state number to one screen of the app and starts it. resumeWorkerActivity picks a
 * target class, Intent flags, a bitmask of extras and whether a result is wanted, then turns each
 * set bit into extras on an ACTION_MAIN intent aimed at a class under
 * com.zalriria.android.princesses. The setters for account, password, URL, bucket id and auto-lock
 * must be called before resumeWorkerActivity, since it reads those fields only while it builds the
 * intent. The context given to the constructor has to be an Activity, because launching and
 * finishing both cast it. A state with no target calls appIsRunning(false) on the preferences and
 * finishes that Activity.
 */
package com.zalriria.android.initialization;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalriria.android.preferences.Preferences;
import com.zalriria.android.princesses.R;
import com.zalriria.common.photo.PhotoBucketFetchDelegate;

/**
 * Holds the last requested state and the per-launch inputs. One instance is tied to one context
 * and can be reused, because each call resets the result settings.
 */
public class WorkerActivityLauncher {
    private final static String TAG = "DEBUG -- WorkerActivityLauncher" ;

    /**
     * Serves as the package name of every ComponentName and as the prefix of every target class;
     * the sub-package constants below append to it.
     */
    private final static String BASE = "com.zalriria.android.princesses" ;

    /**
     * Each sub-package is joined with an activity name to form a fully qualified class, for
     * example PLAY + ".PlaygroundActivity".
     */
    private final static String PLAY          = BASE + ".playground" ;
    private final static String LOGIN         = BASE + ".login" ;
    private final static String SERVER        = BASE + ".server" ;
    private final static String REGISTRATION  = BASE + ".registration" ;
    private final static String SETTINGS      = BASE + ".settings" ;
    private final static String TEST_HARNESS  = BASE + ".testharness" ;
    private final static String WEB           = BASE + ".web" ;
    private final static String ACCELEROMETER = BASE + ".accelerometer" ;
    private final static String VIMEO         = BASE + ".vimeo" ;
    private final static String GALLERY       = BASE + ".gallery" ;
    private final static String YOUTUBE       = BASE + ".youtube" ;


    /**
     * command bitwise flags
     */
    public static final int EXTRAS_AUTO_LOCK             =   1 << 0 ;

    // key = gotoChildChooserKey
    public static final int EXTRAS_GOTO_CHILD_CHOOSER    =   1 << 1 ;

    /**
     * Sent as lockingInitializedKey="true". Only the child-chooser state sets it, together with
     * EXTRAS_GOTO_CHILD_CHOOSER.
     */
    public static final int EXTRAS_LOCKING_INITIALIZED   =   1 << 2 ;

    /**
     * Adds the generic user's email and password from string resources under genericUsernameKey
     * and genericPasswordKey. APP_STATE_LOGIN_GENERIC sets it.
     */
    public static final int EXTRAS_INCLUDE_GENERICS      =   1 << 3 ; 

    /**
     * Puts the _error_phrase_200 string in keyEntryToastMsg. If bit 5 is also set, the later put
     * under the same key replaces it.
     */
    public static final int EXTRAS_PASSWORD_INCORRECT    =   1 << 4 ;

    // key = loginWithUsernameKey
    public static final int EXTRAS_LOGIN_WITH_USERNAME   =  1 << 6 ;

    // adds the admin username and password from the resources
    public static final int EXTRAS_INCLUDE_ADMIN_LOGIN   =  1 << 7 ; 

    /**
     * Sent as stopBeforeMediaFeed="true".
     */
    public static final int EXTRAS_STOP_BEFORE_MEDIA_FEED =  1 << 8 ;
    public static final int EXTRAS_STOP_AFTER_MEDIA_FEED  =  1 << 9 ;

    // delete all test accounts
    public static final int EXTRAS_INCLUDE_DELETE_ALL_TEST_ACCOUNTS_CMD    =  1 << 10 ;

    // delete a single account, given by email and password
    public static final int EXTRAS_INCLUDE_DELETE_TEST_ACCOUNT_CMD         =  1 << 11 ;

    /**
     * Sent as syncAccount="true".
     */
    public static final int EXTRAS_INCLUDE_SYNC_ACCOUNT_CMD                =  1 << 12 ;


    /**
     * Copies target_url into the "URL" extra. The website, Vimeo and YouTube states set it.
     */
    public static final int EXTRAS_INCLUDE_TARGET_URL                      =  1 << 13 ;

    /**
     * Combines the photo-feed and target-URL bits: 16384 | 8192 = 24576. The qualified name allows
     * the use of EXTRAS_INCLUDE_PHOTO_FEED_CMD before its declaration, and because that field is a
     * compile-time constant, this still gets its full value.
     */
    public static final int EXTRAS_INCLUDE_PREFS           = WorkerActivityLauncher.EXTRAS_INCLUDE_PHOTO_FEED_CMD
                                                           | EXTRAS_INCLUDE_TARGET_URL ; 


    /**
     * Sends fetchPhotoFeed="true" and fetchPhotoFeedId as the decimal string of photo_bucket_id.
     * The gallery and photo-feed states set it.
     */
    public static final int EXTRAS_INCLUDE_PHOTO_FEED_CMD  =  1 << 14 ; 

    // 1 << 5: also selects the second key-entry toast message
    public static final int EXTRAS_EXIT_BUTTON_LENGTH = 32 ;
    /**
     * (1 << 12) - 1 = 4095, which covers bits 0 through 11.
     */
    public static final int EXTRAS_MASK  = (1 << 12) - 1 ;


    /* 
     * Request codes for startActivityForResult().
     * 
     */
    public static final int RESULT_CODE_OK = 0 ;
    public static final int RESULT_CODE_CANNOT_CONNECT = -2 ;
    /**
     * The launch code passes codes 100 to 108 to startActivityForResult as the request code.
     * RESULT_CODE_SETTINGS is shared by two settings screens, and RESULT_CODE_LOGIN by four
     * states.
     */
    public static final int RESULT_CODE_APPLICATION = 100 ;
    public static final int RESULT_CODE_LOGIN  = 101 ;
    public static final int RESULT_CODE_SYNC_ACCOUNT  = 102 ;
    public static final int RESULT_CODE_SETTINGS  = 103 ;
    public static final int RESULT_CODE_WEBSITE   = 104 ;
    public static final int RESULT_CODE_VIMEO   = 105 ;
    public static final int RESULT_CODE_YOUTUBE   = 106 ;
    public static final int RESULT_CODE_GALLERY   = 107 ;
    public static final int RESULT_CODE_PHOTO_FEED   = 108 ;
    
    /**
     * Holds the state last passed to resumeWorkerActivity. It is recorded before the switch, so it
     * can also hold values that have no case. It is -1 until the first call.
     */
    private int appRunningState = APP_STATE_UNINITIALIZED ;
    /**
     * The switch chooses both of these on each call: whether to use startActivityForResult, and
     * which request code to pass.
     */
    private boolean startForResult = false ;
    private int resultCode = WorkerActivityLauncher.RESULT_CODE_OK ; 

    private Preferences mPref = null ;

    /**
     * Must be an Activity: launching casts it, and the no-target path finishes it. It is also used
     * for string resource lookups.
     */
    private Context mContext = null ;

    /**
     * These inputs are read only while the extras are built, and they persist across calls until
     * overwritten. They stay null if never set.
     */
    private String account_to_delete = null ;
    /**
     * Defaults to on. It decides which auto-lock and media-feed stop bits the delete, sync, login
     * and photo-feed states add.
     */
    private boolean auto_lock_enabled = true ;
    private String account_to_delete_pw = null;
    /**
     * The web, Vimeo and YouTube states send this as the URL extra. It is null if setTargetUrl was
     * not called.
     */
    private String target_url = null ;

    /**
     * Stays -1 until setPhotoFetchId is called; in that case fetchPhotoFeedId is sent as "-1".
     */
    private int photo_bucket_id = -1 ;

    private PhotoBucketFetchDelegate mPhotoFetchDelegate = null ;
    /**
     * These are the values passed to resumeWorkerActivity. The numbers are not contiguous, and 18
     * (APP_STATE_OPTIONS_SETTINGS_MENU) has no case, so it takes the no-target path like -1, 3 and
     * 17.
     */
    public static final int APP_STATE_NEW_PLAYGROUND           = 0 ;
    public static final int APP_STATE_LEAVE_IT_ALONE           = 2 ;
    public static final int APP_STATE_EXIT_NOW_PLEASE          = 3 ;
    public static final int APP_STATE_NEW_SERVER_SESSION       = 7 ; 
    public static final int APP_STATE_ENTRY_SCREEN             = 8 ;
    public static final int APP_STATE_CHILD_CHOOSER            = 9 ;
    public static final int APP_STATE_DELETE_ALL_TEST_ACCOUNTS = 10 ;
    public static final int APP_STATE_DELETE_TEST_ACCOUNT      = 11 ;
    public static final int APP_STATE_SYNC_ACCOUNT             = 12 ;
    public static final int APP_STATE_RESTART_LOGIN            = 13 ;
    public static final int APP_STATE_LOGIN_GENERIC            = 14 ;
    public static final int APP_STATE_AUTOREGISTER             = 15 ;
    public static final int APP_STATE_OPTIONS_MENU             = 16 ;

    public static final int APP_STATE_OPTIONS_CHILDREN         = 17 ;
    public static final int APP_STATE_OPTIONS_SETTINGS_MENU    = 18 ;

    public static final int APP_STATE_OPTIONS_APPLICATIONS     = 19 ;

    public static final int APP_STATE_LOGIN                    = 20 ;
    public static final int APP_STATE_REGISTRATION             = 21 ;

    public static final int APP_STATE_LAUNCH_WEBSITE           = 30 ;
    public static final int APP_STATE_LAUNCH_VIMEO             = 31 ;
    public static final int APP_STATE_LAUNCH_YOUTUBE           = 32 ;
    public static final int APP_STATE_LAUNCH_GALLERY           = 33 ;

    public static final int APP_STATE_PHOTO_FEED               = 34 ;



    public static final int APP_STATE_TEST_HARNESS             = 100 ;
    public static final int APP_STATE_UNINITIALIZED            = -1 ;

    /**
     * Builds a Preferences from the same context. The context itself is kept for string lookups,
     * launching and finishing.
     */
    public WorkerActivityLauncher(Context aContext) {
        mContext = aContext ;
        mPref = new Preferences(aContext) ;
    }

    public int getAppRunningState() { return appRunningState ; }

    /**
     * Must be called before resumeWorkerActivity(APP_STATE_DELETE_TEST_ACCOUNT) for the value to
     * reach the email extra.
     */
    public void setAccountToDelete(String aAccount) {
    	account_to_delete = aAccount ;
    }

    public void setAccountToDeletePw(String aPassword) {
    	account_to_delete_pw = aPassword ;
    }

    public void setAutoLock(boolean aEnabled) {
    	auto_lock_enabled = aEnabled ;
    }

    public void setTargetUrl(String aUrl) {
    	target_url = aUrl ;
    }
    
    public void setPhotoFetchDelegate(PhotoBucketFetchDelegate aDelegate) {
    	mPhotoFetchDelegate = aDelegate ;
    }
    /**
     * Used by APP_STATE_LAUNCH_GALLERY and APP_STATE_PHOTO_FEED. For example, 42 becomes the extra
     * fetchPhotoFeedId="42".
     */
    public void setPhotoFetchId(int aBucketId) {
    	photo_bucket_id = aBucketId ;
    }


    /**
     * Only logs. The results of launches made for a result go to the onActivityResult of the
     * Activity that was passed as context, keyed by the request codes above.
     */
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.v(TAG, "Returned from search");
    }

    // -------------------------------------------------------------------------------------------------
    public void resumeWorkerActivity(final int aAppState) {
        // Null means there is nothing to launch. Cases that leave it null, and any state without a
        // case, end in the finish branch below.
        String activityName = null;
        // A case that sets no pkgName, such as APP_STATE_AUTOREGISTER, resolves to BASE + "." +
        // activityName with no sub-package.
        String pkgName = BASE;
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);

        // extras_bm collects EXTRAS_* bits that are later expanded into Intent extras. flag holds
        // the Intent flags, and 0 means setFlags is skipped.
        int extras_bm = 0 ;
        int flag = 0 ;
        appRunningState = aAppState ;
        // A case that launches for a result sets these again, so a reused launcher keeps none of
        // an earlier call's.
        startForResult = false ;
        resultCode = RESULT_CODE_OK ;

        switch (aAppState) {
            // Both -1 and 3 take the finish branch.
            case APP_STATE_UNINITIALIZED : { activityName = null ;              break;  }


            // --------------------------------------------------------------------------------------
            case APP_STATE_EXIT_NOW_PLEASE : { activityName = null ;              break;  }


            // --------------------------------------------------------------------------------------
            case APP_STATE_NEW_PLAYGROUND: {
                extras_bm = EXTRAS_AUTO_LOCK ;
                pkgName = PLAY ;
                activityName = "PlaygroundActivity";
                // NEW_TASK with CLEAR_TASK starts the playground as the only activity of a fresh
                // task. Android applies CLEAR_TASK only together with NEW_TASK.
                flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK ;
                break;
            }


            // --------------------------------------------------------------------------------------
            case APP_STATE_LEAVE_IT_ALONE: {
                pkgName = PLAY ;
                activityName = "PlaygroundActivity";
                extras_bm = EXTRAS_AUTO_LOCK ;
                // Same playground as APP_STATE_NEW_PLAYGROUND, plus NO_HISTORY, so the playground
                // leaves the back stack once the user navigates away from it.
                flag = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK ;
                break;
            }


            // --------------------------------------------------------------------------------------
            case APP_STATE_NEW_SERVER_SESSION: {
                pkgName = SERVER ;
                activityName = "ServerSessionActivity";
                extras_bm = EXTRAS_AUTO_LOCK ;
                // NO_HISTORY keeps the session screen off the back stack. CLEAR_TOP removes the
                // activities above an existing instance in the task.
                flag = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP ;
                break;
            }


            // --------------------------------------------------------------------------------------
            case APP_STATE_ENTRY_SCREEN: {
                Log.d(TAG, "APP_STATE_ENTRY_SCREEN") ;
                // Launched for a result with no flags and no extras, so the login screen answers
                // with request code 101.
                startForResult = true ;
                resultCode = RESULT_CODE_LOGIN ;
                pkgName = LOGIN ;
                activityName = "LoginActivity";
                break;
            }


            // --------------------------------------------------------------------------------------
            case APP_STATE_CHILD_CHOOSER: {
                pkgName = SERVER ;
                activityName = "ServerSessionActivity";
                // Bits 2 | 4 = 6 yield gotoChildChooserKey and lockingInitializedKey. flag stays
                // 0, and no autoStart is sent.
                extras_bm = EXTRAS_GOTO_CHILD_CHOOSER ;
                extras_bm |= EXTRAS_LOCKING_INITIALIZED ;
                break;
            }


            // --------------------------------------------------------------------------------------
            case APP_STATE_DELETE_ALL_TEST_ACCOUNTS : {
                pkgName = SERVER ;
                activityName = "ServerSessionActivity";
                // Example with auto-lock on: 128 | 1024 | 1 | 256 = 1409, which gives
                // adminUsername, adminPassword, deleteAllTestAccounts, stopBeforeMediaFeed and
                // autoStart. With auto-lock off, only the first three extras are sent.
                extras_bm = EXTRAS_INCLUDE_ADMIN_LOGIN 
                		    | EXTRAS_INCLUDE_DELETE_ALL_TEST_ACCOUNTS_CMD ;

                if (auto_lock_enabled) {
                	extras_bm |= EXTRAS_AUTO_LOCK | EXTRAS_STOP_BEFORE_MEDIA_FEED ;     	
                }

                flag = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP ;
                break;
            }


            // --------------------------------------------------------------------------------------
            case APP_STATE_DELETE_TEST_ACCOUNT : {
                pkgName = SERVER ;
                activityName = "ServerSessionActivity";
                // Sends the stored account_to_delete and account_to_delete_pw as email and
                // password, so the setters must run first.
                extras_bm = EXTRAS_INCLUDE_DELETE_TEST_ACCOUNT_CMD ;

                if (auto_lock_enabled) {
                	extras_bm |= EXTRAS_AUTO_LOCK | EXTRAS_STOP_BEFORE_MEDIA_FEED ;     	
                }

                flag = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP ;
                break;
            }

        
            // --------------------------------------------------------------------------------------
            case APP_STATE_SYNC_ACCOUNT : {
                pkgName = SERVER ;
                activityName = "ServerSessionActivity";
                extras_bm = EXTRAS_INCLUDE_SYNC_ACCOUNT_CMD ;

                // Unlike the two delete states, this state waits for a result, which comes back as
                // request code 102.
                startForResult = true ;
                resultCode = RESULT_CODE_SYNC_ACCOUNT ;

                if (auto_lock_enabled) {
                	extras_bm |= EXTRAS_AUTO_LOCK | EXTRAS_STOP_BEFORE_MEDIA_FEED ;     	
                }

                flag = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP ;
                break;
            }

        
            // --------------------------------------------------------------------------------------
            case APP_STATE_RESTART_LOGIN : {
                // Differs from APP_STATE_ENTRY_SCREEN only by the NO_HISTORY and CLEAR_TOP flags.
                Log.d(TAG, "APP_STATE_RESTART_LOGIN") ;
                pkgName = LOGIN ;
                startForResult = true ;
                resultCode = RESULT_CODE_LOGIN ;
                activityName = "LoginActivity";
                flag = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP ;
                break;
            }


            // --------------------------------------------------------------------------------------
            case APP_STATE_LOGIN_GENERIC : {
                Log.d(TAG, "APP_STATE_LOGIN_GENERIC") ;
                pkgName = SERVER ;
                startForResult = true ;
                resultCode = RESULT_CODE_LOGIN ;
                activityName = "ServerSessionActivity";
                // 1 | 8 = 9: autoStart plus the generic user credentials read from string
                // resources.
                extras_bm = EXTRAS_AUTO_LOCK 
                            | EXTRAS_INCLUDE_GENERICS ;
                break;
            }


            // --------------------------------------------------------------------------------------
            case APP_STATE_AUTOREGISTER : {
                // No pkgName is set, so this launches
                // com.zalriria.android.princesses.RegistrationAutoActivity.
                activityName = "RegistrationAutoActivity" ;
                
                break ;
            }


            // --------------------------------------------------------------------------------------
            case APP_STATE_OPTIONS_MENU : {
                // APP_STATE_OPTIONS_APPLICATIONS passes the same request code 103, so the two
                // settings screens can't be told apart by request code alone.
                startForResult = true ;
                resultCode = RESULT_CODE_SETTINGS ;
                pkgName = SETTINGS ;
                activityName = "SettingsActivity";
                break ; 
            }

  
            // --------------------------------------------------------------------------------------
            case APP_STATE_OPTIONS_APPLICATIONS : {
                startForResult = true ;
                resultCode = RESULT_CODE_SETTINGS ;
                pkgName = SETTINGS ;
                activityName = "SettingsApplicationsActivity";
                break ;
            }


            // --------------------------------------------------------------------------------------
            case APP_STATE_LOGIN : {
                pkgName = SERVER ;
                startForResult = true ;
                resultCode = RESULT_CODE_LOGIN ;

                extras_bm = 0 ;

                // Unlike the delete, sync and photo-feed states, this state sends autoStart and
                // loginWithUsernameKey either way. stopBeforeMediaFeed is added only with
                // auto-lock off, which gives 1 | 64 | 256 = 321 versus 65.
                if (auto_lock_enabled) {
                    extras_bm |= EXTRAS_AUTO_LOCK | EXTRAS_LOGIN_WITH_USERNAME ;
                }
                else {
                    extras_bm |= EXTRAS_AUTO_LOCK | EXTRAS_LOGIN_WITH_USERNAME | EXTRAS_STOP_BEFORE_MEDIA_FEED ;                				
                }
                
                activityName = "ServerSessionActivity";
                // Starts the session screen in a fresh task and clears any existing task.
                flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK ;

                break; 
            }


            // --------------------------------------------------------------------------------------
            case APP_STATE_REGISTRATION : {
                // No flags and no result; autoStart is the only extra.
                extras_bm = EXTRAS_AUTO_LOCK ;
                pkgName = REGISTRATION ;
                activityName = "RegistrationActivity";
                break ; 
            }


            // --------------------------------------------------------------------------------------
            case APP_STATE_LAUNCH_WEBSITE : {
                startForResult = true ;
                resultCode = RESULT_CODE_WEBSITE ;
                // The URL extra carries whatever target_url held before the call. The Vimeo and
                // YouTube states below follow the same pattern.
                extras_bm = EXTRAS_INCLUDE_TARGET_URL ;
                pkgName = WEB ;
                activityName = "WebActivity";
                flag = Intent.FLAG_ACTIVITY_NO_HISTORY  ;
                break; 

            }


            // --------------------------------------------------------------------------------------
            case APP_STATE_LAUNCH_VIMEO : {
                // Same setup as the website state, with request code 105.
                startForResult = true ;
                resultCode = RESULT_CODE_VIMEO ;
                extras_bm = EXTRAS_INCLUDE_TARGET_URL ;
                pkgName = VIMEO ;
                activityName = "VimeoActivity";
                flag = Intent.FLAG_ACTIVITY_NO_HISTORY  ;
                break; 
            }


            // --------------------------------------------------------------------------------------
            case APP_STATE_LAUNCH_YOUTUBE : {
                // Same setup as the website state, with request code 106.
                startForResult = true ;
                resultCode = RESULT_CODE_YOUTUBE ;
                extras_bm = EXTRAS_INCLUDE_TARGET_URL ;
                pkgName = YOUTUBE ;
                activityName = "YouTubeActivity";
                flag = Intent.FLAG_ACTIVITY_NO_HISTORY  ;
                break; 
            }


            // --------------------------------------------------------------------------------------
            case APP_STATE_LAUNCH_GALLERY : {
                startForResult = true ;
                resultCode = RESULT_CODE_GALLERY ;
                // The gallery gets fetchPhotoFeed and fetchPhotoFeedId from photo_bucket_id, but
                // no autoStart.
                extras_bm = EXTRAS_INCLUDE_PHOTO_FEED_CMD ;
                pkgName = GALLERY ;
                activityName = "GalleryActivity";
                flag = Intent.FLAG_ACTIVITY_NO_HISTORY  ;
                break; 
            }

            // --------------------------------------------------------------------------------------
            case APP_STATE_PHOTO_FEED : {
                startForResult = true ;
                resultCode = RESULT_CODE_PHOTO_FEED ;
                pkgName = SERVER ;
                extras_bm = EXTRAS_INCLUDE_PHOTO_FEED_CMD ;

                // With auto-lock on, the bitmask becomes 16384 | 1 | 512 = 16897.
                if (auto_lock_enabled) {
                	extras_bm |= EXTRAS_AUTO_LOCK | EXTRAS_STOP_AFTER_MEDIA_FEED ;     	
                }

                activityName = "ServerSessionActivity";
                flag = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP ;
                break; 
            }


            // --------------------------------------------------------------------------------------
            case APP_STATE_OPTIONS_CHILDREN : {
                // Leaves activityName null, so this state finishes the Activity instead of
                // launching anything.
                activityName = null ;
                break ; 
            }


            // --------------------------------------------------------------------------------------
            case APP_STATE_TEST_HARNESS : {
                // The test harness gets flags, but no extras and no result.
                pkgName = TEST_HARNESS ;
                activityName = "TestHarnessActivity";
                flag = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP ;
                break; 
            }

        } 


        // An empty name is treated like null and leads to the finish branch.
        if (null != activityName && (activityName.length() > 0)) {
            Log.d(TAG, "Launching [" + activityName + "] appIsRunning [" + mPref.appIsRunning() + "]");

            if (0 != flag) {
            	launchIntent.setFlags(flag)  ;
            }

            // Each set bit below adds its extras independently. Boolean-like values go out as the
            // String "true", so receivers must read them as strings.
            if ((extras_bm & EXTRAS_INCLUDE_ADMIN_LOGIN) != 0) {
            	launchIntent.putExtra("adminUsername", mContext.getString(R.string.admin_username));
            	launchIntent.putExtra("adminPassword", mContext.getString(R.string.admin_password));
            }

            if ((extras_bm & EXTRAS_INCLUDE_GENERICS) != 0) {
            	launchIntent.putExtra("genericUsernameKey", mContext.getString(R.string.generic_user_email));
            	launchIntent.putExtra("genericPasswordKey", mContext.getString(R.string.generic_user_pw));
            }

            if ((extras_bm & EXTRAS_INCLUDE_DELETE_ALL_TEST_ACCOUNTS_CMD) != 0) {
            	launchIntent.putExtra("deleteAllTestAccounts", "true");
            }


            if ((extras_bm & EXTRAS_INCLUDE_DELETE_TEST_ACCOUNT_CMD) != 0) {
            	Log.v(TAG, "Setting up for account deletion");
            	// If the setters were not called, these are put as null String extras.
            	launchIntent.putExtra("email", account_to_delete);
            	launchIntent.putExtra("password", account_to_delete_pw);
            	launchIntent.putExtra("deleteAccount", "true");
            }

            if ((extras_bm & EXTRAS_INCLUDE_SYNC_ACCOUNT_CMD) != 0) {
            	launchIntent.putExtra("syncAccount", "true");
            }



            if ((extras_bm & EXTRAS_STOP_BEFORE_MEDIA_FEED) != 0) {
            	launchIntent.putExtra("stopBeforeMediaFeed", "true");
            }


            if ((extras_bm & EXTRAS_AUTO_LOCK) != 0) {
            	launchIntent.putExtra("autoStart", Boolean.TRUE.toString() );
            }

            if ((extras_bm & EXTRAS_GOTO_CHILD_CHOOSER) != 0) {
            	launchIntent.putExtra("gotoChildChooserKey", Boolean.TRUE.toString() );
            }

            if ((extras_bm & EXTRAS_LOCKING_INITIALIZED) != 0) {
            	launchIntent.putExtra("lockingInitializedKey", Boolean.TRUE.toString() );
            }

            if ((extras_bm & EXTRAS_LOGIN_WITH_USERNAME) != 0) {
            	launchIntent.putExtra("loginWithUsernameKey", Boolean.TRUE.toString() );
            }

            if ((extras_bm & EXTRAS_PASSWORD_INCORRECT) != 0) {
            	// Both toast bits write keyEntryToastMsg. When both are set, the second put wins
            	// and _error_phrase_302 is sent.
            	launchIntent.putExtra("keyEntryToastMsg", mContext.getString(R.string._error_phrase_200) );
            }

            if ((extras_bm & EXTRAS_EXIT_BUTTON_LENGTH) != 0) {
            	launchIntent.putExtra("keyEntryToastMsg", mContext.getString(R.string._error_phrase_302) );
            }

            if ((extras_bm & EXTRAS_INCLUDE_PHOTO_FEED_CMD) != 0) {
            	launchIntent.putExtra("fetchPhotoFeed", Boolean.TRUE.toString()) ;
            	// Sent as a decimal String: for example, bucket 42 becomes "42", and an unset id
            	// becomes "-1".
            	launchIntent.putExtra("fetchPhotoFeedId", Integer.valueOf(photo_bucket_id).toString()) ;
            }

            if ((extras_bm & EXTRAS_INCLUDE_TARGET_URL) != 0) {
            	launchIntent.putExtra("URL", target_url) ;
            }

            Log.d(TAG, "  Launching ==> [" + BASE + "]" + " " + " [" + pkgName + "." + activityName + "] [" + launchIntent + "]") ;

            // For APP_STATE_NEW_PLAYGROUND this yields package com.zalriria.android.princesses,
            // class com.zalriria.android.princesses.playground.PlaygroundActivity.
            launchIntent.setComponent(new ComponentName(BASE, pkgName + "." + activityName )) ;



            // Both calls cast mContext, so a context that is not an Activity throws
            // ClassCastException here.
            if (startForResult) {
            	Log.d(TAG, "Launching for result") ;
            	((Activity) mContext).startActivityForResult(launchIntent, resultCode);
            }
            else {
	        	((Activity) mContext).startActivity(launchIntent);
            }
        }
        else {
        	// nothing to launch: mark the app as stopped and get out of the way.
    		mPref.appIsRunning(false);
        	// Reached for -1, 3, 17 and any value without a case, such as 18. The preferences call
        	// above runs even when the context is null.
        	if (mContext != null) {
    			((Activity) mContext).finish();
        	}
        }


	}  //  RESUME WORKER ACTIVITY

};
