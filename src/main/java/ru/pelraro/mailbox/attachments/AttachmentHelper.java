/*
 * Static helpers for mail attachments: building read-only attachment lists from server JSON
 * arrays, finding and creating a prefetch cache directory, checking external storage and free
 * space, copying and deleting files, and classifying attachments by extension or subtype. Prefetch
 * paths are external cache + "/attachments/" + folder + "/" + sender email + "/" + mailboxId.
 * getAttachPrefetchedFile returns a file only if its canonical path stays inside that directory.
 * saveAttach combines getNumberFileName and copyFile so that an existing target is not
 * overwritten. Most failures are printed and turned into null, false or a skipped item instead of
 * being thrown.
 */
package ru.pelraro.mailbox.attachments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.filemanager.models.FileTypeDetector;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.util.email.EmailAddress;
import ru.pelraro.util.email.EmailAddressParser;
import ru.pelraro.util.FileExtensionUtils;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D,
            tag = "AttachmentHelper")
public class AttachmentHelper {

    private static final Log LOG = Log.forClass(AttachmentHelper.class);

    /**
     * Each array element becomes one Attach, and a null array gives an empty list. An element that
     * fails to parse is skipped after its stack trace is printed, so the result can be shorter
     * than the array. The returned list cannot be modified.
     */
    public static List<Attach> createAttachmentsList(final JSONArray attachsArr, String host, MailMessageContent mailMessageContent) {
        List<Attach> attachments = new ArrayList<Attach>();
        final int attachCount = attachsArr == null ? 0 : attachsArr.length();
        for (int i = 0; i < attachCount; i++) {
            try {
                attachments.add(Attach.buildFromJson(attachsArr.getJSONObject(i), host, mailMessageContent));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return Collections.unmodifiableList(attachments);
    }

    /**
     * Same null and skip rules as createAttachmentsList, producing link attachments.
     */
    public static List<AttachLink> createAttachLinksList(JSONArray attachsArr, MailMessageContent message) {
        List<AttachLink> attachLinks = new ArrayList<AttachLink>();
        final int attachCount = attachsArr == null ? 0 : attachsArr.length();

        for (int i = 0; i < attachCount; i++) {
            try {
                JSONObject json = attachsArr.getJSONObject(i);
                attachLinks.add(new AttachLink(json, message));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return Collections.unmodifiableList(attachLinks);
    }

    /**
     * Same null and skip rules as createAttachmentsList, producing cloud attachments.
     */
    public static List<AttachCloud> createAttachCloudList(JSONArray attachesArr, MailMessageContent mailMessageContent) {
        List<AttachCloud> attaches = new ArrayList<AttachCloud>();
        final int attachCount = attachesArr == null ? 0 : attachesArr.length();
        for (int i = 0; i < attachCount; i++) {
            try {
                attaches.add(new AttachCloud(attachesArr.getJSONObject(i), mailMessageContent));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return Collections.unmodifiableList(attaches);
    }

    public static boolean isAttachPrefetched(Context context,
                                             String folder,
                                             String mailboxId,
                                             String accountName,
                                             AttachInformation attach) {
        // The attachment's own hashCode is mixed into the cached file name, so two attachments
        // with the same name but different hash values map to different files.
        final File file = getAttachPrefetchedFile(context,
                folder,
                mailboxId,
                accountName,
                attach.getFullName(),
                attach.hashCode());
        return file != null && file.exists();
    }

    /**
     * With name "a.pdf" and hash 42 the cached name is "a.pdf42a.pdf"; with hash 0 it is just
     * "a.pdf". Returns null when no prefetch directory is available, or when the name would
     * resolve outside it, as with a name containing "../". Getting the directory also creates it
     * if it is missing.
     */
    public static File getAttachPrefetchedFile(Context context, String folder, String mailboxId, String accountName, String attachFullName, int attachHashCode) {
        final String attachPrefetchedDir = getPrefetchAttachDir(context,
                folder,
                accountName,
                mailboxId);
        String fileName;
        if (attachHashCode != 0) {
            fileName = attachFullName + attachHashCode + attachFullName;
        } else {
            fileName = attachFullName;
        }

        if (attachPrefetchedDir == null) {
            return null;
        }
        final File file = new File(attachPrefetchedDir, fileName);
        return isInsideDirectory(new File(attachPrefetchedDir), file) ? file : null;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * separator is appended before the prefix test so that "/cache/ab/x" is not counted as inside
     * "/cache/a", and a file equal to the directory itself is rejected. An IOException while
     * resolving counts as outside.
     */
    private static boolean isInsideDirectory(final File dir, final File file) {
        try {
            final String dirPath = dir.getCanonicalPath();
            final String filePath = file.getCanonicalPath();
            return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes external cache + "/attachments/" + folder with everything under it. Does nothing
     * when there is no external cache dir or the folder is absent, and a failure is only printed.
     */
    public static void clearAttachmentsFolder(Context context, String folder) {
        if (isExternalStorageNull(context)) {
            return;
        }
        String filePath = new StringBuffer(getExtStorageCacheDir(context))
                .append("/attachments/")
                .append(folder).toString();
        File file = new File(filePath);

        if(file.exists()) {
            try {
                delete(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Depth-first: children are deleted before their directory, and a directory is removed only if
     * it is empty afterwards, so one child that cannot be deleted leaves all its parents in place.
     */
    public static void delete(File f) throws IOException {
        if (f.isDirectory()) {
            if (f.list().length == 0) {
                f.delete();
            } else {
                for (String child : f.list()) {
                    delete(new File(f, child));
                }
                if (f.list().length == 0) {
                    f.delete();
                }
            }
        } else {
            f.delete();
        }
    }

    /**
     * Streams the whole file through a 512 KiB buffer, and both streams are closed in nested
     * finally blocks even when a read or write fails. Returns true once every byte is written, and
     * false on any IOException, which can leave a partly written target.
     */
    public static boolean copyFile(File from, File to) {
        try {
            InputStream inStream = new FileInputStream(from);
            try {
                OutputStream outStream = new FileOutputStream(to);
                try {
                    byte[] buffer = new byte[512 * 1024];

                    int length;
                    //copy the file content in bytes
                    while ((length = inStream.read(buffer)) != -1){
                        outStream.write(buffer, 0, length);
                    }
                } finally {
                    outStream.close();
                }
            } finally {
                inStream.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Takes the email of the first address the parser finds in the string, or an empty string when
     * none is found.
     */
    private static String extractEmail(String sender) {
        String senderEmail = "";
        EmailAddress[] addresses = EmailAddressParser.parse(sender);
        if (addresses != null && addresses.length > 0)  {
            senderEmail = addresses[0].getEmail();
        }
        return senderEmail;
    }

    /**
     * Builds "folder/email/mailboxId/"; with no parsable address the email segment is empty, e.g.
     * "inbox//42/".
     */
    private static String getAttachSubPath(final String folder, final String accountName, final String mailboxId) {
        String senderEmail = extractEmail(accountName);
        return new StringBuffer(folder)
                .append("/")
                .append(senderEmail)
                .append("/")
                .append(mailboxId)
                .append("/")
                .toString();
    }


    /**
     * Inserts "(position)" before the last dot: "report.pdf" with 2 gives "report(2).pdf",
     * "archive.tar.gz" with 1 gives "archive.tar(1).gz", and "README" with 1 gives "README(1)".
     */
    public static String getNumberFileName(String fileName, int position) {
        String fileNameRes;
        int dotPos = fileName.lastIndexOf(".");
        if (dotPos != -1)
        {
            fileNameRes = fileName.substring(0, dotPos) + "(" + position + ")" + fileName.substring(dotPos, fileName.length());

        }
        else
        {
            fileNameRes = fileName + "(" + position + ")";
        }
        return fileNameRes;
    }


    /**
     * check if file system available now
     * create dirs if needed
     */
    public static String getPrefetchAttachDir(final Context context, final String folder, final String accountName, final String mailboxId) {

        // Stays null when external storage is missing or not writable, or when the directory can
        // neither be found nor created.
        String cacheDirPath = null;
        if (isExternalStorageAvailable(context)) {
            String folderPath = new StringBuffer(getExtStorageCacheDir(context))
                    .append("/attachments/")
                    .toString();

            File senderDir = new File(folderPath, getAttachSubPath(folder, accountName, mailboxId));

            if(senderDir.exists() || senderDir.mkdirs()) {
                // An empty ".nomedia" file tells Android's media scanner to skip this directory,
                // so cached images do not appear in galleries. Failing to create it does not stop
                // the path from being returned.
                File noMedia = new File(senderDir, ".nomedia");
                if(!noMedia.exists()) {
                    try {
                        noMedia.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                cacheDirPath = senderDir.getAbsolutePath();
            }
        }
        return cacheDirPath;
    }

    /**
     * True only when an external cache directory exists and external storage is mounted
     * read-write.
     */
    public static boolean isExternalStorageAvailable(final Context context) {
        boolean isAvailable = false;
        if(!isExternalStorageNull(context)) {
            isAvailable = isStorageAwailable();
        }
        return isAvailable;
    }

    public static boolean isImage(AttachInformation attachInfo) {
        return FileTypeDetector.isImageFile(getExtension(attachInfo));
    }

    public static boolean isImageFile(final String fileName) {
        return FileTypeDetector.isImageFile(FileExtensionUtils.getExtension(fileName).toLowerCase());
    }

    @SuppressLint("NewApi")
    private static boolean isExternalStorageNull(final Context context) {
        return context.getExternalCacheDir() == null;
    }

    private static boolean isStorageAwailable() {
        return (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState()) && !Environment.MEDIA_MOUNTED_READ_ONLY
                .equals(Environment.getExternalStorageState()));
    }

    /**
     * Free bytes on the volume that holds the external cache dir. The block count is widened to
     * long before multiplying, so 3,000,000 blocks of 4096 bytes give 12,288,000,000 instead of an
     * int overflow. The external cache dir must exist, because getExtStorageCacheDir dereferences
     * it.
     */
    public static long getSDCardAvailableSpace(final Context context) {

        StatFs stat = new StatFs(getExtStorageCacheDir(context));
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * stat.getBlockSize();
    }

    @SuppressLint("NewApi")
    private static String getExtStorageCacheDir(final Context context) {
        return context.getExternalCacheDir().getAbsolutePath();
    }

    /**
     * Public Downloads directory on external storage, with a trailing slash.
     */
    public static String getDefaultAttachDirectory() {
        return Environment
                .getExternalStorageDirectory().getAbsolutePath()
                + "/" + Environment.DIRECTORY_DOWNLOADS
                + "/";
    }

    public static boolean isAttachLink(AttachInformation attachInfo) {
        return attachInfo instanceof AttachLink;
    }

    public static boolean isCloudAttach(AttachInformation attachInfo) {
        return attachInfo instanceof AttachCloud;
    }

    /**
     * Lower-casing the extension makes "PHOTO.JPG" and "photo.jpg" classify the same in isImage
     * and isUnsupportedAttachFormat.
     */
    public static String getExtension(AttachInformation attachInfo) {
        return FileExtensionUtils.getExtension(attachInfo.getFullName()).toLowerCase();
    }

    public static boolean isUnsupportedAttachFormat(Context context, AttachInformation attachInfo) {
       return FileTypeDetector.isDefault(getExtension(attachInfo), context);
    }



    /**
     * Finds the first free name by trying "(1)", "(2)" and so on, each built from the original
     * target name: "a.pdf", then "a(1).pdf", then "a(2).pdf". The file is created empty before the
     * copy, which reserves the name; if createNewFile returns false, nothing is copied. The target
     * must have a parent directory.
     */
    public static void saveAttach(final File from, final File to) throws IOException {
        File newFile = new File(to.getAbsolutePath());
        int position = 1;
        while (newFile.exists())
        {
            String parent = to.getParentFile().getAbsolutePath();
            String fileName = to.getName();
            newFile = new File(parent, getNumberFileName(fileName, position));
            position++;

        }
        if (newFile.createNewFile()) {
            copyFile(from, newFile);
        }

    }





}
