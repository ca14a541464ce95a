/*
 * Runs the login/splash screen and decides which state the Worker activity resumes in: login,
 * generic login, registration or the options menu. onCreate prepares the preferences, the device
 * key and the LoginScreen. onResume either builds the form through screenInit or, depending on
 * ENABLE and the stored state, logs in without user input. The button handlers copy the form into
 * the shared Preferences, may mirror the credentials as JSON into a cred file under
 * CacheFilePath.localDir(), show the spinner and hand off through WorkerActivityLauncher. The
 * static mPrefs and mContext are set in onCreate so that the static update can rewrite the cred
 * file.
 */
package com.zalriria.android.princesses.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalriria.android.cache.CacheFilePath;
import com.zalriria.android.initialization.WorkerActivityLauncher;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.android.princesses.R;
import com.zalriria.android.princesses.playground.PlaygroundIdentityWrangler;
import com.zalriria.android.screens.LoginScreen;
import com.zalriria.common.misc.ScreenDimensions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.lang.ClassUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Activity manages the Login screen (which is also the Splash screen).
 */

public class LoginActivity extends FragmentActivity {
    private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(this.getClass());
    /**
     * Static so that update() can reach it without an instance. It is reassigned on every
     * onCreate, so it holds the preferences created by the latest instance.
     */
    public static Preferences mPrefs = null;
    /**
     * Set in onCreate. update() builds its CacheFilePath from it, so update must not run before an
     * instance has been created.
     */
    private static Context mContext = null;
    private String nameOfActivityForResult = null;
    private LoginScreen mLoginScreen = null;
    /**
     * Guards screenInit so the layout and listeners are set up once per instance, even though
     * onResume can call it on every return to the screen.
     */
    private boolean mInitialized = false;
    public static boolean DEBUG = false;
    /**
     * Switches the handlers between two flows. When true, the settings and register buttons are
     * hidden, skipping clears the credentials, and onResume goes through the entry-point check and
     * the cred file. When false, skipping stores the generic user and onResume asks the identity
     * wrangler for a stored identity.
     */
    public static boolean ENABLE = true;
    /**
     * Created in onCreate, where it also sets the device key. In the non-ENABLE flow, onResume
     * asks it for the stored identity, username and password.
     */
    private PlaygroundIdentityWrangler mIdenWrangler;

