package com.pritabex.camera;

import android.app.Activity;

/**
 * The camera screen, opened from the main menu's camera button and from the onboarding's photo
 * step (which counts RESULT_OK as a posted photo). The capture flow itself belongs to the camera
 * work (issue 10); until then the screen has no content of its own.
 */
public class LDTakePictureActivity extends Activity {
}
