/*
 * Runs one exchange with the server per launch and returns its outcome to the launching activity
 * through setResult and finish. onResume reads the intent extras and picks a single command, such
 * as rating, marking viewed, account sync, account creation or deletion, page views or a photo
 * feed. With none of these it starts a full session chain: remote config, login, children, child
 * choice, media feed, then a hand-off to the worker activity. Each request creates an
 * ApiRequestTask with this activity as its delegate and keeps it in a field. onApiRequestResult
 * matches the returning task against those fields to reach the right responseFrom handler. The
 * steps share their state through Preferences: the session state string, login token, user and
 * child ids and the cached JSON.
 */
package com.zalriria.android.princesses.server;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.zalriria.SDKConfig;
import android.zalriria.api.ApiRequestDelegate;
import android.zalriria.api.ApiRequestTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalriria.android.cache.CacheFilePath;
import com.zalriria.android.dialogs.ProgressDialogFragment;
import com.zalriria.android.initialization.NetworkDetector;
import com.zalriria.android.initialization.WorkerActivityLauncher;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.android.princesses.R;
import com.zalriria.android.princesses.login.LoginActivity;
import com.zalriria.android.princesses.report.PageViewHandler;
import com.zalriria.android.screens.WelcomeScreen;
import com.zalriria.common.child.Child;
import com.zalriria.common.child.ChildChooserDelegate;
import com.zalriria.common.child.ChildChooserDialogFragment;
import com.zalriria.common.child.ChildVector;
import com.zalriria.common.misc.MyGestureDetector;
import com.zalriria.common.misc.MyGestureDetectorDelegate;
import com.zalriria.common.photo.PhotoBucket;
import com.zalriria.common.photo.PhotoVector;
import com.zalriria.common.remoteconfig.RemoteConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ServerSessionActivity - Manages the exchanges with the server to change the state of the server side objects.
 */
public class ServerSessionActivity extends FragmentActivity implements ChildChooserDelegate, ApiRequestDelegate, MyGestureDetectorDelegate, View.OnClickListener{

    /* [Debug] */
    public static boolean DEBUG = false;
    /**
     * Chooses the argument list requestLoginParms sends to /login; when true, an empty stored
     * username sends a guid-only login and any other username sends login and password as well. In
     * requestChildren it only gates debug logging.
     */
    public static boolean ENABLE = true;
    /**
     * Built per instance from the runtime class, so a subclass logs under its own short name.
     */
    private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(this.getClass());

    /* [Activities] */
    public static final String NAME_OF_ACTIVITY_SETTINGS = "Settings";
    public static final String NAME_OF_ACTIVITY_REGISTER = "Register";
    public static final String NAME_OF_ACTIVITY_PLAYGROUND = "Playground";
    public static final String NAME_OF_ACTIVITY_CHOOSE_CHILDREN = "ChooseMyKids";
    /**
     * Set true in onActivityResult when returning from the Register activity; loggedInSuccessfully
     * then stores only the user id, not the child id or token.
     */
    Boolean cameFromRegistration = false;

    /* [Flags] */
    private boolean belowSDKVer11 = false;
    /* [Static] */
    private static Context mContext = null;
    /**
     * Cleared at the start of every onResume and set again only when the intent carries
     * suppressReLoginKey; a failed login then wipes credentials and goes idle instead of
     * relaunching the login screen.
     */
    public static boolean mSuppressReLogin = false;
    /* [Account Info] */
    public String mLoginToken = null;
    public Preferences mPrefs = null;
    private RemoteConfig mRemoteConf = null;

    /* [Server Tasks] */
    private ApiRequestTask mLoginTask = null;
    private ApiRequestTask mChildrenTask = null;
    private ApiRequestTask mAdminLoginTask = null;
    private ApiRequestTask mPageViewsTask = null;
    private ApiRequestTask mCreateAccountTask = null;
    private ApiRequestTask mSyncAccountTask = null;
    private ApiRequestTask mDeleteTestAccountTask = null;
    private ApiRequestTask mClearTestAccountsTask = null;
    private ApiRequestTask mMediaFeedTask = null;
    private ApiRequestTask mRemoteConfigurationTask = null;
    private ApiRequestTask mViewedTask = null;
    private ApiRequestTask mRatingTask = null;
    /**
     * Kept so the chooser dialog stays reachable after askWhichChild shows it.
     */
    public ChildChooserDialogFragment newFragment = null;
    /* [Dispatch Progress] */
    
        public static final int PROG_SPLASH = 2;
        public static final int PROG_REQ_CONFIG = 4;
        public static final int PROG_REC_CONFIG = 6;
        public static final int PROG_REQ_LOGIN = 8; 
        public static final int PROG_REC_LOGIN = 10;  
        public static final int PROG_REQ_CHILDREN = 12;  
        public static final int PROG_REC_CHILDREN = 14;   
        public static final int PROG_REQ_MEDIAFEED = 16;
        public static final int PROG_REC_MEDIAFEED = 18; 
        public static final int PROG_PLAYGROUND_INIT = 20;
        /**
         * Equal to the last step, so PROG_PLAYGROUND_INIT maps to exactly 100 percent.
         */
        public static final int PROG_TOTAL = PROG_PLAYGROUND_INIT;
    /* [Dialog IDs] */
        private ProgressDialogFragment progressDialog = null;
        /**
         * The only id onCreateDialog builds a dialog for; any other id yields null.
         */
        public static final int ALERT_DIALOG_ID = 2;
    /* [Views] */
        private ProgressBar mProgBar = null;
    /* [Childs Info] */
        public String mChildId = null;
        public String mUserId = null;
        public String mChildAge = null;
        public ChildVector mChildVector = null;
    /* [Photot Info] */
        public PhotoVector mPhotoVector = null;
        /**
         * Compared case-insensitively in onActivityResult to choose how a result code is handled;
         * null or an unmatched name falls to the error branch.
         */
        public String nameOfActivityForResult = null;
        /**
         * Set by dispatchFetchPhotoBucket so the media feed reply ends the activity with
         * PhotoBucket.RESULT_SUCCESS instead of continuing into loggedInSuccessfully, which resets
         * it.
         */
        private boolean mStopAfterPhotoFeed = false;
    /* [Error Dialog] */
        public static String mLastErrorMessage = null;
    /* [Static Commands] */
        private static boolean mCommandComplete = false;
    /* [Loading Screen] */
        public WelcomeScreen mWelcomeScreen = null;
    /* [Gesture Detector] */
        public GestureDetector gestureDetector;
        /**
         * Wraps gestureDetector so touch events can be passed to it; both are created in
         * screenInit.
         */
        public View.OnTouchListener gestureListener;
    /* [Screen Parms] */
        private DisplayMetrics dm;
        private Point screenSize;
        /**
         * Declared here and not assigned anywhere in this class.
         */
        public int layoutWidth;
    /* [Session Elements] */
        private String mAutoStart = null;
        /**
         * Read from the intent in dispatchNewServerSession; "true" makes requestMediaFeed abort
         * before sending.
         */
        public String mStopBeforeMediaFeed = null;
        /**
         * A "true" value makes the session reuse the stored login token and fetch children
         * directly, and lets responseFromChildTask go on to askWhichChild.
         */
        public String mGotoChildChooser = null;
        public String mGenericPassword = null;
        public String mGenericUsername = null;
        public String mAccountToDelete = null;
        
