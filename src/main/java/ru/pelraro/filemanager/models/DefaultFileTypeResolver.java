/*
 * Supplies a FileTypeInfo holding a drawable icon id for each category FileTypeDetector can
 * detect. Each get hook delegates to a matching protected create method, so a subclass can change
 * one category's icon by overriding only that factory. Every call builds a new FileTypeInfo, so
 * two results for the same category hold the same icon but are not the same object.
 */
package ru.pelraro.filemanager.models;

import ru.filemanager.res.Drawables;

public class DefaultFileTypeResolver extends FileTypeDetector {

	@Override
	protected FileType2 getApk() {
		return createApkType();
	}

	@Override
	protected FileType2 getAudio() {
		return createAudioType();
	}

	@Override
	protected FileType2 getBook() {
		return createBookType();
	}

	@Override
	protected FileType2 getDefault() {
		// This is the result when none of the detector's checks matches.
		return createDefaultType();
	}

	@Override
	protected FileType2 getDoc() {
		return createDocType();
	}

	@Override
	protected FileType2 getExcel() {
		return createExcelType();
	}

	@Override
	protected FileType2 getHtml() {
		return createHtmlType();
	}

	@Override
	protected FileType2 getImage() {
		return createImageType();
	}

	@Override
	protected FileType2 getPassbook() {
		return createPassbookType();
	}

	@Override
	protected FileType2 getPdf() {
		return createPdfType();
	}

	@Override
	protected FileType2 getPowerPoint() {
		return createPowerPointType();
	}

	/**
	 * getPpt and getPowerPoint are separate categories, each with its own extension list and icon.
	 */
	@Override
	protected FileType2 getPpt() {
		return createPptType();
	}

	@Override
	protected FileType2 getText() {
		return createTextType();
	}

	@Override
	protected FileType2 getVideo() {
		return createVideoType();
	}

	@Override
	protected FileType2 getZip() {
		return createZipType();
	}

	protected FileTypeInfo createAudioType() {
		return new FileTypeInfo(Drawables.audioIcon);
	}

	protected FileTypeInfo createExcelType() {
		return new FileTypeInfo(Drawables.excelIcon);
	}

	protected FileTypeInfo createVideoType() {
		return new FileTypeInfo(Drawables.videoIcon);
	}

	protected FileTypeInfo createImageType() {
		return new FileTypeInfo(Drawables.imageIcon);
	}

	protected FileTypeInfo createPptType() {
		return new FileTypeInfo(Drawables.pptIcon);
	}

	protected FileTypeInfo createDocType() {
		return new FileTypeInfo(Drawables.docIcon);
	}

	protected FileTypeInfo createPdfType() {
		return new FileTypeInfo(Drawables.pdfIcon);
	}

	protected FileTypeInfo createPowerPointType() {
		return new FileTypeInfo(Drawables.powerPointIcon);
	}

	protected FileTypeInfo createTextType() {
		return new FileTypeInfo(Drawables.textIcon);
	}

	protected FileTypeInfo createHtmlType() {
		return new FileTypeInfo(Drawables.htmlIcon);
	}

	protected FileTypeInfo createZipType() {
		return new FileTypeInfo(Drawables.zipIcon);
	}

	protected FileTypeInfo createBookType() {
		return new FileTypeInfo(Drawables.bookIcon);
	}

	protected FileTypeInfo createApkType() {
		return new FileTypeInfo(Drawables.apkIcon);
	}

	protected FileTypeInfo createPassbookType() {
		return new FileTypeInfo(Drawables.passbookIcon);
	}

	protected FileTypeInfo createDefaultType() {
		return new FileTypeInfo(Drawables.defaultIcon);
	}
}
