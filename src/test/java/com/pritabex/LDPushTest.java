/*
 * Checks how GCMIntentService handles push registration and push messages under Robolectric. A
 * push intent goes to GCMBroadcastReceiver in `deliver`, and the receiver asks for the service to
 * start. `runStartedService` then takes that queued start, runs the service's intent handling on
 * the test thread and idles the main looper, so posted work finishes before the asserts. Both
 * tests share the application object and the server, which is reached through LDApiClient. `setUp`
 * clears leftover singletons first, so each test starts from a fresh login.
 */
package com.pritabex;

import static com.pritabex.LDTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.google.android.gcm.GCMRegistrar;
import com.pritabex.feeds.LDCommentListActivity;
import com.pritabex.feeds.LDFeedDetailActivity;
import com.pritabex.message.LDSendPersonalMsgActivity;
import com.pritabex.model.LDUserInfo;
import com.pritabex.profile.LDUserProfileActivity;
import com.pritabex.utils.LDApiClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Arrays;

/** GCMIntentService as the GCM stand-in delivers to it: registration and the push messages. */
@RunWith(LDTestRunner.class)
public class LDPushTest {

    @Before
    public void setUp() throws Exception {
        // Without this, LDUserInfo and the other singletons would still hold the previous test's
        // application and user.
        reset();
    }

