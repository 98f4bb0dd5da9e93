/*
 * Holds array resource ids from the app's R class as constants, one per file category. The
 * extension lists themselves live in the resources and are read with Resources.getStringArray.
 * Audio, image, text and video, which have icons in Drawables, have no list here.
 */
package ru.filemanager.res;

import com.my.mail.R;

/**
 * The extension lists by which FileTypeDetector sorts files into types (extensions with the dot).
 */
public final class StringArrays {
	public static final int apkExtensions = R.array.apk_extensions;
	public static final int bookExtensions = R.array.book_extensions;
	public static final int docExtensions = R.array.doc_extensions;
	public static final int excelExtensions = R.array.excel_extensions;
	public static final int htmlExtensions = R.array.html_extensions;
	public static final int passbookExtensions = R.array.passbook_extensions;
	public static final int pdfExtensions = R.array.pdf_extensions;
	public static final int powerPointExtensions = R.array.power_point_extensions;
	public static final int pptExtensions = R.array.ppt_extensions;
	public static final int zipExtensions = R.array.zip_extensions;
}
