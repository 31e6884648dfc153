package com.pritabex.camera;

import android.app.Activity;

/**
 * Shows a cropped picture before it is posted. The crop screen opens it with the JPEG's absolute
 * path under KEY_PICTUREPATH ("" when saving failed). The posting flow belongs to the camera work
 * (issue 10).
 */
public class LDDisplayPictureActivity extends Activity {

    public static final String KEY_PICTUREPATH = "key_picturepath";
}