    /** Initialize and display the login screen */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        mPrefs = new Preferences( this );
        mContext = this;
        // Retrieve the Key associated with this device.  Generate one if necessary.
        mIdenWrangler = new PlaygroundIdentityWrangler( this, mPrefs );
        mIdenWrangler.setDeviceKey();
        // Check screen size
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated page_size layout is used only to read its tag, which is logged as the
        // screen size. It is never attached to the window.
        RelativeLayout sizer = (RelativeLayout)inflater.inflate( R.layout.page_size, null );        
        Log.v(TAG, "Screen Size is [" + sizer.getTag().toString() + "]");
        new ScreenDimensions(this); 
        Log.v(TAG, "Screen Dimensions are [" + ScreenDimensions.mScreenWidth + "] x [" + ScreenDimensions.mScreenHeight + "]");
        // Set the screen layout to display while the Worker does initialization and churns behind the scenes
        mLoginScreen = new LoginScreen( this );
        // Mark the server session as being at the splash screen
        mPrefs.serverSessionState( "stateSplash" );
    }

    /** Display the Login screen and initialize the Widget on it */
    public void screenInit() { 
        // The content view is set before the fields are preloaded and the buttons looked up,
        // because findViewById only finds views of the current layout.
        if( !mInitialized ) {
            setContentView( mLoginScreen.getLayout() );
            preloadUserData();
            
            Button settingsButton = (Button) this.findViewById( R.id.loginSettingsButton );
            Button skipButton = (Button) this.findViewById( R.id.loginSkipButton );
            Button registerButton = (Button) this.findViewById( R.id.newAccButton );
            Button loginButton = (Button) this.findViewById( R.id.loginButton );
            // Hiding changes only the visibility. The listeners below are still attached to these
            // buttons.
            if (ENABLE) {
                if (settingsButton != null) {
                    settingsButton.setVisibility(View.INVISIBLE);
                }
                if (registerButton != null) {
                    registerButton.setVisibility(View.INVISIBLE);
                }
            }
            
            settingsButton.setOnClickListener( new View.OnClickListener() {
                public void onClick( View v ) { onSettings(v); }
            } );
            
            skipButton.setOnClickListener( new View.OnClickListener() {
                public void onClick( View v ) { onSkip(v); }
            } );
            
            registerButton.setOnClickListener( new View.OnClickListener() {
                public void onClick( View v ) { onRegister(v); }
            } );
            
            loginButton.setOnClickListener( new View.OnClickListener() {
                public void onClick( View v ) { onLogin(v); }
            } );
            
                   
            // Can hide the register button again, as GONE, when a non-generic username is already
            // stored.
            existingAccount();
            mInitialized = true;
            Log.v(TAG, "Initializing Complete");
        }
    }
    
    
    /** Start the app logged in with the given credentials. */
    public void onHardCodedId ( String uid, String pw ) {
        // The given credentials are stored in Preferences before the Worker is resumed in
        // APP_STATE_LOGIN_GENERIC.
        WorkerActivityLauncher activityLauncher = new WorkerActivityLauncher( this );
        mLoginScreen.showSpinner();
        mPrefs.saveUsername(uid);
        mPrefs.password(pw);
        if (DEBUG) { Log.d(TAG, "Starting app with Username [" + uid + "] Password [****]"); }
        activityLauncher.resumeWorkerActivity( WorkerActivityLauncher.APP_STATE_LOGIN_GENERIC );
    }

    
    /** User clicked the Skip button; should kick off headless mode. */
    public void onSkip( View v ) {
        WorkerActivityLauncher activityLauncher = new WorkerActivityLauncher( this );
        Log.d(TAG, "Skipping the login");
        mLoginScreen.showSpinner();

        // In the ENABLE flow the stored credentials are cleared, and update() writes a cred file
        // with an empty username and password, so a later read of that file also yields empty
        // credentials. Otherwise the generic user's name and password from resources are stored.
        // Both paths resume in the generic login state.
        if (ENABLE) {
            Log.d(TAG, "HL skip");
            mPrefs.saveUsername(null);
            mPrefs.password(null);
            update();
        } else {
            mPrefs.saveUsername( getString( R.string.generic_user_email ) );
            mPrefs.password( getString( R.string.generic_user_pw ) );
        }
        activityLauncher.resumeWorkerActivity( WorkerActivityLauncher.APP_STATE_LOGIN_GENERIC );
    }

    /** User clicked on New Account */
    public void onRegister( View v ) {
        WorkerActivityLauncher activityLauncher = new WorkerActivityLauncher( this );
        Log.d(TAG, "Going to Register");
        // The form is saved first so that a filled-in name and password carry over. The save
        // result is ignored, so registration opens even with blank fields.
        saveUserData();
        activityLauncher.resumeWorkerActivity( WorkerActivityLauncher.APP_STATE_REGISTRATION );
    }

    /** User clicked the Setting button; should display the Settings screen. */
    public void onSettings( View v ) {
        WorkerActivityLauncher activityLauncher = new WorkerActivityLauncher( this );
        // Same save-then-resume pattern as onRegister, but the spinner is shown and the options
        // menu is the target state.
        mLoginScreen.showSpinner();
        Log.d(TAG, "Going to Settings");   
        saveUserData();
        activityLauncher.resumeWorkerActivity( WorkerActivityLauncher.APP_STATE_OPTIONS_MENU );
    }

    
    /** User clicked on Login button */
    public void onLogin( View v ) {
        
        // With ENABLE, the form is validated and saved first, update() then mirrors the
        // Preferences credentials into the cred file, and only then are the spinner shown and
        // login started. A blank name or password shows error toast 106 instead. If the name
        // equals the generic user email, saveUserData stores nothing but returns true, so update
        // writes whatever Preferences already held. Without ENABLE, the spinner is shown before
        // validation, even when the toast follows.
        if (ENABLE) {
            if ( saveUserData() ) {
                update();
                WorkerActivityLauncher activityLauncher = new WorkerActivityLauncher( this );
                Log.d(TAG, "Starting Login");
                mLoginScreen.showSpinner();
                activityLauncher.resumeWorkerActivity( WorkerActivityLauncher.APP_STATE_LOGIN );
            } else {
                Toast.makeText( this, R.string._error_phrase_106, Toast.LENGTH_LONG ).show();
            }            
        } else  {  
            WorkerActivityLauncher activityLauncher = new WorkerActivityLauncher( this );
            Log.d(TAG, "Starting Login");
            mLoginScreen.showSpinner();
            if ( saveUserData() ) {
                activityLauncher.resumeWorkerActivity( WorkerActivityLauncher.APP_STATE_LOGIN );
            } else {
                Toast.makeText( this, R.string._error_phrase_106, Toast.LENGTH_LONG ).show();
            }
        }       
    }
    

    
    /** Go to account editing */
    public void onEditAccount( View v ) {
        // Resumes the same registration state as onRegister after saving the form.
        WorkerActivityLauncher activityLauncher = new WorkerActivityLauncher( this );
        Log.d(TAG, "Starting EditAccount");
        saveUserData();
        activityLauncher.resumeWorkerActivity( WorkerActivityLauncher.APP_STATE_REGISTRATION );
    }
    
    /** Whenever the user enters the view itself */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "== onResume");
        // The spinner that any handler shows is hidden again whenever the screen returns.
        mLoginScreen.hideSpinner();
        mLoginScreen.setFocus();
        if (ENABLE) {
            Log.d(TAG, "======Its a HL login screenInit()=======");
            Log.e(TAG, "[CEP]");
            // getEnteypoint chooses the path: true builds the login form, while false goes through
            // the cred file and logs in without showing the form.
            if (mPrefs.getEnteypoint()) {
                Log.e(TAG, "[EP is PA]");
                screenInit();
            } else {
                Log.e(TAG, "[EP is LA]");
                checkAppLoginStatus();
            }
        } else {
            // See if the identity has already been set
            if (mIdenWrangler.getPlaygroundIdentity()) { 
                // Reached only when the wrangler reports a stored identity. The gallery flag is
                // reset on every such automatic re-entry.
                mPrefs.hasGallery(false);
                // Each time the screen appears on Android, increment the child use counter
                String cid = mPrefs.currentChildId();
                mPrefs.incrementChildUseCounter(cid);
                // The use-counter logic applies only when versionCodeHelper returns 350. Any other
                // value goes straight to an automatic login with the wrangler's stored
                // credentials.
                if (mIdenWrangler.versionCodeHelper() == 350) {
                    Log.d(TAG, "ChildRegCount [" + mPrefs.childRegCnt() + "]");
                    // When childRegCnt is "1", the fixed registered-user credentials from
                    // resources are used instead of the child's own.
                    if (!"1".equals(mPrefs.childRegCnt())) {
                        Log.d(TAG, "ChildUseCounter [" + mPrefs.getChildUseCounter(cid) + "]");
                        // Every seventh appearance drops the account. With a counter of 14, 14 % 7
                        // == 0, so the credentials are cleared, the counter is reset and
                        // registration opens. At 15 the user is logged in again automatically. The
                        // counter is incremented before this test.
                        if ((mPrefs.getChildUseCounter(cid) % 7) == 0) {
                            // Remove this child account
                            mPrefs.password(null);
                            mPrefs.saveUsername(null);
                            mPrefs.resetChildUseCounter(cid);
                            new WorkerActivityLauncher( this ).resumeWorkerActivity( WorkerActivityLauncher.APP_STATE_REGISTRATION );
                        } else {
                            // Automatically log the user in again
                            onHardCodedId(mIdenWrangler.getPlaygroundUsername(), mIdenWrangler.getPlaygroundPassword());
                        }
                    } else {
                        onHardCodedId(getString(R.string.oceantales_registered_user_email), getString(R.string.oceantales_registered_user_pw));    
                    }
                } else {
                    // Automatically log the user in again
                    onHardCodedId(mIdenWrangler.getPlaygroundUsername(), mIdenWrangler.getPlaygroundPassword());    
                }
            } else {
                // This is the first time access ... present a Login screen and let the user proceed from there
                screenInit();
            }    
        }
    }
    
    
