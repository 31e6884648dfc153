/*
 * Reads the picture file into memory once in onCreate and keeps those bytes for both the on-screen
 * preview and the upload. The read has to come before setContentView, because LDCommonActivity
 * calls initUI from there, and initUI decodes mPictureData and enables the send button by its
 * length. The KEY_PROFILEPICTURE flag picks the layout and view ids, and sendPicture uses the same
 * flag to pick the upload call. A single response handler closes the progress dialog in both
 * cases.
 */
package com.pritabex.camera;

import android.app.ProgressDialog;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pritabex.R;
import com.pritabex.common.ui.LDCommonActivity;
import com.pritabex.model.LDUserInfo;
import com.pritabex.utils.LDApiClient;
import com.pritabex.utils.LDObservingService;

import org.apache.http.Header;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Shows a cropped picture before it is sent. The crop screen opens it with the JPEG's absolute
 * path under KEY_PICTUREPATH (a path that cannot be read leaves nothing to send). By default the
 * user adds a text and posts the picture as a feed; then the feeds reload and the onboarding hears
 * "photo". With KEY_PROFILEPICTURE (from LDCropPictureCameraFragment) the picture is kept as the
 * profile photo (uploaded, RESULT_OK) or retaken (RESULT_CANCELED).
 */
public class LDDisplayPictureActivity extends LDCommonActivity {

    public static final String KEY_PICTUREPATH = "key_picturepath";
    public static final String KEY_PROFILEPICTURE = "key_profilepicture";

    private boolean mProfilePicture;
    /**
     * The whole JPEG as read in onCreate. It is an empty array, never null, when reading failed,
     * and initUI disables sending in that case.
     */
    private byte[] mPictureData;

    private View mBTSend;
    private EditText mETMessage;
    private CompoundButton mSWPostFacebook;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProfilePicture = getIntent().getBooleanExtra(KEY_PROFILEPICTURE, false);
        mPictureData = readPicture(getIntent().getStringExtra(KEY_PICTUREPATH));
        setContentView(mProfilePicture ? R.layout.activity_postprofilepicture : R.layout.activity_postpicture);
    }

    @Override
    public boolean supportOffline() {
        // Both ways out of this screen upload to the server, so it is marked as needing a network
        // connection.
        return false;
    }

    @Override
    protected void initUI() {
        ImageView picture = findViewById(mProfilePicture ? R.id.imageview_pic : R.id.ivPicture);
        // Decoding an empty array gives no bitmap, so the view stays blank instead of failing.
        picture.setImageBitmap(BitmapFactory.decodeByteArray(mPictureData, 0, mPictureData.length));

        if (mProfilePicture) {
            mBTSend = findViewById(R.id.btKeep);
            findViewById(R.id.btRetake).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        } else {
            mBTSend = findViewById(R.id.ibUploadPicture);
            mETMessage = findViewById(R.id.etMessage);
            mSWPostFacebook = findViewById(R.id.swPostFacebook);
        }

        // With zero bytes the button stays disabled, so a click can never upload an empty picture.
        mBTSend.setEnabled(mPictureData.length > 0);
        mBTSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPicture();
            }
        });
    }

    /** The file's bytes; none when the path is empty or cannot be read. */
    private byte[] readPicture(String filepath) {
        // A null path makes the FileInputStream constructor throw NullPointerException, which is
        // caught below as a RuntimeException, so a missing extra also gives an empty array.
        try {
            FileInputStream fis = new FileInputStream(filepath);
            byte[] data = new LDApiClient().readBytes(fis);
            fis.close();
            return data;
        } catch (IOException | RuntimeException e) {
            return new byte[0];
        }
    }

    private void sendPicture() {
        // The dialog is kept in a field so that either handler callback can dismiss it once the
        // request ends.
        mProgressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.label_progress_uploading));

        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                mProgressDialog.dismiss();
                // Only a feed post sends notifications: the feed list reloads, and observers of
                // the refresh action get "photo", which makes LDTakePictureActivity finish with
                // RESULT_OK.
                if (!mProfilePicture) {
                    LDObservingService observingService = LDObservingService.getInstance(LDDisplayPictureActivity.this);
                    observingService.postNotification("tag_observer_refresh_feeds", null);
                    observingService.postNotification("tag_observer_refresh_action", "photo");
                }
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mProgressDialog.dismiss();
                // On failure the screen stays open and the send button stays enabled, so tapping
                // it again retries the same bytes.
                Toast.makeText(LDDisplayPictureActivity.this, R.string.label_error_network, Toast.LENGTH_LONG).show();
            }
        };

        LDUserInfo user = LDUserInfo.getInstance(this);
        if (mProfilePicture) {
            new LDApiClient().uploadProfilePhoto(user.userId, mPictureData, handler);
        } else {
            String text = mETMessage.getText().toString();
            // The share switch goes to the server as 1 when checked and 0 otherwise.
            new LDApiClient().addFeed(user.userId, mPictureData, text, mSWPostFacebook.isChecked() ? 1 : 0, handler);
        }
    }
}
