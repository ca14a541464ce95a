package com.zalriria.android.princesses;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.zalriria.HttpAnchor;

import com.zalriria.android.preferences.Preferences;
import com.zalriria.android.princesses.launch.LauncherActivity;
import com.zalriria.android.princesses.playground.PlaygroundActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ApiServer;

/**
 * The app's start: launches LauncherActivity as Android would (or the activity named by
 * -Dapp.activity, with -Dapp.extras=key=value,...; key=int:N puts an Integer), follows the app screen by screen, then plays
 * the steps of -Dapp.steps, separated by ';': click:ID, type:ID=TEXT, poster:NAME (tap a poster),
 * pick:N (entry N of a list dialog), menu:ID, swipe:next, swipe:previous, select:ID=N (entry N of a
 * spinner or list), state:N (app state N, as WorkerActivityLauncher starts it), parent (the
 * playground's parent button), back, backbutton (the app's own back button), link:URL (follow a
 * link in the web page), alert:TEXT (the page of the dialog that shows, else the screen's, alerts
 * TEXT; alert:canvas a drawing as a PNG data URL), word:TEXT (tap a word), hosts:off (the hosts of stubs/hosts, such as the book host, go
 * down) and start:CLASS?key=value&... (start that activity on top, as another part of the app
 * would). The stub API server (stubs/) answers on 127.0.0.1 ports 8089, 80 and 443 unless
 * -Dapp.server=off; -Dapp.network=none starts the device without a network; -Dapp.entry=on sets the
 * entry point as the parent button does (the login form shows).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		ApiServer server = "off".equals(System.getProperty("app.server")) ? null : ServerTestCase.startServer();
		if ("none".equals(System.getProperty("app.network"))) {
			shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		}
		try {
			run(server);
		} finally {
			if (server != null) {
				server.stop();
			}
		}
	}

	private void run(ApiServer aServer) {
		AppDriver driver = new AppDriver(System.out);
		Intent intent = new Intent(Intent.ACTION_MAIN);
		String activity = System.getProperty("app.activity", "");
		if (activity.isEmpty()) {
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(new ComponentName(ServerTestCase.PKG, LauncherActivity.class.getName()));
		} else {
			// the launcher's pre-flight would have anchored the shared HTTP client
			new HttpAnchor().start();
			intent.setComponent(new ComponentName(ServerTestCase.PKG, activity));
		}
		putExtras(intent, System.getProperty("app.extras", ""));
		if ("on".equals(System.getProperty("app.entry"))) {
			new Preferences(RuntimeEnvironment.getApplication()).setEntryPoint(true);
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
			} else if (step.startsWith("poster:")) {
				driver.poster(step.substring(7));
			} else if (step.startsWith("pick:")) {
				driver.pick(Integer.parseInt(step.substring(5)));
			} else if (step.startsWith("menu:")) {
				driver.menu(step.substring(5));
			} else if (step.startsWith("swipe:")) {
				driver.swipe(step.equals("swipe:next") ? 1 : -1);
			} else if (step.equals("parent")) {
				driver.click(((PlaygroundActivity) driver.current()).mParentButton.mButton, "parent button");
			} else if (step.startsWith("select:")) {
				String[] entry = step.substring(7).split("=", 2);
				driver.select(entry[0], Integer.parseInt(entry[1]));
			} else if (step.startsWith("state:")) {
				driver.state(Integer.parseInt(step.substring(6)));
			} else if (step.equals("back")) {
				driver.back();
			} else if (step.equals("hosts:off") && aServer != null) {
				aServer.stop(80);
			} else if (step.equals("backbutton")) {
				driver.backButton();
			} else if (step.startsWith("link:")) {
				driver.link(step.substring(5));
			} else if (step.startsWith("alert:")) {
				driver.alert(step.substring(6));
			} else if (step.startsWith("word:")) {
				driver.word(step.substring(5));
			} else if (step.startsWith("start:")) {
				String[] target = step.substring(6).split("\\?", 2);
				driver.start(putExtras(new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(ServerTestCase.PKG, target[0])),
						target.length > 1 ? target[1].replace('&', ',') : ""));
			}
		}
	}

	private static Intent putExtras(Intent aIntent, String aExtras) {
		for (String pair : aExtras.split(",")) {
			String value = pair.substring(pair.indexOf('=') + 1);
			if (pair.contains("=") && value.startsWith("int:")) {
				aIntent.putExtra(pair.substring(0, pair.indexOf('=')), Integer.valueOf(value.substring(4)));
			} else if (pair.contains("=")) {
				aIntent.putExtra(pair.substring(0, pair.indexOf('=')), value);
			}
		}
		return aIntent;
	}
}