/**
 * create must run before read. It makes sure the cred file and its directory exist and constructs
 * a CacheFilePath, while read uses CacheFilePath.localDir() without constructing one itself. The
 * result is always true, and onResume ignores it.
 */
private boolean checkAppLoginStatus() {
        
        create();
        read();
        
        return true;
    }

private void delete() {
    
    Log.e(TAG, "[D()]");
    new CacheFilePath(this);

    File filename = new File(CacheFilePath.localDir() + "/zalriria/.data/login/cred");

    if (filename.exists()) {
        filename.delete();
    }
    
}

/**
 * Static so the handlers and read() can all call it. It relies on mContext and mPrefs, so an
 * onCreate must have run first. It overwrites cred with the current Preferences credentials. It
 * writes empty strings instead when the username or password is null or empty, or when the
 * username is one of the three fixed accounts. For example, a username saved with an empty
 * password leaves both values empty in the file.
 */
static public void update() {
    
    Log.e("DEBUG:--" + ClassUtils.getShortClassName(LoginActivity.class), "[U()]");
    new CacheFilePath(mContext);

    File filename = new File(CacheFilePath.localDir() + "/zalriria/.data/login");

    if (DEBUG) { Log.e("DEBUG:--" + ClassUtils.getShortClassName(LoginActivity.class), "Update Username [" + LoginActivity.mPrefs.getUsername() + "] Password [****]"); }
    
    // Create a new JSON object with username and password
    JSONObject jObjectData = new JSONObject();
    try {
        if (LoginActivity.mPrefs.getUsername() != null && !LoginActivity.mPrefs.getUsername().isEmpty() &&
                                  LoginActivity.mPrefs.password() != null && !LoginActivity.mPrefs.password().isEmpty() && 
                                  !LoginActivity.mPrefs.getUsername().equalsIgnoreCase("demo.user@demo.example") &&
                                  !LoginActivity.mPrefs.getUsername().equalsIgnoreCase("princess@accounts.example") && 
                                  !LoginActivity.mPrefs.getUsername().equalsIgnoreCase("Pirates@accounts.example"))  {
            jObjectData.put("username", LoginActivity.mPrefs.getUsername());
            jObjectData.put("password", LoginActivity.mPrefs.plainTextPassword());
        } else {
            jObjectData.put("username", "");
            jObjectData.put("password", "");
        }
    } catch (JSONException e1) {
        e1.printStackTrace();
        Log.e("DEBUG:--" + ClassUtils.getShortClassName(LoginActivity.class), "Unable to store JSON [" + e1.getMessage() + "]");
    }
    if (DEBUG) { Log.e("DEBUG:--" + ClassUtils.getShortClassName(LoginActivity.class), "JSON Object data username [ " + jObjectData.optString("username") + "]" ); }
    
    // mkdirs creates the login directory and any missing parents. Without it, opening the
    // FileWriter would fail when the directory is absent.
    if (!filename.exists()) {
        filename.mkdirs();
    }
    
    File cacheFile = new File(filename, "cred");
    try { 
        // The FileWriter is not in append mode, so each update replaces the whole cred file. A
        // write error is only logged, and Preferences are left as they are.
        FileWriter fw = new FileWriter(cacheFile);
        BufferedWriter bw = new BufferedWriter(fw);
        bw.write(jObjectData.toString());
        bw.close();
    } catch(Exception e) { 
        e.printStackTrace();
        Log.e("DEBUG:--" + ClassUtils.getShortClassName(LoginActivity.class), "Error in writing file to external storage [" + e.getMessage() + "]" ); 
    }
}