    /** Runs the service start the stand-in asked for last, as Android would. */
    private static void runStartedService() {
        // `getNextStartedService` removes the intent it returns, so each call handles the next
        // queued start. When nothing was started it returns null, and the next line then fails.
        Intent intent = shadowOf((Application) app()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
        // `handleIntent` runs the service's intent handling synchronously, so its effects are in
        // place when this returns.
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
        // Idling the main looper runs whatever the service posted to it, for example the
        // notification work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void deliver(Intent intent) {
        // The receiver gets the application context. Starting the service is the receiver's job,
        // and the next line runs that start.
        new GCMBroadcastReceiver().onReceive(app(), intent);
        runStartedService();
    }

    private static String pushIdAtServer(LDUserInfo me) throws Exception {
        // Logs in again with the password `newUser` registers ("secret") and reads the push id the
        // server stored from the login answer.
        return new JSONObject(call(h -> new LDApiClient().login(me.phone, "secret", h))).getString("push_id");
    }

    @Test
    public void registrationStoresTheIdAndReportsItOnce() throws Exception {
        LDKonectaApp app = (LDKonectaApp) app();
        LDUserInfo me = login(newUser("Ada"));
        // The application started a registration when it launched. Running it here stores the id
        // that the lines below compare.
        runStartedService(); // the registration the application started
        String regId = GCMRegistrar.getRegistrationId(app);
        assertEquals(regId, app.registrationId);
        // The flag turns true only after the server's answer reaches the main looper, and
        // `waitFor` keeps that looper running until then.
        waitFor(() -> app.updateRegistrationId);
        assertEquals(regId, pushIdAtServer(me));

        // The server's id is set to "stale" directly, so the check after the next delivery shows
        // whether that delivery reported anything.
        call(h -> new LDApiClient().updatePushRegistrationId(me.userId, "stale", h));
        deliver(new Intent(GCMRegistrar.ACTION_REGISTRATION).putExtra(GCMRegistrar.EXTRA_REGISTRATION_ID, "reg-2"));
        assertEquals("reg-2", app.registrationId);
        // The new id reached the application field but not the server, which still holds "stale".
        assertEquals("stale", pushIdAtServer(me));

        // A new process of an already registered app: the stored id, reported the same way.
        app.registrationId = null;
        // Clearing both fields makes the application look like a fresh process that has not yet
        // reported.
        app.updateRegistrationId = false;
        app.registerGCM();
        // No service start was queued, because the id GCMRegistrar already kept (the first one,
        // `regId`) is used instead.
        assertNull(shadowOf((Application) app).getNextStartedService());
        assertEquals(regId, app.registrationId);
        waitFor(() -> app.updateRegistrationId);
        assertEquals(regId, pushIdAtServer(me));
    }

    @Test
    public void eachPushKindPostsANotificationThatOpensItsScreen() throws Exception {
        // The manifest must request both permissions, since the pushes post notifications and
        // vibrate.
        assertTrue(Arrays.asList(app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS)
                .requestedPermissions).containsAll(Arrays.asList("android.permission.POST_NOTIFICATIONS", "android.permission.VIBRATE")));
        PackageManager pm = app().getPackageManager();
        // The receiver must match the RECEIVE action with the package name as its category,
        // restricted to this package.
        assertEquals(GCMBroadcastReceiver.class.getName(), pm.queryBroadcastReceivers(new Intent(GCMRegistrar.ACTION_RECEIVE)
                .addCategory(app().getPackageName()).setPackage(app().getPackageName()), 0).get(0).activityInfo.name);
        assertNotNull(pm.resolveService(new Intent().setClassName(app(), GCMIntentService.class.getName()), 0));
        // Handling the launch registration first means each later `deliver` picks up the start its
        // own push caused.
        runStartedService(); // the registration the application started
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // This intent has a type but no "message" extra, and the one delivered after it has text
        // but no type. The assert at 100 shows that neither posts anything.
        Intent push = new Intent(GCMRegistrar.ACTION_RECEIVE).putExtra("title", "Ben").putExtra("subtitle", "Family")
                .putExtra("ticker", "News").putExtra("user_id", "7").putExtra("content_id", "42").putExtra("type", "message");
        deliver(push);
        deliver(new Intent(GCMRegistrar.ACTION_RECEIVE).putExtra("message", "Hi")); // no type
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        // Each row holds a push type, the notification id it must post under, and the screen its
        // tap must open. "like" and "group" share id 1002.
        Object[][] kinds = {{"message", 1003, LDSendPersonalMsgActivity.class}, {"request", 1004, LDUserProfileActivity.class},
                {"like", 1002, LDFeedDetailActivity.class}, {"group", 1002, LDFeedDetailActivity.class},
                {"comment", 1001, LDCommentListActivity.class}};
        for (Object[] kind : kinds) {
            // `putExtra` changes the same intent each round, so "user_id" 7 and "content_id" 42
            // carry over and only the type and text change.
            deliver(push.putExtra("type", (String) kind[0]).putExtra("message", "Hi " + kind[0]));
            Notification n = shadowOf(nm).getNotification((Integer) kind[1]);
            assertEquals("Hi " + kind[0], n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals("Ben", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            // The pending intent opens a stack of activities, and the last one in the stack is the
            // screen shown on top.
            Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
            Intent opens = stack[stack.length - 1];
            assertEquals(((Class<?>) kind[2]).getName(), opens.getComponent().getClassName());
            Bundle x = opens.getExtras();
            // Message and request pushes pass the user id on as the string "7". The other kinds
            // pass "content_id" "42" on as the long 42.
            if (kind[0].equals("message"))
                assertEquals("7", x.getString(LDSendPersonalMsgActivity.KEY_FRIENDID));
            else if (kind[0].equals("request"))
                assertEquals("7", x.getString(LDUserProfileActivity.KEY_USERID));
            else
                assertEquals(42L, x.getLong(LDFeedDetailActivity.KEY_FEEDID));
            // A comment push also carries the user id, next to the feed id checked above.
            if (kind[0].equals("comment"))
                assertEquals("7", x.getString(LDCommentListActivity.KEY_USERID));
        }
        // Five deliveries go to the four ids 1001 to 1004, with like and group both on 1002, which
        // leaves four notifications.
        assertEquals(4, shadowOf(nm).size()); // none replaced another kind's
        // The last vibration the shadow recorded lasted 300 ms.
        assertEquals(300, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }
}
