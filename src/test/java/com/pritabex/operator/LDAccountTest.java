/*
 * Robolectric tests of the account flows: phone registration and login, Facebook login, the start
 * with a saved user, the onboarding steps and the add-friends screens. Tests build LDHomeActivity,
 * click through its buttons, follow each started activity, and check the toasts shown, the
 * activities started and the saved LDUserInfo. ShadowToast counts toasts across a whole test, so
 * each wait targets the next total, such as 2 for the second toast. Network failure paths run
 * inside serverDown and are then retried with the server back.
 */
package com.pritabex.operator;

import static com.pritabex.LDTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.facebook.Session;
import com.pritabex.LDKonectaApp;
import com.pritabex.LDMainActivity;
import com.pritabex.LDTestRunner;
import com.pritabex.R;
import com.pritabex.camera.LDTakePictureActivity;
import com.pritabex.friends.LDFriendsTest;
import com.pritabex.model.LDUserInfo;
import com.pritabex.utils.LDApiClient;
import com.pritabex.utils.LDObservingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;

/** Registration, login, Facebook login, the saved-user start, the onboarding steps from LDHomeActivity, and the add-friends screens. */
@RunWith(LDTestRunner.class)
public class LDAccountTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void registersWithPhone() {
        // The GPS position is set before the home screen is built; the saved user's lat is checked
        // at 48.5 below.
        fix(48.5, 2.25);
        Activity reg = click(home().get(), R.id.btRegisterWithPhone, LDRegisterWithPhoneActivity.class);
        // With these entries and no gender chosen, registration stops at the fill-info toast and
        // starts no activity.
        type(reg, "0", "Ann", "Lee", "pw");
        reg.findViewById(R.id.btRegister).performClick();
        assertToast(R.string.toast_fill_signupinfo);
        assertNull(shadowOf(reg).getNextStartedActivity());

        // A phone unique per run: for a nanoTime of 123456789012 the remainder is 789012, giving
        // "777789012"; a small remainder such as 42 gives the shorter "77742".
        String phone = "777" + System.nanoTime() % 1000000;
        type(reg, phone, "Ann", "Lee", "pw");
        ((RadioButton) reg.findViewById(R.id.rbGenderMale)).setChecked(true);
        serverDown(() -> {
            reg.findViewById(R.id.btRegister).performClick();
            // The fill-info toast was the first, so the failed request's toast is the second.
            waitFor(() -> ShadowToast.shownToastCount() == 2);
        });
        assertToast(R.string.toast_error_register);
        // The same entries, retried with the server back, register and start the profile photo
        // step.
        reg.findViewById(R.id.btRegister).performClick();
        waitFor(() -> shadowOf(reg).peekNextStartedActivity() != null);
        follow(reg, LDTakeProfilePhotoActivity.class);
        LDUserInfo user = LDUserInfo.getInstance(app());
        assertEquals(phone, user.phone);
        assertEquals("male", user.sex);
        assertEquals(48.5, user.lat, 0);

