/*
 * Gallery screen that gives the base GalleryActivity the application's image cache, wrapped in
 * ImageCacheAdapter, and a MediaBrowserFragment as its grid. It also sets custom transition
 * animations when it opens and when it pauses.
 */
package ru.pelraro.mediabrowser;

import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.MailApplication;
import ru.pelraro.filemanager.BitmapCache;
import ru.pelraro.filemanager.GalleryActivity;
import ru.pelraro.filemanager.GalleryBrowserMediaFragment;

public class MediaBrowserActivity extends GalleryActivity {

    @Override
    protected BitmapCache createImageAdapter() {
        // The cast requires the application object to be a MailApplication.
        return new ImageCacheAdapter(((MailApplication)getApplicationContext()).getImageLoader().getImageCache());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_open_in, R.anim.activity_exit_in);
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.activity_open_out, R.anim.activity_exit_out);
    }

    @Override
    protected GalleryBrowserMediaFragment createGridFragment() {
        return new MediaBrowserFragment();
    }


}
