/*
 * Robolectric tests of the Messages tab: personal threads, the recipient grid, opening a thread
 * from a notification, a failed send and group posts. Each test first gets a reset state with Ann
 * and Bob as friends. It then drives the UI with clicks and waitFor polls, and checks the server
 * through direct LDApiClient calls. start logs a user in and reaches the main screen, messagesTab
 * opens the tab on it, and v looks views up only under the tab's root. send and sendButReloadFails
 * both work on whatever view holds a thread screen, so they serve the tab's fragment and the
 * standalone thread activity alike.
 */
package com.pritabex.message;

import static com.pritabex.LDTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.pritabex.LDMainActivity;
import com.pritabex.LDTestRunner;
import com.pritabex.LDTestSupport;
import com.pritabex.R;
import com.pritabex.model.LDFeed;
import com.pritabex.model.LDNotification;
import com.pritabex.model.LDUserInfo;
import com.pritabex.notifications.LDNotificationActivity;
import com.pritabex.operator.LDHomeActivity;
import com.pritabex.utils.LDApiClient;
import com.pritabex.utils.LDObservingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(LDTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LDMessagesTest {
    /**
     * Created anew by every setUp, so no test sees another's users or messages.
     */
    private LDUserInfo ann, bob;

    @Before
    public void setUp() throws Exception {
        LDTestSupport.reset();
        ann = newUser("Ann");
        bob = newUser("Bob");
        // Every test starts with Ann and Bob as friends, which is why Ann's friend grid later
        // shows exactly one cell and "1 friends".
        befriend(ann, 4, bob, 5);
    }

    /** Starts the app as `me`: home, then the main screen with its welcome image tapped away. */
    private static Activity start(LDUserInfo me) {
        login(me);
        // login comes first, so the home screen goes on to LDMainActivity rather than stopping at
        // its own buttons.
        Activity main = follow(Robolectric.buildActivity(LDHomeActivity.class).setup().get(), LDMainActivity.class);
        main.findViewById(R.id.imageview_welcome).performClick();
        return main;
    }

    private static Activity messagesTab(LDUserInfo me) {
        Activity main = start(me);
        main.findViewById(R.id.ibMsg).performClick();
        // The tab fills in after the click, so this polls; looking up through v avoids matching a
        // same-id view on another tab.
        waitFor(() -> v(main, R.id.ibPerson) != null);
        return main;
    }

    /** A view of the Messages tab (the other tabs reuse some ids). */
    private static <T extends View> T v(Activity main, int id) {
        // Returns null while the tab has not built the view yet, which is what the waitFor calls
        // poll on.
        return main.findViewById(R.id.flMessageRoot).findViewById(id);
    }

    private static int unreadFrom(LDUserInfo me, LDUserInfo friend) throws Exception {
        // call turns a handler-based request into its response text, here a JSON array with one
        // row per friend holding user_id and mcount.
        JSONArray rows = new JSONArray(call(h -> new LDApiClient().getMessageCountForFriends(me.userId, h)));
        // The first row whose user_id matches wins; if no row matches, the AssertionError below is
        // thrown.
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).getString("user_id").equals(friend.userId))
                return rows.getJSONObject(i).getInt("mcount");
        throw new AssertionError("not a friend");
    }

    /** The thread as shown: ">" for a bubble on the right (own), "<" on the left. */
    private static String thread(ListView list) {
        // Each row adds " >" or " <" and then its text, so Bob's "hi ann" followed by Ann's own
        // "hi bob" gives " <hi ann >hi bob", and trim drops the leading space.
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each index, so no
            // recycled on-screen view is read.
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            // A row counts as own when its first child is the message text itself.
            s.append(row.getChildAt(0).getId() == R.id.textview_message ? " >" : " <")
                    .append(((TextView) row.findViewById(R.id.textview_message)).getText());
        }
        return s.toString().trim();
    }

    /** Types and sends a message in a thread screen, waits for the reloaded thread and checks the field cleared. */
    private static void send(View screen, String text) {
        ListView list = screen.findViewById(R.id.lvMessage);
        // The count is taken before the click, so the wait requires exactly one new row after the
        // thread reloads.
        int before = list.getCount();
        ((TextView) screen.findViewById(R.id.text)).setText(text);
        screen.findViewById(R.id.button_sendmessage).performClick();
        waitFor(() -> list.getCount() == before + 1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // On a successful send the input is emptied; failedSendClosesTheDialogAndKeepsTheText
        // checks the opposite case.
        assertEquals("", ((TextView) screen.findViewById(R.id.text)).getText().toString());
    }

    /** Waits, running nothing on the main looper, until an HTTP answer of success is queued there. */
    private static void successQueued() throws InterruptedException {
        // The test never idles the looper here, so queued answers stay unhandled while the queue
        // is inspected.
        MessageQueue queue = Looper.getMainLooper().getQueue();
        // Polls every 10 ms for at most 15000 ms.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(10))
            synchronized (queue) {
                // Walks the queue's private singly linked list through reflection, from mMessages
                // along each message's next field.
                for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next"))
                    if (m.what == 0 && m.getTarget() != null && m.getTarget().getClass().getName().endsWith("ResponderHandler"))
                        return;
            }
        throw new AssertionError("timed out waiting");
    }

    /** Sends a message that the server takes, while the thread's reload that follows fails: the send dialog closes all the same. */
    private static void sendButReloadFails(View screen) throws InterruptedException {
        ((TextView) screen.findViewById(R.id.text)).setText("again");
        screen.findViewById(R.id.button_sendmessage).performClick();
        // Returns once the send's success answer is queued but before it is handled, so the reload
        // it triggers starts only after this point.
        successQueued();
        // The wait runs inside serverDown, so the reload that follows the accepted send fails, and
        // the dialog must still close.
        serverDown(() -> waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
    }

    private static boolean feedShows(Activity main, String text) {
        // The feed list may not exist yet; a null list gives false, and waitFor keeps polling.
        ListView list = main.findViewById(R.id.flFeedRoot).findViewById(R.id.lvFeed);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof LDFeed && text.equals(((LDFeed) list.getAdapter().getItem(i)).dataText))
                return true;
        return false;
    }

    @Test
    public void messagesTabShowsPersonalAndGroupButtons() {
        Activity main = messagesTab(ann);
        assertEquals(View.VISIBLE, v(main, R.id.ibPerson).getVisibility());
        assertEquals(View.VISIBLE, v(main, R.id.ibGroup).getVisibility());
    }

    @Test
    public void personalThreadShowsUnreadCountsAndSends() throws Exception {
        // Bob's message is on the server before Ann opens the app, so her grid shows a badge of 1.
        call(h -> new LDApiClient().sendMessageToPerson(bob.userId, ann.userId, "hi ann", h));
        Activity main = messagesTab(ann);
        v(main, R.id.ibPerson).performClick();
        // Bob is Ann's only friend, so the grid settles at one cell.
        waitFor(() -> v(main, R.id.gvFriend) != null && ((GridView) v(main, R.id.gvFriend)).getChildCount() == 1);
        View cell = ((GridView) v(main, R.id.gvFriend)).getChildAt(0);
        assertEquals("1", ((TextView) cell.findViewById(R.id.tvBadge)).getText().toString());
        assertEquals("1 friends", ((TextView) v(main, R.id.tvFriendCount)).getText().toString());
        cell.findViewById(R.id.ivProfile).performClick();
        // Opening the thread loads Bob's single message and, as the next assert checks, marks it
        // read on the server.
        waitFor(() -> v(main, R.id.lvMessage) != null && ((ListView) v(main, R.id.lvMessage)).getCount() == 1);
        assertEquals(0, unreadFrom(ann, bob));
        send(main.findViewById(R.id.flMessageRoot), "hi bob");
        assertEquals("<hi ann >hi bob", thread(v(main, R.id.lvMessage)));
        // Ann's reply now counts as one unread message for Bob.
        assertEquals(1, unreadFrom(bob, ann));
        sendButReloadFails(main.findViewById(R.id.flMessageRoot));
    }

    @Test
    public void recipientGridScrollsWhileARefreshLoadsAndAnswersAfterLeavingAreDropped() throws Exception {
        // Fifteen new friends plus Bob make the 16 that the count text waits for below.
        for (int i = 0; i < 15; i++)
            befriend(ann, 1, newUser("Kin" + i), 1);
        Activity main = messagesTab(ann);
        v(main, R.id.ibPerson).performClick();
        waitFor(() -> v(main, R.id.gvFriend) != null && ((GridView) v(main, R.id.gvFriend)).getChildCount() > 0);
        // The refresh is posted and the grid scrolled at once, so scrolling happens while the
        // refreshed list is still loading.
        LDObservingService.getInstance(app()).postNotification("tag_observer_refresh_friend", null);
        ((GridView) v(main, R.id.gvFriend)).scrollListBy(400);
        waitFor(() -> "16 friends".equals(((TextView) v(main, R.id.tvFriendCount)).getText().toString()));

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Both fragments go through leave on a bare Activity host with an empty action; per the
        // test name, answers that arrive after they leave must be dropped.
        leave(host, new LDMsgReceipentListFragment(), () -> {});
        leave(host, new LDChooseGroupFragment(), () -> {});
    }

    @Test
    public void threadOpensFromANotification() throws Exception {
        // Ann writes first, so Bob gets a notification of type "message".
        call(h -> new LDApiClient().sendMessageToPerson(ann.userId, bob.userId, "hi bob", h));
        Activity main = start(bob);
        main.findViewById(R.id.ibNotification).performClick();
        Activity notes = follow(main, LDNotificationActivity.class);
        ListView rows = notes.findViewById(R.id.lvNotification);
        waitFor(() -> rows.getChildCount() > 0);
        int at = 0;
        // Rows of other types are skipped until the first "message" row.
        while (!"message".equals(((LDNotification) rows.getItemAtPosition(at)).type))
            at++;
        // The click passes the row's view at that position, so the row must already be laid out,
        // which the wait above ensures.
        rows.performItemClick(rows.getChildAt(at), at, 0);
        Activity thread = follow(notes, LDSendPersonalMsgActivity.class);
        ListView list = thread.findViewById(R.id.lvMessage);
        waitFor(() -> list.getCount() == 1);
        // Opening the thread from the notification marks Ann's message read.
        assertEquals(0, unreadFrom(bob, ann));
        // Here the thread is a full activity, so its decor view is passed as the screen.
        send(thread.getWindow().getDecorView(), "hi ann");
        assertEquals("<hi bob >hi ann", thread(list));
        sendButReloadFails(thread.getWindow().getDecorView());
    }

    @Test
    public void failedSendClosesTheDialogAndKeepsTheText() {
        login(ann);
        // The friend id matches no user, so the send that follows fails.
        Intent push = new Intent(app(), LDSendPersonalMsgActivity.class).putExtra("friendid", "no-such-user");
        Activity thread = Robolectric.buildActivity(LDSendPersonalMsgActivity.class, push).setup().get();
        // The thread's first load shows a dialog; waiting for it to close first means the later
        // wait sees the send's own dialog.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        ((TextView) thread.findViewById(R.id.text)).setText("anyone?");
        thread.findViewById(R.id.button_sendmessage).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("anyone?", ((TextView) thread.findViewById(R.id.text)).getText().toString());
        assertEquals(0, ((ListView) thread.findViewById(R.id.lvMessage)).getCount());
    }

    @Test
    public void groupMessagePostsToTheFeedOfAuthorAndMembers() throws Exception {
        // createGroup answers with a JSON object whose id names the new group.
        String gid = new JSONObject(call(h -> new LDApiClient().createGroup(ann.userId, "Family", h))).getString("id");
        call(h -> new LDApiClient().addUserToGroup(ann.userId, gid, bob.userId, h));
        Activity main = messagesTab(ann);
        v(main, R.id.ibGroup).performClick();
        waitFor(() -> v(main, R.id.lvGroups) != null && ((ListView) v(main, R.id.lvGroups)).getChildCount() == 1);
        assertEquals("1 groups", ((TextView) v(main, R.id.tvCount)).getText().toString());
        ListView groups = v(main, R.id.lvGroups);
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        waitFor(() -> v(main, R.id.etMessage) != null);
        assertEquals("Message to Family", ((TextView) v(main, R.id.tvTitle)).getText().toString());
        ((TextView) v(main, R.id.etMessage)).setText("dinner at 7");
        v(main, R.id.btPost).performClick();
        // After posting, the screen returns to the groups list, and the feed shows the post.
        waitFor(() -> feedShows(main, "dinner at 7") && v(main, R.id.lvGroups) != null);
        // start logs Bob in, so his feed shows the post as a group member.
        Activity bobs = start(bob);
        waitFor(() -> feedShows(bobs, "dinner at 7"));
    }
}
