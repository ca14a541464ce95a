package android.zalriria;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.zalriria.android.initialization.WorkerActivityLauncher;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.android.princesses.R;

/**
 * Exit the Application
 */
public class ExitApp {
	
	public	ExitApp(Context aContext) {
		ExitApp.mContext = aContext;
		ExitApp.exitingNow = false;
		ExitApp.resumeWorkerState = WorkerActivityLauncher.APP_STATE_UNINITIALIZED; //negative means none
	}
	
	private static final 	String TAG = "DEBUG -- " + "ExitApp";
	static Context					mContext;
	public static boolean			exitingNow;
	public static int				resumeWorkerState;
	
	public boolean getExitNowFlag() {
		return ExitApp.exitingNow;
	}
	
	public int getResumeWorkerState() {
		return  ExitApp.resumeWorkerState;
	}
	
	/**
	 * Close the application: shows the exit message, hands the worker activity
	 * the exit state, clears the generic user and finishes the current activity.
	 */
	public static void now() {
		Log.d(TAG, "---> exiting application [" + mContext.getPackageName()+ "]");
		exitingNow = true;

		Toast.makeText(mContext, R.string._exit_message, Toast.LENGTH_SHORT).show();
		
		resumeWorkerActivity(WorkerActivityLauncher.APP_STATE_EXIT_NOW_PLEASE);

		Log.d(TAG, "Exiting Application ["+((Activity)mContext).getLocalClassName()+"]");
		Preferences prefs = new Preferences(mContext);
		prefs.clearGenericUser();
		prefs.appIsRunning(false);
		
		((Activity)mContext).finish();
	}
		
	/**
	 * Remember the given running state and let the worker activity launcher
	 * resume the worker activity with it.
	 */
	public static void resumeWorkerActivity(int appRunningState) {
		Log.d(TAG, "ResumeWorkerActivity ["+appRunningState+"]");
		resumeWorkerState = appRunningState;
		WorkerActivityLauncher launcher = new WorkerActivityLauncher(mContext);
		launcher.resumeWorkerActivity(appRunningState);
	}
}