        /**
         * Session states are stored as these strings in Preferences, so they persist between
         * launches; onCreate, onResume and parseChildren branch on the stored value.
         */
        public static final String STATE_LOGIN_ERROR = "stateLoginError";
        public static final String STATE_REGISTER = "stateRegister";
        public static final String STATE_LOGIN = "stateLogin";
        public static final String STATE_LOGGED_IN = "stateLoggedIn";
        public static final String STATE_RE_LOGGING_IN = "stateReLoggingIn";
        public static final String STATE_MEDIA_FEED = "stateMediaFeed";
        public static final String STATE_MEDIA_FEED_ERROR = "stateMediaFeedError";
        public static final String STATE_CHILDREN = "stateChildren";
        public static final String STATE_CONFIG = "stateRemoteConfig";
        public static final String STATE_PLAYGROUND = "statePlayground";
        public static final String STATE_COMM_ERROR = "stateCommError";
        public static final String STATE_SETTINGS = "stateSettings";
        public static final String STATE_LOGOUT = "stateLogout";
        public static final String STATE_SPLASH = "stateSplash";
        public static final String STATE_IDLE = "stateIdle";
        public static final String STATE_RETURNING_FROM_APP = "stateReturningFromApp";
        public static final  String STATE_ACCOUNT_SYNC = "stateAccountSync";
        public static final String STATE_SEND_VIEW = "stateSendView";
        public static final String STATE_SEND_RATING = "stateSendRating";
        public static final String STATE_SEND_PAGE_VIEWS = "stateSendPageViews";
        public static final String STATE_ABORTED = "stateAborted";
        public static final String gotoChildChooserKey = "gotoChildChooserKey";
        /**
         * Its value matches the literal "autoStart" that onResume passes to getStringExtra.
         */
        public static final String intentExtraAutoStartKey = "autoStart";
        public static final String lockingInitializedKey = "lockingInitializedKey";
        public static final String intentExtraStopBeforeMediaFeed = "stopBeforeMediaFeed";
        public static final String suppressReLoginKey = "noReLoginKey";
        public static final String loginWithUsernameKey = "loginWithUsernameKey";
        public static final String genericPasswordKey = "genericPasswordKey";
        public static final String genericUsernameKey = "genericUsernameKey";

        
        /**
         * Loads Preferences, defaults a missing session state to STATE_SPLASH and records the
         * network speed. When the stored state is STATE_LOGOUT it skips the rest, and onResume
         * then finishes.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.d(TAG, "~~~~ Starting ServerSessionActivity");
            mPrefs=new Preferences(this);
            if (mPrefs.serverSessionState()==null){
                // Without a default the equalsIgnoreCase calls in this method and in onResume
                // would dereference null.
                mPrefs.serverSessionState(STATE_SPLASH);
            }   
            // Kept statically for checkOverallStatus, which has no instance of its own.
            mContext=this;  
            Log.d(TAG, "   ~~~ Allocated Preferences");
            /* Initialize values if we are not logging out */
            if (!(mPrefs.serverSessionState().equalsIgnoreCase(STATE_LOGOUT))){
                mPrefs.serverCommError(false);
                Log.d(TAG, "   ~~~ Checked for serverCommError ["+mPrefs.serverCommError()+"]");            
                // Must run before any media feed request, because requestMediaFeed reads dm or
                // screenSize.
                initScreenSize();
                NetworkDetector nd = new NetworkDetector(this);
                // The stored speed string is checked elsewhere against "none" to choose between
                // network and offline paths.
                mPrefs.networkSpeed(nd.getSpeed());
                
                mPrefs.hasGallery(true);
                mPrefs.hasSettings(true);
            } 
        }

        /**
         * Last step of a session. It persists ids in one of two ways: after registration only the
         * user id; otherwise user id, child id and token, but only when the user id is not the
         * generic one. So the offline session set up by launchWithoutNetwork leaves the stored
         * account untouched unless a registration preceded it.
         */
        public void loggedInSuccessfully(){
            if (DEBUG) Log.d(TAG, "Logged in Successfully ["+mLoginToken+"]  AppRunning ["+mPrefs.appIsRunning()+"]");
            if (DEBUG) Log.d(TAG, "  UserId ["+mUserId+"]  ChildId ["+mChildId+"]  LoginToken ["+mLoginToken+"]");
            if (cameFromRegistration) {
                mPrefs.currentUserId(mUserId);
            } else if(!(getString(R.string.generic_user_id).equalsIgnoreCase(mUserId))){
                mPrefs.currentUserId(mUserId);
                mPrefs.currentChildId(mChildId);
                mPrefs.loginToken(mLoginToken);             
            }
            // Releases the loading screen built in dispatchNewServerSession; it is null when the
            // session began without a network.
            if (mWelcomeScreen!=null){
                mWelcomeScreen.release();
            }       
            // Only an auto-started session hands control on; the playground state is reset first
            // so the worker activity builds a new playground.
            if (mAutoStart!=null && mAutoStart.equalsIgnoreCase(Boolean.TRUE.toString())){
                mPrefs.playgroundState("stateUninitialized"); 
                WorkerActivityLauncher wal = new WorkerActivityLauncher(mContext);
                /* continue loading in the worker activity */
                wal.resumeWorkerActivity(WorkerActivityLauncher.APP_STATE_NEW_PLAYGROUND);
            }
            mStopAfterPhotoFeed = false;
        }
        
        /**
         * Posts the username, plain password and referrer held in Preferences; the reply goes to
         * responseFromCreateAccountTask.
         */
        private void dispatchCreateAccount(String email, String pw) {
            mCreateAccountTask = new ApiRequestTask(ServerSessionActivity.this);
            mCreateAccountTask.setDelegate(this);
            mCreateAccountTask.execute(mPrefs.activeBaseUrl()+"/create_account", "POST", "email", mPrefs.getUsername(), "reg_password", mPrefs.plainTextPassword(), "referrer", mPrefs.referrer());            
        }

        /**
         * First of two steps: this admin login's reply reaches responseFromAdminLoginTask, whose
         * parseLogin stores the admin token as the login token before
         * completeAllTestAccountsDeletion sends it. That parse also overwrites the stored user id.
         */
        private void dispatchDeleteAllTestAccounts(String adminUsername, String adminPassword) {
            mCommandComplete = false;
            if (DEBUG) Log.v(TAG, "Trying to do an admin login using ["+adminUsername+"] [****] to delete all test accounts on ["+mPrefs.activeBaseUrl()+"]");            
            mAdminLoginTask = new ApiRequestTask(this);
            mAdminLoginTask.setDelegate(this);
            mAdminLoginTask.execute(mPrefs.activeBaseUrl()+"/login", 
                    "POST", "login", adminUsername, 
                    "password", adminPassword,
                    "platformId", getString(R.string._platformId));            
        }        

        /**
         * Must follow a successful admin login, since the hash it posts is the token parseLogin
         * has just stored.
         */
        private void completeAllTestAccountsDeletion() {
            if (DEBUG) Log.v(TAG, "Got logged in as admin, deleting test accounts ["+mAccountToDelete+"]");                      
            mClearTestAccountsTask = new ApiRequestTask(this);
            mClearTestAccountsTask.setDelegate(this);
            mClearTestAccountsTask.execute(mPrefs.activeBaseUrl()+"/clear_test_users", "POST", "hash", mPrefs.loginToken());              
        }

        /**
         * Posts the email and password taken from the intent extras; the reply goes to
         * responseFromDeleteTestAccountTask, which finishes the activity.
         */
        private void dispatchDeleteTestAccount(String email, String password) {
            mCommandComplete = false;
            if (DEBUG) Log.v(TAG, "Trying to delete account ["+email+"] [****]");            
            mDeleteTestAccountTask = new ApiRequestTask(this);
            mDeleteTestAccountTask.setDelegate(this);
            mDeleteTestAccountTask.execute(mPrefs.activeBaseUrl()+"/delete_account", "POST", "email", email, "password", password);              
        }
        
        /**
         * With no stored username no request is sent and the state returns to idle. Otherwise it
         * posts the token, xid, site and email from Preferences, and responseFromSyncAccountTask
         * finishes the activity.
         */
        public void dispatchSyncAccount(){
            mCommandComplete = false;
            Log.v(TAG, "Dispatching Sync Account");
            if (mPrefs.getUsername()==null) {
                Log.e(TAG, "Cannot sync a null user record");
                mPrefs.serverSessionState(STATE_IDLE);
            } else {
                mPrefs.serverSessionState(STATE_ACCOUNT_SYNC);
                mSyncAccountTask = new ApiRequestTask(ServerSessionActivity.this);
                mSyncAccountTask.setDelegate(this);
                mSyncAccountTask.execute(mPrefs.activeBaseUrl()+"/sync_create_account", "POST", "hash",mPrefs.loginToken(), "xid", mPrefs.xid(), "site", mPrefs.site(), "email", mPrefs.getUsername());  
            }          
        }
        
        /**
         * Takes childId, mediaId and hash from the launching intent, cast to Integer and String,
         * so these extras must be present. It runs from onResume before the extras are cleared at
         * its end.
         */
        private void dispatchRating(Integer rating) {
            mCommandComplete = false;
            Integer childId = (Integer)getIntent().getExtras().get("childId");
            Integer mediaItemId = (Integer)getIntent().getExtras().get("mediaId");
            String hash = getIntent().getExtras().getString("hash");
            mPrefs.serverSessionState(STATE_SEND_RATING);
            mRatingTask = new ApiRequestTask(ServerSessionActivity.this);
            mRatingTask.setDelegate(this);
            mRatingTask.execute(mPrefs.activeBaseUrl()+"/rate_media_item","POST", "hash", hash, "childId",childId, "mediaItemId", mediaItemId, "rating", rating);
        }

        /**
         * Same extras as a rating, except that the media id comes in as the argument; the reply
         * goes to responseFromViewingTask.
         */
        private void dispatchNew(Integer mediaItemId) {
            mCommandComplete = false;
            Integer childId = (Integer)getIntent().getExtras().get("childId");
            String hash = getIntent().getExtras().getString("hash");
            mPrefs.serverSessionState(STATE_SEND_VIEW);
            mViewedTask = new ApiRequestTask(ServerSessionActivity.this);
            mViewedTask.setDelegate(this);
            mViewedTask.execute(mPrefs.activeBaseUrl()+"/mark_viewed","POST", "hash", hash, "childId",childId, "mediaItemId", mediaItemId);
        }        
        
        /**
         * Unlike the other commands it neither resets mCommandComplete nor changes state before
         * calling sendPageViews.
         */
        private void dispatchPageViews() {
            /* currently mCommandComplete is not used for page views */
            sendPageViews();
        }
        
        /**
         * Forces the stop-before flag off so the request really goes out, and sets stop-after so
         * the reply finishes with a photo bucket result.
         */
        private void dispatchFetchPhotoBucket(int which) {
            mStopBeforeMediaFeed = Boolean.FALSE.toString();
            mStopAfterPhotoFeed = true;
            requestMediaFeed(which);
        }       
        
        /**
         * Resets session fields and starts up to two chains. With autoStart true, a network leads
         * to remote config, login and then children or feed, and no network leads to the offline
         * session. With gotoChildChooser true the stored token is reused and children are fetched
         * or the offline chooser is launched. Both blocks run when both flags are "true".
         */
        private void dispatchNewServerSession(String autoStart, String gotoChildChooser, String genericPassword, String genericUsername){
            mStopBeforeMediaFeed = getIntent().getStringExtra(intentExtraStopBeforeMediaFeed);
            Log.d(TAG, "~~~~ Dispatching New Server Session");
            
            // The loading screen exists only with a network; screenInit and updateProgress check
            // it for null and only log in that case.
            if (mPrefs.networkSpeed()!=null && !(mPrefs.networkSpeed().equalsIgnoreCase("none"))) {
                mWelcomeScreen = new WelcomeScreen(this);    
                Log.d(TAG, "~~~~ Allocated WelcomeScreen");                
            } else {
                Log.d(TAG, "~~~~ WelcomeScreen skipped since there is no network");
            }
            screenInit();
            Log.d(TAG, "~~~~ After Screen Init");            
            mAutoStart = autoStart;  
            mGotoChildChooser = gotoChildChooser;
            // Fresh vectors so data from an earlier session in this instance is not reused.
            mChildVector = new ChildVector();  
            mPhotoVector = new PhotoVector(this);   
            mLoginToken = null;
            mGenericPassword = genericPassword;
            mGenericUsername = genericUsername;     

            // A generic username implies the generic child, so no children request is needed to
            // pick a child id.
            if (mGenericUsername!=null) mChildId = getString(R.string.generic_child_id);
            mPrefs.insideOfAnotherApp(false);
            
            /* ****************************************
             * These blocks fire for both generic and real accounts
             * **************************************** */
            /* [Launch WITHOUT a network or  directly bypass to child chooser without a network] */
            if (mAutoStart!=null && mAutoStart.equalsIgnoreCase(Boolean.TRUE.toString())){      
                if (mPrefs.networkSpeed()!=null && !(mPrefs.networkSpeed().equals("none"))){
                    Log.d(TAG, "Requesting remote config");
                    requestRemoteConfig();
                } else {
                    launchWithoutNetwork();
                }
            }
            if (mGotoChildChooser!=null && mGotoChildChooser.equalsIgnoreCase(Boolean.TRUE.toString())){    
                // Skips login and reuses the token saved by an earlier parseLogin.
                mLoginToken = mPrefs.loginToken();
                mPrefs.appIsRunning(true);  
                if (mPrefs.networkSpeed()!=null && !(mPrefs.networkSpeed().equals("none"))){
    
                    Log.i(TAG, "Fetching children");
        
                    requestChildren();
                } else {
        
                    launchChildChooserNoNet();
                }
            }
        }

        /**
         * Offline fallback that puts generic ids in place and ends the session at once. Because
         * mUserId equals the generic id, loggedInSuccessfully does not write these ids to
         * Preferences unless the session came from registration.
         */
        private void launchWithoutNetwork(){
            Log.i(TAG, "Launching Session WITHOUT Network");
            mUserId = getString(R.string.generic_user_id);
            mChildId = getString(R.string.generic_child_id);
            mLoginToken = null;
            loggedInSuccessfully();
        }
        
        private void launchChildChooserNoNet(){
            Log.i(TAG, "Launching ChildChooser WITHOUT Network");

        }
        
        

        /**
         * Replaces the content view with the loading screen frame and builds the gesture detector.
         * When the loading screen is null nothing changes except a log line, and the gesture
         * fields stay unset.
         */
        private void screenInit(){
            if (mWelcomeScreen==null){
                Log.e(TAG, "Loading screen is null!");
            } else {
                mWelcomeScreen.showProgress();
                mWelcomeScreen.showCircle();
                mWelcomeScreen.hideMessageBox();
                mWelcomeScreen.setBackgroundToBlack();
                setContentView(mWelcomeScreen.mFrame);            
                gestureDetector = new GestureDetector(this, new MyGestureDetector(this));
                gestureListener = new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        return gestureDetector.onTouchEvent(event);
                    }
                };
            }
        }
        
        public void onClick(View aView){
            Log.d(TAG, "CLICK!!");  
        }
            
        /**
         * Records "Settings" so onActivityResult treats the result as coming from the settings
         * screen, then asks the worker activity to show it.
         */
        public void onSettings(View v){
            WorkerActivityLauncher wal = new WorkerActivityLauncher(this);
            nameOfActivityForResult = "Settings";
            mPrefs.serverSessionState(STATE_SETTINGS);
            /* pull up the settings in the worker activity */
            wal.resumeWorkerActivity(WorkerActivityLauncher.APP_STATE_OPTIONS_SETTINGS_MENU);
        }

        /**
         * The logout menu becomes available only once a login token is held; before that no menu
         * is shown.
         */
        @Override
        public boolean onCreateOptionsMenu(Menu aMenu){
            boolean lResult = false;
            if (mLoginToken != null){
                getMenuInflater().inflate(R.menu.menu, aMenu);
                lResult = true;
            }
            return lResult;
        }
     
        
        /**
         * The logout item runs doLogout; other items are passed to the superclass.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem aItem){
            boolean lResult = false;
            {
                if (aItem.getItemId() == R.id.logoutMenu)
                {
                    doLogout();
                    lResult = true;
                }
                else
                {
                    lResult = super.onContextItemSelected(aItem);
                }
            }
            return lResult;
        }        
        
        /**
         * Only logs; no request is cancelled when the activity pauses.
         */
        @Override
        public void onPause(){
            super.onPause();
            if (DEBUG) Log.d(TAG, " ** On Pause Server State ["+mPrefs.serverSessionState()+"]");
            Log.d(TAG, " ** On Pause Complete");          
        }       
        
        /**
         * Central dispatcher, run on every resume. Logout finishes. With a network, extras choose
         * a command or a session, and no extras finishes unless the stored child-chooser flag asks
         * for children. Without a network a session is always started from the extras. The extras
         * are cleared at the end, so a later resume does not repeat the command.
         */
        @Override
        public void onResume(){
            super.onResume();
            mSuppressReLogin = false;
            // Keeps the last error only while re-logging in, so the login screen can show why the
            // attempt failed.
            if (mPrefs.serverSessionState()!=null && !(mPrefs.serverSessionState().equalsIgnoreCase(STATE_RE_LOGGING_IN))){
                mLastErrorMessage = null;
            }
            if (mPrefs.serverSessionState().equalsIgnoreCase(STATE_LOGOUT)) {
                finish();
            } else {              
                String hash = getIntent()!=null && getIntent().getExtras()!=null ? (String)getIntent().getExtras().get("hash") : null; 
                if (DEBUG) Log.d(TAG, " ** On Resume  loginToken["+mPrefs.loginToken() +"] State is ["+mPrefs.serverSessionState()+"]  ["+getIntent()+"]");              
                // Any stored speed other than "none" counts as a network here; a null speed takes
                // the offline branch.
                if (mPrefs.networkSpeed()!=null && !(mPrefs.networkSpeed().equalsIgnoreCase("none"))){
                    //We want to at least try the network first
                    Log.i(TAG, "Starting with network type ["+mPrefs.networkSpeed()+"] Intent ["+getIntent()+"]");                   
                    if (getIntent()!=null && getIntent().getExtras()!=null){
                        Bundle extras = getIntent().getExtras();
                        for(String key: extras.keySet()){
                            if (DEBUG) Log.v(TAG, "Extra ["+key+"]  ["+extras.getString(key)+"]");
                        }  
                        // Only the first matching extra is acted on, in this order: rating,
                        // newFlag, syncAccount, deleteAllTestAccounts, deleteAccount, createAccount, pageViews,
                        // fetchPhotoFeed. Otherwise a new session starts.
                        if (getIntent().hasExtra("rating")) {
                            dispatchRating((Integer)getIntent().getExtras().get("rating"));
                        } else if (getIntent().hasExtra("newFlag")) {
                            dispatchNew((Integer)getIntent().getExtras().get("mediaId"));
                        } else if (getIntent().hasExtra("syncAccount")) {
                            dispatchSyncAccount();
                        } else if (getIntent().hasExtra("deleteAllTestAccounts")) {
                            dispatchDeleteAllTestAccounts(getIntent().getStringExtra("adminUsername"), getIntent().getStringExtra("adminPassword")); 
                        } else if (getIntent().hasExtra("deleteAccount")) {
                            dispatchDeleteTestAccount(getIntent().getStringExtra("email"), getIntent().getStringExtra("password")); 
                        } else if (getIntent().hasExtra("createAccount")) {
                            dispatchCreateAccount(mPrefs.getUsername(), mPrefs.plainTextPassword());
                        } else if (getIntent().hasExtra("pageViews")){
                            dispatchPageViews(); 
                        } else if (getIntent().hasExtra("fetchPhotoFeed")){
                            dispatchFetchPhotoBucket(Integer.parseInt(getIntent().getStringExtra("fetchPhotoFeedId")));
                        } else {
                            // Only takes effect for the session branch; the single commands above
                            // ignore it.
                            if (getIntent().hasExtra(ServerSessionActivity.suppressReLoginKey)){
                                mSuppressReLogin = true; 
                            }
                            // Logs in with the stored username and plain password by passing them
                            // in as the generic credentials.
                            if (getIntent().hasExtra(ServerSessionActivity.loginWithUsernameKey)){
                                dispatchNewServerSession(getIntent().getStringExtra("autoStart"),
                                        getIntent().getStringExtra(gotoChildChooserKey),
                                        mPrefs.plainTextPassword(),
                                        mPrefs.getUsername());
                            } else {
                                dispatchNewServerSession(getIntent().getStringExtra("autoStart"),
                                        getIntent().getStringExtra(gotoChildChooserKey),
                                        getIntent().getStringExtra(genericPasswordKey),
                                        getIntent().getStringExtra(genericUsernameKey));
                            } 
                        }
                    } else {
                        Log.v(TAG, "Started without a command to execute");
                        // A one-shot flag in Preferences, cleared before the request so a later
                        // extras-free resume finishes instead of fetching again.
                        if (mPrefs.getChildrenChoser()){
                            mPrefs.setChildrenChooser(false);
                            requestChildren();
                        } else {
                            finish();
                        }                       
                    }  
                } else {
                    Log.d(TAG, "  Launching Generic Session without network");
                    dispatchNewServerSession(
                            getIntent().getStringExtra("autoStart"),
                            getIntent().getStringExtra(gotoChildChooserKey),
                            getIntent().getStringExtra(genericPasswordKey),
                            getIntent().getStringExtra(genericUsernameKey)); 
                }
                Log.v(TAG, "Clearing the intent");
                // After this getExtras returns null, so a later resume of this instance takes the
                // "without a command" branch.
                getIntent().replaceExtras((Bundle)null);
            }
        }
        
        /**
         * Only logs; tasks already sent still report back through the delegate methods.
         */
        @Override
        public void onStop(){
            super.onStop(); 
            if (DEBUG) Log.d(TAG, " ** On Stop state ["+mPrefs.serverSessionState()+"]");
        }
            
        @Override
        public void onDestroy(){
            if (DEBUG) Log.d(TAG, " ** On Destroy state ["+mPrefs.serverSessionState()+"]");
            super.onDestroy();          
        }   
        
        /**
         * Without a network, logout is replaced by the offline session and nothing is cleared.
         * With one, it marks the state as logout, clears the token and all preferences, and
         * finishes.
         */
        public void doLogout(){
            NetworkDetector nd = new NetworkDetector(this);
            if (nd.getSpeed().equalsIgnoreCase("none")){
                launchWithoutNetwork();
            } else {            
                mPrefs.serverSessionState(STATE_LOGOUT);
                mLoginToken = null;
                mPrefs.loginToken(mLoginToken);       
                clearPrefs();
                finish();
            }
        }
            
        
        @Override
        public void onShowNext(View v) {
            
        }
        
        @Override
        public void onShowPrevious(View v) {
            
        }
        
        @Override
        public void onShowUp(View v) {
            
        }
        
        @Override
        public void onShowDown(View v) {
            
        }

        /**
         * Rebuilds login and children from the cached JSON; the && means the children are parsed
         * only when the login parse succeeds, and each parse may report its own error.
         */
        boolean loadPrefs(){
            String loginJson = mPrefs.getLoginJson();
            String childrenJson = mPrefs.getChildrenJson();
            
            return parseLogin(loginJson) && parseChildren(childrenJson);
        }
        
        /**
         * Wipes every stored preference, including the login token and cached JSON.
         */
        void clearPrefs(){
            mPrefs.clear();
        }   
        
        /**
         * Chooses handling by nameOfActivityForResult. From Register, OK fetches children and
         * CANCELED finishes. From Playground or Settings, OK finishes and CANCELED is ignored. A
         * null or unknown name reports error 419.
         */
        @Override
        protected void onActivityResult(final int aRequestCode, final int aResultCode, final Intent aData){
            if ((nameOfActivityForResult!=null) && (nameOfActivityForResult.equalsIgnoreCase(NAME_OF_ACTIVITY_REGISTER))){
                cameFromRegistration = true;
                switch(aResultCode){
                case Activity.RESULT_OK://requests children
                    requestChildren();
                    break;
                case Activity.RESULT_CANCELED:  
                    finish();
                    break;
                default:
                    if (aResultCode > 1){  
                    }
                    break;
                }
            } else if ((nameOfActivityForResult!=null) && (nameOfActivityForResult.equalsIgnoreCase(NAME_OF_ACTIVITY_PLAYGROUND))){
                switch(aResultCode){
                case Activity.RESULT_OK:
                    /* [Back button was pushed] */
                    finish();
                    break;
                case Activity.RESULT_CANCELED:    
                    break;          
                default:
                        Log.e(TAG, "Unrecognized Activity Result Code");
                    break;
                }                
                
            } else if ((nameOfActivityForResult!=null) && (nameOfActivityForResult.equalsIgnoreCase(NAME_OF_ACTIVITY_SETTINGS))){
                switch(aResultCode){
                case Activity.RESULT_OK://User wanted to exit the app 
                    finish();
                    break;             
                case Activity.RESULT_CANCELED:
                    break;       
                default:
                        Log.e(TAG, "Unrecognized Activity Result Code");
                    break;
                }                                
            }else{
                reportError(R.string._error_phrase_419);
            } 
        }   
        /**
         * Returns false and shows an error when the reply's "status" is false, using "flash" or,
         * if flash is empty, "data". For example {"status":false,"flash":"","data":"bad"} shows
         * phrase 418 followed by " [bad]". A missing status or unparsable text reports phrase 417.
         */
        public boolean check_overall_status(String aJson)
        {
            boolean lResult = true;
            try
            {
                JSONObject lJsonObject = new JSONObject(aJson);
                if (!(lJsonObject.getBoolean("status")))
                {
                	String err_msg = (String)lJsonObject.get("flash");
                	if (err_msg == null || err_msg.length()<1) {
                		err_msg = (String)lJsonObject.get("data");
                	}
                	reportError(getString(R.string._error_phrase_418)+" ["+err_msg+"]");
                    lResult = false;
                }
            }
            catch (JSONException e)
            {
                reportError(R.string._error_phrase_417);
                Log.e(TAG, "JSON exception on basic return Dto ["+e+"]");
                e.printStackTrace();
                lResult = false;
            }
            return lResult;
        }   

        /**
         * Static form of the same check without any UI: returns null when status is true,
         * otherwise the flash or data message, and on malformed JSON the phrase 417 text loaded
         * through mContext.
         */
        public static String checkOverallStatus(String aJson){
            String err_msg = null;
            try
            {
                JSONObject lJsonObject = new JSONObject(aJson);
                if (!(lJsonObject.getBoolean("status")))
                {
                    err_msg = (String)lJsonObject.get("flash");
                    if (err_msg == null || err_msg.length()<1) {
                        err_msg = (String)lJsonObject.get("data");
                    }
                }
            }
            catch (JSONException e)
            {
                err_msg = mContext.getResources().getString(R.string._error_phrase_417);
            }
            return err_msg;
            
        }

        /**
         * Null or empty input returns false with no message. A false status reports error 416 and
         * starts the offline session. On success the "base_api_url" value becomes the active base
         * URL that every later request in this class prefixes.
         */
        boolean parseRemoteConfiguration(String aJson){
            boolean lSuccess = false;
            if (aJson!=null && aJson.length()>=1){
                if (check_overall_status(aJson)) { 
                    try{
                        mRemoteConf = new RemoteConfig(aJson);
                        mPrefs.activeBaseUrl((String)mRemoteConf.get("base_api_url"));
                        lSuccess = true;
                    }catch (Exception e){
                           e.printStackTrace();
                    }
                } else {
                    reportError(R.string._error_phrase_416);
                    Log.e(TAG, "Could not retrieve basic configuration from server");
                    launchWithoutNetwork();
                }
            }                
            return lSuccess;
        }
        
        /**
         * Null or empty input returns false and leaves the stored token as it is. A false status
         * clears the stored token, and for the generic user also reports error 800. On success the
         * hash and user_id from "data" are stored together with the raw JSON that loadPrefs reads
         * back. Any exception clears the token and reports error 100.
         */
        public boolean parseLogin(String aJson){
            boolean lResult = false;            
            if (aJson!=null && aJson.length()>=1){
                try{
                    if (!(check_overall_status(aJson))) { 
                        Log.d(TAG, "  --> Overall JSON Status failed");
                        //This will cause login failure
                        if (mPrefs.currentUserId().equalsIgnoreCase(getString(R.string.generic_user_id))){
                            reportError(R.string._error_phrase_800);
                        }
                        mPrefs.loginToken(null);                              
                    } else {
                        JSONObject lJsonObject = new JSONObject(aJson);
                        JSONObject data = lJsonObject.getJSONObject("data");
                        mLoginToken = data.getString("hash");
                        mUserId = data.getString("user_id");
                        mPrefs.currentUserId(mUserId);
                        mPrefs.loginToken(mLoginToken);  
                        mPrefs.saveLoginJson(aJson); 
                        if (DEBUG) Log.d(TAG, "  UserId ["+mUserId+"] LoginToken ["+mLoginToken+"]");
                        if (DEBUG) Log.d(TAG, "===Parsed Successfully");
                        lResult = true;
                    }
                }catch (Exception e){
                    mPrefs.loginToken(null); 
                    //This will cause login failure
                    reportError(R.string._error_phrase_100);
                       e.printStackTrace();
                }
            }
            return lResult;
        }
        
        /**
         * The first child in the parsed vector becomes the current child. The raw JSON and the
         * vector are persisted, and askWhichChild reads the vector back. An empty or unparsable
         * vector reports error 104, except while the state is STATE_CONFIG.
         */
        boolean parseChildren(String aJson){
            boolean lResult = false;
            if (aJson!=null && aJson.length()>=1){
                if (check_overall_status(aJson)) { 
                    mChildVector = new ChildVector();
                    if (mChildVector.parse(aJson) && mChildVector.size()>0){
                        mChildId = mChildVector.get(0).childId();
                        mPrefs.currentChildId(mChildId);
                        mPrefs.saveChildrenJson(aJson);
                        mPrefs.childVector(mChildVector);
                        lResult = true;     
                    } else if (!(mPrefs.serverSessionState().equals(ServerSessionActivity.STATE_CONFIG))){
                        reportError(R.string._error_phrase_104);
                    }
                } 
            }   
            return lResult;
        }
        
        /**
         * Stores the raw feed for other screens to read; an empty reply or a false status stores
         * null, so a stale feed is never left in place.
         */
        void parseMediaFeed(String aJson){
            Log.d(TAG, "~~~~ parseMediaFeed");
            if (aJson==null || aJson.length()<1){
                mPrefs.mediaFeed(null);
            } else if (!(check_overall_status(aJson))) { 
                mPrefs.mediaFeed(null);
            } else {
                /* Persist the information from the media feed here */
                mPrefs.mediaFeed(aJson);
            }
        }
        
        /**
         * Success depends only on the reply's status flag; the rating and viewing handlers both
         * use it.
         */
        boolean parseMediaEvent(String aJson){
            boolean lResult = false;
            if(aJson!=null && aJson.length()>=1){
                if (check_overall_status(aJson)) { 
                    lResult = true;
                }
            }    
            return lResult;
        }   
        
        /**
         * Reads hash, user_id, password, xid and email from "data" and stores them. Whitespace is
         * stripped from xid and email before storing. A missing field throws JSONException, which
         * is logged and returns false, so nothing after the failing read is stored.
         */
        boolean parseAccountEvent(String aJson){
            boolean lResult = false;
            if(aJson!=null && aJson.length()>=1){
                if (check_overall_status(aJson)) { 
                    try {
                        JSONObject lJsonObject = new JSONObject(aJson);
                        JSONObject data = lJsonObject.getJSONObject("data");
                        mLoginToken = data.getString("hash");
                        mUserId = data.getString("user_id");
                        String password = data.getString("password");
                        String xid = data.getString("xid");
                        String email = data.getString("email");
                        password.replaceAll("\\s","");
                        xid = xid.replaceAll("\\s","");
                        email = email.replaceAll("\\s","");
                        if (mUserId!=null) mPrefs.currentUserId(mUserId);
                        if (mLoginToken!=null) mPrefs.loginToken(mLoginToken);
                        if (password !=null) mPrefs.password(password);
                        if (xid !=null) mPrefs.xid(xid);
                        if (email!=null) mPrefs.saveUsername(email);
                        if (DEBUG) Log.e(TAG, "Response from the server is ["+mUserId+"]");
                        lResult = true;
                    } catch (JSONException e){
                        Log.e(TAG, "JSON Exception parsing response to account creation ["+e+"]");
                        e.printStackTrace();
                    }
                }
            }    
            return lResult;
        }        

        /**
         * Builds the body for /page_views. If a put throws JSONException it is swallowed and the
         * object is returned with whatever keys were added so far.
         */
        JSONObject formPageViewsJSON(String hash, JSONArray views) {
            JSONObject json = new JSONObject();
            try{
                json.put("hash", hash);
                json.put("platformId", Integer.parseInt(this.getString(R.string._platformId)));
                json.put("views", views);
            }catch (JSONException e){

            }
            return json;
        }

        /**
         * Like parseMediaEvent, success depends only on the status flag.
         */
        boolean parsePageViews(String aJson){
            boolean lResult = false;
            if(aJson!=null && aJson.length()>=1){
                if (check_overall_status(aJson)) { 
                    lResult = true;
                }
            }    
            return lResult;
        }        

        /**
         * Calls setxID first so uniqueID is set before being sent as the guid, and sends to the
         * resource base URL because activeBaseUrl is only set by this reply. The device key is
         * matched case-insensitively against four substrings in order. Three send a fixed
         * device_key label, the fourth sends the raw key, two add the package name as appid, and
         * an unmatched key sends neither.
         */
        public void requestRemoteConfig(){
            if (DEBUG) {
                Log.e(TAG, "Device xID ["+Preferences.deviceXid(this)+"]");
            }
            setxID();
            mPrefs.serverSessionState(STATE_CONFIG);
            mRemoteConfigurationTask = new ApiRequestTask(ServerSessionActivity.this);
            mRemoteConfigurationTask.setDelegate(this);
            updateProgress(PROG_REQ_CONFIG); 
            Log.i(TAG, "Sending request for remote config");
            if (StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "kurio")){
                Log.d(TAG, "[Device is a Kurio]");
                mRemoteConfigurationTask.execute(getString(R.string._base_url)+"/sync", "GET", "platformId", getString(R.string._platformId), "guid", mPrefs.uniqueID(), "device_key", "kurio", "version", mPrefs.versionName());
            } else if (StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "tabeo") ){
               
                Log.d(TAG, "[Device is a Tabeo]");
                mRemoteConfigurationTask.execute(getString(R.string._base_url)+"/sync", "GET", "platformId", getString(R.string._platformId), "guid", mPrefs.uniqueID(), "device_key", "tabeo", "version", mPrefs.versionName()); 
            } else if (StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "kindle")) {                
                Log.d(TAG, "[Device is a Kindle]");
                mRemoteConfigurationTask.execute(getString(R.string._base_url)+"/sync", "GET", "platformId", getString(R.string._platformId), "guid", mPrefs.uniqueID(),"appid",getApplicationContext().getPackageName(),"device_key", "kindle-fire", "version", mPrefs.versionName()); 
            } else if (StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "hottcorp")) {                
                Log.d(TAG, "[Device is a Hott-Tab]");
                if (DEBUG) Log.d(TAG, "[Device key for Hott-Tab] ["+mPrefs.deviceKey()+"]");  
                mRemoteConfigurationTask.execute(getString(R.string._base_url)+"/sync", "GET", "platformId", getString(R.string._platformId), "guid", mPrefs.uniqueID(),"appid",getApplicationContext().getPackageName(),"device_key", mPrefs.deviceKey(), "version", mPrefs.versionName()); 
            } else {
                mRemoteConfigurationTask.execute(getString(R.string._base_url)+"/sync", "GET", "platformId", getString(R.string._platformId), "guid", mPrefs.uniqueID(), "version", mPrefs.versionName());
            }              
        }
              
        /**
         * An id already saved in the guid file wins. If the file is absent, or unreadable, or
         * lacks a guid, the device xid from Preferences is used and written back to the file.
         */
        private void setxID(){

            
            File fileLogin = new File(CacheFilePath.localDir()+"/zalriria/.data/login/guid");
            
            if (fileLogin.exists()) {
                String xID = getXIDString(fileLogin);
                if (xID!=null) {
                    mPrefs.uniqueID(xID);
                    return;
                }
            } 
            String xID = Preferences.deviceXid(this);
            mPrefs.uniqueID(xID);
            putXIDString();
        }
        
        /**
         * Writes {"guid": id} into the login folder under the cache path, creating the folders
         * first. Exceptions while writing are logged and not rethrown.
         */
        private void putXIDString(){
            Log.e(TAG, "[PXIDSDB]");
            new CacheFilePath(this);
            File filename = new File(CacheFilePath.localDir()+"/zalriria/.data/login/");
            
            JSONObject jObjectData = new JSONObject();
            try{
                jObjectData.put("guid",mPrefs.uniqueID());
            }catch (JSONException e1) {
                e1.printStackTrace();
                Log.e(TAG, "Unable to store JSON ["+e1.getMessage() +"]");
            }
            if (DEBUG) {
                Log.e(TAG, "[Storing xID] ["+mPrefs.uniqueID()+"]");
                Log.e(TAG, "JSON Object data [ " +jObjectData.toString()+ "]");
            }
            
            if(!(filename.exists())){
                filename.mkdirs();
            }
            File cacheFile= new File(filename, "guid");
            try {
                FileWriter fw = new FileWriter(cacheFile);
                BufferedWriter bw = new BufferedWriter(fw);
                bw.write(jObjectData.toString());
                bw.close();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error in writing xID to external storage ["+e.getMessage()+"]");
            }
            Log.e(TAG, "[Successfully stored xID]");
            
        } 
        
        
        /**
         * Joins every line with a newline and parses the result as JSON. An IOException returns
         * null, and JSON without a "guid" key also yields null because xID keeps its initial
         * value.
         */
        private String getXIDString( File log ) {
            Log.e(TAG, "[GXIDSDB]");
            String fileContent = "";
            try {
                BufferedReader br = new BufferedReader(new FileReader(log));
                String currentLine = null;
                while ((currentLine = br.readLine()) != null)
                    fileContent += currentLine+"\n";
                br.close();
            } catch (IOException e1) {
                e1.printStackTrace();
                Log.e(TAG, "Unable to read the file ["+e1.getMessage()+"]");
                return null;
            }
            if (DEBUG) Log.e(TAG, "File content [" +fileContent+"]");
            
            String xID = null;
            try {
                JSONObject jObjectFile = new JSONObject(fileContent);
                xID = jObjectFile.getString("guid");
             } catch (JSONException e) {
                 Log.e(TAG, "Unable to convert from String to JSON and retrieve guid ["+e.getMessage()+"]");
                 e.printStackTrace();
             }
    
            return xID;
            } 
              
        /**
         * Button handler; the view is passed through to requestLogin.
         */
        public void onLogin(View aView)
        {
            requestLogin(aView);
        }
        
        /**
         * The null check blocks a second login while one is pending, because responseFromLoginTask
         * is what clears mLoginTask. The edit fields are read before screenInit replaces the
         * layout with the loading screen.
         */
        public void requestLogin(View v){
            if (mLoginTask==null){            
                 String username = ((EditText)findViewById(R.id.usernameEdit)).getText().toString();
                 String password = ((EditText)findViewById(R.id.passwordEdit)).getText().toString();
                screenInit(); 
                requestLoginParms(username,password);   
            }
        } 
        
        
        /**
         * Saves the credentials before sending, so later steps and a re-login read them from
         * Preferences. The reply goes to responseFromLoginTask, and the progress bar moves to 40
         * percent.
         */
        public void requestLoginParms(String username, String password){
            mPrefs.saveUsername(username);
            mPrefs.password(password);
            if (DEBUG) Log.d(TAG, "Trying to log in ["+username+"] [****]["+mPrefs.activeBaseUrl()+"]["+mPrefs.swActiveBaseUrl()+"]");
            mLoginTask = new ApiRequestTask(this);
            mLoginTask.setDelegate(this);
            if (DEBUG)Log.d(TAG, "Using activeBaseUrl ["+mPrefs.activeBaseUrl()+"]");
                       
            if (DEBUG)Log.d(TAG, "Package Name [" + getApplicationContext().getPackageName() +"]");
            
            if (DEBUG)Log.d(TAG, "GUID  [" + mPrefs.uniqueID() +"]");
            
            
            if (ENABLE){
                Log.d(TAG, "[Logging in as HL account]");
                // A null or empty stored username sends only the guid, app id and platform, so the
                // server identifies the device rather than a user.
                if (mPrefs.getUsername() == null ||mPrefs.getUsername().isEmpty()) {
                    Log.d(TAG, "[Logging in as HL skip account]");
                mLoginTask.execute(mPrefs.activeBaseUrl()+"/login", 
                                    "POST", "guid",mPrefs.uniqueID(),
                                        "appid",getApplicationContext().getPackageName(),
                                        "platformId", getString(R.string._platformId));
                } else {
                    Log.d(TAG, "[Logging in as HL user login account]");
                mLoginTask.execute(mPrefs.activeBaseUrl()+"/login", 
                                    "POST", "login",username, "password", password,
                                        "platformId", getString(R.string._platformId), "guid",mPrefs.uniqueID(), "appid",getApplicationContext().getPackageName() );
                }
            } else {
             
                Log.d(TAG, "Logging in");
                mLoginTask.execute(mPrefs.activeBaseUrl()+"/login", 
                        "POST", "login",username, "password", password,
                        "platformId",
                        "guid",mPrefs.uniqueID(), "appid",getApplicationContext().getPackageName(),
                            getString(R.string._platformId));      
            }
            updateProgress(PROG_REQ_LOGIN);
            
        }
        
        /**
         * Sends the stored token and current user id, which parseLogin has just saved; the reply
         * goes to responseFromChildTask.
         */
        public void requestChildren(){
            mPrefs.serverSessionState(STATE_CHILDREN);
            mChildrenTask = new ApiRequestTask(ServerSessionActivity.this);
            mChildrenTask.setDelegate(this);            
            if (ENABLE){
                if (DEBUG) Log.d(TAG, "Requesting children ["+mPrefs.activeBaseUrl()+"] hash ["+mPrefs.loginToken()+"] userId ["+mPrefs.getUsername()+"]");
                if (DEBUG) Log.d(TAG, "UserID ["+mPrefs.currentUserId()+"]");   
            }
            mChildrenTask.execute(mPrefs.activeBaseUrl()+"/get_children", "GET", "hash", mPrefs.loginToken(), "user_id",mPrefs.currentUserId());
            updateProgress(PROG_REQ_CHILDREN);
            
        }

        /**
         * Sends the current child, the feed id, the screen size and a memory figure. The memory
         * figure is 75 percent of the free bytes on the data partition. For example, 4096-byte
         * blocks times 100000 free blocks give 409600000, times 0.75 gives 307200000. The int cast
         * caps anything above Integer.MAX_VALUE at that value.
         */
        private void requestMediaFeed(int which) {
            mPrefs.serverSessionState(STATE_MEDIA_FEED);                           
            mMediaFeedTask = new ApiRequestTask(ServerSessionActivity.this);
            mMediaFeedTask.setDelegate(this);

            long blockSize = 0, availableBlocks = 0;
            // When the stored token equals this literal, the storage query is skipped and memory
            // is sent as 0.
            if(!mPrefs.loginToken().equals("test-hash")) {
            
                File path = Environment.getDataDirectory();
                StatFs stat = new StatFs(path.getPath());
                blockSize = stat.getBlockSize();
                availableBlocks = stat.getAvailableBlocks();
            }
            
            
            // Testing abort: marks the command complete, empties the intent so no resume repeats
            // it, records STATE_ABORTED and finishes without sending.
            if (mStopBeforeMediaFeed!=null && mStopBeforeMediaFeed.equalsIgnoreCase(Boolean.TRUE.toString())){
                Log.i(TAG, "~~~~~~   Server session aborting prior to requesting media feed -- for testing purposes only");
                mCommandComplete = true;
                Log.i(TAG, "~~~~~~   Clearing the extras bundle in the intent");
                getIntent().replaceExtras((Bundle)null);
                getIntent().setAction("");
                mPrefs.serverSessionState(STATE_ABORTED);
                finish();
            } else if (belowSDKVer11){
                mMediaFeedTask.execute(
                        mPrefs.activeBaseUrl()+"/media_feed", 
                        "GET", 
                        "hash", mPrefs.loginToken(), 
                        "childId", mPrefs.currentChildId(), "feedId", which,
                        "memory",new Integer((int)(blockSize*availableBlocks*0.75)),
                        "height",screenSize.y, 
                        "width", screenSize.x); 
            } else {
                mMediaFeedTask.execute(mPrefs.activeBaseUrl()+"/media_feed", "GET", 
                        "hash", mPrefs.loginToken(), 
                        "childId", mPrefs.currentChildId(), "feedId", which,
                        "memory",new Integer((int)(blockSize*availableBlocks*0.75)),
                        "height",dm.heightPixels, 
                        "width", dm.widthPixels);
            }       
            updateProgress(PROG_REQ_MEDIAFEED);
        }
        
        /**
         * Storing "none" makes later resumes and sessions take the offline branches, and this
         * session continues with generic ids.
         */
        private void cannotConnectToServer(){
            Toast.makeText(this, getString(R.string._error_phrase_415), Toast.LENGTH_LONG).show();
            Log.e(TAG, "Cannot connect to server");
            mPrefs.networkSpeed("none");
            launchWithoutNetwork();
        }
        
        /**
         * Routes a reply by comparing the task with each stored field in turn; a task that matches
         * none of them, for example one whose field was replaced by a newer request, is ignored.
         */
        @Override
        public void onApiRequestResult(ApiRequestTask aTask, String aJson) {

            if (DEBUG) Log.d(TAG, "Received a response from server [" +aJson+"]");          
            if (aTask.equals(mLoginTask))
            {
                responseFromLoginTask(aJson);
            }
            else if (aTask.equals(mChildrenTask))
            {
                responseFromChildTask(aJson);
            }   
            else if (aTask.equals(mRemoteConfigurationTask))
            {
                responseFromRemoteConfigTask(aJson);
            }              
            else if (aTask.equals(mMediaFeedTask))
            {
                responseFromMediaFeedTask(aJson);
            }  
            else if (aTask.equals(mRatingTask))
            {
                responseFromRatingTask(aJson);
            }
            else if (aTask.equals(mViewedTask))
            {
                responseFromViewingTask(aJson);
            }
            else if (aTask.equals(mSyncAccountTask))
            {
                responseFromSyncAccountTask(aJson);
            }
            else if (aTask.equals(mCreateAccountTask))
            {
                responseFromCreateAccountTask(aJson);
            }
            else if (aTask.equals(mClearTestAccountsTask))
            {
                responseFromClearTestAccountsTask(aJson);
            }            
            else if (aTask.equals(mDeleteTestAccountTask))
            {
                responseFromDeleteTestAccountTask(aJson);
            }
            else if (aTask.equals(mAdminLoginTask))
            {
                responseFromAdminLoginTask(aJson);
            }                        
            else if (aTask.equals(mPageViewsTask))
            {
                responseFromPageViewsTask(aJson);
            }                        
            
        }
        
        /**
         * Every failure marks the command complete. A rating failure returns RESULT_CANCELED, and
         * a remote config failure falls back to the offline session. Any other task clears the
         * token and all preferences, records STATE_LOGIN_ERROR, finishes and shows the message.
         */
        @Override
        public void onApiErrorResult(ApiRequestTask aTask, String msg){
            mCommandComplete = true;
            if (aTask.equals(mRatingTask))
            {
                mRatingTask = null;
                ratedPhotoFailed(msg);
            } else if (aTask.equals(mRemoteConfigurationTask)){
                Log.e(TAG, "Cannot connect to server");  
                cannotConnectToServer();
            } else {
            
                mPrefs.serverSessionState(STATE_LOGIN_ERROR);
                mLoginToken = null;
                mPrefs.loginToken(mLoginToken);     
                clearPrefs(); 
                finish();
                reportError(msg);
            }
        }

        /**
         * The OK button returns RESULT_CODE_CANNOT_CONNECT with an empty intent and closes the
         * activity; the dialog cannot be dismissed any other way.
         */
        @Override
        protected Dialog onCreateDialog(int id)
        {
            Dialog lResult = null;
            switch (id)
            {
            case ALERT_DIALOG_ID:   
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string._error_phrase_500))
                       .setCancelable(false)
                       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                                ServerSessionActivity.this.setResult(WorkerActivityLauncher.RESULT_CODE_CANNOT_CONNECT,new Intent());  
                                ServerSessionActivity.this.finish();
                           }
                       });
                lResult = builder.create();
                break;              
            default:
                break;
            }
            return lResult;
        }   

        /**
         * Reads the children saved by parseChildren. None reports error 501 and finishes. One
         * child goes straight to the media feed. Two or more open the chooser dialog, whose answer
         * comes back through onChildSelected or onChildChooserCanceled.
         */
        public void askWhichChild(){
            ChildVector children=null;
            if (mWelcomeScreen!=null){
                mWelcomeScreen.setBackgroundToRainbow(); 
            }
            try {
                children = mPrefs.childVector();
            } catch (JSONException e) {
                Log.e(TAG, "Could not parse the child Vector ["+e.getMessage()+"]");
                reportError(R.string._error_phrase_412);
                e.printStackTrace();
                finish();
                return;
            }
            if (children.size()<1){
                Toast.makeText(this, "Malformed Child Vector, no children!", Toast.LENGTH_SHORT).show();
                reportError(R.string._error_phrase_501);
                finish();
            } else if (children.size()<2){
                mChildId= children.get(0).childId();
                mPrefs.currentChildId(mChildId);
                mPrefs.playgroundState("stateMediaFeed");
                requestMediaFeed(0);
            } else {                
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // Removing an earlier fragment tagged "dialog" keeps only one chooser showing.
                Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null)
                {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                // Create and show the dialog.
                newFragment = ChildChooserDialogFragment.newInstance();
                newFragment.setContext(this);
                newFragment.setDelegate(this);
                newFragment.setChildVector(children);
                newFragment.show(ft, "dialog");
            }
        }

        /**
         * Stores the chosen child and its age, as a string, before the feed request reads the
         * current child id.
         */
        @Override
        public void onChildSelected(Child child) {
            mChildAge=Integer.toString(child.age());
            mChildId=child.childId();
            mPrefs.currentChildId(mChildId);
            mPrefs.currentChildAge(mChildAge);
            requestMediaFeed(0);
        }  
        
        /**
         * Sets the expected total to 100 so the percent acts as a byte count. For example,
         * PROG_REC_CHILDREN 14 gives 14*100/20 = 70. With no loading screen it only logs.
         */
        public void updateProgress(int aStep) {
            int percent=0;
            if (mWelcomeScreen!=null){
                percent = (int)(((double)aStep*100)/(double)PROG_TOTAL);     
                mWelcomeScreen.setTotalBytesExpected(100); 
                mWelcomeScreen.updateProgress(percent);
            } else {
                Log.e(TAG, "mProgBar is null");
            }
        }
        
        public void reportError(int aResId) {
            reportError(getString(aResId));                              
        }   
        
        /**
         * Records the text in mLastErrorMessage, which onResume may keep for the login screen,
         * then shows a long toast. Failures while showing are caught and logged.
         */
        public void reportError(String aMsg){
            mLastErrorMessage = aMsg;
            
            Log.e(TAG, "Showing Progress Dialog Error String [" +aMsg+"]");
            try {
                Log.e(TAG, "Showing Progress Dialog (Error) ["+aMsg+"]");
                Toast.makeText(this, aMsg, Toast.LENGTH_LONG).show();
            } catch (WindowManager.BadTokenException e){    
                Log.e(TAG, " Window Not Ready Yet. Reporting progress [" +e+"]");
                Toast.makeText(this, aMsg, Toast.LENGTH_SHORT);
            } catch (Exception e){
                Log.e(TAG, "Error reporting error ["+e+"]");
                e.printStackTrace();
            }            
        }


        /* [Fragments] --------- START ------------ */
        public void ratedPhotoSuccessfully(){
            /* let the next activity 'know' that the photo was rated */
            Intent data = new Intent();
            // Only sets the result; the caller receives it when this activity finishes.
            data.putExtra("action","rate");
            setResult(Activity.RESULT_OK,data);     
        }
        
        /**
         * Any rating or viewing failure leaves the caller with RESULT_CANCELED and no data.
         */
        public void ratedPhotoFailed(String msg){
            setResult(Activity.RESULT_CANCELED);    
        }   
        
        public void viewedPhotoSuccessfully(){
            /* let the next activity 'know' that the photo was viewed */
            Intent data = new Intent();
            // The caller can tell a viewing result from a rating by this "action" value.
            data.putExtra("action","veiw");
            setResult(Activity.RESULT_OK,data);       
        }
        
        public void viewedPhotoFailed(String msg){
            setResult(Activity.RESULT_CANCELED);    
        }  
        /**
         * Success and failure both return to idle and finish; neither sets a result code.
         */
        public void accountSyncSuccessful(){
            Log.e(TAG, "Sync Successful");
            mPrefs.serverSessionState(STATE_IDLE);
            finish();
        }
        
        public void accountSyncFailed(String msg){
            Log.e(TAG, "Sync Failed ["+msg+"]");
            mPrefs.serverSessionState(STATE_IDLE);
            finish();
        }        

        
        
        /* [Task Responses] ----------------------- START -------------------------- */
        /* Login                         [Public] */
        public void responseFromLoginTask(String aJson){
            // On a parsed login the state becomes logged in. When auto-started, the generic user
            // gets the generic child and age and goes straight to the feed, and any other user
            // fetches children. On failure, credentials are wiped. Unless re-login is suppressed
            // the state becomes re-logging in, and an auto-started session relaunches the login
            // screen and finishes. Suppressed failures return to idle.
            if (DEBUG) { 
                Log.d(TAG, "  === Response to Login Task  AutoStart ["+mAutoStart+"]");
            }
            
            updateProgress(PROG_REC_LOGIN);      
            // Clearing it here reopens requestLogin for another attempt.
            mLoginTask=null;
            if (parseLogin(aJson)){
                Log.d(TAG, "    == Parsed the login");
                mPrefs.serverSessionState(STATE_LOGGED_IN);
                if (mAutoStart!=null && mAutoStart.equalsIgnoreCase(Boolean.TRUE.toString())){
                    Log.d(TAG, "    == AutoStart");
                    Log.d(TAG, "---------Requesting Feed---------");    
                    if (mPrefs.currentUserId().equalsIgnoreCase(getString(R.string.generic_user_id))){
                        Log.i(TAG, "    == Generic Child");
                        mPrefs.currentChildId(getString(R.string.generic_child_id));
                        mPrefs.currentChildAge(getString(R.string.generic_child_age));
                        requestMediaFeed(0);
                    } else {
                        Log.i(TAG, "    == Parsed the login");
                        requestChildren();
                    }
                } 
            } else {
                if (!(mSuppressReLogin)){
                    // This state makes onResume keep mLastErrorMessage for the relaunched login
                    // screen.
                    mPrefs.serverSessionState(STATE_RE_LOGGING_IN);
                    if (mAutoStart!=null && mAutoStart.equalsIgnoreCase(Boolean.TRUE.toString())){
                        //This will clear the username and password, then launch the login page
                        mPrefs.saveUsername(null);
                        mPrefs.password(null);
                        LoginActivity.update();
                        WorkerActivityLauncher wal = new WorkerActivityLauncher(ServerSessionActivity.this);
                        /* relaunch the login activity */
                        wal.resumeWorkerActivity(WorkerActivityLauncher.APP_STATE_RESTART_LOGIN); 
                        Log.v(TAG, "Restarting LOGIN");
                        finish();
                    } else {
                            Log.i(TAG, "   == Ignoring Parse login failure");
                            mPrefs.saveUsername(null);
                            mPrefs.password(null);
                            LoginActivity.update();
                    }
                } else {
                    mPrefs.saveUsername(null);
                    mPrefs.password(null);
                    LoginActivity.update();
                    mPrefs.serverSessionState(STATE_IDLE);
                }
            }          
        }
        
        /**
         * Part of the delete-all chain; only a parsed admin login sends the clear request,
         * otherwise the state returns to idle.
         */
        public void responseFromAdminLoginTask(String aJson) {
            mAdminLoginTask=null;
            if (parseLogin(aJson)){
                Log.i(TAG, "    == Parsed the login, completing account deletion");
                completeAllTestAccountsDeletion();
            } else {
                Log.i(TAG, "    == Parse login failed");
                mPrefs.serverSessionState(STATE_IDLE);
            }
        }
        
        
        /**
         * Ends the delete-all command: whatever the status, the state returns to idle and the
         * command is marked complete; this handler does not finish the activity.
         */
        public void responseFromClearTestAccountsTask(String aJson) {
            mClearTestAccountsTask = null;
            if (DEBUG) Log.w(TAG, "Response from clear users task ["+aJson+"]");
            if (check_overall_status(aJson)){
                Log.d(TAG, "All test Accounts deleted");
            } else {
                Log.e(TAG, "Failed to delete all test accounts");
            }
            mPrefs.serverSessionState(STATE_IDLE);
            mCommandComplete = true;
        }
        
        /**
         * The outcome is only logged; the activity finishes with no result set.
         */
        public void responseFromDeleteTestAccountTask(String aJson) {
            mDeleteTestAccountTask = null;
            if (DEBUG) Log.w(TAG, "Response from delete test account task ["+aJson+"]");
            if (check_overall_status(aJson)){
                if (DEBUG) Log.d(TAG, "Account deleted ["+mAccountToDelete+"]");
            } else {
                if (DEBUG) Log.e(TAG, "Failed to delete account ["+mAccountToDelete+"]");
            }
            mAccountToDelete = null;
            mPrefs.serverSessionState(STATE_IDLE);
            mCommandComplete = true;
            finish();
        }        
        /**
         * RESULT_OK is set only when the status is true; otherwise the caller gets the default
         * RESULT_CANCELED when the activity finishes.
         */
        public void responseFromCreateAccountTask(String aJson) {
            mCreateAccountTask = null;
            if (DEBUG) Log.w(TAG, "Response from create account task ["+aJson+"]");
            if (check_overall_status(aJson)){
                Log.v(TAG, "Proceed to Step 2 . . . ");
                // The new account's answer carries its hash and user id: it is logged in
                parseLogin(aJson);
                setResult(Activity.RESULT_OK);
                if (DEBUG) Log.d(TAG, "Account created ["+mPrefs.getUsername()+"]");
            } else {
                Log.e(TAG, "Failed to create account ["+mPrefs.getUsername()+"]");
            }
            mPrefs.serverSessionState(STATE_IDLE);
            finish();
        }         
        /* Children                       [Public] */
        public void responseFromChildTask(String aJson){
            // On success, askWhichChild runs only if autoStart or gotoChildChooser is "true",
            // since && binds tighter than || here. On failure, error 414 is shown and the generic
            // child's feed is requested, so the session still reaches a playground.
            updateProgress(PROG_REC_CHILDREN);
            mChildrenTask=null;
            if (parseChildren(aJson)){
                if (mAutoStart!=null && mAutoStart.equalsIgnoreCase(Boolean.TRUE.toString())
                         ||  mGotoChildChooser!=null && mGotoChildChooser.equalsIgnoreCase(Boolean.TRUE.toString()) ){
                        askWhichChild();
                }
            } else {
                reportError(R.string._error_phrase_414);
                mChildId = getString(R.string.generic_child_id);
                mPrefs.currentChildId(mChildId);
                requestMediaFeed(0);
            }
        }   
        /* Remote Configuration                       [Public] */
        public void responseFromRemoteConfigTask(String aJson){
            // Logs in with the stored credentials only after the active base URL has been set. A
            // null reply or a failed parse takes the offline fallback.
            updateProgress(PROG_REC_CONFIG);      
            mRemoteConfigurationTask=null;
            if ( (aJson!=null) && (parseRemoteConfiguration(aJson)) ){
                requestLoginParms(mPrefs.getUsername(), mPrefs.plainTextPassword());
            } else {
                cannotConnectToServer();
            }    
        }  
        /* MediaFeed                       [Public] */
        public void responseFromMediaFeedTask(String aJson){
            // For a photo bucket fetch it finishes with PhotoBucket.RESULT_SUCCESS even if the
            // feed stored was null. Otherwise it ends the session through loggedInSuccessfully.
            updateProgress(PROG_REC_MEDIAFEED);    
            mMediaFeedTask=null;
            mPrefs.appIsRunning(true);      
            parseMediaFeed(aJson);
            if (mStopAfterPhotoFeed){
                setResult(PhotoBucket.RESULT_SUCCESS);
                finish();
            } else {
                loggedInSuccessfully();
            }
        }         
        /* Rating Task                       [Public] */
        public void responseFromRatingTask(String aJson){
            // On failure it sets RESULT_CANCELED through the viewing failure helper.
            mRatingTask=null;
            if (parseMediaEvent(aJson)){
                
                ratedPhotoSuccessfully();
            } else {
                viewedPhotoFailed(getString(R.string._error_phrase_700));
            }           
        }
        /* Sync Account Task                       [Public] */
        public void responseFromSyncAccountTask(String aJson){
            // The sync helpers already finish the activity; the idle state and complete flag set
            // afterwards still take effect.
            Log.d(TAG, "  === Response to Sync Account Task");                        
            mSyncAccountTask = null;
            if (parseAccountEvent(aJson)){
                accountSyncSuccessful();  
            } else {
                accountSyncFailed(getString(R.string._error_phrase_710));
            }
            mPrefs.serverSessionState(STATE_IDLE);
            mCommandComplete = true;
        }              
        
        /* Viewing Task                       [Public] */
        public void responseFromViewingTask(String aJson){
            // Like the rating reply but returns the "veiw" action on success.
            mViewedTask=null;
            if (parseMediaEvent(aJson)){
                viewedPhotoSuccessfully();
            } else {
                viewedPhotoFailed(getString(R.string._error_phrase_700));
            }                   
        } 
        
        
        /**
         * Sends only when no batch is pending (stored last id ≤ 0). The newest view id is saved
         * before sending, so a success deletes exactly the views that were sent. No stored views
         * returns RESULT_CANCELED and finishes. A positive stored id sends nothing.
         */
        public void sendPageViews() {
            //Here is where you perform the action to send page views to the server.
            int lastId = mPrefs.lastViewId();
            PageViewHandler pvh = null;
            
            if(lastId<=0) {
                pvh = new PageViewHandler(this);
                if (pvh.count()<1) {
                    pvh.close();
                    setResult(Activity.RESULT_CANCELED);                
                    finish();
                } else {
                    lastId = pvh.lastViewId();
                    mPrefs.lastViewId(lastId);
                    JSONArray views = pvh.jsonThroughViewId(lastId);
                    pvh.close();
                    String hash = mPrefs.loginToken();
                    JSONObject json = formPageViewsJSON(hash, views);
                    mPrefs.serverSessionState(STATE_SEND_PAGE_VIEWS);
                    mPageViewsTask = new ApiRequestTask(ServerSessionActivity.this);
                    mPageViewsTask.setDelegate(this);
                    if (DEBUG) Log.v(TAG, "Sending Page Views ["+json+"]");
                    
                    mPageViewsTask.execute(mPrefs.activeBaseUrl()+"/page_views", "POST", "JSON", json);
                }
            }            
        } 

        /**
         * Reply handler for /page_views; the status flag alone decides between deleting the sent
         * views and keeping them.
         */
        public void responseFromPageViewsTask(String aJson){
            mPageViewsTask=null;
            if (parsePageViews(aJson)){
                sentPageViewsSuccessfully();
            } else {
                sendingPageViewsFailed("");
            }                        
        } 
        
        /**
         * Deletes the views through the saved id, then resets it to 0 so the next send can start.
         */
        public void sentPageViewsSuccessfully() {
            //Delete the pageviews stored through the lastviewId for this user
            //clear the last id
            //finish()
            int lastId = mPrefs.lastViewId();
            PageViewHandler pvh = new PageViewHandler(this);
            pvh.deleteThroughViewId(lastId);
            pvh.close();
            Intent data = new Intent();
            data.putExtra("action","pageViews");
            mPrefs.lastViewId(0);
            setResult(Activity.RESULT_OK,data);   
            finish();
        }
        
        /**
         * Resets the saved id without deleting anything, so the same views are sent again next
         * time.
         */
        public void sendingPageViewsFailed(String msg) {
            mPrefs.lastViewId(0);
            setResult(Activity.RESULT_CANCELED);          
            finish();
        }
        
        
        /* [Task Responses] ----------------------- END -------------------------- */

        /* [Fragments] --------- END ------------ */
        
        private void initScreenSize()
        {   
            // Below SDK 11 the width and height come from the display into screenSize; from 11 on
            // the full metrics go into dm. requestMediaFeed reads only the one that was filled.
            dm = new DisplayMetrics();
            Display display = getWindowManager().getDefaultDisplay();           
            screenSize = new Point();
            if(SDKConfig.sdkVersion()<11) 
            {
                screenSize.x = display.getWidth();
                screenSize.y = display.getHeight();
                belowSDKVer11 = true;
            }
            else
            {
                display.getMetrics(dm);
                belowSDKVer11 = false;
            }
        }
        
        /**
         * Back only leaves once a current child id is stored, reporting RESULT_OK to the parent
         * activity when there is one; otherwise the press is ignored.
         */
        @Override
        public void onBackPressed() {
            if ((mPrefs.currentChildId()!=null)&&(mPrefs.currentChildId().length()>=1)) {
                if (getParent() == null) {
                    setResult(Activity.RESULT_OK);
                } else {
                    getParent().setResult(Activity.RESULT_OK);
                }
                finish();
            }
        }

        /**
         * Cancelling the chooser falls back to the first stored child, as askWhichChild does for a
         * single child. A parse error finishes instead.
         */
        @Override
        public void onChildChooserCanceled() {
            ChildVector children =null;
            try {
                children = mPrefs.childVector();
            } catch (JSONException e) {
                Log.e(TAG, "Could not parse the child Vector ["+e.getMessage()+"]");
                finish();
                return;
            }
            Log.e(TAG, "  Chooser Canceled, proceeding ["+children.get(0).childId()+"]  ["+children.get(0).name()+"]");
            mChildId= children.get(0).childId();
            mPrefs.currentChildId(mChildId);
            mPrefs.playgroundState("stateMediaFeed");
            requestMediaFeed(0);            
        }
        
        /**
         * Reads the static flag, so it reflects the latest command in any instance, not only this
         * one.
         */
        public boolean isCommandComplete(){
            return mCommandComplete;
        }
        

}
