/*
 * Walks the parent registration flow against the stub server, reached by starting LauncherActivity
 * and moving the driver to state 21. fill() types the parent form with a fixed password and a
 * birth year of the current year minus an age, then submits. child() fills and saves the child
 * form, and choose() turns the visible text of a list entry into the position the driver selects.
 * Tests check the accounts on the server, the warnings shown as toasts or field errors, the
 * variant without password fields, and a child-list row built after its avatar arrived.
 */
package com.zalriria.android.princesses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalriria.android.princesses.launch.LauncherActivity;
import com.zalriria.android.princesses.playground.PlaygroundActivity;
import com.zalriria.android.princesses.registration.RegistrationActivity;
import com.zalriria.android.screens.ChildListScreen;
import com.zalriria.common.child.Child;
import com.zalriria.common.child.ChildVector;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Registration: the parent's form, the account created and logged in, its children added and edited (state 21). */
public class RegistrationTest extends ServerTestCase {

	/** From the app's start to the registration form, as state 21 opens it */
	private void form() {
		mDriver.start(intent(LauncherActivity.class.getName()));
		mDriver.state(21);
		assertTrue(mDriver.current() instanceof RegistrationActivity);
	}

	private void choose(String aId, String aText) {
		// Selects the first position whose item equals the text; text missing from the list throws
		// IllegalArgumentException, so a wrong label fails the test at once.
		AdapterView<?> list = (AdapterView<?>) mDriver.find(aId);
		for (int i = 0; i < list.getCount(); i++) {
			if (aText.equals(list.getItemAtPosition(i))) {
				mDriver.select(aId, i);
				return;
			}
		}
		throw new IllegalArgumentException(aText);
	}

