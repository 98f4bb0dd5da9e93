/*
 * Starts the system image-capture activity so that the photo is written to a new file in the
 * public Pictures directory. attach hands off to startCameraCapture. That method first creates the
 * target file, then reports its absolute path through onFilePathReady, and only then launches the
 * capture with request code 11. The picture itself arrives later through the fragment's
 * onActivityResult, so the caller has to keep the reported path.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.pelraro.mailbox.attachments.AttachmentHelper;

class CameraAttachmentSource implements AttachmentSource {

	private final boolean attachFromCamera;

	public CameraAttachmentSource(boolean attachFromCamera) {
		this.attachFromCamera = attachFromCamera;
	}

	@Override
	public void attach(Fragment fragment, AttachmentListener listener) {
		startCameraCapture(fragment, listener);
	}

	private void startCameraCapture(Fragment fragment, AttachmentListener listener) {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (attachFromCamera) {
			takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
		}
		// Nothing happens when no activity can handle the capture intent or when no file could be
		// created; in both cases the listener is never called.
		if (takePictureIntent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;
			try {
				photoFile = createImageFile(fragment.getActivity());
			} catch (IOException ex) {
			}
			// Continue only if the File was successfully created
			if (photoFile != null) {
				// The path is reported before launch because the photo goes to EXTRA_OUTPUT, and
				// the caller needs that location when the result returns.
				listener.onFilePathReady(photoFile.getAbsolutePath());
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				fragment.startActivityForResult(takePictureIntent, 11);
			}
		}
	}

	private File createImageFile(Context context) throws IOException {
		if(AttachmentHelper.isExternalStorageAvailable(context)) {
			// The prefix looks like JPEG_<yyyyMMdd>_<HHmmss>_, for example JPEG_<date>_140509_ for
			// a capture at 14:05:09. createTempFile then adds a unique part before .jpg, so two
			// captures in the same second still get separate files.
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			String imageFileName = "JPEG_" + timeStamp + "_";
			File storageDir = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			return File.createTempFile(imageFileName, ".jpg", storageDir);
		} else {
			// A null return makes startCameraCapture skip the launch.
			return null;
		}
	}
}
