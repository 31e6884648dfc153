/*
 * Drives the app under Robolectric from the home screen to check the feed tab, likes and likers,
 * comments, feed detail, the shoebox, notifications and error handling against the server that
 * LDApiClient reaches. Each test seeds data with plain API calls through call, which hands over a
 * callback h and yields the raw reply text. It then opens screens, clicks views and polls with
 * waitFor until the UI or the server's copy of a feed catches up. setUp calls reset and makes Ann
 * and Bob friends before every test, and every login here is Ann's. Helpers share the work: photo
 * and texts post content, openMain opens Ann's feed, item reads a feed back, and click and choose
 * press views and menu items.
 */
package com.pritabex.feeds;

import static com.pritabex.LDTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pritabex.LDMainActivity;
import com.pritabex.R;
import com.pritabex.likes.LDLikeUsersActivity;
import com.pritabex.model.LDComment;
import com.pritabex.model.LDFeed;
import com.pritabex.model.LDUserInfo;
import com.pritabex.notifications.LDNotificationActivity;
import com.pritabex.operator.LDHomeActivity;
import com.pritabex.shoebox.LDShoeBoxActivity;
import com.pritabex.shoebox.LDShoeBoxListAdapter;
import com.pritabex.utils.LDApiClient;
import com.pritabex.utils.LDObservingService;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The feed tab, likes, likers, comments, feed detail, shoebox and notifications, from the app's start. */
@RunWith(com.pritabex.LDTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LDFeedsTest {
    /**
     * Rebuilt before each test; Ann is the user every test logs in as, and Bob is her friend.
     */
    private LDUserInfo ann, bob;

    @Before
    public void setUp() throws Exception {
        reset();
        ann = newUser("Ann");
        bob = newUser("Bob");
        // Makes Bob a friend of Ann so that his posts reach her feed tab, where several tests
        // expect his photo in row 0.
        befriend(ann, 5, bob, 4);
    }

    /**
     * Posts a real 40x30 JPEG at quality 80, so the app has a decodable picture, and returns the
     * new feed's id from the "cid" field of the server's reply.
     */
    private static long photo(LDUserInfo u, String text) throws Exception {
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return new JSONObject(call(h -> new LDApiClient().addFeed(u.userId, out.toByteArray(), text, 0, h))).getLong("cid");
    }

    /**
     * Creates a group named Fam for u and posts n group messages, note0 to note(n-1), oldest
     * first; with n = 24 the newest is note23.
     */
    private static void texts(LDUserInfo u, int n) throws Exception {
        String gid = new JSONObject(call(h -> new LDApiClient().createGroup(u.userId, "Fam", h))).getString("id");
        for (int i = 0; i < n; i++) {
            // A new variable on each pass, because the lambda below needs an effectively final
            // value.
            String text = "note" + i;
            call(h -> new LDApiClient().addMessageToGroup(u.userId, gid, text, h));
        }
    }

    /**
     * Reads one feed from the server as Ann and returns the raw JSON text, so tests can poll for
     * fields such as likes and liked.
     */
    private String item(long cid) {
        return call(h -> new LDApiClient().getFeedByFeedId(ann.userId, cid, h));
    }

    /**
     * Logs Ann in, follows the home screen to the main screen and waits until the feed list counts
     * more than one row, that is, at least one feed besides the extra row that getCount includes.
     */
    private LDMainActivity openMain() {
        login(ann);
        LDMainActivity main = follow(Robolectric.buildActivity(LDHomeActivity.class).setup().get(), LDMainActivity.class);
        waitFor(() -> feeds(main).getCount() > 1);
        return main;
    }

    private static ListView feeds(Activity main) {
        // Looked up inside the feed tab's container, so that a list with the same id elsewhere on
        // the main screen is not picked by mistake.
        return (ListView) main.findViewById(R.id.flFeedRoot).findViewById(R.id.lvFeed);
    }

    private static LDFeed feed(Activity main, int i) {
        return (LDFeed) feeds(main).getItemAtPosition(i);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Dispatches a pull-down gesture: down at y 100 at time t, moves at t+1 to t+9 that are each
     * 60 px lower (y 160 to 640), then up at t+10 still at y 640, so 540 px in all. Action codes
     * 0, 2 and 1 are MotionEvent's down, move and up.
     */
    private static void pull(View v) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? 0 : i == 10 ? 1 : 2, 100, 100 + 60 * Math.min(i, 9), 0));
    }

    @Test
    public void feedTabShowsNewestPostsRefreshesAndLoadsMore() throws Exception {
        // 24 group notes plus Bob's photo, posted last, make 25 feeds, with the photo newest and
        // so in row 0.
        texts(ann, 24);
        long sunset = photo(bob, "sunset");
        // Four comments on the photo, while the row shows only three of them, so its view-all link
        // must be visible.
        for (String c : new String[] {"nice", "wow", "fine", "good"})
            call(h -> new LDApiClient().addCommentByContentId(ann.userId, sunset, c, h));
        LDMainActivity main = openMain();
        ListView list = feeds(main);
        // getCount includes one row beyond the feeds, hence the minus one; the first page holds
        // all 25.
        assertEquals(25, list.getCount() - 1);
        View row = list.getChildAt(0);
        assertEquals("Bob Test", text(row, R.id.tvUserName));
        assertTrue(text(row, R.id.tvDateTime).length() > 0);
        assertTrue(text(row.findViewById(R.id.tvFeedMessage), R.id.tvContent).contains("sunset"));
        assertEquals(3, ((ViewGroup) row.findViewById(R.id.llComment)).getChildCount());
        assertEquals(View.VISIBLE, row.findViewById(R.id.tvViewComments).getVisibility());
        assertEquals("0 likes", text(row, R.id.tvLikeCount));
        // The picture loads in the background, so the test waits for a drawable instead of
        // asserting at once.
        waitFor(() -> ((ImageView) row.findViewById(R.id.ivFeed)).getDrawable() != null);
        // Row 1 is built straight from the adapter; it is the newest note, note23.
        assertEquals("note23", text(list.getAdapter().getView(1, null, list), R.id.tvGroupMessage));

        // A 26th feed. After the pull the first page still holds 25, so the oldest, note0, moves
        // to the next page and returns only through the footer's load-more.
        photo(bob, "moon");
        pull(list);
        waitFor(() -> "moon".equals(feed(main, 0).dataText));
        assertEquals(25, list.getCount() - 1);
        main.findViewById(R.id.xlistview_footer_content).performClick();
        waitFor(() -> list.getCount() - 1 == 26);
        // Position 25 is the 26th feed, the oldest one.
        assertEquals("note0", feed(main, 25).dataText);
    }


    /**
     * Fails when the view has no click listener, because performClick returns false in that case.
     */
    private static View click(View v) {
        assertTrue(v.performClick());
        waitFor(() -> true);
        return v;
    }

    /** Chooses the only item of the context menu now showing and returns its title. */
    private static String choose() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ListView items = d.getListView();
        // The dialog's adapter holds the menu's MenuItem objects, so the title is taken from the
        // item rather than from a row view.
        String title = ((MenuItem) items.getAdapter().getItem(0)).getTitle().toString();
        items.performItemClick(null, 0, 0);
        return title;
    }

    @Test
    public void likeAndUnlikeFromFeedTabAndDetailFollowTheServer() throws Exception {
        long cid = photo(bob, "sunset");
        LDMainActivity main = openMain();
        View row = feeds(main).getChildAt(0);
        click(row.findViewById(R.id.ibLike));
        // The label is checked right after the click, while the server's copy is only polled
        // through item.
        assertEquals("1 likes", text(row, R.id.tvLikeCount));
        // liked reads true because item fetches the feed as Ann.
        waitFor(() -> item(cid).contains("\"likes\":1,\"liked\":true"));
        click(row.findViewById(R.id.ibLike));
        assertEquals("0 likes", text(row, R.id.tvLikeCount));
        waitFor(() -> item(cid).contains("\"likes\":0"));

        // Opens the same feed on its own detail screen, which counts as loaded once its scroll
        // view becomes visible.
        Intent i = new Intent(app(), LDFeedDetailActivity.class).putExtra("key_feedid", cid);
        Activity detail = Robolectric.buildActivity(LDFeedDetailActivity.class, i).setup().get();
        waitFor(() -> detail.findViewById(R.id.svFeedDetail).getVisibility() == View.VISIBLE);
        click(detail.findViewById(R.id.ibLike));
        assertEquals("1 likes", text(detail.findViewById(android.R.id.content), R.id.tvLikeCount));
        waitFor(() -> item(cid).contains("\"liked\":true"));
    }

    @Test
    public void likersShowRelationBadgeForFriendsOnly() throws Exception {
        // Carl is not Ann's friend and Bob is, so only Bob's row should show the relation badge.
        LDUserInfo carl = newUser("Carl");
        long cid = photo(ann, "cake");
        for (LDUserInfo u : new LDUserInfo[] {bob, carl})
            call(h -> new LDApiClient().likeFeedById(u.userId, cid, h));
        LDMainActivity main = openMain();
        // Tapping the like count, not the like button, opens the likers screen.
        click(feeds(main).getChildAt(0).findViewById(R.id.tvLikeCount));
        Activity likers = follow(main, LDLikeUsersActivity.class);
        ListView list = (ListView) likers.findViewById(R.id.lvLikeUsers);
        waitFor(() -> list.getChildCount() == 2);
        // Rows follow the order of the likes, and Bob liked first.
        assertEquals("Bob Test", text(list.getChildAt(0), R.id.tvUserName));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.ivRelation).getVisibility());
        // INVISIBLE rather than GONE, so the row keeps the badge's space.
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.ivRelation).getVisibility());
    }

    /**
     * Opens the comments of whatever feed sits in row 0 of the feed tab, through that row's
     * comment button.
     */
    private Activity comments(long cid) {
        LDMainActivity main = openMain();
        click(feeds(main).getChildAt(0).findViewById(R.id.ibComment));
        return follow(main, LDCommentListActivity.class);
    }

    /**
     * Waits until the comment list shows exactly n rows, then returns it.
     */
    private static ListView commentList(Activity a, int n) {
        ListView list = (ListView) a.findViewById(R.id.lvComments);
        waitFor(() -> list.getChildCount() == n);
        return list;
    }

    @Test
    public void commentsSendAndDeleteOwnThenRefreshFeedAndProfile() throws Exception {
        long cid = photo(ann, "cake");
        call(h -> new LDApiClient().addCommentByContentId(bob.userId, cid, "yum", h));
        // A one-element array, because the observer lambda must change a count that it cannot
        // reassign.
        int[] profile = new int[1];
        Activity a = comments(cid);
        // Registered after the screen opens, so it counts only the refresh-profile notices caused
        // by the send and the delete below.
        LDObservingService.getInstance(a).addObserver("tag_observer_refresh_profile", (o, d) -> profile[0]++);
        commentList(a, 1);
        assertEquals("Comments (1)", text(a.findViewById(android.R.id.content), R.id.tvTitle));
        ((TextView) a.findViewById(R.id.etComment)).setText("mine");
        click(a.findViewById(R.id.btSendComment));
        ListView list = commentList(a, 2);
        assertEquals("", text(a.findViewById(android.R.id.content), R.id.etComment));
        assertEquals(1, profile[0]);
        // Row 1 is Ann's own comment, sent last; a long press on it offers Delete.
        list.getChildAt(1).performLongClick();
        assertEquals("Delete", choose());
        commentList(a, 1);
        // The delete removes only Ann's comment, and Bob's yum stays on the server.
        assertTrue(call(h -> new LDApiClient().getCommentByContentId(ann.userId, cid, h)).contains("yum"));
        // The send and the delete each raise one refresh-profile notice.
        assertEquals(2, profile[0]);
    }

    @Test
    public void longPressOnOthersCommentAfterOwnOffersNoDelete() throws Exception {
        // Ann's comment is posted before Bob's, so hers is row 0 and his is row 1.
        long cid = photo(ann, "cake");
        call(h -> new LDApiClient().addCommentByContentId(ann.userId, cid, "mine", h));
        call(h -> new LDApiClient().addCommentByContentId(bob.userId, cid, "yum", h));
        ListView list = commentList(comments(cid), 2);
        list.getChildAt(0).performLongClick();
        // The dialog for Ann's own comment is kept and dismissed. Had the long press on Bob's
        // comment shown a dialog, that dialog would now be the latest one.
        Dialog own = ShadowDialog.getLatestDialog();
        own.dismiss();
        list.getChildAt(1).performLongClick();
        assertSame(own, ShadowDialog.getLatestDialog());
    }

    /** The grid cells (clickable) of the photos shown under root, in order. */
    private static List<View> cells(View v, List<View> out) {
        // The clickable cell is the photo's nearest ancestor with a click listener, and the climb
        // expects one to exist. Hidden photos are skipped, and the search does not go below a
        // photo it has found.
        if (v.getId() == R.id.llImageFeed && v.isShown()) {
            while (!v.hasOnClickListeners())
                v = (View) v.getParent();
            out.add(v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                cells(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    @Test
    public void avatarOpensPosterProfileInFeedTabWhereOwnerDeletesFromDetail() throws Exception {
        // old is posted first, so in Ann's profile grid new is cell 0 and old is cell 1, the one
        // deleted below.
        long old = photo(ann, "old"), cid = photo(ann, "new");
        LDMainActivity main = openMain();
        // Tapping the avatar puts the poster's profile into the feed tab's own container.
        click(feeds(main).getChildAt(0).findViewById(R.id.ivUser));
        View tab = main.findViewById(R.id.flFeedRoot);
        // Kept so the test can check that a delete returns to this very fragment.
        Fragment f = main.getFragmentManager().findFragmentById(R.id.flFeedRoot);
        assertEquals(ann.userId, f.getArguments().getString("key_userid"));
        waitFor(() -> cells(tab, new ArrayList<View>()).size() == 2);
        click(cells(tab, new ArrayList<View>()).get(1));
        assertTrue(main.getFragmentManager().findFragmentById(R.id.flFeedRoot) instanceof LDFeedDetailFragment);
        click(tab.findViewById(R.id.ibMore));
        assertEquals("Delete post", choose());
        // Deleting pops back to the profile fragment, which then shows a single photo.
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.flFeedRoot) == f && cells(tab, new ArrayList<View>()).size() == 1);
        // The deleted feed is still returned by the server, now with an empty type.
        assertTrue(item(old).contains("\"type\":\"\""));
        assertTrue(item(cid).contains("photo"));
    }

    @Test
    public void shoeboxAddFromFeedListLikeAndRemoveClearsFlag() throws Exception {
        long cid = photo(bob, "sunset");
        LDMainActivity main = openMain();
        // Sets the flag on the feed held by the main list, and the remove below must clear it
        // again.
        click(feeds(main).getChildAt(0).findViewById(R.id.ibAddShoeBox));
        waitFor(() -> feed(main, 0).shoebox == 1);
        assertEquals("Added to your shoebox.", ShadowToast.getTextOfLatestToast());
        click(main.findViewById(R.id.ibShoebox));
        Activity box = follow(main, LDShoeBoxActivity.class);
        ListView list = (ListView) box.findViewById(R.id.lvShoebox);
        waitFor(() -> list.getChildCount() == 1);
        // A like inside the shoebox reaches the same feed on the server.
        click(list.getChildAt(0).findViewById(R.id.ibLike));
        assertEquals("1 likes", text(list.getChildAt(0), R.id.tvLikeCount));
        waitFor(() -> item(cid).contains("\"likes\":1"));
        // In the shoebox the add button works as a toggle: pressing it removes the feed, empties
        // the list and also clears the flag in the main feed list.
        click(list.getChildAt(0).findViewById(R.id.ibAddShoeBox));
        waitFor(() -> list.getCount() == 0 && feed(main, 0).shoebox == 0);
        assertEquals("[]", call(h -> new LDApiClient().getShoeBoxFeeds(ann.userId, h)));
    }

    @Test
    public void notificationsOpenTheScreenTheirTypeSays() throws Exception {
        // Ann gets four notices, created in this order: Bob's like, Bob's comment, Bob's message
        // and Carl's friend request. The list shows them newest first.
        LDUserInfo carl = newUser("Carl");
        long cid = photo(ann, "cake");
        call(h -> new LDApiClient().likeFeedById(bob.userId, cid, h));
        call(h -> new LDApiClient().addCommentByContentId(bob.userId, cid, "yum", h));
        call(h -> new LDApiClient().sendMessageToPerson(bob.userId, ann.userId, "hi", h));
        call(h -> new LDApiClient().addNewFriend(carl.userId, ann.userId, 1, h));
        LDMainActivity main = openMain();
        click(main.findViewById(R.id.ibNotification));
        Activity notes = follow(main, LDNotificationActivity.class);
        ListView list = (ListView) notes.findViewById(R.id.lvNotification);
        waitFor(() -> list.getCount() == 4);
        // For each row: the expected screen, the extra's key and its value. Row 0, the request,
        // opens Carl's profile, and row 3, the like, opens the feed's detail.
        String[][] expected = {{"LDUserProfileActivity", "key_userid", carl.userId}, {"LDSendPersonalMsgActivity", "friendid", bob.userId},
                {"LDCommentListActivity", "key_feedid", "" + cid}, {"LDFeedDetailActivity", "key_feedid", "" + cid}};
        for (int i = 0; i < 4; i++) {
            list.performItemClick(null, i, i);
            // getNextStartedActivity takes the intent off the queue, so each pass sees only the
            // intent from its own click.
            Intent next = shadowOf(notes).getNextStartedActivity();
            assertTrue(next.getComponent().getClassName().endsWith(expected[i][0]));
            assertEquals(expected[i][2], String.valueOf(next.getExtras().get(expected[i][1])));
        }
        // Row 3 is clicked once more so that follow can build the detail screen, which shows Bob's
        // single like.
        list.performItemClick(null, 3, 3);
        Activity detail = follow(notes, LDFeedDetailActivity.class);
        waitFor(() -> detail.findViewById(R.id.svFeedDetail).getVisibility() == View.VISIBLE);
        assertEquals("1 likes", text(detail.findViewById(android.R.id.content), R.id.tvLikeCount));
    }

    /**
     * Starts the detail screen for feed cid and returns once its content is visible, that is,
     * loaded.
     */
    private static Activity detail(long cid) {
        Intent i = new Intent(app(), LDFeedDetailActivity.class).putExtra("key_feedid", cid);
        Activity detail = Robolectric.buildActivity(LDFeedDetailActivity.class, i).setup().get();
        waitFor(() -> detail.findViewById(R.id.svFeedDetail).getVisibility() == View.VISIBLE);
        return detail;
    }

    /** With the server down: each like turns back, and each button (add to shoebox, or delete) says the error. */
    private static void failures(View[] likes, View[] buttons) {
        // Every view in likes must show 0 likes before its click, because a failed like is
        // expected to fall back to exactly that.
        serverDown(() -> {
            for (View v : likes) {
                click(v.findViewById(R.id.ibLike));
                waitFor(() -> "0 likes".equals(text(v, R.id.tvLikeCount)));
            }
            for (View button : buttons) {
                // The toast count is taken before the click, so an older toast with the same text
                // cannot satisfy the wait.
                int shown = ShadowToast.shownToastCount();
                click(button);
                // The more button first opens a menu, and choose picks its first item, which the
                // avatar test shows to be Delete post.
                if (button.getId() == R.id.ibMore)
                    choose();
                waitFor(() -> ShadowToast.shownToastCount() > shown);
                assertEquals("Network error. Please try again.", ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void failedLikesTurnBackFailedAddsAndDeletesSaySoAndLateAnswersOutliveTheScreen() throws Exception {
        long cid = photo(ann, "cake");
        // Put into Ann's shoebox beforehand, so the shoebox screen has one row to like.
        call(h -> new LDApiClient().addFeedToShoeBox(ann.userId, cid, h));
        login(ann);
        // Builds the main screen from the intent the home screen starts, instead of using follow,
        // so that its controller is kept for the destroy at the end.
        Intent home = shadowOf(Robolectric.buildActivity(LDHomeActivity.class).setup().get()).getNextStartedActivity();
        ActivityController<LDMainActivity> shown = Robolectric.buildActivity(LDMainActivity.class, home).setup();
        LDMainActivity main = shown.get();
        waitFor(() -> feeds(main).getCount() > 1);
        // The same feed appears on three screens: the feed tab row, the detail page and, below,
        // the shoebox row.
        View row = feeds(main).getChildAt(0), page = detail(cid).findViewById(android.R.id.content);
        ListView box = (ListView) Robolectric.buildActivity(LDShoeBoxActivity.class).setup().get().findViewById(R.id.lvShoebox);
        waitFor(() -> box.getChildCount() == 1);
        // Likes fail on all three screens; adding to the shoebox fails from the row and from the
        // page.
        failures(new View[] {row, page, box.getChildAt(0)},
                new View[] {row.findViewById(R.id.ibAddShoeBox), page.findViewById(R.id.ibAddShoeBox)});

        // Then goes through the profile grid to the detail fragment, where like, add and delete
        // fail as well.
        click(row.findViewById(R.id.ivUser));
        View tab = main.findViewById(R.id.flFeedRoot);
        waitFor(() -> cells(tab, new ArrayList<View>()).size() == 1);
        click(cells(tab, new ArrayList<View>()).get(0));
        View fragment = main.getFragmentManager().findFragmentById(R.id.flFeedRoot).getView();
        failures(new View[] {fragment}, new View[] {fragment.findViewById(R.id.ibAddShoeBox), fragment.findViewById(R.id.ibMore)});
        // The server answers normally again, and the dialog this add opens is captured before the
        // main screen is destroyed.
        fragment.findViewById(R.id.ibAddShoeBox).performClick();
        Dialog adding = ShadowDialog.getLatestDialog();
        // The screen goes before the add's answer arrives.
        shown.pause().stop().destroy();
        waitFor(() -> !adding.isShowing());
    }

    private static Drawable picture(View v) {
        // Null until the image view holds a drawable.
        return ((ImageView) v.findViewById(R.id.ivFeed)).getDrawable();
    }

    @Test
    public void wheelStopsWhenAPictureFailsInDetailFeedTabAndShoebox() throws Exception {
        // Bytes that are not an image, so loading the picture must fail.
        byte[] broken = "no picture".getBytes();
        long cid = new JSONObject(call(h -> new LDApiClient().addFeed(bob.userId, broken, "x", 0, h))).getLong("cid");
        call(h -> new LDApiClient().addFeedToShoeBox(ann.userId, cid, h));
        login(ann);
        // Paused so that each screen's first drawable, the one shown while loading, can be
        // captured before any load ends.
        ImageLoader.getInstance().pause();
        View page = detail(cid).findViewById(android.R.id.content), row = feeds(openMain()).getChildAt(0);
        ListView box = (ListView) Robolectric.buildActivity(LDShoeBoxActivity.class).setup().get().findViewById(R.id.lvShoebox);
        waitFor(() -> box.getChildCount() == 1);
        View[] views = {page, row, box.getChildAt(0)};
        Drawable[] loading = {picture(page), picture(row), picture(views[2])};
        ImageLoader.getInstance().resume();
        for (int i = 0; i < 3; i++) {
            View v = views[i];
            Drawable before = loading[i];
            // A changed drawable marks the end of the failed load, and only then must the wheel be
            // gone.
            waitFor(() -> picture(v) != before);
            assertEquals(View.GONE, v.findViewById(R.id.pwLoad).getVisibility());
        }
    }

    @Test
    public void recycledRowsDropThePreviousDateAndWhiteBackground() throws Exception {
        // The bare activity serves only as a context; the adapters are driven by hand, without a
        // list.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(a);
        LDFeed said = new LDFeed(), shown = new LDFeed();
        said.type = "message";
        said.dataDate = new Date();
        shown.type = "photo";
        shown.dataName = shown.dataText = "x";
        shown.dataPic = "http://127.0.0.1:1/none.jpg";
        ArrayList<LDFeed> feeds = new ArrayList<>(Arrays.asList(said, shown));
        // Both adapters get the same two feeds: a dated message at 0 and an undated photo at 1.
        for (ArrayAdapter<LDFeed> ad : Arrays.asList(new LDFeedListAdapter(a, 0, feeds, null), new LDShoeBoxListAdapter(a, 0, feeds, null))) {
            // Row 0's view is passed back as the recycled view for position 1, so anything the
            // message row set and the photo row leaves alone would still show.
            View row = ad.getView(1, ad.getView(0, null, parent), parent);
            assertEquals("", text(row, R.id.tvDateTime));
            // The background is cast to ColorDrawable, so it must be a plain color here.
            assertNotEquals(Color.WHITE, ((ColorDrawable) row.findViewById(R.id.ivFeed).getBackground()).getColor());
        }
        LDComment dated = new LDComment(), undated = new LDComment();
        dated.createdDate = new Date();
        // The same check for comments: the dated comment's row is reused for the undated one,
        // whose day label must be empty.
        LDCommentListAdapter comments = new LDCommentListAdapter(a, R.layout.listitem_comment, new ArrayList<>(Arrays.asList(dated, undated)));
        assertEquals("", text(comments.getView(1, comments.getView(0, null, parent), parent), R.id.textview_day));
    }
}
