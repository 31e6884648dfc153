/*
 * Checks the friends area end to end under Robolectric: the friends grid and groups, adding
 * friends from contacts, search and Facebook, relations, group editing, the family map and the
 * nearby list. Contacts answers the app's contact queries from two fixed rows and records every
 * cursor it returns, so a test can check that all were closed. Tests seed users, friendships and
 * groups through LDApiClient with call, log in, then open and follow screens. Helpers wait for
 * list rows to be laid out (row), hand a chosen relation back as an activity result (define) and
 * rebuild a fragment's view (recreate). setUp registers the provider for every test and empties
 * its shared cursor list.
 */
package com.pritabex.friends;

import static com.pritabex.LDTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import com.facebook.Session;
import com.pritabex.*;
import com.pritabex.feeds.LDDefineRelationActivity;
import com.pritabex.model.*;
import com.pritabex.operator.*;
import com.pritabex.utils.LDApiClient;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** Friends area: the friends tab, adding friends (tab and onboarding), relations, groups, family map, nearby. */
@RunWith(LDTestRunner.class)
public class LDFriendsTest {
    /** The phone's contacts: Ann has a mobile number, Bob only a home number. Each cursor handed out is kept. */
    public static class Contacts extends ContentProvider {
        /**
         * Columns: id, display name, phone number and phone type.
         */
        static final Object[][] ROWS = {{1, "Ann Contact", "5551001", 2}, {2, "Bob Contact", "5551002", 1}};
        /**
         * Static, so it is shared across tests, and setUp empties it.
         */
        public static final java.util.List<Cursor> OPENED = new java.util.ArrayList<>();

        public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
            // A filter query takes its search text from the last path segment, lowercased. Any
            // other path keeps the empty string, which every name contains, so all names match.
            String path = uri.getPath(), q = path.startsWith("/contacts/filter/") ? uri.getLastPathSegment().toLowerCase() : "";
            boolean phones = path.startsWith("/data/phones");
            // Answers only the phones path and the contacts paths other than a photo; every other
            // path, photos included, gets null.
            if (!phones && (!path.startsWith("/contacts") || path.endsWith("/photo")))
                return null;
            MatrixCursor c = new MatrixCursor(phones ? new String[] {"data1", "data2"} : new String[] {"_id", "display_name", "photo_thumb_uri"});
            // Phone rows are chosen by the contact id in the selection with spaces removed, so
            // "contact_id = 1" yields row 1's number and type. Name rows match by case-free
            // substring, so a filter of ann yields only Ann Contact.
            for (Object[] r : ROWS)
                if (phones ? sel.replace(" ", "").equals("contact_id=" + r[0]) : ((String) r[1]).toLowerCase().contains(q))
                    c.addRow(phones ? new Object[] {r[2], r[3]} : new Object[] {r[0], r[1], null});
            OPENED.add(c);
            return c;
        }

