package ru.pelraro.filemanager.models;

import android.content.Context;
import android.webkit.MimeTypeMap;

import ru.filemanager.res.StringArrays;

/**
 * Maps a name to one category by testing in a fixed order and taking the first hit. PowerPoint
 * comes before PPT and the resource lists before MIME checks, so reordering changes results for
 * extensions found in several lists.
 */
public abstract class FileTypeDetector <T extends FileTypeDetector.FileType2> {

	/**
	 * fileName is compared whole against the resource lists and must start with "." for MIME
	 * checks, so it is really an extension such as ".pdf", not a full file name.
	 */
	public T getFileType(String fileName, Context context) {
		return isPowerPoint(fileName, context) ? getPowerPoint() : isPassbook(fileName, context) ? getPassbook() : isBook(fileName, context)
				? getBook() : isDocFile(fileName, context) ? getDoc() : isExcelFile(fileName, context) ? getExcel() : isPPT(fileName, context)
				? getPpt() : isPdfFile(fileName, context) ? getPdf() : isApkFile(fileName, context) ? getApk() : isZipFile(fileName, context)
				? getZip() : isVideoFile(fileName) ? getVideo() : isAudioFile(fileName) ? getAudio() : isImageFile(fileName) ? getImage() : isHtmlFile(
				fileName, context)
				? getHtml() : isTextFile(fileName) ? getText() : getDefault();
	}

	// expects an extension with a leading dot; anything else yields the lookup for ""
	public static String getMimeType(String filePath) {
		String extension = filePath.startsWith(".") ? filePath.substring(1) : "";
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}

	public static boolean isDocFile(String filePath, Context context) {
		String[] exts = context.getResources().getStringArray(StringArrays.docExtensions);
		return checkExt(filePath, exts);
	}

	public static boolean isExcelFile(String filePath, Context context) {
		String[] exts = context.getResources().getStringArray(StringArrays.excelExtensions);
		return checkExt(filePath, exts);
	}

	public static boolean isPPT(String filePath, Context context) {
		String[] exts = context.getResources().getStringArray(StringArrays.pptExtensions);
		return checkExt(filePath, exts);
	}

	public static boolean isPowerPoint(String filePath, Context context) {
		String[] exts = context.getResources().getStringArray(StringArrays.powerPointExtensions);
		return checkExt(filePath, exts);
	}

	public static boolean isBook(String filePath, Context context) {
		String[] exts = context.getResources().getStringArray(StringArrays.bookExtensions);
		return checkExt(filePath, exts);
	}

	public static boolean isPassbook(String filePath, Context context) {
		String[] exts = context.getResources().getStringArray(StringArrays.passbookExtensions);
		return checkExt(filePath, exts);
	}

	public static boolean isPdfFile(String filePath, Context context) {
		String[] exts = context.getResources().getStringArray(StringArrays.pdfExtensions);
		return checkExt(filePath, exts);
	}

	public static boolean isZipFile(String filePath, Context context) {
		String[] exts = context.getResources().getStringArray(StringArrays.zipExtensions);
		return checkExt(filePath, exts);
	}

	public static boolean isApkFile(String filePath, Context context) {
		String[] exts = context.getResources().getStringArray(StringArrays.apkExtensions);
		return checkExt(filePath, exts);
	}

	public static boolean isVideoFile(String filePath) {
		String mimeType = getMimeType(filePath);
		return mimeType == null ? false : mimeType.startsWith("video");
	}

	public static boolean isAudioFile(String filePath) {
		String mimeType = getMimeType(filePath);
		return mimeType == null ? false : mimeType.startsWith("audio");
	}

	public static boolean isImageFile(String filePath) {
		String mimeType = getMimeType(filePath);
		return mimeType == null ? false : mimeType.startsWith("image");
	}

	public static boolean isTextFile(String filePath) {
		String mimeType = getMimeType(filePath);
		return mimeType == null ? false : mimeType.startsWith("text");
	}

	public static boolean isHtmlFile(String filePath, Context context) {
		String[] exts = context.getResources().getStringArray(StringArrays.htmlExtensions);
		return checkExt(filePath, exts);
	}

	/**
	 * Case-insensitive exact match of the whole argument against each entry; an empty array gives
	 * false.
	 */
	public static boolean checkExt(String filePath, String[] exts) {
		boolean result = false;
		for (String ext : exts) {
			if (ext.equalsIgnoreCase(filePath)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * True when getFileType would fall through to getDefault, by the same checks.
	 */
	public static boolean isDefault(String filePath, Context context) {
		return !isPowerPoint(filePath, context) && !isPassbook(filePath, context) && !isBook(filePath, context) && !isDocFile(filePath, context)
				&& !isExcelFile(filePath, context) && !isPPT(filePath, context) && !isPdfFile(filePath, context) && !isApkFile(filePath, context)
				&& !isZipFile(filePath, context) && !isVideoFile(filePath) && !isAudioFile(filePath) && !isImageFile(filePath)
				&& !isHtmlFile(filePath, context) && !isTextFile(filePath);
	}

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

	public static interface FileType2 {
		// empty interface
	}
}
