/*
 * Serializable record of one media-store item: its id, path, modification time and whether it is a
 * video.
 */
package ru.pelraro.filemanager.models;

import java.io.Serializable;

import ru.pelraro.util.log.Log;

/**
 * Identity is mediaId alone; isVideo, path and dateModified are ignored by equals and hashCode.
 */
public class MediaObjectInfo implements Serializable {

	private static final Log LOG = Log.forClass(MediaObjectInfo.class);

	public final boolean isVideo;
	public final long mediaId;
	public final String path;
	public final long dateModified;

	public MediaObjectInfo(long mediaId, String path, long dateModified, boolean isVideo) {
		this.isVideo = isVideo;
		this.mediaId = mediaId;
		this.path = path;
		this.dateModified = dateModified;
	}

	@Override
	public int hashCode() {
		// Keeps only the low 32 bits of the id, so ids 1 and 4294967297 share a hash code while
		// equals still tells them apart.
		return (int) mediaId;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result;
		if (this == obj) {
			result = true;
		} else if (obj != null && obj instanceof MediaObjectInfo) {
			result = mediaId == ((MediaObjectInfo) obj).mediaId;
		} else {
			result = false;
		}
		return result;
	}
}
