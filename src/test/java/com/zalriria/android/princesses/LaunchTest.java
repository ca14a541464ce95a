package com.zalriria.android.princesses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.zalriria.android.cache.CacheFilePath;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.android.princesses.launch.LauncherActivity;
import com.zalriria.android.princesses.launch.ShortcutCreatorActivity;
import com.zalriria.android.princesses.login.LoginActivity;

import android.zalriria.ExitApp;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The launch path: pre-flight, the login form, the shortcut and leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private static final String PKG = "com.zalriria.android.princesses";

	private Intent intent(Class<?> aClass) {
		return new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(PKG, aClass.getName()));
	}

	private Preferences prefs() {
		return new Preferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void launchRunsPreflightAndLogsInAutomatically() throws Exception {
		prefs().saveUsername("parent@stub.test");
		prefs().password("secret");
		AppDriver driver = new AppDriver(null);
		driver.start(intent(LauncherActivity.class));

		assertEquals(LoginActivity.class.getName(), driver.mStarted.get(0).getComponent().getClassName());
		Intent session = driver.mStarted.get(1);
		assertEquals(PKG + ".server.ServerSessionActivity", session.getComponent().getClassName());
		assertEquals("true", session.getStringExtra("autoStart"));
		assertEquals(driver.mStack.get(1).getString(R.string.generic_user_email), session.getStringExtra("genericUsernameKey"));
		assertFalse(prefs().getEnteypoint());
		File cred = new File(CacheFilePath.localDir() + "/zalriria/.data/login/cred");
		JSONObject saved = new JSONObject(FileUtils.readFileToString(cred, "UTF-8"));
		assertEquals("parent@stub.test", saved.getString("username"));
		assertEquals("secret", saved.getString("password"));
	}

	private AppDriver loginForm() {
		prefs().setEntryPoint(true);
		AppDriver driver = new AppDriver(null);
		driver.start(intent(LoginActivity.class));
		return driver;
	}

	@Test
	public void loginFormPreloadsTheSavedAccount() {
		prefs().saveUsername("parent@stub.test");
		prefs().password("secret");
		prefs().rememberMyPassword(true);
		AppDriver driver = loginForm();
		assertEquals("parent@stub.test", ((EditText) driver.find("usernameEdit")).getText().toString());
		assertEquals("secret", ((EditText) driver.find("passwordEdit")).getText().toString());
		assertTrue(((CheckBox) driver.find("rememberMyPassword")).isChecked());
		assertTrue(driver.mStarted.isEmpty());
	}

	@Test
	public void loginWithABlankFieldOnlyWarns() {
		AppDriver driver = loginForm();
		driver.type("usernameEdit", "parent@stub.test");
		driver.click("loginButton");
		assertEquals(driver.current().getString(R.string._error_phrase_106), ShadowToast.getTextOfLatestToast());
		assertTrue(driver.mStarted.isEmpty());
	}

	@Test
	public void loginSavesTheAccountAndStartsTheLoginSession() {
		AppDriver driver = loginForm();
		driver.type("usernameEdit", "parent@stub.test");
		driver.type("passwordEdit", "secret");
		driver.click("loginButton");
		Intent session = driver.mStarted.get(0);
		assertEquals("true", session.getStringExtra("loginWithUsernameKey"));
		assertEquals("parent@stub.test", prefs().getUsername());
		assertEquals("secret", prefs().plainTextPassword());
	}

	@Test
	public void skipStartsAHeadlessSession() {
		prefs().saveUsername("parent@stub.test");
		AppDriver driver = loginForm();
		driver.click("loginSkipButton");
		assertEquals("true", driver.mStarted.get(0).getStringExtra("genericUsernameKey") != null ? "true" : "false");
		assertEquals(null, prefs().getUsername());
	}

	@Test
	public void shortcutCreatorReturnsTheInstallIntent() {
		Activity activity = Robolectric.buildActivity(ShortcutCreatorActivity.class).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", result.getAction());
		assertEquals(activity.getString(R.string.shortcutName), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(activity.getResources().getResourceName(R.drawable.launcher_icon_72x72), icon.resourceName);
		Intent launch = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitAppClearsTheGenericUserAndFinishes() {
		Activity activity = Robolectric.buildActivity(ShortcutCreatorActivity.class).setup().get();
		prefs().saveUsername(activity.getString(R.string.generic_user_email));
		prefs().appIsRunning(true);
		new ExitApp(activity);
		ExitApp.now();
		assertEquals(activity.getString(R.string._exit_message), ShadowToast.getTextOfLatestToast());
		assertEquals(null, prefs().getUsername());
		assertFalse(prefs().appIsRunning());
		assertTrue(activity.isFinishing());
	}
}
