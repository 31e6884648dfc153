/*
 * Covers the video player screen and the app launcher grid, driving both through Robolectric
 * activity controllers with native graphics. In the video test the VideoView shadow's prepared
 * callback is fired by hand, and the test checks the progress wheel, the play state and the
 * playback position across pause and resume. The launcher tests use `launcherWith`, which
 * registers n launchable apps with the shadow package manager and waits until the pager has pages.
 * One test instead holds the loading task back through the AsyncTask executor, so the screen is
 * recreated mid-load.
 */
package com.pritabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import com.pritabex.feeds.LDVideoPlayerActivity;
import com.pritabex.launcherapps.AppListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.List;

/** The video player and the app launcher grid, the two screens the manifest registers but nothing opens. */
@RunWith(LDTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LDVideoLauncherTest {

    @Before
    public void setUp() throws Exception {
        // Drops singletons a previous test's application left behind.
        LDTestSupport.reset();
    }

    @Test
    public void videoSpinsUntilPreparedThenPlaysAndResumesWhereItPaused() {
        // The player reads its address from the "videourl" extra.
        Intent intent = new Intent(LDTestSupport.app(), LDVideoPlayerActivity.class).putExtra("videourl", "http://127.0.0.1/v.mp4");
        ActivityController<LDVideoPlayerActivity> c = Robolectric.buildActivity(LDVideoPlayerActivity.class, intent).setup();
        View wheel = c.get().findViewById(R.id.progresswheel_loadvideo);
        VideoView view = (VideoView) c.get().findViewById(R.id.videoview_video);
        ShadowVideoView video = shadowOf(view);
        assertEquals("http://127.0.0.1/v.mp4", video.getVideoURIString());
        assertEquals(View.VISIBLE, wheel.getVisibility());

        // The shadow never prepares a video by itself, so the prepared callback is called here
        // directly.
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(View.GONE, wheel.getVisibility());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // The shadow records the position that `seekTo` sets.
        view.seekTo(4200); // played up to 4.2 s
        c.pause();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        // Seeking to 0 before resuming means that reading 4200 afterwards proves the activity
        // restored the position it saved on pause.
        view.seekTo(0);
        c.resume();
        assertEquals(4200, view.getCurrentPosition());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void launcherTurnedWhileLoadingClosesItsDialogAndLoadsOnce() {
        // Queued tasks are collected here instead of run, so the screen is recreated while its
        // load is still pending.
        List<Runnable> tasks = new ArrayList<>(); // the app list loads only when the test runs these
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ActivityController<AppListActivity> c = Robolectric.buildActivity(AppListActivity.class).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The first instance's adapter is kept so the test can check later that its task did not
        // fill it.
        AppListActivity.AppListPagerAdapter old = (AppListActivity.AppListPagerAdapter) c.get().viewPager.getAdapter();
        // Recreating destroys the first instance and builds a second one, which queues its own
        // load.
        c.recreate();
        assertFalse(loading.isShowing()); // the turned screen's dialog does not leak
        // This runs both the first instance's queued load and the second one's.
        tasks.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, old.getCount()); // the old task left the dead screen alone
        // The new screen shows a single page, built from what the package manager lists.
        assertEquals(1, c.get().viewPager.getAdapter().getCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void launcherPagesAppsByLabelTwentyAPageAndLaunchesTheTappedOne() throws Exception {
        // 21 apps plus this app make 22 entries. At twenty a page that gives pages of 20 and 2.
        AppListActivity a = launcherWith(21);
        AppListActivity.AppListPagerAdapter pages = (AppListActivity.AppListPagerAdapter) a.viewPager.getAdapter();
        assertEquals(2, pages.getCount());
        GridView grid = (GridView) pages.getFragment(0).getView().findViewById(R.id.gridview_apppage);
        // The apps were registered in reverse order, so "App 00" through "App 19" appearing in
        // order shows the list is sorted by label.
        assertEquals(20, grid.getChildCount());
        for (int i = 0; i < 20; i++) {
            View cell = grid.getChildAt(i);
            assertEquals(String.format("App %02d", i), ((TextView) cell.findViewById(R.id.textview_name)).getText().toString());
            // Twenty cells at a fifth of the grid's height each means 5 rows of 4.
            assertEquals(grid.getHeight() / 5, cell.getHeight());
        }
        GridView page2 = (GridView) pages.getFragment(1).getView().findViewById(R.id.gridview_apppage);
        assertEquals(2, page2.getAdapter().getCount()); // App 20 and this app itself
        assertEquals("App 20", ((TextView) page2.getChildAt(0).findViewById(R.id.textview_name)).getText().toString());
        LDAppStartTest.screenshot(a);

        // Cell 1 is "App 01", so tapping it must start org.app1's Main activity.
        grid.getChildAt(1).performClick();
        assertEquals(new ComponentName("org.app1", "org.app1.Main"), shadowOf(a).getNextStartedActivity().getComponent());
    }

    @Test
    public void launcherLetsGoOfAPageSwipedAwayAndBuildsItAgain() {
        // 41 apps plus this app make 42 entries, so there are three pages holding 20, 20 and 2.
        AppListActivity a = launcherWith(41);
        AppListActivity.AppListPagerAdapter pages = (AppListActivity.AppListPagerAdapter) a.viewPager.getAdapter();
        // Jumping straight to page 2 without scrolling leaves page 0 outside the pager's default
        // reach of one page on each side.
        a.viewPager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(pages.getFragment(0)); // the pager destroyed page 0: it is not held
        // Coming back to page 0 makes the pager build it again, and the new page lists "App 00"
        // first.
        a.viewPager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) pages.getFragment(0).getView().findViewById(R.id.gridview_apppage);
        assertEquals("App 00", ((TextView) grid.getChildAt(0).findViewById(R.id.textview_name)).getText().toString());
    }

    /** The launcher screen once it lists n apps "App 00".. (and this app). */
    private static AppListActivity launcherWith(int n) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Apps are added from the highest number down, so the sorted order has to come from the
        // launcher, not from the order they were added.
        for (int i = n - 1; i >= 0; i--) {
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
            // The package name is set on both the activity and its application info.
            ri.activityInfo.packageName = ri.activityInfo.applicationInfo.packageName = "org.app" + i;
            ri.activityInfo.name = "org.app" + i + ".Main";
            // A non-localized label needs no resources. `%02d` keeps alphabetical order the same
            // as numeric order for 0 to 99.
            ri.activityInfo.nonLocalizedLabel = String.format("App %02d", i);
            shadowOf(LDTestSupport.app().getPackageManager()).addResolveInfoForIntent(main, ri);
        }
        AppListActivity a = Robolectric.buildActivity(AppListActivity.class).setup().get();
        // The adapter has a page only after the loading task has delivered its list to the main
        // looper.
        LDTestSupport.waitFor(() -> a.viewPager.getAdapter().getCount() > 0);
        // One more idle lets the pager lay out the pages it just created.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }
}
