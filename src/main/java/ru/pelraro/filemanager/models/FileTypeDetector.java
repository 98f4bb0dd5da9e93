/*
 * Classifies a file extension into one of fourteen categories plus a default and returns a
 * subclass-defined object for the match. Some checks compare against extension lists read from
 * string-array resources. Others look up the MIME type in Android's MimeTypeMap and test its
 * top-level type. Subclasses supply the result objects through the abstract get hooks.
 */
package ru.pelraro.filemanager.models;

import android.content.Context;
import android.webkit.MimeTypeMap;

import ru.filemanager.res.StringArrays;

public abstract class FileTypeDetector <T extends FileTypeDetector.FileType2> {

	/**
	 * extension is compared whole against the resource lists and must start with "." for MIME
	 * checks, such as ".pdf".
	 */
	public T getFileType(String extension, Context context) {
		// The checks run in this fixed order and the first match wins. An extension listed in both
		// the PowerPoint and doc lists is therefore PowerPoint, and a resource-listed html
		// extension is found before the MIME text check. The resource arrays are read again on
		// every call.
		return isPowerPoint(extension, context) ? getPowerPoint() : isPassbook(extension, context) ? getPassbook() : isBook(extension, context)
				? getBook() : isDocFile(extension, context) ? getDoc() : isExcelFile(extension, context) ? getExcel() : isPPT(extension, context)
				? getPpt() : isPdfFile(extension, context) ? getPdf() : isApkFile(extension, context) ? getApk() : isZipFile(extension, context)
				? getZip() : isVideoFile(extension) ? getVideo() : isAudioFile(extension) ? getAudio() : isImageFile(extension) ? getImage() : isHtmlFile(
				extension, context)
				? getHtml() : isTextFile(extension) ? getText() : getDefault();
	}

	// expects an extension with a leading dot; anything else yields the lookup for ""
	public static String getMimeType(String filePath) {
		// The result is null when MimeTypeMap has no entry, and the MIME checks treat that as no
		// match.
		String extension = filePath.startsWith(".") ? filePath.substring(1) : "";
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}

	public static boolean isDocFile(String extension, Context context) {
		String[] exts = context.getResources().getStringArray(StringArrays.docExtensions);
		return checkExt(extension, exts);
	}

	public static boolean isExcelFile(String extension, Context context) {
		String[] exts = context.getResources().getStringArray(StringArrays.excelExtensions);
		return checkExt(extension, exts);
	}

	public static boolean isPPT(String extension, Context context) {
		String[] exts = context.getResources().getStringArray(StringArrays.pptExtensions);
		return checkExt(extension, exts);
	}

	public static boolean isPowerPoint(String extension, Context context) {
		String[] exts = context.getResources().getStringArray(StringArrays.powerPointExtensions);
		return checkExt(extension, exts);
	}

	public static boolean isBook(String extension, Context context) {
		String[] exts = context.getResources().getStringArray(StringArrays.bookExtensions);
		return checkExt(extension, exts);
	}

	public static boolean isPassbook(String extension, Context context) {
		String[] exts = context.getResources().getStringArray(StringArrays.passbookExtensions);
		return checkExt(extension, exts);
	}

	public static boolean isPdfFile(String extension, Context context) {
		String[] exts = context.getResources().getStringArray(StringArrays.pdfExtensions);
		return checkExt(extension, exts);
	}

	public static boolean isZipFile(String extension, Context context) {
		String[] exts = context.getResources().getStringArray(StringArrays.zipExtensions);
		return checkExt(extension, exts);
	}

	public static boolean isApkFile(String extension, Context context) {
		String[] exts = context.getResources().getStringArray(StringArrays.apkExtensions);
		return checkExt(extension, exts);
	}

	public static boolean isVideoFile(String extension) {
		String mimeType = getMimeType(extension);
		// The MIME checks look only at the top-level type, so "video/mp4" counts as video.
		return mimeType == null ? false : mimeType.startsWith("video");
	}

	public static boolean isAudioFile(String extension) {
		String mimeType = getMimeType(extension);
		return mimeType == null ? false : mimeType.startsWith("audio");
	}

	public static boolean isImageFile(String extension) {
		String mimeType = getMimeType(extension);
		return mimeType == null ? false : mimeType.startsWith("image");
	}

	public static boolean isTextFile(String extension) {
		String mimeType = getMimeType(extension);
		return mimeType == null ? false : mimeType.startsWith("text");
	}

	public static boolean isHtmlFile(String extension, Context context) {
		String[] exts = context.getResources().getStringArray(StringArrays.htmlExtensions);
		return checkExt(extension, exts);
	}

	/**
	 * Matches whole strings without regard to case, so ".PDF" matches a ".pdf" entry. A null
	 * extension or an empty list gives false.
	 */
	public static boolean checkExt(String extension, String[] exts) {
		boolean result = false;
		for (String ext : exts) {
			if (ext.equalsIgnoreCase(extension)) {
				result = true;
				break;
			}
		}
		return result;
	}

	public static boolean isDefault(String extension, Context context) {
		// True exactly when getFileType would fall through to getDefault, because it negates the
		// same fourteen checks. Order does not matter here.
		return !isPowerPoint(extension, context) && !isPassbook(extension, context) && !isBook(extension, context) && !isDocFile(extension, context)
				&& !isExcelFile(extension, context) && !isPPT(extension, context) && !isPdfFile(extension, context) && !isApkFile(extension, context)
				&& !isZipFile(extension, context) && !isVideoFile(extension) && !isAudioFile(extension) && !isImageFile(extension)
				&& !isHtmlFile(extension, context) && !isTextFile(extension);
	}

	/**
	 * getFileType calls these hooks after a match to get the result object for each category.
	 */
	protected abstract T getApk();

	protected abstract T getAudio();

	protected abstract T getBook();

	protected abstract T getDefault();

	protected abstract T getDoc();

	protected abstract T getExcel();

	protected abstract T getHtml();

	protected abstract T getImage();

	protected abstract T getPassbook();

	protected abstract T getPdf();

	protected abstract T getPowerPoint();

	protected abstract T getPpt();

	protected abstract T getText();

	protected abstract T getVideo();

	protected abstract T getZip();

	/**
	 * Marker type that bounds T and has no members.
	 */
	public static interface FileType2 {
		// empty interface
	}
}
