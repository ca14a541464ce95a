package com.zalriria.android.princesses.launch;

import android.os.Bundle;
import android.zalriria.FlashPlayerFinder;
import android.zalriria.HttpAnchor;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.zalriria.android.initialization.NetworkDetector;
import com.zalriria.android.initialization.WorkerActivityLauncher;
import com.zalriria.android.preferences.Preferences;

import org.apache.commons.lang.ClassUtils;

/**
 * This Activity is the entry point to the application.
 * It does the pre-flight, then initiates the Worker.
 */

public class LauncherActivity extends FragmentActivity {
    private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(this.getClass());

    public View mView;
    public Preferences mPrefs;
    public HttpAnchor mHttpAnchor;
    private static boolean DEBUG = false;

    /** Perform pre-flight checks, then set-up and launch the Worker Activity */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        HttpAnchor apiAnchor = new HttpAnchor();
        apiAnchor.start();
        mPrefs = new Preferences( this );
        // Shutdown any previous sessions
        mPrefs.appIsRunning( false );
        mPrefs.playgroundState( "stateUninitialized" );
        mPrefs.clearGenericUser();

        if (DEBUG) {
            Log.d(TAG, "---> onCreate AppRunning [" + mPrefs.appIsRunning() + "]    Playground State [" + mPrefs.playgroundState() + "]");
            Log.d(TAG, "--->      Login Token is [" + mPrefs.loginToken() + "] ServerSessionState [" + mPrefs.serverSessionState() + "]");
        }

        doPreflight();
    }


    /** Check for the Flash Player */
    public void doPreflight(){
        mPrefs.clearGenericUser();
        
        // Determine if Flash is available
        FlashPlayerFinder flashPlayerFinder = new FlashPlayerFinder( this );
        new NetworkDetector( this );
        boolean hasFlash = flashPlayerFinder.isFlashInstalled();
        mPrefs.hasFlashPlayer( hasFlash );

        // Start the Worker activity to continue the initialization of Playground
        mPrefs.setEntryPoint( false );
        WorkerActivityLauncher activityLauncher = new WorkerActivityLauncher( this );
        activityLauncher.resumeWorkerActivity( WorkerActivityLauncher.APP_STATE_ENTRY_SCREEN );
    }
    
    
    /** Pause */
    @Override
    protected void onPause () {
        Log.i( TAG, " *** onPause" + "    isFinishing() [" + isFinishing() + "]" );
        super.onPause();
    }

    /** Resume */
    @Override
    protected void onResume () {
        Log.i( TAG, " *** onResume" );
        super.onResume();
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
}
