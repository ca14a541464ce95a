/*
 * Builds the result for a home-screen shortcut request and returns it at once without showing any
 * UI. The shortcut opens LauncherActivity and carries the name from R.string.shortcutName and the
 * launcher icon. onCreate sets the result to RESULT_OK and finishes, so the caller gets the intent
 * straight away.
 */
package com.zalriria.android.princesses.launch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.zalriria.android.princesses.R;

import org.apache.commons.lang.ClassUtils;

/**
 * This Activity manages the icon shortcut.
 */
public class ShortcutCreatorActivity extends Activity {
  private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(this.getClass());
  public Intent shortcutIntent;
  public Intent addIntent;
  Context newAppContext = null;
  
  /** Setup the intent to start the application Activity when the icon is selected. */
  @Override
  public void onCreate ( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    Log.d(TAG, "Setting up shortcut");
    // If the package context cannot be created, the exception is only logged and newAppContext
    // stays null when the icon resource is built below.
    try {
        //Get the other context
        newAppContext = createPackageContext(getPackageName(), Context.CONTEXT_IGNORE_SECURITY);
    } catch (Exception e) {
        Log.d(TAG, "Context not found . . . [" + e.getMessage() + "]" );
        e.printStackTrace();
    }

    shortcutIntent = new Intent( Intent.ACTION_MAIN );
    addIntent = new Intent();
    shortcutIntent.setClassName( this, LauncherActivity.class.getName() );
    // NEW_TASK lets the shortcut start LauncherActivity from outside an activity. CLEAR_TOP
    // finishes any activities above an existing LauncherActivity in that task.
    shortcutIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
    shortcutIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
    addIntent.putExtra( Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent );
    addIntent.putExtra( Intent.EXTRA_SHORTCUT_NAME, getString( R.string.shortcutName ) );
    
    // Retrieve the ID for the launcher icon to use
    Parcelable shortcutIcon = Intent.ShortcutIconResource.fromContext(newAppContext, R.drawable.launcher_icon_72x72);
    
    // Add the shortcut
    addIntent.putExtra( Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIcon );
    addIntent.setAction( "com.android.launcher.action.INSTALL_SHORTCUT" );
    // The add-shortcut intent goes back to the caller as this activity's result, and finish
    // returns it right away.
    setResult( RESULT_OK, addIntent );
    finish();
  }  
}
