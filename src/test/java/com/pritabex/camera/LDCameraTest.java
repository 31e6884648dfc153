/*
 * Tests taking a photo, cropping it and posting it to the feed, and the self-timer profile photo
 * taken at sign-up, against the local server. The custom camera shadow hands the takePicture
 * callback whatever `sPicture` holds, and `setUp` fills it with a JPEG of a 300×400 colour
 * gradient. Because each gradient pixel's red and green depend only on its position, `assertShows`
 * can map sampled pixels of a saved crop back to where they came from in that gradient. `saved`,
 * `picture` and `fetch` read the file handed to the picture screen and the copy the server
 * returns.
 */
package com.pritabex.camera;

import static com.pritabex.LDTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pritabex.LDKonectaApp;
import com.pritabex.LDMainActivity;
import com.pritabex.LDTestRunner;
import com.pritabex.LDTestSupport;
import com.pritabex.R;
import com.pritabex.common.ui.LDCropImageActivity;
import com.pritabex.model.LDFeed;
import com.pritabex.model.LDUserInfo;
import com.pritabex.operator.LDAddFriendsActivity;
import com.pritabex.operator.LDHomeActivity;
import com.pritabex.operator.LDNewActionActivity;
import com.pritabex.operator.LDRegisterWithPhoneActivity;
import com.pritabex.operator.LDTakeProfilePhotoActivity;
import com.pritabex.utils.LDApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/** Taking and posting a photo, the crop screen, and the profile photo, against the replacement server. */
@RunWith(LDTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = LDCameraTest.ShadowPictureCamera.class)
public class LDCameraTest {