/**
 * Loads the cred file line by line, parses it as JSON, copies the credentials into Preferences and
 * resumes the Worker in the generic login state. Both the parsed path and the failed path end with
 * that same resume.
 */
private void read() {
    
    String fileContent = "";
    
    Log.e(TAG, "[R()]");
    
    File fileLogin = new File(CacheFilePath.localDir() + "/zalriria/.data/login/cred");
    
    // A missing file is only logged. The FileReader below then throws FileNotFoundException, an
    // IOException, which sets the content to null.
    if(!fileLogin.exists()) { 
        Log.e(TAG, "[File should exist at this point]");
    }
    
    String currentLine;
    BufferedReader br;
    try {
        br = new BufferedReader(new FileReader(fileLogin));
        
        while ((currentLine = br.readLine()) != null)   {
             // Each line gets a trailing newline. JSON parsing ignores that whitespace.
             fileContent += currentLine + "\n";
         }
        br.close();
    } catch (IOException e1) {
        e1.printStackTrace();
        Log.e(TAG, "Unable to read the file [" + e1.getMessage() + "]" );
        fileContent = null;
    }
   
    if (DEBUG) { Log.e(TAG, "File content length [" + (fileContent == null ? 0 : fileContent.length()) + "]"); }
    
    JSONObject jObj;
    try {
        // An unreadable file is handled like invalid content
        jObj = new JSONObject(fileContent != null ? fileContent : "");
        // If the file holds one of the three fixed accounts, it is not restored and the
        // credentials are cleared. A file written with empty strings gives "" for both values,
        // which are stored as they are.
        if (jObj.getString("username").equalsIgnoreCase("demo.user@demo.example") ||
            jObj.getString("username").equalsIgnoreCase("princess@accounts.example") || 
            jObj.getString("username").equalsIgnoreCase("Pirates@accounts.example")) {
            
            mPrefs.saveUsername(null);
            mPrefs.password(null);
            
        } else {
            mPrefs.saveUsername(jObj.getString("username"));
            mPrefs.password(jObj.getString("password"));
        }
        WorkerActivityLauncher activityLauncher = new WorkerActivityLauncher( this );
        mLoginScreen.showSpinner();
        if (DEBUG) { Log.d(TAG, "Starting app with Username [" + mPrefs.getUsername() + "] Password [****]"); }
        activityLauncher.resumeWorkerActivity( WorkerActivityLauncher.APP_STATE_LOGIN_GENERIC );
    } catch (JSONException e1) {
        // Reached on empty or invalid content, or when the username or password key is absent.
        // Both credentials are now null, so update() rewrites the file with empty values and the
        // next read parses cleanly.
        Log.e(TAG, "Unable to convert from String to JSON [" + e1.getMessage() + "]");
        mPrefs.saveUsername(null);
        mPrefs.password(null);
        update();
        WorkerActivityLauncher activityLauncher = new WorkerActivityLauncher( this );
        mLoginScreen.showSpinner();
        if (DEBUG) { Log.e(TAG, "Starting app with Username [" + mPrefs.getUsername() + "] Password [****]"); }
        activityLauncher.resumeWorkerActivity( WorkerActivityLauncher.APP_STATE_LOGIN_GENERIC );
        e1.printStackTrace();
    }
}

