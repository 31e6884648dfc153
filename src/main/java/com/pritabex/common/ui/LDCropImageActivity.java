/*
 * Lets the user pan and zoom a picture behind a fixed circle or rectangle frame, then saves the
 * framed pixels as a JPEG. onCreate keeps the source path from the intent and sets the layout.
 * initUI decodes that file into the touch view and shows the frame chosen by the crop-type extra.
 * Touches on the container go to the touch view. On Done, the touch view is rendered, the area
 * under the frame is copied, and the result is written to a fixed file in app storage. The display
 * activity is then started with that path.
 */
package com.pritabex.common.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pritabex.R;
import com.pritabex.camera.LDDisplayPictureActivity;
import com.pritabex.utils.LDAspectRatioImageView;
import com.pritabex.utils.LDCircleImageView;
import com.pritabex.utils.LDUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LDCropImageActivity extends LDCommonActivity {
    /////////////////////////////////////
    // Constants

    public static final String FILENAME_CROP_PICTURE = ".camera.png";

    public static final String INTENT_KEY_FILEPATH = "filepath";
    /**
     * Extra key under which onCreate reads the path of the picture to crop.
     */
    public static final String PREFS_KEY_IMAGE_FILE_PATH = "image_file_path";

    public static final String CROP_BITMAP_KEY = "croppedbitmap";

    /**
     * Extra read by adjustCropRegion holding one of the three CROP_TYPE values; when absent getInt
     * yields 0, no branch matches and the layout's own visibilities stay.
     */
    public static final String CROP_TYPE_KEY = "crop_type";
    public static final int CROP_TYPE_NORMAL_CIRCLE = 1;
    public static final int CROP_TYPE_SMALL_CIRCLE = 2;
    public static final int CROP_TYPE_RECTANGLE = 3;

    /////////////////////////////////////
    // Private Variables

    private LDSmartTouchImageView mTouchImageView;
    private LDCircleImageView mCircleImageView;
    private LDAspectRatioImageView mRectImageView;
    private Button mBTDone;

    private String mProfileImagePath;
    private Bitmap mProfileImage;
    /**
     * Any value other than CROP_TYPE_RECTANGLE, including 0, makes saving take its bounds from the
     * circle frame.
     */
    private int mCropType;

    private ViewGroup mVGImageContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the path is kept here; decoding waits for loadImage, after the views exist.
        mProfileImagePath = getIntent().getStringExtra(PREFS_KEY_IMAGE_FILE_PATH);

        setContentView(R.layout.activity_crop_image);

    }

    @Override
    public boolean supportOffline() {
        return true;
    }

    @Override
    protected void initUI() {
        mTouchImageView = findViewById(R.id.touchImageView);
        mCircleImageView = findViewById(R.id.ivCropCircle);
        mRectImageView = findViewById(R.id.ivCropRect);

        mVGImageContainer = findViewById(R.id.llImageContainer);
        // The container, not the touch view, receives touches, and each event is passed on so
        // panning works across the whole area.
        mVGImageContainer.setOnTouchListener(mTouchListener);

        mBTDone = findViewById(R.id.btDone);
        mBTDone.setOnClickListener(mDoneClickListener);

        loadImage();

        // Called after loadImage so the crop type is read once the image is in place.
        adjustCropRegion();
    }

    private void adjustCropRegion() {
        Intent intent = getIntent();

        // Requires the starting intent to carry extras, since getExtras() is dereferenced
        // directly.
        mCropType = intent.getExtras().getInt(CROP_TYPE_KEY);

        if (mCropType == CROP_TYPE_NORMAL_CIRCLE) {
            mCircleImageView.setVisibility(View.VISIBLE);
            mRectImageView.setVisibility(View.GONE);

            // Width 0 with weight 5 lets the circle take a weighted share of the row's spare
            // width; the small circle's weight of 1 gives it a smaller share against the same
            // siblings.
            mCircleImageView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 5f));

        } else if (mCropType == CROP_TYPE_SMALL_CIRCLE) {
            mCircleImageView.setVisibility(View.VISIBLE);
            mRectImageView.setVisibility(View.GONE);

            mCircleImageView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        } else if (mCropType == CROP_TYPE_RECTANGLE) {
            mCircleImageView.setVisibility(View.GONE);
            mRectImageView.setVisibility(View.VISIBLE);
        }

    }

    private void loadImage() {
        // decodeFile returns null for a missing or unreadable file, which leaves the touch view
        // without an image.
        mProfileImage = BitmapFactory.decodeFile(mProfileImagePath);
        mTouchImageView.setImageBitmap(mProfileImage);
    }

    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            mTouchImageView.onTouchEvent(event);

            // Returning true consumes the down event, so the container keeps receiving the move
            // and up events of the same gesture.
            return true;
        }
    };

    private View.OnClickListener mDoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String filepath = saveBitmapInTempFileFromCropRegion();
            // Nothing was saved: the crop screen stays for another try.
            if (filepath.isEmpty())
                return;

            Intent intent = new Intent(LDCropImageActivity.this, LDDisplayPictureActivity.class);
            intent.putExtra(LDDisplayPictureActivity.KEY_PICTUREPATH, filepath);

            startActivity(intent);

            // Finishing removes the crop screen, so going back from the display screen skips it.
            finish();


        }
    };

    /**
     * getX/getY give the frame's position within its parent, and that position is used directly as
     * pixel offsets into the bitmap rendered from the touch view.
     */
    public String saveBitmapInTempFileFromCropRegion() {
        // Render the touch image view first, then cut out the area covered by the crop shape
        Bitmap sourceBitmap = LDUtils.loadBitmapFromView(mTouchImageView);

        int cropWidth, cropHeight;
        int cropX, cropY;

        if (mCropType != CROP_TYPE_RECTANGLE) {
            cropWidth = mCircleImageView.getWidth();
            cropHeight = mCircleImageView.getHeight();
            cropX = (int) mCircleImageView.getX();
            cropY = (int) mCircleImageView.getY();
        } else {
            cropWidth = mRectImageView.getWidth();
            cropHeight = mRectImageView.getHeight();
            cropX = (int) mRectImageView.getX();
            cropY = (int) mRectImageView.getY();
        }

        // A frame with zero width or height, for example one not yet laid out or set GONE, makes
        // createBitmap throw.
        Bitmap resultBitmap = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(resultBitmap);

        // Source and destination rectangles are the same size, so pixels copy 1:1; a 300x300 frame
        // at (50,120) copies source x 50 to 350 and y 120 to 420 into 0..300.
        canvas.drawBitmap(sourceBitmap, new Rect(cropX, cropY, cropX + cropWidth, cropY + cropHeight), new Rect(0, 0, cropWidth, cropHeight), null);

        // The full rendered bitmap is not needed after the copy, so its memory is released at
        // once.
        sourceBitmap.recycle();

        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        // JPEG at quality 50 is encoded into memory first, so the file is touched only if encoding
        // succeeds.
        boolean result = resultBitmap.compress(Bitmap.CompressFormat.JPEG, 50, bs);

        if (result) {
            try {
                // A fixed name means every save overwrites the previous crop in the app's private
                // files directory.
                String filepath = getFilesDir() + "/" + FILENAME_CROP_PICTURE;

                // clean up existing file first
                if (new File(filepath).exists()) {
                    new File(filepath).delete();
                }

                FileOutputStream fos = new FileOutputStream(filepath);
                try {
                    // The stream is closed in finally even when the write throws; an IOException
                    // falls to the catch and the method returns the empty string.
                    fos.write(bs.toByteArray());
                } finally {
                    fos.close();
                }

                return filepath;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The empty string signals failure; the done handler then stays on this screen.
        return "";
    }
}
