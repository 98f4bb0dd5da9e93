/*
 * Checks two lookups keyed by a name's extension. The file browser's DefaultFileTypeResolver picks
 * an icon from the extension, and its result is cast to FileTypeInfo to read the icon resource.
 * AttachmentHelper.isImageFile decides from a full file name whether an attachment is an image.
 */
package ru.pelraro.filemanager.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import ru.filemanager.res.Drawables;
import ru.pelraro.mailbox.attachments.AttachmentHelper;

/**
 * File icons of the file browser and image detection of attachments, both keyed by the extension
 * of the name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileTypeIconTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private int icon(String extension) {
        return ((FileTypeInfo) new DefaultFileTypeResolver().getFileType(extension, context)).getIconRes();
    }

    @Test
    public void extensionListsPickTheIcon() {
        // The extension is passed with its dot, and upper case .PDF is expected to find the PDF
        // icon, so matching ignores case.
        assertEquals(Drawables.pdfIcon, icon(".PDF"));
        assertEquals(Drawables.excelIcon, icon(".xlsx"));
        // .pps and .ppt are expected to give different icons, so each lands in its own extension
        // list.
        assertEquals(Drawables.powerPointIcon, icon(".pps"));
        assertEquals(Drawables.pptIcon, icon(".ppt"));
        // An extension in no list falls back to the default icon.
        assertEquals(Drawables.defaultIcon, icon(".unknownext"));
    }

    @Test
    public void attachmentImagesAreFoundByExtension() {
        // Only the last extension counts, in any case: holiday.photo.JPG is an image.
        assertTrue(AttachmentHelper.isImageFile("holiday.photo.JPG"));
        // A bare jpg with no dot and a dot-name such as .nomedia are not taken as images.
        assertFalse(AttachmentHelper.isImageFile("jpg"));
        assertFalse(AttachmentHelper.isImageFile(".nomedia"));
    }
}
