package com.zalriria.android.princesses;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.zalriria.android.princesses.launch.LauncherActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ApiServer;

/**
 * The app's start: launches LauncherActivity as Android would (or the activity named by
 * -Dapp.activity, with -Dapp.extras=key=value,...), follows the app screen by screen, then plays
 * the steps of -Dapp.steps: click:ID, type:ID=TEXT and back, separated by ';'. The stub API
 * server (stubs/) answers on 127.0.0.1 ports 8089 and 80 unless -Dapp.server=off; -Dapp.network=none
 * starts the device without a network.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		ApiServer server = new ApiServer(new File("stubs/data/seed.json"));
		if (!"off".equals(System.getProperty("app.server"))) {
			server.start(8089, 80);
		}
		if ("none".equals(System.getProperty("app.network"))) {
			shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		}
		try {
			run();
		} finally {
			server.stop();
		}
	}

	private void run() {
		AppDriver driver = new AppDriver(System.out);
		Intent intent = new Intent(Intent.ACTION_MAIN);
		String activity = System.getProperty("app.activity", "");
		if (activity.isEmpty()) {
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(new ComponentName("com.zalriria.android.princesses", LauncherActivity.class.getName()));
		} else {
			intent.setComponent(new ComponentName("com.zalriria.android.princesses", activity));
		}
		for (String pair : System.getProperty("app.extras", "").split(",")) {
			if (pair.contains("=")) {
				intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			}
		}
		driver.start(intent);
		for (String step : System.getProperty("app.steps", "").split(";")) {
			if (driver.mEnded != null || driver.current() == null) {
				break;
			}
			if (step.startsWith("click:")) {
				driver.click(step.substring(6));
			} else if (step.startsWith("type:")) {
				String[] field = step.substring(5).split("=", 2);
				driver.type(field[0], field[1]);
			} else if (step.equals("back")) {
				driver.back();
			}
		}
	}
}
