/*
 * Drives the profile screens end to end under Robolectric. Each test creates users and posts
 * through LDApiClient calls wrapped by LDTestSupport.call, opens the app from LDHomeActivity, taps
 * real views, and waits for asynchronous results with LDTestSupport.waitFor. A profile is reached
 * either as an LDUserProfileFragment inside one of LDMainActivity's tab containers or as an
 * LDUserProfileActivity. The helpers at the end find that fragment, its LDFeedGridAdapter, a grid
 * cell and the settings menu. Work that clicks queue on the main looper runs only when idle()
 * drains it, so most taps are followed by idle() or a wait, and LDTestSupport.serverDown wraps the
 * error paths.
 */
package com.pritabex.profile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.pritabex.LDMainActivity;
import com.pritabex.LDTestRunner;
import com.pritabex.LDTestSupport;
import com.pritabex.R;
import com.pritabex.feeds.LDFeedDetailFragment;
import com.pritabex.friends.LDFamilyMapFragment;
import com.pritabex.model.LDUserInfo;
import com.pritabex.notifications.LDNotificationActivity;
import com.pritabex.operator.LDHomeActivity;
import com.pritabex.operator.LDTakeProfilePhotoActivity;
import com.pritabex.utils.LDApiClient;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile screens from the app's start, against the replacement server (NATIVE graphics: resources decode as on a device). */
@RunWith(LDTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LDProfileTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test so that users, posts and logins made by one test do not carry into
        // the next.
        LDTestSupport.reset();
    }

    @Test
    public void ownProfileShowsGridLoadsMoreOpensAndDeletesPosts() throws Exception {
        LDUserInfo me = LDTestSupport.newUser("Olga");
        // An 8x8 PNG is uploaded as the profile photo so that ivProfile has an image to load; the
        // wait on its drawable further down relies on this upload.
        Bitmap pic = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        pic.compress(Bitmap.CompressFormat.PNG, 100, png);
        assertNotNull(LDTestSupport.call(h -> new LDApiClient().uploadProfilePhoto(me.userId, png.toByteArray(), h)));
        // Twenty-eight posts fill one first page of 25 and leave 3 for load-more.
        for (int i = 0; i < 28; i++)
            post(me, "post " + i);
        LDMainActivity main = openMain(me);
        main.findViewById(R.id.ibProfile).performClick();
        // Opening the profile tab shows the user's own profile, and shownProfile waits until the
        // grid holds the first page of 25.
        View profile = shownProfile(main, R.id.flUserProfileRoot, 25);
        assertName("Olga Test", profile);
        // the tab's root adds it under its tag
        assertSame(in(main, R.id.flUserProfileRoot), main.getFragmentManager().findFragmentByTag("profile" + LDUserProfileFragment.class.getName()));
        ImageView picture = profile.findViewById(R.id.ivProfile);
        LDTestSupport.waitFor(() -> picture.getDrawable() != null);

        // load-more appends the next page (the slip replaced the grid with it)
        ListView grid = profile.findViewById(R.id.lvFeed);
        LDFeedGridAdapter adapter = adapterOf(grid);
        // Selecting the last row and then draining the looper lays out the list's footer, so
        // findViewById can reach its content view for the click.
        grid.setSelection(grid.getCount() - 1);
        idle();
        grid.findViewById(R.id.xlistview_footer_content).performClick();
        // Waiting only for the size to change from 25 is not enough by itself: the distinct-id
        // count of 28 then proves that the 3 remaining posts were appended without duplicates, 25
        // + 3 = 28.
        LDTestSupport.waitFor(() -> adapter.mElements.size() != 25);
        HashSet<Long> ids = new HashSet<>();
        adapter.mElements.forEach(f -> ids.add(f.contentId));
        assertEquals(28, ids.size());

        // pull to refresh starts again from the first page
        grid.setSelection(0);
        idle();
        // Sends ACTION_DOWN at y=10, ACTION_MOVE at 110, 210, 310, 410 and 510, and ACTION_UP at
        // 610, all at x=50: a 600-pixel downward drag starting at the top of the list.
        for (int y = 10; y <= 610; y += 100)
            grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, y == 10 ? MotionEvent.ACTION_DOWN : y == 610 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 50, y, 0));
        // Refresh brings the adapter back from 28 posts to a first page of 25.
        LDTestSupport.waitFor(() -> adapter.mElements.size() == 25);

        // long press on one's own post: delete
        cell(grid, 0).performLongClick();
        // Item 0 of the long-press dialog is the entry the test takes as delete.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        LDTestSupport.waitFor(() -> adapter.mElements.size() == 24);
        // Posts come newest first, so cell 0 held "post 27"; once it is removed, 24 remain and
        // "post 26" leads.
        assertEquals("post 26", adapter.mElements.get(0).dataText);
        // Page 0 of the user's feed, read straight from the API, must no longer contain the
        // deleted text.
        assertFalse(LDTestSupport.call(h -> new LDApiClient().getAllFeedByUserId(me.userId, me.userId, 0, h)).contains("post 27"));

        // tap: the post's detail in the same tab
        cell(grid, 0).performClick();
        idle();
        assertTrue(in(main, R.id.flUserProfileRoot) instanceof LDFeedDetailFragment);
    }

    @Test
    public void friendsProfileFromFeedFriendsAndNotification() throws Exception {
        LDUserInfo me = LDTestSupport.newUser("Anna"), boris = LDTestSupport.newUser("Boris"), cleo = LDTestSupport.newUser("Cleo");
        // Only the first two users become friends, so the third user's post is not expected in the
        // first user's feed.
        LDTestSupport.befriend(me, 3, boris, 3);
        post(boris, "hello from Boris");
        post(cleo, "hello from Cleo");
        // The third user adds the first as a friend; the test expects this to appear as the first
        // row of the notification list.
        LDTestSupport.call(h -> new LDApiClient().addNewFriend(cleo.userId, me.userId, 4, h));
        LDMainActivity main = openMain(me);

        View feeds = in(main, R.id.flFeedRoot).getView();
        LDTestSupport.waitFor(() -> feeds.findViewById(R.id.ivUser) != null);
        // The feed's first avatar opens the poster's profile inside the feed tab, and the name
        // check confirms it belongs to the friend.
        feeds.findViewById(R.id.ivUser).performClick();
        idle();
        assertName("Boris Test", shownProfile(main, R.id.flFeedRoot, 1));

        main.findViewById(R.id.ibFriend).performClick();
        View friends = in(main, R.id.flFriendRoot).getView();
        LDTestSupport.waitFor(() -> friends.findViewById(R.id.ivProfile) != null);
        friends.findViewById(R.id.ivProfile).performClick();
        idle();
        assertName("Boris Test", shownProfile(main, R.id.flFriendRoot, 1));

        main.findViewById(R.id.ibNotification).performClick();
        LDNotificationActivity notes = LDTestSupport.follow(main, LDNotificationActivity.class);
        ListView list = notes.findViewById(R.id.lvNotification);
        LDTestSupport.waitFor(() -> list.getChildCount() > 0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Tapping a notification starts an LDUserProfileActivity rather than a fragment; its grid
        // should hold the third user's single post.
        LDUserProfileActivity profile = LDTestSupport.follow(notes, LDUserProfileActivity.class);
        LDFeedGridAdapter adapter = adapterOf(profile.findViewById(R.id.lvFeed));
        LDTestSupport.waitFor(() -> adapter.mElements.size() == 1);
        assertName("Cleo Test", profile.findViewById(R.id.llContainer));
        assertEquals("hello from Cleo", adapter.mElements.get(0).dataText);
    }

    @Test
    public void ownMenuRetakesPhotoAndSignsOut() throws Exception {
        LDUserInfo me = LDTestSupport.newUser("Olga");
        LDMainActivity main = openMain(me);
        // With an access token stored under Session's preferences, openActiveSessionFromCache
        // returns an opened session and makes it the active one, which gives sign-out a session to
        // close. The value "t" only has to be non-null.
        main.getSharedPreferences(Session.PREFS_NAME, 0).edit().putString(Session.KEY_ACCESS_TOKEN, "t").commit();
        Session session = Session.openActiveSessionFromCache(main);
        main.findViewById(R.id.ibProfile).performClick();
        View profile = shownProfile(main, R.id.flUserProfileRoot, 0);

        openMenu(main, profile).findViewById(R.id.btRetakePhoto).performClick();
        // Pressing a menu button hides the mask that openMenu checked was visible.
        assertEquals(View.GONE, profile.findViewById(R.id.rlMask).getVisibility());
        Intent retake = shadowOf(main).getNextStartedActivity();
        assertEquals(LDTakeProfilePhotoActivity.class.getName(), retake.getComponent().getClassName());
        // The default of true means a missing extra fails this check, so the activity has to be
        // started with fromlogin explicitly set to false.
        assertFalse(retake.getBooleanExtra("fromlogin", true));

        openMenu(main, profile).findViewById(R.id.btSignOut).performClick();
        // Session.closeAndClearTokenInformation sets the state to CLOSED and removes
        // KEY_ACCESS_TOKEN from the preferences; these two checks expect sign-out to reach it on
        // the session opened above.
        assertTrue(session.isClosed());
        assertNull(main.getSharedPreferences(Session.PREFS_NAME, 0).getString(Session.KEY_ACCESS_TOKEN, null));
        Activity home = LDTestSupport.follow(main, LDHomeActivity.class);
        // After sign-out the home activity finds an empty user id and shows its login button.
        assertTrue(LDUserInfo.getInstance(home).userId.isEmpty());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btLogin).getVisibility());
    }

    @Test
    public void friendMenuRemovesAndBlocks() throws Exception {
        LDUserInfo me = LDTestSupport.newUser("Anna"), boris = LDTestSupport.newUser("Boris"), cleo = LDTestSupport.newUser("Cleo");
        LDTestSupport.befriend(me, 3, boris, 3);
        LDTestSupport.befriend(me, 4, cleo, 4);
        LDMainActivity main = openMain(me);
        // The message tab's recipient list is opened first so its friend count can be watched
        // while the friend tab removes a friend: the count goes from 2 to 1.
        main.findViewById(R.id.ibMsg).performClick();
        main.findViewById(R.id.ibPerson).performClick();
        idle();
        View recipients = in(main, R.id.flMessageRoot).getView();
        TextView recipientCount = recipients.findViewById(R.id.tvFriendCount);
        LDTestSupport.waitFor(() -> recipientCount.getText().toString().contains("2"));

        main.findViewById(R.id.ibFriend).performClick();
        View friends = in(main, R.id.flFriendRoot).getView();
        LDTestSupport.waitFor(() -> ((ViewGroup) friends.findViewById(R.id.gvFriend)).getChildCount() == 2);
        friends.findViewById(R.id.ivProfile).performClick();
        idle();
        View profile = shownProfile(main, R.id.flFriendRoot, 0);
        openMenu(main, profile).findViewById(R.id.btRemoveFriend).performClick();
        LDTestSupport.waitFor(() -> recipientCount.getText().toString().contains("1"));
        // Back pops the profile off the friend tab, and the friend grid is expected to reload with
        // one entry.
        main.onBackPressed();
        idle();
        View list = in(main, R.id.flFriendRoot).getView();
        LDTestSupport.waitFor(() -> ((ViewGroup) list.findViewById(R.id.gvFriend)).getChildCount() == 1);

        list.findViewById(R.id.ivProfile).performClick();
        idle();
        profile = shownProfile(main, R.id.flFriendRoot, 0);
        // Which friend was removed depends on the order of the grid, so the displayed name decides
        // which id is being blocked.
        String blocked = ((TextView) profile.findViewById(R.id.tvUserName)).getText().toString().startsWith("Boris") ? boris.userId : cleo.userId;
        openMenu(main, profile).findViewById(R.id.btBlockFriend).performClick();
        // The latest dialog being hidden is taken as the sign that the block request has finished.
        LDTestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // a blocked user no longer turns up in one's search
        String found = LDTestSupport.call(h -> new LDApiClient().searchFriendByKeyword(me.userId, "Test", h));
        // Every user's name ends in " Test", so the search matches all users; the check looks in
        // the raw response for the exact JSON pair "user_id":"<id>" of the blocked user.
        assertFalse(found.contains("\"user_id\":\"" + blocked + "\""));
    }

    @Test
    public void ownProfileInTheFeedTabDeletesThePressedPost() throws Exception {
        LDUserInfo me = LDTestSupport.newUser("Olga");
        post(me, "first");
        post(me, "second");
        LDMainActivity main = openMain(me);
        View feeds = in(main, R.id.flFeedRoot).getView();
        LDTestSupport.waitFor(() -> feeds.findViewById(R.id.ivUser) != null);
        feeds.findViewById(R.id.ivUser).performClick();
        idle();
        // the profile tab holds a profile too: the menu must reach the one pressed
        ListView grid = shownProfile(main, R.id.flFeedRoot, 2).findViewById(R.id.lvFeed);
        // Newest first, so column 0 is "second" and column 1 is "first"; deleting column 1 should
        // leave only "second".
        cell(grid, 1).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        LDTestSupport.waitFor(() -> adapterOf(grid).mElements.size() == 1);
        assertEquals("second", adapterOf(grid).mElements.get(0).dataText);
    }

    @Test
    public void failedProfileLoadShowsTheScreenWithWorkingButtons() throws Exception {
        LDUserInfo me = LDTestSupport.newUser("Olga");
        LDTestSupport.serverDown(() -> {
            LDMainActivity main = openMain(me);
            main.findViewById(R.id.ibProfile).performClick();
            // the screen shows (it stayed blank) and tells of the failure
            View profile = shownProfile(main, R.id.flUserProfileRoot, 0);
            assertEquals(main.getString(R.string.label_error_network), ShadowToast.getTextOfLatestToast());
            // settings and family map need no loaded profile (they crashed)
            assertNotNull(openMenu(main, profile).findViewById(R.id.btSignOut));
            // The mask is tapped before the family map button is pressed; the family map fragment
            // should then take over the profile tab.
            profile.findViewById(R.id.rlMask).performClick();
            profile.findViewById(R.id.ibFamilyMap).performClick();
            idle();
            assertTrue(in(main, R.id.flUserProfileRoot) instanceof LDFamilyMapFragment);
        });
    }

    @Test
    public void profileActivityLoadsMoreAndOutlivesFailures() throws Exception {
        LDUserInfo me = LDTestSupport.newUser("Anna"), boris = LDTestSupport.newUser("Boris");
        for (int i = 0; i < 28; i++)
            post(boris, "post " + i);
        LDTestSupport.login(me);
        // KEY_USERID selects whose profile the activity shows, while the logged-in viewer stays
        // the first user.
        Intent intent = new Intent(LDTestSupport.app(), LDUserProfileActivity.class).putExtra(LDUserProfileActivity.KEY_USERID, boris.userId);
        LDUserProfileActivity profile = Robolectric.buildActivity(LDUserProfileActivity.class, intent).setup().get();
        ListView grid = profile.findViewById(R.id.lvFeed);
        LDFeedGridAdapter adapter = adapterOf(grid);
        LDTestSupport.waitFor(() -> adapter.mElements.size() == 25);

        // a failed load-more ends its indicator, so a later one can run; it appends the next page
        View footer = grid.findViewById(R.id.xlistview_footer_content);
        LDTestSupport.serverDown(() -> {
            footer.performClick();
            // A failed load adds no posts, so the wait watches the footer's progress bar instead
            // of the adapter.
            LDTestSupport.waitFor(() -> grid.findViewById(R.id.xlistview_footer_progressbar).getVisibility() == View.GONE);
        });
        footer.performClick();
        // The retry should bring the grid from 25 to 28.
        LDTestSupport.waitFor(() -> adapter.mElements.size() == 28);
        HashSet<Long> ids = new HashSet<>();
        adapter.mElements.forEach(f -> ids.add(f.contentId));
        assertEquals(28, ids.size());

        // a failed first load: the screen shows, the error too, and the menu opens
        LDTestSupport.serverDown(() -> {
            // The same intent builds a second activity, this time while the server is down.
            LDUserProfileActivity failed = Robolectric.buildActivity(LDUserProfileActivity.class, intent).setup().get();
            LDTestSupport.waitFor(() -> failed.findViewById(R.id.llContainer).getVisibility() == View.VISIBLE);
            assertEquals(failed.getString(R.string.label_error_network), ShadowToast.getTextOfLatestToast());
            failed.findViewById(R.id.ibSetting).performClick();
            idle();
            // a failed removal says so (it ended as a success does)
            int toasts = ShadowToast.shownToastCount();
            failed.findViewById(R.id.btRemoveFriend).performClick();
            LDTestSupport.waitFor(() -> ShadowToast.shownToastCount() == toasts + 1);
        });
    }

    /** Taps ibSetting; the menu shows in the activity's tooltip layer over the profile's mask. */
    private static View openMenu(Activity main, View profile) {
        profile.findViewById(R.id.ibSetting).performClick();
        idle();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.rlMask).getVisibility());
        return main.findViewById(R.id.rlToolTip);
    }

    /** The profile fragment shown in the container, once its grid holds `posts` posts. */
    private static View shownProfile(Activity main, int container, int posts) {
        Fragment profile = in(main, container);
        assertTrue(profile instanceof LDUserProfileFragment);
        LDFeedGridAdapter adapter = adapterOf(profile.getView().findViewById(R.id.lvFeed));
        // Both conditions must hold at once; with posts equal to 0, an empty or failed load passes
        // as soon as llContainer becomes visible.
        LDTestSupport.waitFor(() -> adapter.mElements.size() == posts
                && profile.getView().findViewById(R.id.llContainer).getVisibility() == View.VISIBLE);
        return profile.getView();
    }

    private static void assertName(String name, View profile) {
        assertEquals(name, ((TextView) profile.findViewById(R.id.tvUserName)).getText().toString());
    }

    private static Fragment in(Activity main, int container) {
        // findFragmentById gives the fragment currently in the container, so after navigation it
        // returns the newest one shown there.
        return main.getFragmentManager().findFragmentById(container);
    }

    private static LDFeedGridAdapter adapterOf(ListView grid) {
        // The cast needs getAdapter to return a HeaderViewListAdapter, which the list provides
        // once header or footer views are added; the feed adapter is the one it wraps.
        return (LDFeedGridAdapter) ((HeaderViewListAdapter) grid.getAdapter()).getWrappedAdapter();
    }

    /** The grid cell's own view (rows hold one frame per column). */
    private static View cell(ListView grid, int column) {
        // Child 0 of the list is the first visible row; the column picks that row's frame, and
        // child 0 of the frame is the cell.
        return ((ViewGroup) ((ViewGroup) grid.getChildAt(0)).getChildAt(column)).getChildAt(0);
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as fragment transactions posted by
        // clicks, so the effects of a tap can be checked right after it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void post(LDUserInfo user, String text) {
        // Sends three bytes as the post's data along with the text; a null result fails the test
        // immediately.
        assertNotNull(LDTestSupport.call(h -> new LDApiClient().addFeed(user.userId, new byte[] {1, 2, 3}, text, 0, h)));
    }

    private static LDMainActivity openMain(LDUserInfo user) {
        LDTestSupport.login(user);
        // Home is started after login, and follow expects it to go on to LDMainActivity.
        return LDTestSupport.follow(Robolectric.buildActivity(LDHomeActivity.class).setup().get(), LDMainActivity.class);
    }
}
