package com.pritabex.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.pritabex.R;
import com.pritabex.common.ui.LDCommonActivity;
import com.pritabex.common.ui.LDCropImageActivity;
import com.pritabex.utils.LDObservingService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

/**
 * The camera screen, opened from the main menu's camera button and from the onboarding's photo
 * step (which counts RESULT_OK as a posted photo). The shutter button takes a picture with the
 * back camera; it is saved and opened in the crop screen with the rectangle. The screen closes
 * with RESULT_OK when the posting screen reports the photo ("photo" under
 * "tag_observer_refresh_action"). It also holds the camera helpers LDCropPictureCameraFragment
 * shares.
 */
public class LDTakePictureActivity extends LDCommonActivity implements SurfaceHolder.Callback,
        Camera.PictureCallback, Observer {

    public static final String FILENAME_PICTURE = ".picture.jpg";

    private SurfaceView mSVCamera;
    private Camera mCamera;
    private int mCameraId;
    private boolean mHasSurface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_takepicture);
    }

    @Override
    protected void initUI() {
        mSVCamera = findViewById(R.id.camera);
        mSVCamera.getHolder().addCallback(this);

        findViewById(R.id.imagebutton_takepic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture(mCamera, LDTakePictureActivity.this);
            }
        });

        LDObservingService.getInstance(this).addObserver("tag_observer_refresh_action", this);
    }

    @Override
    public boolean supportOffline() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCameraId = findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        mCamera = openCamera(mCameraId);
        if (mHasSurface)
            startPreview(this, mCamera, mCameraId, mSVCamera.getHolder());
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera(mCamera);
        mCamera = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LDObservingService.getInstance(this).removeObserver("tag_observer_refresh_action", this);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        Bitmap picture = decodePicture(data, pictureTurn(this, mCameraId, false));
        String filepath = getFilesDir() + "/" + FILENAME_PICTURE;
        if (picture == null || !saveJpeg(picture, filepath)) {
            // No picture came: the preview runs again for another try.
            startPreview(this, mCamera, mCameraId, mSVCamera.getHolder());
            return;
        }

        Intent intent = new Intent(this, LDCropImageActivity.class);
        intent.putExtra(LDCropImageActivity.PREFS_KEY_IMAGE_FILE_PATH, filepath);
        intent.putExtra(LDCropImageActivity.CROP_TYPE_KEY, LDCropImageActivity.CROP_TYPE_RECTANGLE);
        startActivity(intent);
    }

    @Override
    public void update(Observable observable, Object data) {
        if ("photo".equals(data)) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mHasSurface = true;
        startPreview(this, mCamera, mCameraId, holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
        if (mCamera != null)
            mCamera.stopPreview();
    }

    /////////////////////////////////////
    // Camera helpers (also used by LDCropPictureCameraFragment)

    /** The first camera facing that way, else camera 0. */
    static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing)
                return i;
        }
        return 0;
    }

    /** The opened camera, or null when there is none or it is in use. */
    static Camera openCamera(int cameraId) {
        try {
            return Camera.open(cameraId);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static void releaseCamera(Camera camera) {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
        }
    }

    /**
     * Degrees a picture of the camera is turned by to stand upright on the activity's display;
     * for the preview a front camera turns the other way, as its preview is mirrored.
     */
    static int pictureTurn(Activity activity, int cameraId, boolean preview) {
        if (cameraId >= Camera.getNumberOfCameras())
            return 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            int turn = (info.orientation + degrees) % 360;
            return preview ? (360 - turn) % 360 : turn;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /** Shows the camera's preview on the surface; a camera that refuses leaves it blank. */
    static void startPreview(Activity activity, Camera camera, int cameraId, SurfaceHolder holder) {
        if (camera == null)
            return;
        try {
            camera.setDisplayOrientation(pictureTurn(activity, cameraId, true));
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** Asks the camera for a JPEG; a camera that is busy or not previewing ignores it. */
    static void takePicture(Camera camera, Camera.PictureCallback callback) {
        if (camera == null)
            return;
        try {
            camera.takePicture(null, null, callback);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** The JPEG data as an upright bitmap, or null when there is no (decodable) picture. */
    static Bitmap decodePicture(byte[] data, int turn) {
        if (data == null || data.length == 0)
            return null;
        Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (picture == null || turn == 0)
            return picture;
        Matrix matrix = new Matrix();
        matrix.postRotate(turn);
        return Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
    }

    /** Writes the bitmap as a JPEG; false when it could not be written. */
    static boolean saveJpeg(Bitmap bitmap, String filepath) {
        try {
            FileOutputStream fos = new FileOutputStream(filepath);
            boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();
            return saved;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
