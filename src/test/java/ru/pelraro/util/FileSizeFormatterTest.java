package ru.pelraro.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/**
 * Attachment sizes: never below "1 KB", KB up to 1024 KB with up to two decimals, MB above.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileSizeFormatterTest {

    @Test
    public void sizesPickTheirUnit() {
        Locale.setDefault(Locale.US);
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("1 KB", FileSizeFormatter.format(context, 0));
        assertEquals("1.5 KB", FileSizeFormatter.format(context, 1536));
        assertEquals("1023.99 KB", FileSizeFormatter.format(context, 1048565));
        assertEquals("3 MB", FileSizeFormatter.format(context, 3 * 1024 * 1024));
    }
}
