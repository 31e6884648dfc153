package com.pritabex.camera;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.pritabex.R;
import com.pritabex.operator.LDTakeProfilePhotoActivity;

/**
 * The camera that takes the profile photo behind a round crop mask, hosted by
 * LDTakeProfilePhotoActivity. Its arguments carry "fromlogin" (opened from sign-up), which shows
 * the skip button. While it is shown, a self-timer takes the picture with the front camera; the
 * area under the circle is saved and shown by LDDisplayPictureActivity, started for the host's
 * REQUEST_CODE (kept: RESULT_OK, retaken: RESULT_CANCELED, and the host starts the timer again).
 */
public class LDCropPictureCameraFragment extends Fragment implements SurfaceHolder.Callback,
        Camera.PictureCallback {

    public static final String KEY_FROMLOGIN = "fromlogin";
    public static final String FILENAME_PROFILE_PICTURE = ".profile.jpg";
    private static final int TIMER_MILLIS = 3000;

    private final Handler mHandler = new Handler();
    private final Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            LDTakePictureActivity.takePicture(mCamera, LDCropPictureCameraFragment.this);
        }
    };

    private SurfaceView mSVCamera;
    private View mIVCropCircle;
    private Camera mCamera;
    private int mCameraId;
    private boolean mHasSurface;

    /**
     * A fragment whose arguments are set (never null), holding fromLogin under "fromlogin".
     */
    public static LDCropPictureCameraFragment newInstance(boolean fromLogin) {
        LDCropPictureCameraFragment fragment = new LDCropPictureCameraFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_FROMLOGIN, fromLogin);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_croppiccamera, container, false);

        mSVCamera = rootView.findViewById(R.id.camera);
        mSVCamera.getHolder().addCallback(this);
        mIVCropCircle = rootView.findViewById(R.id.imageview_cropcircle);

        // Only sign-up can skip the photo; from the profile, Back leaves.
        View skipButton = rootView.findViewById(R.id.btSkipProfilePicture);
        skipButton.setVisibility(getArguments().getBoolean(KEY_FROMLOGIN) ? View.VISIBLE : View.GONE);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LDTakeProfilePhotoActivity) getActivity()).showAddFriendsActivity();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mCameraId = LDTakePictureActivity.findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        mCamera = LDTakePictureActivity.openCamera(mCameraId);
        if (mHasSurface)
            LDTakePictureActivity.startPreview(getActivity(), mCamera, mCameraId, mSVCamera.getHolder());
        startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopTimer();
        LDTakePictureActivity.releaseCamera(mCamera);
        mCamera = null;
    }

    /** Starts the camera's timer (again), after a child screen was cancelled. */
    public void startTimer() {
        mHandler.removeCallbacks(mTimerRunnable);
        mHandler.postDelayed(mTimerRunnable, TIMER_MILLIS);
    }

    /** Stops the camera's timer, when the host goes away. */
    public void stopTimer() {
        mHandler.removeCallbacks(mTimerRunnable);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        Bitmap picture = LDTakePictureActivity.decodePicture(data,
                LDTakePictureActivity.pictureTurn(getActivity(), mCameraId, false));
        String filepath = getActivity().getFilesDir() + "/" + FILENAME_PROFILE_PICTURE;
        if (picture == null || !LDTakePictureActivity.saveJpeg(cropCircle(picture), filepath)) {
            // No picture came: the preview runs again and the timer starts over.
            LDTakePictureActivity.startPreview(getActivity(), mCamera, mCameraId, mSVCamera.getHolder());
            startTimer();
            return;
        }

        Intent intent = new Intent(getActivity(), LDDisplayPictureActivity.class);
        intent.putExtra(LDDisplayPictureActivity.KEY_PICTUREPATH, filepath);
        intent.putExtra(LDDisplayPictureActivity.KEY_PROFILEPICTURE, true);
        getActivity().startActivityForResult(intent, LDTakeProfilePhotoActivity.REQUEST_CODE);
    }

    /**
     * The part of the picture under the circle. The preview fills the camera view, so the picture
     * is mapped onto the view and the circle's square is cut out at the circle's size.
     */
    private Bitmap cropCircle(Bitmap picture) {
        float scaleX = picture.getWidth() / (float) mSVCamera.getWidth();
        float scaleY = picture.getHeight() / (float) mSVCamera.getHeight();
        int left = mIVCropCircle.getLeft() - mSVCamera.getLeft();
        int top = mIVCropCircle.getTop() - mSVCamera.getTop();
        int width = mIVCropCircle.getWidth();
        int height = mIVCropCircle.getHeight();

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Rect source = new Rect((int) (left * scaleX), (int) (top * scaleY),
                (int) ((left + width) * scaleX), (int) ((top + height) * scaleY));
        new Canvas(result).drawBitmap(picture, source, new Rect(0, 0, width, height), null);
        return result;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mHasSurface = true;
        LDTakePictureActivity.startPreview(getActivity(), mCamera, mCameraId, holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
        if (mCamera != null)
            mCamera.stopPreview();
    }
}
