/*
 * Loads MediaStore mini thumbnails for images and videos and pairs each with the image's stored
 * rotation. The angle comes from a one-column query on the image's _ID. getRotatedThumbnail
 * applies that angle to the pixels through rotateBitmap. getImageThumbnail and getThumbnail leave
 * the pixels unrotated and pass the angle on in an OrientedBitmap. Videos always report 0.
 */
package ru.pelraro.filemanager.media;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.provider.MediaStore;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "BitmapUtils")
public class BitmapUtils {

	private static final Log LOG = Log.forClass(BitmapUtils.class);

	/**
	 * Rotates by orientation degrees into a new filtered bitmap and leaves the input untouched. A
	 * 90 or 270 turn swaps width and height, so 640x480 becomes 480x640.
	 */
	private static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
		if (bitmap == null)
			throw new IllegalArgumentException("bitmap must be not null");

		Matrix matrix = new Matrix();
		matrix.setRotate(orientation);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	public static Bitmap getRotatedThumbnail(ContentResolver contentResolver, long imageId, BitmapFactory.Options bmOptions) {
		int orientation = 0;
		Cursor cursor = MediaStore.Images.Media.query(contentResolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, MediaStore.Images.Media._ID + "=" + imageId, null);
		// When no row matches the id, orientation stays 0, which means no rotation.
		if (cursor != null && cursor.moveToFirst()) {
			int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
			orientation = cursor.getInt(columnIndex);
		}
		if (cursor != null) {
			cursor.close();
		}

		Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, imageId, MediaStore.Images.Thumbnails.MINI_KIND, bmOptions);
		// Rotation is skipped for an angle of 0 and for a missing thumbnail, so a null thumbnail
		// is returned as null.
		return orientation != 0 && thumbnail != null ? rotateBitmap(thumbnail, orientation) : thumbnail;
	}

	public static OrientedBitmap getImageThumbnail(ContentResolver contentResolver, long imageId, BitmapFactory.Options bmOptions) {
		int orientation = 0;
		Cursor cursor = MediaStore.Images.Media.query(contentResolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, MediaStore.Images.Media._ID + "=" + imageId, null);
		if (cursor != null && cursor.moveToFirst()) {
			int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
			orientation = cursor.getInt(columnIndex);
		}
		if (cursor != null) {
			cursor.close();
		}

		Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, imageId, MediaStore.Images.Thumbnails.MINI_KIND, bmOptions);
		// Unlike getRotatedThumbnail, the pixels stay unrotated and bitmap may be null. The caller
		// receives the angle and must apply it.
		return new OrientedBitmap(bitmap, orientation);
	}

	public static OrientedBitmap getThumbnail(ContentResolver resolver, long mediaId, boolean isVideo) {
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		OrientedBitmap orientedThumb;
		// Videos skip the orientation query and always carry orientation 0.
		if (isVideo) {
			Bitmap videoThumb = MediaStore.Video.Thumbnails.getThumbnail(resolver, mediaId, MediaStore.Images.Thumbnails.MINI_KIND, bmOptions);
			orientedThumb = new OrientedBitmap(videoThumb, 0);
		} else {
			orientedThumb = BitmapUtils.getImageThumbnail(resolver, mediaId, bmOptions);
		}
		return orientedThumb;
	}
}