        // The same phone again is refused, giving a third toast with the same text.
        reg.findViewById(R.id.btRegister).performClick(); // the same phone again
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertToast(R.string.toast_error_register);
    }

    @Test
    public void logsInWithPhone() throws Exception {
        LDUserInfo ann = newUser("Ann");
        Activity login = click(home().get(), R.id.btLogin, LDLoginActivity.class);
        // Empty phone and password stop at the fill-info toast.
        login.findViewById(R.id.btLogin).performClick();
        assertToast(R.string.toast_fill_logininfo);

        ((EditText) login.findViewById(R.id.etPhone)).setText(ann.phone);
        ((EditText) login.findViewById(R.id.etPassword)).setText("wrong");
        // A wrong password gives the login error toast, distinct from the network toast checked
        // below.
        login.findViewById(R.id.btLogin).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertToast(R.string.toast_error_login);

        ((EditText) login.findViewById(R.id.etPassword)).setText("secret");
        serverDown(() -> {
            login.findViewById(R.id.btLogin).performClick();
            waitFor(() -> ShadowToast.shownToastCount() == 3);
        });
        assertToast(R.string.label_error_network);
        login.findViewById(R.id.btLogin).performClick();
        // The login screen finishes itself before main follows.
        waitFor(login::isFinishing);
        follow(login, LDMainActivity.class);
        assertEquals(ann.userId, LDUserInfo.getInstance(app()).userId);
    }

    @Test
    public void logsInWithFacebook() throws Exception {
        // A known Facebook id: /create/ finds its account rather than making another.
        String fbId = "1" + System.nanoTime();
        // Saving the id as the Facebook session's user id lets the login flow send it to the
        // server.
        app().getSharedPreferences(Session.PREFS_NAME, Context.MODE_PRIVATE).edit().putString(Session.KEY_USER_ID, fbId).commit();
        // The account registered here is the one the login below must return.
        String known = new LDUserInfo(new JSONObject(call(h -> new LDApiClient().registerWithFB("t", null, fbId, null, 0, 0, h)))).userId;

        fix(10.5, 20);
        Activity home = home().get();
        home.findViewById(R.id.btLoginWithFB).performClick();
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // a device that writes "10,5": the server still gets 10.5
        try {
            // The flow starts two login steps in turn, first with LOGIN_REQUEST_CODE and then with
            // request code 1000, each answered with RESULT_OK.
            answer(home, Session.LOGIN_REQUEST_CODE);
            answer(home, 1000);
            waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        } finally {
            // Restored in finally, so a failing wait leaves no German default for other tests.
            Locale.setDefault(locale);
        }
        follow(home, LDTakeProfilePhotoActivity.class);
        LDUserInfo user = LDUserInfo.getInstance(app());
        assertEquals(known, user.userId);
        assertEquals(fbId, user.fbUserId);
        // The latitude arrives intact even though the device formats it with a comma.
        assertEquals(10.5, user.lat, 0);

        // getLocation sent the fix too: a friend at 0,0 still sees the user at a distance.
        LDUserInfo friend = newUser("Bo");
        befriend(friend, 1, user, 1);
        // The user is the friend's only friend, so row 0 is the user.
        String list = call(h -> new LDApiClient().getFriendListByUserId(friend.userId, h));
        assertTrue(new JSONArray(list).getJSONObject(0).getDouble("distance") > 0);
    }

    @Test
    public void facebookLoginResultForASessionHoldingPublishPermissionsFetchesTheUser() {
        // Seeds a cached token holding publish permissions so openActiveSessionFromCache opens a
        // session from these prefs.
        app().getSharedPreferences(Session.PREFS_NAME, Context.MODE_PRIVATE).edit().putString(Session.KEY_ACCESS_TOKEN, "t")
                .putString("permissions", "user_friends,public_profile,publish_actions,publish_stream").commit();
        Session.openActiveSessionFromCache(app());
        LDHomeActivity home = home().get();
        serverDown(() -> {
            // onActivityResult is called directly, without a started login step, with the server
            // down first.
            home.onActivityResult(Session.LOGIN_REQUEST_CODE, Activity.RESULT_OK, null);
            waitFor(() -> ShadowToast.shownToastCount() == 1);
        });
        assertToast(R.string.toast_error_register);
        // The same result, delivered again with the server back, fetches the user and moves on to
        // the profile photo step.
        home.onActivityResult(Session.LOGIN_REQUEST_CODE, Activity.RESULT_OK, null);
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        follow(home, LDTakeProfilePhotoActivity.class);
    }

    @Test
    public void addFriendsRowsFacebookSegmentAndResultsAfterARecreate() throws Exception {
        // Registers the contacts provider from LDFriendsTest; OPENED records its cursors and is
        // cleared so the check below covers only this test's cursors.
        Robolectric.setupContentProvider(LDFriendsTest.Contacts.class, ContactsContract.AUTHORITY);
        LDFriendsTest.Contacts.OPENED.clear();
        // name is unique per run, so the search finds only the user made below.
        String fbId = "2" + System.nanoTime(), name = "Zoe" + fbId;
        // The logged-in user is a Facebook-registered account.
        login(new LDUserInfo(new JSONObject(call(h -> new LDApiClient().registerWithFB("t", null, fbId, null, 0, 0, h)))));
        newUser(name);
        ActivityController<LDAddFriendsActivity> add = Robolectric.buildActivity(LDAddFriendsActivity.class,
                new Intent(app(), LDAddFriendsActivity.class).putExtra("nextbutton_disable", false)).setup();
        EditText keyword = add.get().findViewById(R.id.edittext_keyword);
        keyword.setText(name);
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The pattern wants the name, " Test", a bar and a distance ending in " m", for example
        // "Zoe2123 Test|12 m".
        waitFor(() -> firstRow(add.get()).matches(name + " Test\\|.* m"));
        keyword.setText(""); // the contact row reuses the found user's row: no distance
        // The contact row shows a name and an empty distance.
        assertEquals("Ann Contact|", firstRow(add.get()));
        // Every cursor the screen opened on the provider must be closed again.
        assertTrue(LDFriendsTest.Contacts.OPENED.stream().allMatch(Cursor::isClosed));

        add.get().findViewById(R.id.textview_facebook).performClick();
        // The Facebook segment shows its layout and hides the nearby one.
        assertEquals(View.VISIBLE, add.get().findViewById(R.id.relativelayout_fb).getVisibility());
        assertEquals(View.GONE, add.get().findViewById(R.id.relativelayout_nearby).getVisibility());

        // Recreated while the relation screen is open, the screen gets its result before its lists load.
        add.recreate();
        // The result arrives straight after recreate, before the new instance's lists have loaded.
        add.get().onActivityResult(LDAddFriendsActivity.FB_REQUEST_CODE, Activity.RESULT_OK, null);
        ActivityController<LDSearchResultFriendActivity> found = Robolectric.buildActivity(LDSearchResultFriendActivity.class,
                new Intent(app(), LDSearchResultFriendActivity.class).putExtra("keyword", name)).setup();
        serverDown(() -> {
            found.recreate();
            found.get().onActivityResult(100, Activity.RESULT_OK, null);
            // The progress view turning INVISIBLE marks the end of the load, which here fails
            // because the server is down.
            waitFor(() -> found.get().findViewById(R.id.pwSearchFriend).getVisibility() == View.INVISIBLE);
        });
    }

    @Test
    public void startsWithTheSavedUser() throws Exception {
        login(newUser("Cy"));
        Activity done = home().get();
        // With a saved user, home finishes at once and goes on to main.
        assertTrue(done.isFinishing());
        follow(done, LDMainActivity.class);

        ((LDKonectaApp) app()).saveCurrentActionIndex(app(), 1);
        ActivityController<LDHomeActivity> home = home();
        Activity action = follow(home.get(), LDNewActionActivity.class);
        assertEquals(View.VISIBLE, action.findViewById(R.id.rlAddPhoto).getVisibility());
        home.pause().stop().restart().start().resume(); // Home back in front: no intro timer
        Thread.sleep(1200); // past the intro timer's first tick
        waitFor(() -> true); // runs what it would post: the saved-user branch binds no intro panels
    }

    @Test
    public void stepsThroughOnboarding() throws Exception {
        login(newUser("Di"));
        LDKonectaApp app = (LDKonectaApp) app();
        // Index 0 opens the shoebox panel first.
        app.saveCurrentActionIndex(app, 0);
        Activity action = follow(home().get(), LDNewActionActivity.class);
        assertEquals(View.VISIBLE, action.findViewById(R.id.rlShoebox).getVisibility());
        action.findViewById(R.id.btSkipShoebox).performClick();
        assertEquals(View.VISIBLE, action.findViewById(R.id.rlAddPhoto).getVisibility());
        assertEquals(View.GONE, action.findViewById(R.id.rlShoebox).getVisibility());
        // A "photo" notification brings back the shoebox panel; a "shoebox" one then sets index 2
        // and goes on to main.
        LDObservingService.getInstance(app).postNotification("tag_observer_refresh_action", "photo");
        assertEquals(View.VISIBLE, action.findViewById(R.id.rlShoebox).getVisibility());
        LDObservingService.getInstance(app).postNotification("tag_observer_refresh_action", "shoebox");
        assertEquals(2, app.getCurrentActionIndex(app));
        follow(action, LDMainActivity.class);

        app.saveCurrentActionIndex(app, 1);
        action = follow(home().get(), LDNewActionActivity.class);
        action.findViewById(R.id.ibActionCamera).performClick();
        IntentForResult camera = shadowOf(action).getNextStartedActivityForResult();
        assertEquals(LDTakePictureActivity.class.getName(), camera.intent.getComponent().getClassName());
        // A RESULT_OK from the camera activity also sets index 2.
        shadowOf(action).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(2, app.getCurrentActionIndex(app));
        follow(action, LDMainActivity.class);

        app.saveCurrentActionIndex(app, 1);
        action = follow(home().get(), LDNewActionActivity.class);
        // Skipping the photo sets index 2 as well.
        action.findViewById(R.id.btSkipPhoto).performClick();
        assertEquals(2, app.getCurrentActionIndex(app));
        follow(action, LDMainActivity.class);
    }

    private static ActivityController<LDHomeActivity> home() {
        // setup runs the activity through create, start and resume.
        return Robolectric.buildActivity(LDHomeActivity.class).setup();
    }

    private static <T extends Activity> T click(Activity from, int id, Class<T> next) {
        from.findViewById(id).performClick();
        return follow(from, next);
    }

    private static void type(Activity reg, String phone, String first, String last, String password) {
        ((EditText) reg.findViewById(R.id.etPhone)).setText(phone);
        ((EditText) reg.findViewById(R.id.etFirstName)).setText(first);
        ((EditText) reg.findViewById(R.id.etLastName)).setText(last);
        ((EditText) reg.findViewById(R.id.etPassword)).setText(password);
    }

    /** "name|distance" of the add-friends list's first row, once laid out. */
    private static String firstRow(Activity add) {
        // Running 20 ms of main-looper work lets posted adapter and layout work finish; with no
        // row yet the result is "", so waitFor keeps polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        ListView list = add.findViewById(R.id.listview_nearbyfriends);
        View row = list.getChildAt(0);
        return row == null ? "" : ((TextView) row.findViewById(R.id.tvName)).getText() + "|" + ((TextView) row.findViewById(R.id.tvDistance)).getText();
    }

    private static void assertToast(int text) {
        assertEquals(app().getString(text), ShadowToast.getTextOfLatestToast());
    }

    /** Answers the Facebook stand-in's step started last with RESULT_OK. */
    private static void answer(Activity home, int requestCode) {
        // The step must be a Session.ACTION_LOGIN intent with the expected request code.
        IntentForResult step = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Session.ACTION_LOGIN, step.intent.getAction());
        assertEquals(requestCode, step.requestCode);
        // Also takes the same start off the plain started-activity list, so later
        // peekNextStartedActivity checks see only starts made after it.
        shadowOf(home).getNextStartedActivity();
        shadowOf(home).receiveResult(step.intent, Activity.RESULT_OK, null);
    }

    /** Gives the device a last known GPS position. */
    private static void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // A current time keeps the position from looking old to code that checks its age.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }
}
