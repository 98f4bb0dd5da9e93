/*
 * Supplies a three-page slide stack: a mailbox list, a folder list and an account list, each with
 * its own horizontal offset and background. Only the first page gets a folder-name argument. The
 * account page's background is a bitmap drawable that crops to the stack view's shape. It learns
 * the view size from a layout listener on the stack view, so the crop is only right after a layout
 * with non-zero size. If the bitmap can't be decoded, a placeholder is used and the failure is
 * logged.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.AccountsFragment;
import ru.pelraro.fragments.mailbox.FoldersFragment;
import ru.pelraro.fragments.mailbox.MailboxListFragment;
import ru.pelraro.uikit.view.ThumbnailDrawable;
import ru.pelraro.util.Flurry;
import ru.pelraro.view.slide.SlideStackAdapter;
import ru.pelraro.view.slide.SlideStackView;

public final class FolderPagerAdapter extends SlideStackAdapter {

    private final Context context;
    private SlideStackView stackView;

    public FolderPagerAdapter(Context context, FragmentManager mgr, SlideStackView stackView) {
        super(mgr);
        this.context = context;
        this.stackView = stackView;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions outside 0..2 give null; getCount keeps callers within that range.
        Fragment fragment;
        switch (position) {
            case 0:
                fragment = new MailboxListFragment();
                final Bundle bundle = new Bundle();
                // по дефолту на первую вкладку кладем "Входящие"
                bundle.putString("extra_folder_name","Входящие");
                fragment.setArguments(bundle);
                break;
            case 1:
                fragment = new FoldersFragment();
                break;
            case 2:
                fragment = new AccountsFragment();
                break;
            default:
                fragment = null;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public int getOffset(int position) {
        switch (position) {
            case 1:
                // Only the folder page is shifted, by a dimension resource; the other pages sit at
                // offset 0.
                return context.getResources().getDimensionPixelSize(R.dimen.slide_stack_folders_offset);
            case 0:
            case 2:
            default:
                return 0;
        }
    }

    @Override
    public Drawable getBackground(int position) {
        Drawable result;
        switch (position) {
            case 2:
                result = ScaledBitmapDrawable.createBackground(context);
                // createBackground returns a placeholder instead of this type when decoding gave
                // no bitmap, so the type check tells the two outcomes apart.
                if (result instanceof ScaledBitmapDrawable) {
                    final Drawable scaled = result;
                    // The listener stays registered, so the scale is recomputed on every later
                    // layout of the stack view, for example after rotation.
                    stackView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            // Both sides must be non-zero: setViewSize divides by the larger side,
                            // and a zero-size view would give an infinite scale.
                            if (stackView.getWidth() != 0 && stackView.getHeight() != 0) {
                                ((ScaledBitmapDrawable) scaled).setViewSize(stackView.getHeight(), stackView.getWidth());
                            }
                        }
                    });
                } else {
                    Flurry.logDecodeImageOutOfMemory("R.drawable.bg_accounts");
                }
                break;
            case 1:
            case 0:
                result = new ColorDrawable(context.getResources()
                        .getColor(R.color.text_primary_inverse));
                break;
            default:
                result = null;
        }
        return result;
    }

    /**
     * Draws a centered region of the bitmap whose aspect ratio matches the drawable's bounds,
     * mapping the view's longer side onto the bitmap's longer side.
     */
    private static class ScaledBitmapDrawable extends ThumbnailDrawable {

        /**
         * Bitmap pixels per view pixel. It stays 0 until setViewSize runs, which makes
         * getSourceRect an empty rect at the bitmap's center.
         */
        private float scale;
        /**
         * Longer side of the bitmap; the source rect is centered in a square of this size.
         */
        private int bitmapSize;

        public static Drawable createBackground(Context context) {
            final ThumbnailKey thumbnailKey = new ThumbnailKey();
            thumbnailKey.setFallbackColor(R.color.text_primary_inverse);
            final Bitmap bitmap = decodeScaled(context, thumbnailKey);
            Drawable result;
            if (bitmap == null) {
                // No bitmap: the fallback color set on the key is meant for the placeholder.
                result = placeholder(context, thumbnailKey);
            } else {
                result = new ScaledBitmapDrawable(bitmap, context.getResources());
            }
            return result;
        }

        private ScaledBitmapDrawable(Bitmap bitmap, Resources res) {
            super(bitmap, res);
            bitmapSize = Math.max(bitmap.getHeight(), bitmap.getWidth());
        }

        @Override
        protected Rect getSourceRect() {
            // Example: a 1000x1000 bitmap and a 400-wide, 500-tall view give scale 2, so
            // thisHeight 1000, thisWidth 800, top 0, left 100 and Rect(100, 0, 900, 1000).
            final int thisHeight = (int) (getBounds().height() * scale);
            final int thisWidth = (int) (getBounds().width() * scale);
            final int top = (bitmapSize - thisHeight) / 2;
            final int left = (bitmapSize - thisWidth) / 2;
            return new Rect(left, top, left + thisWidth, top + thisHeight);
        }

        public void setViewSize(int viewHeight, int viewWidth) {
            scale = ((float) bitmapSize) / Math.max(viewHeight, viewWidth);
        }
    }
}
