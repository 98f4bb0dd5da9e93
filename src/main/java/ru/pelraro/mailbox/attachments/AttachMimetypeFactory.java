/*
 * Supplies the drawables that the base FileTypeDetector hands out for each file category. Every
 * getter builds a new FileType from three resources, in this order: a preview image, a small
 * attachment icon and an info-panel preview, each named after its category.
 */
package ru.pelraro.mailbox.attachments;

import com.my.mail.R;

import ru.pelraro.filemanager.models.FileTypeDetector;

public class AttachMimetypeFactory extends FileTypeDetector<FileType> {
	@Override
	protected FileType getAudio() {
		// Audio files use the music drawables.
		return new FileType(R.drawable.preview_music, R.drawable.ic_attach_music, R.drawable.preview_info_music);
	}

	@Override
	protected FileType getExcel() {
		return new FileType(R.drawable.preview_xls, R.drawable.ic_attach_xls, R.drawable.preview_info_xls);
	}

	@Override
	protected FileType getVideo() {
		return new FileType(R.drawable.preview_movie, R.drawable.ic_attach_movie, R.drawable.preview_info_movie);
	}

	@Override
	protected FileType getImage() {
		return new FileType(R.drawable.preview_image, R.drawable.ic_attach_image, R.drawable.preview_info_image);
	}

	@Override
	protected FileType getPpt() {
		return new FileType(R.drawable.preview_ppt, R.drawable.ic_attach_ppt, R.drawable.preview_info_ppt);
	}

	@Override
	protected FileType getDoc() {
		return new FileType(R.drawable.preview_doc, R.drawable.ic_attach_doc, R.drawable.preview_info_doc);
	}

	@Override
	protected FileType getPdf() {
		return new FileType(R.drawable.preview_pdf, R.drawable.ic_attach_pdf, R.drawable.preview_info_pdf);
	}

	/**
	 * Separate from getPpt, with its own preview_power_point resources and the ic_attach_point
	 * icon.
	 */
	@Override
	protected FileType getPowerPoint() {
		return new FileType(R.drawable.preview_power_point, R.drawable.ic_attach_point, R.drawable.preview_info_power_point);
	}

	@Override
	protected FileType getText() {
		return new FileType(R.drawable.preview_text, R.drawable.ic_attach_text, R.drawable.preview_info_text);
	}

	@Override
	protected FileType getHtml() {
		return new FileType(R.drawable.preview_html, R.drawable.ic_attach_html, R.drawable.preview_info_html);
	}

	@Override
	protected FileType getZip() {
		return new FileType(R.drawable.preview_zip, R.drawable.ic_attach_zip, R.drawable.preview_info_zip);
	}

	@Override
	protected FileType getBook() {
		return new FileType(R.drawable.preview_book, R.drawable.ic_attach_book, R.drawable.preview_info_book);
	}

	@Override
	protected FileType getApk() {
		return new FileType(R.drawable.preview_apk, R.drawable.ic_attach_apk, R.drawable.preview_info_apk);
	}

	@Override
	protected FileType getPassbook() {
		return new FileType(R.drawable.preview_passbook, R.drawable.ic_attach_passbook, R.drawable.preview_info_passbook);
	}

	/**
	 * Passes 0 where the other categories pass an ic_attach icon; 0 is never a valid Android
	 * resource id, so the fallback type carries no small icon.
	 */
	@Override
	protected FileType getDefault() {
		return new FileType(R.drawable.preview_default, 0, R.drawable.preview_info_default);
	}
}
