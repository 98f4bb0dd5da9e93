/*
 * Holds drawable resource ids from the app's R class as constants, one per file category. They are
 * ids, not images, so a caller still resolves them through Resources or a view's setImageResource.
 * powerPointIcon and pptIcon name two separate drawables, and defaultIcon is the only one outside
 * the ic_attach set.
 */
package ru.filemanager.res;

import com.my.mail.R;

/**
 * The file type icons of the file browser; the same images as the attachment list icons.
 */
public final class Drawables {
	public static final int apkIcon = R.drawable.ic_attach_apk;
	public static final int audioIcon = R.drawable.ic_attach_music;
	public static final int bookIcon = R.drawable.ic_attach_book;
	public static final int defaultIcon = R.drawable.ic_file;
	public static final int docIcon = R.drawable.ic_attach_doc;
	public static final int excelIcon = R.drawable.ic_attach_xls;
	public static final int htmlIcon = R.drawable.ic_attach_html;
	public static final int imageIcon = R.drawable.ic_attach_image;
	public static final int passbookIcon = R.drawable.ic_attach_passbook;
	public static final int pdfIcon = R.drawable.ic_attach_pdf;
	public static final int powerPointIcon = R.drawable.ic_attach_point;
	public static final int pptIcon = R.drawable.ic_attach_ppt;
	public static final int textIcon = R.drawable.ic_attach_text;
	public static final int videoIcon = R.drawable.ic_attach_movie;
	public static final int zipIcon = R.drawable.ic_attach_zip;
}