        /**
         * Only queries matter here; the other operations change nothing.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }


    @Before
    public void setUp() throws Exception {
        reset();
        // Registers Contacts under the contacts authority, so the app's contact queries reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Contacts.OPENED.clear();
    }

    private static LDMainActivity main(LDUserInfo user) {
        login(user);
        // With the user logged in, the home screen starts the main screen, which follow builds and
        // returns.
        return follow(Robolectric.buildActivity(LDHomeActivity.class).setup().get(), LDMainActivity.class);
    }

    private static Fragment top(Activity a, int container) {
        return a.getFragmentManager().findFragmentById(container);
    }

    /** The row view at position i of a list, once laid out. */
    private static View row(Activity a, int listId, int i) {
        // Each check idles the main looper for 20 ms, so posted layout passes and callbacks run
        // before the next look.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            AbsListView list = a.findViewById(listId);
            // Children hold only the visible rows, so position i is child i minus the first
            // visible position; with position 3 first visible, position 5 is child 2.
            return list != null && list.getChildCount() > i - list.getFirstVisiblePosition();
        });
        AbsListView list = a.findViewById(listId);
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int count(Activity a, int listId) {
        return ((AbsListView) a.findViewById(listId)).getAdapter().getCount();
    }

    /** The resource id of the image (or else the background) a view shows. */
    private static int image(View v) {
        // getCreatedFromResId comes from Robolectric's shadow of the drawable; an ImageView
        // without a drawable falls back to its background.
        return shadowOf(v instanceof ImageView && ((ImageView) v).getDrawable() != null ? ((ImageView) v).getDrawable() : v.getBackground()).getCreatedFromResId();
    }

    /** Chooses a relation in LDDefineRelationActivity, started for result by `from`, and hands the result back. */
    private static void define(Activity from, int buttonId) {
        // Peeked rather than taken, so follow still finds the intent, which is kept to address the
        // result.
        Intent request = shadowOf(from).peekNextStartedActivityForResult().intent;
        Activity define = follow(from, LDDefineRelationActivity.class);
        define.findViewById(buttonId).performClick();
        waitFor(define::isFinishing);
        // Robolectric does not return results on its own, so the relation screen's result code is
        // delivered to from, and the looper then idles 50 ms for the handler to run.
        shadowOf(from).receiveResult(request, shadowOf(define).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static JSONArray friendsOf(LDUserInfo u) throws Exception {
        return new JSONArray(call(h -> new LDApiClient().getFriendListByUserId(u.userId, h)));
    }

    private static LDUserInfo fbUser(String fbid) throws Exception {
        // Registers a Facebook-linked user with the given id and builds the user object from the
        // reply.
        return new LDUserInfo(new JSONObject(call(h -> new LDApiClient().registerWithFB("t", "p", fbid, "", 0, 0, h))));
    }

    private static void search(EditText field, String keyword) {
        field.setText(keyword);
        // Fires the keyboard's search action, the way the app's search fields are triggered.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Makes the fragment's view anew, as a return from the back stack does, and waits for its load (the wheel hidden). */
    private static void recreate(Fragment f, int wheelId) {
        // Detach then attach destroys and rebuilds the fragment's view, so a second load must not
        // duplicate rows.
        f.getFragmentManager().beginTransaction().detach(f).commitNow();
        f.getFragmentManager().beginTransaction().attach(f).commitNow();
        waitFor(() -> f.getView().findViewById(wheelId).getVisibility() != View.VISIBLE);
    }

    @Test
    public void friendsTabShowsGridAndGroupsAndOpensAProfile() throws Exception {
        LDUserInfo me = newUser("Me"), mom = newUser("Mom");
        // me's codes here, 2 and 8, equal the mother and other buttons' codes in the relation
        // test.
        befriend(me, 2, mom, 11);
        befriend(me, 8, newUser("Oz"), 1);
        // One unread message from Mom, which shows as the badge 1 on her cell.
        call(h -> new LDApiClient().sendMessageToPerson(mom.userId, me.userId, "hi", h));
        call(h -> new LDApiClient().createGroup(me.userId, "Kin", h));
        LDMainActivity main = main(me);
        View root = main.getWindow().getDecorView();
        main.findViewById(R.id.ibFriend).performClick();
        View cell = row(main, R.id.gvFriend, 0);
        assertEquals("Mom Test", text(cell, R.id.tvName));
        assertEquals("Mother", text(cell, R.id.tvRelation));
        assertEquals(R.drawable.ico_profile_mother, image(cell.findViewById(R.id.ivType)));
        assertEquals("1", text(cell, R.id.tvBadge));
        assertEquals("2 friends", text(root, R.id.tvCount));
        // Kept so that a cell can be rebuilt by hand at the end.
        GridView grid = main.findViewById(R.id.gvFriend);

        main.findViewById(R.id.tvGroups).performClick();
        assertEquals("Kin", text(row(main, R.id.lvGroups, 0), R.id.tvGroupName));
        assertEquals("1 groups", text(root, R.id.tvCount));

        main.findViewById(R.id.tvFriends).performClick();
        cell.findViewById(R.id.ivProfile).performClick();
        waitFor(() -> top(main, R.id.flFriendRoot) instanceof com.pritabex.profile.LDUserProfileFragment);
        assertEquals(mom.userId, top(main, R.id.flFriendRoot).getArguments().getString("key_userid"));
        grid.getAdapter().getView(1, cell, grid); // Mom's row recycled for Oz, an "Other"
        assertEquals("Other", text(cell, R.id.tvRelation));
        // Other has no type icon, so the background left by Mom's Mother icon must be cleared.
        assertNull(cell.findViewById(R.id.ivType).getBackground());
    }

    @Test
    public void addFriendsFromTheTabListsContactsSearchesFacebookAndAdds() throws Exception {
        // nanoTime keeps the Facebook id and the names unique between runs.
        String fbid = String.valueOf(System.nanoTime()), name = "Annq" + fbid + " & Bo";
        LDUserInfo me = fbUser(fbid);
        // me's one Facebook-linked friend, which becomes the single row of the Facebook list.
        befriend(me, 1, fbUser(fbid + "1"), 1);
        newUser(name);
        newUser("Annq" + fbid); // found too if the keyword were cut at its "&"
        LDMainActivity main = main(me);
        main.findViewById(R.id.ibFriend).performClick();
        waitFor(() -> count(main, R.id.gvFriend) == 1);
        main.findViewById(R.id.ibAddFriend).performClick();
        waitFor(() -> top(main, R.id.flFriendRoot) instanceof LDAddFriendsFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.flSegment).getVisibility());
        waitFor(() -> count(main, R.id.listview_fbfriends) == 1);
        // After the fragment's view is rebuilt, the Facebook list must still hold one friend, not
        // two.
        recreate(top(main, R.id.flFriendRoot), R.id.progresswheel_loadfbfriends);
        assertEquals(1, count(main, R.id.listview_fbfriends));

        // Bob Contact has only a home number, so the contacts list holds Ann alone.
        assertEquals(1, count(main, R.id.listview_nearbyfriends));
        View ann = row(main, R.id.listview_nearbyfriends, 0);
        assertEquals("Ann Contact", text(ann, R.id.tvName));
        ann.findViewById(R.id.btInvite).performClick();
        // The invite opens an SMS to Ann's mobile number, with a body that greets her by name.
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals("smsto:5551001", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").startsWith("Hi Ann Contact"));

        EditText keyword = main.findViewById(R.id.edittext_keyword);
        search(keyword, name);
        // Exactly one hit: the whole name, with its & included.
        waitFor(() -> text(row(main, R.id.listview_nearbyfriends, 0), R.id.tvName).equals(name + " Test"));
        assertEquals(1, count(main, R.id.listview_nearbyfriends));
        row(main, R.id.listview_nearbyfriends, 0).findViewById(R.id.ibAddFriend).performClick();
        // Chooses Brother and hands the result back, after which the add button shows the pending
        // icon.
        define(main, R.id.imagebutton_brother);
        assertEquals(R.drawable.ico_relationship_pending, image(row(main, R.id.listview_nearbyfriends, 0).findViewById(R.id.ibAddFriend)));
        search(keyword, name);
        // A new search shows the pending request together with its relation.
        waitFor(() -> text(row(main, R.id.listview_nearbyfriends, 0), R.id.tvDistance).equals("Requested as Brother"));
        // Clearing the keyword brings the contacts list back.
        keyword.setText("");
        assertEquals("Ann Contact", text(row(main, R.id.listview_nearbyfriends, 0), R.id.tvName));
        // Every contacts cursor the app opened must be closed by now.
        assertTrue(Contacts.OPENED.stream().allMatch(Cursor::isClosed));

        // Completes a Facebook login at once by feeding the session a successful login result.
        Session.openActiveSession(main, true, Arrays.asList("public_profile"), null).onActivityResult(main, Session.LOGIN_REQUEST_CODE, Activity.RESULT_OK, null);
        main.findViewById(R.id.textview_facebook).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.relativelayout_fb).getVisibility());
        waitFor(() -> "Request sent".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void onboardingAddFriendsOpensWithContactsAndNextGoesOn() throws Exception {
        login(newUser("New"));
        ((LDKonectaApp) app()).saveCurrentActionIndex(app(), 0);
        // The onboarding path: action index 0 and the fromlogin extra, after which the photo
        // screen opens add friends directly.
        LDTakeProfilePhotoActivity photo = Robolectric.buildActivity(LDTakeProfilePhotoActivity.class,
                new Intent(app(), LDTakeProfilePhotoActivity.class).putExtra("fromlogin", true)).setup().get();
        photo.showAddFriendsActivity();
        LDAddFriendsActivity add = follow(photo, LDAddFriendsActivity.class);
        assertEquals("Ann Contact", text(row(add, R.id.listview_nearbyfriends, 0), R.id.tvName));
        // Onboarding hides the segment bar that the friends tab shows.
        assertEquals(View.GONE, add.findViewById(R.id.flSegment).getVisibility());
        add.findViewById(R.id.imagebutton_next).performClick();
        assertEquals(View.VISIBLE, follow(add, LDNewActionActivity.class).findViewById(R.id.rlShoebox).getVisibility());
    }

    @Test
    public void eachRelationButtonSendsItsCodeAndShowsOnBothSidesOnceAddedBack() throws Exception {
        int[] buttons = {R.id.imagebutton_friends, R.id.imagebutton_mother, R.id.imagebutton_father, R.id.imagebutton_brother, R.id.imagebutton_sister,
            R.id.imagebutton_grandma, R.id.imagebutton_grandfa, R.id.imagebutton_other, R.id.imagebutton_spouse, R.id.imagebutton_child};
        // Codes in button order; 10 is not used, and the child button sends 11.
        int[] codes = {1, 2, 3, 4, 5, 6, 7, 8, 9, 11};
        LDUserInfo me = login(newUser("Me"));
        for (int i = 0; i < buttons.length; i++) {
            LDUserInfo other = newUser("Kin" + i);
            LDFriend target = new LDFriend();
            target.userId = other.userId;
            // Each relation screen gets a newly made user as its friend target.
            Activity define = Robolectric.buildActivity(LDDefineRelationActivity.class,
                    new Intent(app(), LDDefineRelationActivity.class).putExtra("friend", target)).setup().get();
            define.findViewById(buttons[i]).performClick();
            waitFor(define::isFinishing);
            // me's list still holds only the i earlier friends, because a sent request does not
            // count until the other side adds back.
            assertEquals(i, friendsOf(me).length());
            // Adding back with 5 sets the other side's relation, apart from the one that me chose.
            call(h -> new LDApiClient().addNewFriend(other.userId, me.userId, 5, h));
            assertEquals(5, friendsOf(other).getJSONObject(0).getInt("relate"));
        }
        // me's friends come back in the order they were added, each with its button's code.
        for (int i = 0; i < codes.length; i++)
            assertEquals(codes[i], friendsOf(me).getJSONObject(i).getInt("relate"));
        LDMainActivity main = main(me);
        main.findViewById(R.id.ibFriend).performClick();
        // Row 1 is the second friend, the one added with the mother button.
        assertEquals("Mother", text(row(main, R.id.gvFriend, 1), R.id.tvRelation));
    }

    @Test
    public void createGroupNeedsANameAndShowsInTheList() throws Exception {
        LDMainActivity main = main(newUser("Me"));
        main.findViewById(R.id.ibFriend).performClick();
        main.findViewById(R.id.tvGroups).performClick();
        main.findViewById(R.id.ibAddFriend).performClick();
        waitFor(() -> top(main, R.id.flFriendRoot) instanceof LDCreateGroupFragment);
        // Next with an empty name must keep the create screen, and it still shows after 200 ms.
        main.findViewById(R.id.btNext).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(top(main, R.id.flFriendRoot) instanceof LDCreateGroupFragment);
        ((EditText) main.findViewById(R.id.etGroupName)).setText("Mom & Dad");
        main.findViewById(R.id.btNext).performClick();
        // With a name, Next returns to the list, which now holds the group with its & intact.
        waitFor(() -> top(main, R.id.flFriendRoot) instanceof LDFriendListFragment && count(main, R.id.lvGroups) == 1);
        assertEquals("Mom & Dad", text(row(main, R.id.lvGroups, 0), R.id.tvGroupName));
    }

    @Test
    public void answersComingAfterAFriendsScreenIsLeftAreDropped() throws Exception {
        login(newUser("Me"));
        // A plain activity hosts each fragment on its own.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        leave(host, new LDFriendListFragment(), () -> {});
        // The add-friends request is a search, so leave is given a step that sends one.
        leave(host, new LDAddFriendsFragment(), () -> search(host.findViewById(R.id.edittext_keyword), "Ann"));
        Runnable create = () -> {
            ((EditText) host.findViewById(R.id.etGroupName)).setText("Kin");
            host.findViewById(R.id.btNext).performClick();
        };
        leave(host, new LDCreateGroupFragment(), create);
        // The create step runs once more with the server down, so a failed answer must be dropped
        // as well.
        serverDown(() -> leave(host, new LDCreateGroupFragment(), create));
    }

    @Test
    public void editGroupListsMembersAddsFoundFriendsAndRemoves() throws Exception {
        LDUserInfo me = newUser("Me"), bea = newUser("Bea"), cal = newUser("Cal");
        befriend(me, 4, bea, 5);
        befriend(me, 1, cal, 1);
        String gid = new JSONObject(call(h -> new LDApiClient().createGroup(me.userId, "Team", h))).getString("id");
        // Bea starts as the group's only member, while Cal is a friend outside it.
        call(h -> new LDApiClient().addUserToGroup(me.userId, gid, bea.userId, h));
        LDMainActivity main = main(me);
        main.findViewById(R.id.ibFriend).performClick();
        waitFor(() -> count(main, R.id.gvFriend) == 2 && count(main, R.id.lvGroups) == 1);
        main.findViewById(R.id.tvGroups).performClick();
        ((AbsListView) main.findViewById(R.id.lvGroups)).performItemClick(row(main, R.id.lvGroups, 0), 0, 0);
        // The edit screen lists the group's current members.
        waitFor(() -> top(main, R.id.flFriendRoot) instanceof LDEditGroupFragment && count(main, R.id.lvFriends) == 1);
        assertEquals("Bea Test", text(row(main, R.id.lvFriends, 0), R.id.tvUserName));

        ((EditText) main.findViewById(R.id.etSearchFriend)).setText("Cal");
        assertEquals(2, count(main, R.id.lvUsers)); // the search header and Cal
        // Position 1, past the header, is Cal.
        row(main, R.id.lvUsers, 1).findViewById(R.id.ibAddFriend).performClick();
        waitFor(() -> count(main, R.id.lvFriends) == 2);
        // Row 0 is Bea, so removing her leaves only Cal, both in the list and on the server.
        row(main, R.id.lvFriends, 0).findViewById(R.id.btRemoveFriend).performClick();
        waitFor(() -> count(main, R.id.lvFriends) == 1);
        assertEquals("Cal Test", text(row(main, R.id.lvFriends, 0), R.id.tvUserName));
        // The group's friends arrive as a JSON string inside the reply, so they are parsed a
        // second time.
        JSONArray members = new JSONArray(new JSONObject(call(h -> new LDApiClient().getGroupDetailById(me.userId, gid, h))).getString("friends"));
        assertEquals(1, members.length());
        assertEquals(cal.userId, members.getJSONObject(0).getString("user_id"));
    }

    @Test
    public void familyMapShowsRelationsAndItsAddButtonOpensTheFriendsTab() throws Exception {
        LDUserInfo me = newUser("Me"), dad = newUser("Dad");
        // Code 3 is the father button's code, and it shows here as the father icon.
        befriend(me, 3, dad, 11);
        LDMainActivity main = main(me);
        main.findViewById(R.id.ibProfile).performClick();
        // The button appears only after the profile has loaded, so both its presence and its
        // visibility are polled.
        waitFor(() -> main.findViewById(R.id.ibFamilyMap) != null && main.findViewById(R.id.ibFamilyMap).isShown());
        main.findViewById(R.id.ibFamilyMap).performClick();
        View dadRow = row(main, R.id.lvFamilyMap, 0);
        assertEquals("Dad Test", text(dadRow, R.id.tvUserName));
        assertEquals(R.drawable.ico_btn_father, image(dadRow.findViewById(R.id.ivRelation)));
        // The add button switches the main pager to page 1.
        dadRow.findViewById(R.id.ibAddFriend).performClick();
        assertEquals(1, ((android.support.v4.view.ViewPager) main.findViewById(R.id.vPager)).getCurrentItem());
        // After the profile's view is rebuilt, Dad must be listed once, not twice.
        recreate(top(main, R.id.flUserProfileRoot), R.id.pwLoadFamilyMap);
        assertEquals(1, count(main, R.id.lvFamilyMap));
    }

    @Test
    public void nearbyScreenListsAddsSearchesAndGoesToMain() throws Exception {
        // A unique name, so that both the search and the nearby list can pick this user out.
        String name = "Nyx" + System.nanoTime();
        LDUserInfo near = newUser(name);
        login(newUser("Me"));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, new LDNearbyFriendListFragment()).commitNow();
        // The nearby list may hold other users as well, so the row is found by id.
        waitFor(() -> count(host, R.id.lvNearbyFriend) > 0);
        AbsListView list = host.findViewById(R.id.lvNearbyFriend);
        int pos = 0;
        // Each setSelection scrolls the next position into view so row can reach it; the loop
        // expects the user to be in the list.
        while (!((LDFriend) list.getAdapter().getItem(pos)).userId.equals(near.userId))
            list.setSelection(++pos);
        row(host, R.id.lvNearbyFriend, pos).findViewById(R.id.ibAddFriend).performClick();
        // Only the start of the relation screen is checked here; a relation is chosen on the
        // search screen below.
        assertEquals(LDDefineRelationActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        host.findViewById(R.id.ibSearch).performClick();
        search(host.findViewById(R.id.etKeyword), name);
        LDSearchResultFriendActivity result = follow(host, LDSearchResultFriendActivity.class);
        // The results screen's title is the keyword itself.
        assertEquals(name, text(result.getWindow().getDecorView(), R.id.tvTitle));
        View found = row(result, R.id.lvSearchFriend, 0);
        assertEquals(name + " Test", text(found, R.id.tvName));
        found.findViewById(R.id.ibAddFriend).performClick();
        // Choosing Friends and handing the result back turns the add button to pending.
        define(result, R.id.imagebutton_friends);
        assertEquals(R.drawable.ico_relationship_pending, image(row(result, R.id.lvSearchFriend, 0).findViewById(R.id.ibAddFriend)));

        // Next leaves for the main screen.
        host.findViewById(R.id.ibNext).performClick();
        follow(host, LDMainActivity.class);
    }
}
