package com.pritabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.facebook.Session;
import com.pritabex.model.LDUserInfo;
import com.pritabex.utils.LDApiClient;
import com.pritabex.utils.LDGPSClient;
import com.pritabex.utils.LDGPSTracker;
import com.pritabex.utils.LDObservingService;

import org.apache.http.Header;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Test helpers: waiting for the app's HTTP answers from the replacement server, and users made there. */
public final class LDTestSupport {
    private static final AtomicInteger sPhone = new AtomicInteger((int) (System.nanoTime() % 100000));

    private LDTestSupport() {
    }

    /** Forgets the singletons a previous test's application left behind (they keep its Context). */
    public static void reset() throws Exception {
        for (Class<?> c : new Class<?>[] {LDUserInfo.class, LDObservingService.class, LDGPSClient.class, LDGPSTracker.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        Session.setActiveSession(null);
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (HTTP answers arrive on it), for at most 15 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends one request through LDApiClient and returns the answer's body (null on a failure answer). */
    public static String call(Consumer<AsyncHttpResponseHandler> request) {
        final String[] body = new String[1];
        final boolean[] done = new boolean[1];
        request.accept(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                body[0] = new String(responseBody);
                done[0] = true;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        return body[0];
    }

    /** Runs the steps while the server answers every request with 503 (a failing server), then switches it back. */
    @SuppressWarnings("unchecked")
    public static void serverDown(Runnable steps) {
        Consumer<Boolean> outage = (Consumer<Boolean>) System.getProperties().get("pritabex.server.down");
        outage.accept(true);
        try {
            steps.run();
        } finally {
            outage.accept(false);
        }
    }

    /** Shows the fragment in host, does the steps, leaves it before the answers come and lets them arrive (the server answers in turn). */
    public static void leave(Activity host, Fragment f, Runnable steps) {
        host.getFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        steps.run();
        host.getFragmentManager().beginTransaction().remove(f).commitNow();
        call(h -> new LDApiClient().getGroupListByUserId("", h));
    }

    /** Registers a new phone account at the server and returns it. */
    public static LDUserInfo newUser(String firstName) throws Exception {
        String phone = "555" + sPhone.incrementAndGet();
        String body = call(h -> new LDApiClient().registerWithPhone(phone, firstName, "Test", "secret", "female", 0, 0, null, h));
        return new LDUserInfo(new JSONObject(body));
    }

    /** Saves the user as the app's logged-in user, with onboarding done. */
    public static LDUserInfo login(LDUserInfo user) {
        user.saveUserInfo(app());
        ((LDKonectaApp) app()).saveCurrentActionIndex(app(), 2);
        return LDUserInfo.getInstance(app());
    }

    /** Makes the two users friends with the relation each chose. */
    public static void befriend(LDUserInfo a, int relationOfB, LDUserInfo b, int relationOfA) {
        call(h -> new LDApiClient().addNewFriend(a.userId, b.userId, relationOfB, h));
        call(h -> new LDApiClient().addNewFriend(b.userId, a.userId, relationOfA, h));
    }

    /** Follows the activity that `from` started last, as Android would start it, and returns it shown. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        T next = Robolectric.buildActivity(expected, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return next;
    }
}
