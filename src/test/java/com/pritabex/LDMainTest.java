/*
 * Drives LDMainActivity under Robolectric for a logged-in user. Each test either follows Home's
 * redirect to the main screen or starts the screen directly, as the end of onboarding does. It
 * then clicks or touches views and idles the main looper so that posted work and fragment
 * transactions finish before the checks. The tests cover the bottom tabs and pager, the header
 * buttons, Back with the fragment back stack, the first-run welcome overlay and the one-time
 * report of the push registration id.
 */
package com.pritabex;

import static com.pritabex.LDTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.animation.AnimatorInflater;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pritabex.camera.LDTakePictureActivity;
import com.pritabex.message.LDMessageFragment;
import com.pritabex.model.LDUserInfo;
import com.pritabex.message.LDMsgReceipentListFragment;
import com.pritabex.notifications.LDNotificationActivity;
import com.pritabex.operator.LDHomeActivity;
import com.pritabex.shoebox.LDShoeBoxActivity;
import com.pritabex.utils.LDApiClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The main screen as the app reaches it with a logged-in user. */
@RunWith(LDTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LDMainTest {

    @Before
    public void setUp() throws Exception {
        reset();
        // Every test starts from reset state with a saved user named Mia; main() depends on that
        // user for Home to redirect.
        login(newUser("Mia"));
    }

    /** Home with a saved user opens the main screen (it says no first run). */
    private LDMainActivity main() {
        return follow(Robolectric.buildActivity(LDHomeActivity.class).setup().get(), LDMainActivity.class);
    }

    /** The main screen as the end of the onboarding starts it (no extra). */
    private LDMainActivity mainAfterOnboarding() {
        LDMainActivity main = Robolectric.buildActivity(LDMainActivity.class, new Intent(app(), LDMainActivity.class)).setup().get();
        // Idling runs whatever the activity posted during setup, so the welcome overlay's state is
        // final before a test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static int page(Activity main) {
        return ((ViewPager) main.findViewById(R.id.vPager)).getCurrentItem();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // performClick only runs the listener; idling lets the pager change, fragment transactions
        // and activity starts it posted complete before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tabsFollowTheBottomMenuAndTheCameraKeepsThePage() throws Exception {
        LDMainActivity main = main();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.imageview_welcome).getVisibility());
        System.out.println("Main screen: " + LDAppStartTest.screenshot(main));
        assertEquals(0, page(main));
        assertTrue(main.findViewById(R.id.ibFeed).isSelected());
        int[] buttons = {R.id.ibFeed, R.id.ibFriend, R.id.ibMsg, R.id.ibProfile};
        // Walks the tabs from Profile down to Feed, so each click comes from another page. For
        // example, i = 3 clicks ibProfile, then expects page 3 and ibProfile as the only selected
        // button.
        for (int i = 3; i >= 0; i--) {
            click(main, buttons[i]);
            assertEquals(i, page(main));
            for (int b = 0; b < 4; b++)
                assertEquals(b == i, main.findViewById(buttons[b]).isSelected());
        }
        // From the Friends tab, the camera button must start LDTakePictureActivity without moving
        // the pager: the page stays 1 and ibFriend stays selected.
        click(main, R.id.ibFriend);
        click(main, R.id.ibPic);
        assertEquals(LDTakePictureActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, page(main));
        assertTrue(main.findViewById(R.id.ibFriend).isSelected());
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void headerShowsTheTitleFontAndOpensShoeboxAndNotifications() {
        LDMainActivity main = main();
        TextView title = (TextView) main.findViewById(R.id.tvTitle);
        // The title must use the asset font, and its size must equal font_small1 as resolved under
        // the hdpi qualifier, within 0.01 px.
        assertEquals(Typeface.createFromAsset(main.getAssets(), "fonts/lakesight.ttf"), title.getTypeface());
        assertEquals(main.getResources().getDimension(R.dimen.font_small1), title.getTextSize(), 0.01);
        click(main, R.id.ibShoebox);
        follow(main, LDShoeBoxActivity.class);
        click(main, R.id.ibNotification);
        follow(main, LDNotificationActivity.class);
    }

    @Test
    public void backPopsAPushedScreenAndLeavesAtATabRoot() throws Exception {
        // The four fragment slide animators are loaded first, so a broken animator resource fails
        // here by name rather than inside a transaction below.
        for (int anim : new int[] {R.anim.slide_in_left_fragment, R.anim.slide_out_right_fragment, R.anim.pop_in_left_fragment, R.anim.pop_out_right_fragment})
            assertNotNull(AnimatorInflater.loadAnimator(app(), anim));
        LDMainActivity main = main();
        click(main, R.id.ibMsg);
        // On the Messages tab, ibPerson pushes the recipient list into flMessageRoot over the
        // message root.
        click(main, R.id.ibPerson);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.flMessageRoot) instanceof LDMsgReceipentListFragment);
        // The first Back pops the recipient list back to LDMessageFragment, keeps the activity
        // open and empties the back stack. The second Back, at a tab root, finishes the activity.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.flMessageRoot) instanceof LDMessageFragment);
        assertFalse(main.isFinishing());
        assertEquals(0, main.getFragmentManager().getBackStackEntryCount());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void firstBackAtTheFeedRootLeavesAndTheMessagesTabKeepsItsScreen() {
        LDMainActivity main = main();
        // Android's Back pops the activity's fragment back stack before it leaves (Robolectric's
        // only finishes): no tab root may sit on it.
        assertEquals(0, main.getFragmentManager().getBackStackEntryCount());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // Leaving from the Feed tab leaves the Messages tab's container untouched: it still holds
        // LDMessageFragment.
        assertTrue(main.getFragmentManager().findFragmentById(R.id.flMessageRoot) instanceof LDMessageFragment);
    }

    @Test
    public void welcomeShowsOnTheFirstRunOnlyAndASwipeHidesIt() {
        View welcome = mainAfterOnboarding().findViewById(R.id.imageview_welcome);
        assertEquals(View.VISIBLE, welcome.getVisibility());
        // A leftward swipe that ends outside the image: no tap, only the swipe.
        long t = SystemClock.uptimeMillis();
        // Five points at y = 100, 10 ms apart, move 300 px left in 40 ms: i = 0 is DOWN, i = 4 is
        // UP and the three between are MOVEs. The last two have negative x.
        float[] xs = {200, 120, 40, -40, -100};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            welcome.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, xs[i], 100, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, welcome.getVisibility());
        // A second start the same way must keep the overlay hidden, so the first-run state
        // outlives the activity that showed it.
        assertEquals(View.INVISIBLE, mainAfterOnboarding().findViewById(R.id.imageview_welcome).getVisibility());
    }

    @Test
    public void welcomeHidesOnATapInDebugBuilds() {
        View welcome = mainAfterOnboarding().findViewById(R.id.imageview_welcome);
        long t = SystemClock.uptimeMillis();
        // A 50 ms tap at one point with no movement hides the overlay only when BuildConfig.DEBUG
        // is true; otherwise the overlay stays visible.
        welcome.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        welcome.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BuildConfig.DEBUG ? View.INVISIBLE : View.VISIBLE, welcome.getVisibility());
    }

    @Test
    public void mainScreenReportsTheRegistrationIdOnce() throws Exception {
        LDKonectaApp app = (LDKonectaApp) app();
        app.registrationId = "reg-main";
        main();
        // The id is reported asynchronously, so the test waits until the app sets
        // updateRegistrationId.
        waitFor(() -> app.updateRegistrationId);
        assertEquals("reg-main", pushId());
        // A changed id on a later main screen must not be sent: the server still returns reg-main.
        app.registrationId = "reg-other";
        main();
        assertEquals("reg-main", pushId());
    }

    /**
     * Reads back the push id the server stored by logging in again as the saved user and taking
     * push_id from the JSON reply.
     */
    private static String pushId() throws Exception {
        LDUserInfo me = LDUserInfo.getInstance(app());
        return new JSONObject(call(h -> new LDApiClient().login(me.phone, "secret", h))).getString("push_id");
    }
}