    /** The camera device: hands over the picture the test set (the stock shadow hands over none). */
    @Implements(Camera.class)
    public static class ShadowPictureCamera extends ShadowCamera {
        /**
         * The field is static because Robolectric creates the shadow instances itself. The value
         * is shared across tests, and `setUp` sets it again for each one.
         */
        static byte[] sPicture;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the JPEG callback is called, with a null camera, and the shutter and raw
            // callbacks are skipped.
            jpeg.onPictureTaken(sPicture, null);
        }
    }

    /**
     * The 300×400 size is the one the scale arithmetic in the tests below relies on.
     */
    private final Bitmap mPicture = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);

    @Before
    public void setUp() throws Exception {
        LDTestSupport.reset();
        // Red rises with x and green with y, each from 0 to 254, and blue stays at 128. A
        // tolerance of 16 therefore allows about 19 px of error across and 25 px down.
        for (int x = 0; x < 300; x++)
            for (int y = 0; y < 400; y++)
                mPicture.setPixel(x, y, Color.rgb(x * 255 / 300, y * 255 / 400, 128));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The camera hands over the gradient as a JPEG at quality 95.
        mPicture.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        ShadowPictureCamera.sPicture = jpeg.toByteArray();
    }

    @Test
    public void postsAPhotoFromTheMenuAndTheOnboarding() throws Exception {
        // With onboarding set to action index 2, opening the home screen leads straight to the
        // main screen.
        login(newUser("Ann"));
        LDMainActivity main = follow(Robolectric.buildActivity(LDHomeActivity.class).setup().get(), LDMainActivity.class);
        main.findViewById(R.id.ibPic).performClick();
        assertStarted(main, LDTakePictureActivity.class);

        ((LDKonectaApp) app()).saveCurrentActionIndex(app(), 1);
        LDNewActionActivity action = follow(Robolectric.buildActivity(LDHomeActivity.class).setup().get(), LDNewActionActivity.class);
        action.findViewById(R.id.ibActionCamera).performClick();
        LDTakePictureActivity camera = follow(action, LDTakePictureActivity.class);

        // A camera that hands over no picture leaves the camera screen as it is.
        byte[] picture = ShadowPictureCamera.sPicture;
        // An empty byte array stands for a camera that hands over no picture, and the assert below
        // shows that no screen is started.
        ShadowPictureCamera.sPicture = new byte[0];
        camera.findViewById(R.id.imagebutton_takepic).performClick();
        assertNull(shadowOf(camera).peekNextStartedActivity());

        ShadowPictureCamera.sPicture = picture;
        camera.findViewById(R.id.imagebutton_takepic).performClick();
        LDCropImageActivity crop = follow(camera, LDCropImageActivity.class);
        // Photos taken with the camera are cropped with the rectangle shape.
        assertEquals(LDCropImageActivity.CROP_TYPE_RECTANGLE, crop.getIntent().getIntExtra(LDCropImageActivity.CROP_TYPE_KEY, 0));
        crop.findViewById(R.id.btDone).performClick();
        LDDisplayPictureActivity display = follow(crop, LDDisplayPictureActivity.class);
        ((EditText) display.findViewById(R.id.etMessage)).setText("Our garden");
        display.findViewById(R.id.ibUploadPicture).performClick();
        // The picture screen finishes once the upload has an answer, so `waitFor` keeps the looper
        // running until it does.
        waitFor(display::isFinishing);

        ListView feedList = (ListView) main.findViewById(R.id.lvFeed);
        // The first item in the list may not be a feed yet, so the wait lasts until item 0 is an
        // LDFeed.
        waitFor(() -> feedList.getAdapter().getCount() > 0 && feedList.getAdapter().getItem(0) instanceof LDFeed);
        LDFeed feed = (LDFeed) feedList.getAdapter().getItem(0);
        assertEquals("Our garden", feed.dataText);
        // The server's copy of the picture must match the file the picture screen got, byte for
        // byte.
        assertArrayEquals(saved(display), fetch(feed.dataPic));

        assertTrue(camera.isFinishing());
        // The camera screen's result is passed back to the onboarding screen, which must then open
        // the main screen and record action index 2.
        shadowOf(action).receiveResult(camera.getIntent(), shadowOf(camera).getResultCode(), null);
        follow(action, LDMainActivity.class);
        assertEquals(2, ((LDKonectaApp) app()).getCurrentActionIndex(app()));
    }

    @Test
    public void cropsTheAreaUnderEachShapeAndBearsAMissingPicture() throws Exception {
        String path = app().getFilesDir() + "/picture.png";
        // PNG is lossless, so the crop screen loads exactly the gradient's pixels.
        mPicture.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(path));
        // Crop types 1 and 2 use the circle shape and type 3 the rectangle, indexed by type minus
        // 1.
        int[] shapes = {R.id.ivCropCircle, R.id.ivCropCircle, R.id.ivCropRect};
        for (int type = 1; type <= 3; type++) {
            Intent intent = new Intent(app(), LDCropImageActivity.class).putExtra(LDCropImageActivity.CROP_TYPE_KEY, type)
                    .putExtra(LDCropImageActivity.PREFS_KEY_IMAGE_FILE_PATH, path);
            LDCropImageActivity crop = Robolectric.buildActivity(LDCropImageActivity.class, intent).setup().get();
            View image = crop.findViewById(R.id.touchImageView), shape = crop.findViewById(shapes[type - 1]);
            Bitmap saved = cropped(crop);
            // The picture is fitted and centred in the image view.
            float scale = Math.min(image.getWidth() / 300f, image.getHeight() / 400f);
            int[] at = offset(shape, image);
            // The shape's offset, minus the margin and divided by the scale, gives the picture
            // pixel under its corner. With an offset of 100 that is (100 − 75) / 1.5 ≈ 16.7.
            float x0 = (at[0] - (image.getWidth() - 300 * scale) / 2) / scale, y0 = (at[1] - (image.getHeight() - 400 * scale) / 2) / scale;
            // Each pixel of the saved crop covers 1/scale picture pixels along each axis.
            assertShows(saved, shape, x0, 1 / scale, y0, 1 / scale);
        }

        Intent noPicture = new Intent(app(), LDCropImageActivity.class).putExtra(LDCropImageActivity.CROP_TYPE_KEY, 3);
        LDCropImageActivity crop = Robolectric.buildActivity(LDCropImageActivity.class, noPicture).setup().get();
        // Even with no picture path, the crop still has the shape's width.
        assertEquals(crop.findViewById(R.id.ivCropRect).getWidth(), cropped(crop).getWidth());

        // A crop that cannot be written (a folder holds its name) keeps the crop screen for another try.
        File saved = new File(app().getFilesDir(), LDCropImageActivity.FILENAME_CROP_PICTURE);
        saved.delete();
        // A directory made at the crop file's path, with a file under it so it is not empty, makes
        // writing the crop fail.
        new File(saved, "x").mkdirs();
        crop = Robolectric.buildActivity(LDCropImageActivity.class, noPicture).setup().get();
        crop.findViewById(R.id.btDone).performClick();
        assertNull(shadowOf(crop).peekNextStartedActivity());
        assertFalse(crop.isFinishing());
    }

    @Test
    public void takesKeepsAndUploadsTheProfilePhotoAtSignUp() throws Exception {
        LDHomeActivity home = Robolectric.buildActivity(LDHomeActivity.class).setup().get();
        home.findViewById(R.id.btRegisterWithPhone).performClick();
        LDRegisterWithPhoneActivity register = follow(home, LDRegisterWithPhoneActivity.class);
        int[] fields = {R.id.etPhone, R.id.etFirstName, R.id.etLastName, R.id.etPassword};
        // Every field gets digits that come from the clock, so the phone number differs from run
        // to run.
        for (int field : fields)
            ((EditText) register.findViewById(field)).setText("5550" + System.nanoTime() % 100000);
        register.findViewById(R.id.btRegister).performClick();
        // Registration waits for the server's answer before it starts the next screen.
        waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);
        LDTakeProfilePhotoActivity host = follow(register, LDTakeProfilePhotoActivity.class);

        // Coming from sign-up, which is the default here, the skip button is shown.
        assertEquals(View.VISIBLE, host.findViewById(R.id.btSkipProfilePicture).getVisibility());
        host.findViewById(R.id.btSkipProfilePicture).performClick();
        assertStarted(host, LDAddFriendsActivity.class);

        LDDisplayPictureActivity display = timerShows(host);
        // Retake answers the host with RESULT_CANCELED. The host gets that result back, and the
        // self-timer is run again below.
        display.findViewById(R.id.btRetake).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(display).getResultCode());
        shadowOf(host).receiveResult(display.getIntent(), Activity.RESULT_CANCELED, null);

        display = timerShows(host);
        View camera = host.findViewById(R.id.camera), circle = host.findViewById(R.id.imageview_cropcircle);
        // The preview stretches the 300×400 picture over the camera view. With a 600 px wide view,
        // each view pixel is 0.5 picture pixels.
        int[] at = offset(circle, camera);
        assertShows(picture(display), circle, at[0] * 300f / camera.getWidth(), 300f / camera.getWidth(), at[1] * 400f / camera.getHeight(), 400f / camera.getHeight());

        display.findViewById(R.id.btKeep).performClick();
        waitFor(display::isFinishing);
        // Passing the kept result back must finish the host and start the add-friends screen.
        shadowOf(host).receiveResult(display.getIntent(), shadowOf(display).getResultCode(), null);
        assertTrue(host.isFinishing());
        assertStarted(host, LDAddFriendsActivity.class);
        // The profile picture at the server must equal the kept file, byte for byte.
        assertArrayEquals(saved(display), fetch(String.format(LDApiClient.URL_PROFILE_PICTURE_FORMAT, LDUserInfo.getInstance(app()).userId)));

        // With "fromlogin" set to false, as from the profile screen, the skip button is hidden.
        Intent fromProfile = new Intent(app(), LDTakeProfilePhotoActivity.class).putExtra("fromlogin", false);
        Activity profileHost = Robolectric.buildActivity(LDTakeProfilePhotoActivity.class, fromProfile).setup().get();
        assertEquals(View.GONE, profileHost.findViewById(R.id.btSkipProfilePicture).getVisibility());
    }

    private static void assertStarted(Activity from, Class<?> expected) {
        // `getNextStartedActivity` removes the intent it returns, so a second call looks at the
        // next start.
        assertEquals(expected.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    /** Lets the self-timer run out and returns the picture screen it opens for the host's request code. */
    private static LDDisplayPictureActivity timerShows(LDTakeProfilePhotoActivity host) {
        // `idleFor` moves the main looper's clock 3 s forward, which runs the self-timer's delayed
        // work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // `peek` leaves the started intent in place so that `follow` can still take it.
        assertEquals(LDTakeProfilePhotoActivity.REQUEST_CODE, shadowOf(host).peekNextStartedActivityForResult().requestCode);
        return follow(host, LDDisplayPictureActivity.class);
    }

    /** Taps Done and returns the saved picture, as the picture screen it opens gets it. */
    private static Bitmap cropped(LDCropImageActivity crop) throws Exception {
        crop.findViewById(R.id.btDone).performClick();
        // The picture screen's file is decoded in the same way the screen receives it.
        return picture(follow(crop, LDDisplayPictureActivity.class));
    }

    /** Where the shape's top-left corner is on the view under it. */
    private static int[] offset(View shape, View under) {
        int[] a = new int[2], b = new int[2];
        shape.getLocationInWindow(a);
        under.getLocationInWindow(b);
        // Both positions are in window coordinates, so their difference is the offset. A shape at
        // (120, 300) over a view at (20, 100) gives (100, 200).
        return new int[] {a[0] - b[0], a[1] - b[1]};
    }

    /** The saved picture has the shape's size, and its pixel (u, v) shows the test picture's (x0 + u * sx, y0 + v * sy), as far as JPEG keeps it. */
    private void assertShows(Bitmap saved, View shape, float x0, float sx, float y0, float sy) {
        assertEquals(shape.getWidth(), saved.getWidth());
        assertEquals(shape.getHeight(), saved.getHeight());
        int w = saved.getWidth(), h = saved.getHeight();
        // All three sample points lie inside a circle that fills the shape. The point (w/4, h/4)
        // is about 0.35 of the width from the centre, below the radius of 0.5.
        int[][] points = {{w / 4, h / 4}, {w * 3 / 4, h / 2}, {w / 2, h * 3 / 4}};
        for (int[] p : points) {
            // The mapped picture coordinate is truncated to whole pixels.
            int expected = mPicture.getPixel((int) (x0 + p[0] * sx), (int) (y0 + p[1] * sy)), actual = saved.getPixel(p[0], p[1]);
            String where = "at " + p[0] + "," + p[1];
            // Only red and green are compared, within 16 of 255, because blue is the same
            // everywhere in the gradient.
            assertEquals(where, Color.red(expected), Color.red(actual), 16);
            assertEquals(where, Color.green(expected), Color.green(actual), 16);
        }
    }

    /** The picture file the picture screen was opened with. */
    private static byte[] saved(LDDisplayPictureActivity display) throws Exception {
        return Files.readAllBytes(Paths.get(display.getIntent().getStringExtra(LDDisplayPictureActivity.KEY_PICTUREPATH)));
    }

    private static Bitmap picture(LDDisplayPictureActivity display) throws Exception {
        byte[] jpeg = saved(display);
        // BitmapFactory returns null when the bytes are not a picture it can decode.
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private static byte[] fetch(String url) throws Exception {
        // `openStream` reads over plain HTTP from the server's address, and the stream is closed
        // when the block ends.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
