/*
 * Ties a media id to its OrientedBitmap. The bitmap and orientation are read through from that
 * object, so thumb must not be null.
 */
package ru.pelraro.filemanager.models;

import android.graphics.Bitmap;

import ru.pelraro.filemanager.media.OrientedBitmap;

public class MediaThumbnail {

	private final long mediaId;
	private final OrientedBitmap thumbnail;

	public MediaThumbnail(long mediaId, OrientedBitmap thumb) {
		this.mediaId = mediaId;
		this.thumbnail = thumb;
	}

	public Bitmap getBitmap() {
		return thumbnail.getBitmap();
	}

	public int getOrientation() {
		return thumbnail.getOrientation();
	}

	public long getMediaId() {
		return mediaId;
	}
}