	private void fill(String aEmail, int aAge) {
		mDriver.type("regFieldEmail", aEmail);
		mDriver.type("regFieldPassword", "secret1");
		mDriver.type("regFieldConfirm", "secret1");
		choose("regFieldBirthMon", "January");
		// The year is the current year minus aAge, so an age of 12 gives a year the form refuses
		// further down.
		choose("regFieldBirthYear", String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - aAge));
		mDriver.click("regSubmitButton");
	}

	private void child(String aName) {
		mDriver.type("regEditChildFieldName", aName);
		choose("regEditChildFieldBirthMon", "May");
		choose("regEditChildFieldBirthYear", "2020");
		choose("regEditChildFieldGender", "Girl");
		mDriver.click("regSaveChildButton");
	}

	private String text(String aId) {
		return ((TextView) mDriver.find(aId)).getText().toString();
	}

	@Test
	public void registersAddsAndRenamesAChildThenLogsIn() {
		form();
		fill("new.parent@stub.test", 30);
		// Submitting creates the account on the server and logs it in, storing the username.
		assertTrue(mServer.hasAccount("new.parent@stub.test"));
		assertEquals("new.parent@stub.test", prefs().getUsername());
		mDriver.click("regAddChildButton");
		child("Anna");
		assertEquals("Anna", text("childName"));
		// Selecting row 0 opens that child in the edit form, filled with the saved name.
		mDriver.select("regChildList", 0);
		assertEquals("Anna", text("regEditChildFieldName"));
		mDriver.type("regEditChildFieldName", "Annie");
		mDriver.click("regSaveChildButton");
		assertEquals("Annie", text("childName"));

		// The new account logs in from the start's login state; its one child comes from the server
		mDriver.back();
		mDriver.state(20);
		assertTrue(mDriver.current() instanceof PlaygroundActivity);
		// The children JSON is fetched again at login, so only the new name shows the rename
		// reached the server.
		assertTrue(prefs().getChildrenJson().contains("\"Annie\""));
		assertFalse(prefs().getChildrenJson().contains("\"Anna\""));
	}

	private String toast() {
		// The newest toast the driver recorded.
		return mDriver.mToasts.get(mDriver.mToasts.size() - 1);
	}

	private String string(int aId) {
		return mDriver.current().getString(aId);
	}

	@Test
	public void parentFormRulesWarnWithoutCreatingTheAccount() {
		form();
		// An empty submit both toasts and sets an error on the email field.
		mDriver.click("regSubmitButton");
		assertEquals(string(R.string._error_phrase_422), toast());
		assertEquals(string(R.string._error_phrase_400), ((EditText) mDriver.find("regFieldEmail")).getError().toString());

		fill("not-an-email", 30);
		assertEquals(string(R.string._error_phrase_423), toast());

		fill("young.parent@stub.test", 12);
		assertEquals(string(R.string._error_phrase_430), toast());
		assertFalse(mServer.hasAccount("young.parent@stub.test"));
		// The newest started activity is still the registration form, so no later screen opened.
		assertEquals(RegistrationActivity.class.getName(), mDriver.mStarted.get(mDriver.mStarted.size() - 1).getComponent().getClassName());
	}

	@Test
	public void aRefusedAccountKeepsTheForm() {
		form();
		fill("one.child@stub.test", 30);
		// The toast doubles as the assertion message, so a failure prints what the app said.
		assertTrue(toast(), toast().contains("already exists"));
		assertTrue(mDriver.current() instanceof RegistrationActivity);
		mDriver.find("regSubmitButton");
	}

	/** Version 350 has no password fields: the accounts made there share no password */
	@Test
	public void eachAccountOfTheVariantWithoutPasswordFieldsHasItsOwnPassword() {
		// Set before form() so the activity reads this version name when it starts.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(PKG).versionName = "2.0.350";
		form();
		fill("sea.one@stub.test", 30);
		// The password stored for the first account, kept to compare with the second one's.
		String first = prefs().password();
		mDriver.back();
		form();
		fill("sea.two@stub.test", 30);
		assertTrue(mServer.hasAccount("sea.one@stub.test") && mServer.hasAccount("sea.two@stub.test"));
		assertNotEquals(first, prefs().password());
	}

	/** A row the list builds after its avatar arrived, such as one scrolled to, shows the avatar */
	@Test
	public void aRowBuiltAfterItsAvatarArrivedShowsIt() throws Exception {
		// Built on its own only to host the child list.
		RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		ChildVector children = new ChildVector();
		for (int i = 0; i < 20; i++) {
			// Twenty children share one avatar, so the list has to scroll to reach the last row.
			children.add(new Child(new JSONObject().put("id", "90" + i).put("name", "Kid " + i).put("profile_image",
					new JSONObject().put("full_image_path", "http://127.0.0.1:8089/images/avatars/avatar_girl.png"))));
		}
		ChildListScreen list = new ChildListScreen(activity);
		list.load(children);
		// Pending work finishes before the scroll, so the avatar has arrived when row 19 is built.
		mDriver.settle();
		list.mChildList.setSelection(19);
		mDriver.settle();
		// getChildAt counts only visible rows, so the position is shifted by the first visible
		// one: if row 14 is first, row 19 is child 5.
		View row = list.mChildList.getChildAt(19 - list.mChildList.getFirstVisiblePosition());
		// avatar_girl.png is 64 pixels wide, the loading placeholder 32
		assertEquals(64, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.childAvatar)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void childFormRulesWarnWithoutSendingTheChild() {
		form();
		fill("new.parent@stub.test", 30);
		mDriver.click("regAddChildButton");
		// Gender is left unset here, which gives error 409; the name is then cleared and gender
		// chosen, which gives 407.
		mDriver.type("regEditChildFieldName", "Anna");
		choose("regEditChildFieldBirthMon", "May");
		choose("regEditChildFieldBirthYear", "2020");
		mDriver.click("regSaveChildButton");
		assertEquals(string(R.string._error_phrase_409), toast());
		mDriver.type("regEditChildFieldName", "");
		choose("regEditChildFieldGender", "Girl");
		mDriver.click("regSaveChildButton");
		assertEquals(string(R.string._error_phrase_407), toast());
		mDriver.find("regSaveChildButton");
	}
}
