package com.pritabex.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers shared by the screens: image loading options and loads, contact photos, and
 * rendering a view into a bitmap.
 */
public class LDUtils {

	/**
	 * Image options that show the given resource (a drawable or a color) while loading, for an
	 * empty URI and when the load fails. Images are cached in memory and on disk.
	 */
	public static DisplayImageOptions getDisplayImageOptions(Context context, int placeholderResId) {
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(placeholderResId)
				.showImageForEmptyUri(placeholderResId)
				.showImageOnFail(placeholderResId)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}

	/**
	 * Shows url in the view; with no url, shows placeholder. The placeholder also shows while the
	 * url loads and when it fails. options and placeholder may each be null: then the options'
	 * own images (or none) are used.
	 */
	public static void loadImage(ImageView imageView, String url, DisplayImageOptions options, Bitmap placeholder) {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		if (options != null) {
			builder.cloneFrom(options);
		} else {
			builder.cacheInMemory(true).cacheOnDisk(true);
		}
		if (placeholder != null) {
			BitmapDrawable drawable = new BitmapDrawable(imageView.getResources(), placeholder);
			builder.showImageOnLoading(drawable).showImageForEmptyUri(drawable).showImageOnFail(drawable);
		}
		// An empty url cancels any earlier load for this view and shows the empty-URI image.
		ImageLoader.getInstance().displayImage(url, imageView, builder.build());
	}

	/**
	 * The thumbnail photo of the contact with this ContactsContract.Contacts._ID, or null when it
	 * has none (or the id is not a number).
	 */
	public static Bitmap loadContactPhotoThumbnail(Context context, String contactId) {
		if (contactId == null)
			return null;
		long id;
		try {
			id = Long.parseLong(contactId);
		} catch (NumberFormatException e) {
			return null;
		}
		ContentResolver resolver = context.getContentResolver();
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
		InputStream input = null;
		try {
			input = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contactUri);
			if (input == null)
				return null;
			return BitmapFactory.decodeStream(input);
		} catch (RuntimeException e) {
			// No contacts provider or no permission: no photo.
			return null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
		}
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * A new bitmap, owned by the caller, of the view's laid-out size with the view drawn into it
	 * (in the view's own coordinates).
	 */
	public static Bitmap loadBitmapFromView(View view) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}
}
