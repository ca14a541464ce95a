package com.zalriria.android.princesses;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.zalriria.android.preferences.Preferences;
import com.zalriria.android.princesses.launch.LauncherActivity;
import com.zalriria.android.princesses.playground.PlaygroundActivity;
import com.zalriria.android.princesses.server.ServerSessionActivity;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ApiServer;

/**
 * Runs each test against a fresh stub API server on the app's fixed ports, with a driver that
 * plays the system's part.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {
	public static final String PKG = "com.zalriria.android.princesses";
	protected ApiServer mServer;
	protected AppDriver mDriver;

	/** Start the stub server; one JVM at a time holds the fixed ports */
	public static ApiServer startServer() {
		if (System.getProperties().get("stub.ports.lock") == null) {
			try {
				System.getProperties().put("stub.ports.lock", FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"),
						"princesses-stub.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		ApiServer server = new ApiServer(new File("stubs/data/seed.json"));
		server.start(8089, 80, 443);
		return server;
	}

	@Before
	public void startServerAndDriver() {
		mServer = startServer();
		mDriver = new AppDriver(System.getProperty("app.print") != null ? System.out : null);
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	protected static Intent intent(String aClassName) {
		return new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(PKG, aClassName));
	}

	/** From the start's headless playground, the parent button's login form logs this account in */
	protected void loginAs(String aEmail, String aPassword) {
		mDriver.start(intent(LauncherActivity.class.getName()));
		mDriver.click(((PlaygroundActivity) mDriver.current()).mParentButton.mButton, "parent");
		mDriver.type("usernameEdit", aEmail);
		mDriver.type("passwordEdit", aPassword);
		mDriver.click("loginButton");
	}

	/** The first server session the app created */
	protected ServerSessionActivity session() {
		for (Activity a : mDriver.mCreated) {
			if (a instanceof ServerSessionActivity) {
				return (ServerSessionActivity) a;
			}
		}
		return null;
	}

	protected static Preferences prefs() {
		return new Preferences(RuntimeEnvironment.getApplication());
	}
}
