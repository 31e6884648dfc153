package com.pritabex.camera;

import android.app.Fragment;
import android.os.Bundle;

/**
 * The camera that takes the profile photo behind a round crop mask, hosted by
 * LDTakeProfilePhotoActivity. Its arguments carry "fromlogin" (opened from sign-up). The camera and
 * its timer belong to the camera work (issue 10); until then there is no timer to run.
 */
public class LDCropPictureCameraFragment extends Fragment {

    public static final String KEY_FROMLOGIN = "fromlogin";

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

    /** Starts the camera's timer again, after a child screen was cancelled. */
    public void startTimer() {
    }

    /** Stops the camera's timer, when the host goes away. */
    public void stopTimer() {
    }
}
