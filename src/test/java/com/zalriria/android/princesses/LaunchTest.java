/*
 * Follows the app's entry points: the launcher with stored credentials, the login form opened as
 * an entry point, and the shortcut creator. The launcher test reads the driver's ordered list of
 * started intents, in which the login screen comes first and the server session second with its
 * auto-start and generic-user extras. It then reads back the credentials written as JSON to the
 * login cache file. loginForm() sets the entry-point flag before starting LoginActivity, and the
 * form tests then find no intent started while the form waits for input.
 */
package com.zalriria.android.princesses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;


import com.zalriria.android.cache.CacheFilePath;
import com.zalriria.android.princesses.launch.LauncherActivity;
import com.zalriria.android.princesses.launch.ShortcutCreatorActivity;
import com.zalriria.android.princesses.login.LoginActivity;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The launch path: pre-flight, the login form, the shortcut and leaving the app. */
public class LaunchTest extends ServerTestCase {

	private Intent intent(Class<?> aClass) {
		// Builds the intent from the class's fully qualified name.
		return intent(aClass.getName());
	}

	@Test
	public void launchRunsPreflightAndLogsInAutomatically() throws Exception {
		prefs().saveUsername("one.child@stub.test");
		prefs().password("one-pass");
		AppDriver driver = mDriver;
		driver.start(intent(LauncherActivity.class));

		// Index 0 is the first start the driver recorded and index 1 the second, so the login
		// activity is launched before the session.
		assertEquals(LoginActivity.class.getName(), driver.mStarted.get(0).getComponent().getClassName());
		Intent session = driver.mStarted.get(1);
		assertEquals(PKG + ".server.ServerSessionActivity", session.getComponent().getClassName());
		assertEquals("true", session.getStringExtra("autoStart"));
		assertEquals(driver.current().getString(R.string.generic_user_email), session.getStringExtra("genericUsernameKey"));
		// After the automatic login the entry-point flag is left off.
		assertFalse(prefs().getEnteypoint());
		// The credentials sit as a UTF-8 JSON object under the cache's local directory, with
		// username and password as plain fields.
		File cred = new File(CacheFilePath.localDir() + "/zalriria/.data/login/cred");
		JSONObject saved = new JSONObject(FileUtils.readFileToString(cred, "UTF-8"));
		assertEquals("one.child@stub.test", saved.getString("username"));
		assertEquals("one-pass", saved.getString("password"));
	}

	private AppDriver loginForm() {
		// Set before the start so LoginActivity opens as the entry point and shows its form.
		prefs().setEntryPoint(true);
		AppDriver driver = mDriver;
		driver.start(intent(LoginActivity.class));
		return driver;
	}

	@Test
	public void loginFormPreloadsTheSavedAccount() {
		prefs().saveUsername("one.child@stub.test");
		prefs().password("one-pass");
		// With remember-password on, the form shows the saved username, the saved password and the
		// box checked.
		prefs().rememberMyPassword(true);
		AppDriver driver = loginForm();
		assertEquals("one.child@stub.test", ((EditText) driver.find("usernameEdit")).getText().toString());
		assertEquals("one-pass", ((EditText) driver.find("passwordEdit")).getText().toString());
		assertTrue(((CheckBox) driver.find("rememberMyPassword")).isChecked());
		assertTrue(driver.mStarted.isEmpty());
	}

	@Test
	public void loginWithABlankFieldOnlyWarns() {
		AppDriver driver = loginForm();
		// Only the username is typed; the empty password gives the _error_phrase_106 toast and no
		// start.
		driver.type("usernameEdit", "one.child@stub.test");
		driver.click("loginButton");
		assertEquals(driver.current().getString(R.string._error_phrase_106), ShadowToast.getTextOfLatestToast());
		assertTrue(driver.mStarted.isEmpty());
	}

	@Test
	public void shortcutCreatorReturnsTheInstallIntent() {
		// setup() takes the activity through resume, so it has already set its result and called
		// finish before the checks.
		Activity activity = Robolectric.buildActivity(ShortcutCreatorActivity.class).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		// The result uses the launcher's install-shortcut action and carries the name, the icon
		// resource and an intent that opens LauncherActivity.
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", result.getAction());
		assertEquals(activity.getString(R.string.shortcutName), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(activity.getResources().getResourceName(R.drawable.launcher_icon_72x72), icon.resourceName);
		Intent launch = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