/**
 * Writes the cred file only when the login directory or the file is absent. An existing file is
 * kept untouched, so read sees its stored values. The content follows the same rule as update():
 * the real credentials, or empty strings for blank values or the three fixed accounts.
 */
private void create() {
    
    Log.e(TAG, "[C()]");
    // Create the credentials file from the current user data if it doesn't exist yet
    
    if (DEBUG) { 
        Log.e(TAG, "Checking App Login Status to see weather log in or skip headless");
        Log.e(TAG, "Username [" + mPrefs.getUsername() + "] Password [****]");
    }
    
    new CacheFilePath(this);

    File filename = new File(CacheFilePath.localDir() + "/zalriria/.data/login/");
    File filenameCred  = new File(filename, "cred");

    if (!filename.exists() || !filenameCred.exists()) {
        
        // mkdirs is harmless when only the file is absent and the directory already exists.
        filename.mkdirs();
       
        JSONObject jObjectData = new JSONObject();
        try {
            if (mPrefs.getUsername() != null && !mPrefs.getUsername().isEmpty() &&
                                      mPrefs.password() != null && !mPrefs.password().isEmpty() &&  
                                      !mPrefs.getUsername().equalsIgnoreCase("demo.user@demo.example") &&
                                      !mPrefs.getUsername().equalsIgnoreCase("princess@accounts.example") && 
                                      !mPrefs.getUsername().equalsIgnoreCase("Pirates@accounts.example")) {
                jObjectData.put("username", mPrefs.getUsername());
                jObjectData.put("password", mPrefs.plainTextPassword());
            } else {
                jObjectData.put("username", "");
                jObjectData.put("password", "");
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
            Log.e(TAG, "Unable to store JSON [" + e1.getMessage() + "]");
        }
        if (DEBUG) { Log.e(TAG, "JSON Object data username [ " + jObjectData.optString("username") + "]" ); }
        
        File cacheFile = new File(filename, "cred");
        try { 
            FileWriter fw = new FileWriter(cacheFile);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(jObjectData.toString());
            bw.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error in writing file to external storage [" + e.getMessage() + "]" ); 
        }
    } else {
        Log.e(TAG, "[FAC]");
    }
}

@Override
protected void onPause() {
    Log.i(TAG, " *** onPause" );
    // Only when finishing: an empty RelativeLayout replaces the login layout before
    // mLoginScreen.release() is called, and both happen before super.onPause.
    if ( isFinishing() ) {
        Log.i(TAG, "IS FINISHING");
        // Clear content intentionally as this view is about to disappear
        this.setContentView(new RelativeLayout(this) );
        if (mLoginScreen != null) { mLoginScreen.release(); }
    }
    super.onPause();
    Log.i(TAG, " *** onPause Complete");
}

/** Stop */
@Override
protected void onStop () {
    Log.i( TAG, " *** onStop" );
    super.onStop();
}

/** Destroy */
@Override
protected void onDestroy () {
    Log.i( TAG, " *** onDestroy" );
    super.onDestroy();
}

/** Display a pre-existing account name as part of the screen */
private void existingAccount() {
    // Hides the register button, as GONE, when a non-empty username other than the generic user
    // email is stored. With no username or the generic user, its visibility stays unchanged.
    Button registerButton = (Button) this.findViewById( R.id.newAccButton );
    if ( (mPrefs.getUsername() != null) && (mPrefs.getUsername().length() > 0) && (!mPrefs.getUsername().equalsIgnoreCase(getString(R.string.generic_user_email))) ) { // check for generic case
        if (DEBUG) { Log.v(TAG, "Username is [" + mPrefs.getUsername() + "]  len [" + mPrefs.getUsername().length() + "]  [" + getString( R.string.generic_user_email) + "]   is generic [" + (!mPrefs.getUsername().equalsIgnoreCase(getString(R.string.generic_user_email))) + "]"); }
        registerButton.setVisibility( View.GONE );
    }
}
 
/**
 * Returns the screen built in onCreate, or null before onCreate has run.
 */
public LoginScreen getScreen() {
    return mLoginScreen;
}

/**
 * Save the user related data on the Login screen for later reuse
 * @return true if data is saved; false if an issue occurred
 */
private boolean saveUserData() {
    // Writes only to Preferences, not to the cred file. Returns false when any of the three fields
    // is absent from the current layout or when the name or password is empty. A name matching
    // generic_user_email is left unsaved but still returns true, so callers proceed as if it had
    // been saved.
    boolean result = false;
    final EditText uNameField = (EditText) this.findViewById( R.id.usernameEdit );
    final EditText uPasswordField = (EditText) this.findViewById( R.id.passwordEdit );
    final CheckBox uRememberPassField = (CheckBox) this.findViewById( R.id.rememberMyPassword );
 
    if ( (uNameField != null) && (uPasswordField != null) && (uRememberPassField != null) ) {
        String uName = uNameField.getText().toString();
        String uPassword = uPasswordField.getText().toString();
        boolean uRememberPass = uRememberPassField.isChecked();
 
        if ( (uName != null) && (uPassword != null) && !uName.isEmpty() && !uPassword.isEmpty() ) { 
            // Do not save demo user account
           if ( !uName.equalsIgnoreCase( getString( R.string.generic_user_email)) &&
             !uName.equalsIgnoreCase( getString( R.string.generic_user_email) ) ) {
                mPrefs.saveUsername( uName );
                mPrefs.password( uPassword );
                mPrefs.rememberMyPassword( uRememberPass );
           }  
            result = true; 
        } else { Log.e(TAG, "Username and/or Password are blank"); }
    } else { Log.e(TAG, "Cannot access edit fields on the Login screen"); }
    return result;
}

/**
 * Preload the user related data on the Login screen
 * @return true if the fields were found; false if an issue occurred
 */
private boolean preloadUserData() {
    // Fills the form from Preferences. The name is filled unless it is the generic user email, the
    // password only when remember-my-password is set, and the checkbox follows that flag.
    // screenInit ignores the return value.
    boolean result = true;
    final EditText uNameField = (EditText) this.findViewById( R.id.usernameEdit );
    final EditText uPasswordField = (EditText) this.findViewById( R.id.passwordEdit );
    final CheckBox uRememberPassField = (CheckBox) this.findViewById( R.id.rememberMyPassword );
 
    if ( (uNameField != null) && (uPasswordField != null) && (uRememberPassField != null) ) {
        String uName = mPrefs.getUsername();
        String uPassword = mPrefs.plainTextPassword();
        boolean uRememberMyPassword = mPrefs.rememberMyPassword();
 
        if ( (uName != null) && (uName.length() > 0) && (!uName.equalsIgnoreCase(getString(R.string.generic_user_email))) ) {
            uNameField.setText( uName );
        }
        if ( (uPassword != null) && (uPassword.length() > 0) &&  uRememberMyPassword
                 && (!uName.equalsIgnoreCase(getString(R.string.generic_user_email))) ) {
            uPasswordField.setText( uPassword );
        }
        if (uRememberMyPassword) {
            uRememberPassField.setChecked(true);
        } else { 
            uRememberPassField.setChecked(false);            
        }
    } else { 
        Log.e(TAG, "Cannot access edit fields on the Login screen"); 
        result = false;
        }
    return result;
}


/* Callback for a returning activity */
 @Override
 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
     
     if (DEBUG) { Log.d(TAG, "onActivityResult  ++++++++++++++++++++++++++++++ and resultCode = " + resultCode); }

     // RESULT_OK and RESULT_CANCELED both fall through to onCreate(null), which rebuilds the
     // preferences and the LoginScreen. Any other result code does nothing.
     if ((nameOfActivityForResult != null) && nameOfActivityForResult.equalsIgnoreCase("Settings")) {
         switch (resultCode) {
         
             case RESULT_OK: 
             case RESULT_CANCELED: 
                 onCreate(null);
             default :  
         }
     }
 }
    
}
