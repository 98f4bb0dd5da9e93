/*
 * Fills an attachment item view from an AttachInformation: container size, type icon or extension
 * text, a link or cloud marker, the size and name labels, and then a thumbnail request. bind works
 * on plain views by caching an AttachViewHolder in the view's tag, while adapters call bindHolder
 * with holders they created. Each bind resets state a recycled view may still carry, such as the
 * thumbnail drawable, the frame and the icon visibility. Only after that does it ask
 * ThumbnailGenerator for a thumbnail, through a ThumbnailLoadedListener tied to the holder.
 * hasLoadedThumbnail lets callers check whether an image attachment's bitmap is present.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.mailbox.attachments.AttachInformation;
import ru.pelraro.mailbox.attachments.AttachMimetypeFactory;
import ru.pelraro.mailbox.attachments.AttachmentHelper;
import ru.pelraro.mailbox.attachments.FileType;
import ru.pelraro.mailbox.attachments.ThumbnailGenerator;
import ru.pelraro.mailbox.attachments.ThumbnailLoadedListener;
import ru.pelraro.util.FileExtensionUtils;
import ru.pelraro.util.FileSizeFormatter;

public class AttachmentViewBinder {
    private final Context context;
    private AttachMimetypeFactory mimetypeFactory;
    /**
     * Pixel sizes from dimension resources: width and height size each item's inner container,
     * while thumbnails are requested at height by maxWidth.
     */
    private final int maxWidth;
    private final int height;
    private final int width;

    public AttachmentViewBinder(Context context) {
        this.context = context;
        mimetypeFactory = new AttachMimetypeFactory();
        maxWidth = context.getResources().getDimensionPixelSize(R.dimen.attachment_max_width);
        height = context.getResources().getDimensionPixelSize(R.dimen.attachment_height);
        width = context.getResources().getDimensionPixelSize(R.dimen.attachment_width);
    }

    public void bind(View view, AttachInformation attachEntry) {
        // Reuses a holder cached in the view tag, so the findViewById lookups run only the first
        // time a view is bound.
        AttachViewHolder holder = (AttachViewHolder) view.getTag();
        if (holder == null) {
            holder = new AttachViewHolder(view);
            view.setTag(holder);
        }
        bindHolder(holder, attachEntry);
    }

    public void bindHolder(AttachViewHolder holder, AttachInformation item) {
        // File info goes first because bindIcon clears the thumbnail drawable; the thumbnail
        // request must come after that reset.
        bindFileInfo(holder, item);
        bindThumbnail(holder, item);
    }

    private void bindFileInfo(AttachViewHolder holder, AttachInformation attachEntry) {
        // Gives the inner container a fixed width-by-height box as RelativeLayout params on every
        // bind.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        holder.attachInternal.setLayoutParams(params);
        bindIcon(holder, attachEntry);
        // The frame starts hidden on each bind.
        holder.frame.setVisibility(View.INVISIBLE);
        bindTag(holder, attachEntry);
        // Items with a thumbnail show only a size label over the media. Others show a text block
        // with the size, base name and extension in its place.
        if (attachEntry.hasThumbnail(context)) {
            holder.mediaSize.setVisibility(View.VISIBLE);
            holder.unknownInfo.setVisibility(View.GONE);
            holder.mediaSize.setText(formatSize(attachEntry));
        } else {
            holder.mediaSize.setVisibility(View.GONE);
            holder.unknownInfo.setVisibility(View.VISIBLE);
            holder.unknownSize.setText(formatSize(attachEntry));
            holder.unknownName.setText(FileExtensionUtils.getBaseName(attachEntry.getFullName()));
            holder.unknownExtension.setText(getFileExtension(attachEntry));
        }
    }

    private String formatSize(AttachInformation attachEntry) {
        return FileSizeFormatter.format(context, attachEntry.getFileSizeInBytes());
    }

    private String getFileExtension(AttachInformation attachEntry) {
        return FileExtensionUtils.getExtension(attachEntry.getFullName());
    }

    private void bindThumbnail(AttachViewHolder holder, AttachInformation attach) {
        // The listener is given the holder so the result can be placed in it; the request uses
        // height as the thumbnail height and maxWidth as its width.
        ThumbnailGenerator.showThumbnail(attach, new ThumbnailLoadedListener(context, holder), context, getThumbnailHeight(), getThumbnailWidth());
    }

    private int getThumbnailHeight() {
        return height;
    }

    private int getThumbnailWidth() {
        return maxWidth;
    }

    private void bindTag(AttachViewHolder holder, AttachInformation attachInfo) {
        // A link takes priority over cloud: when both checks pass, the link tag string is used.
        final boolean isAttachLink = AttachmentHelper.isAttachLink(attachInfo);
        final boolean isCloudAttach = AttachmentHelper.isCloudAttach(attachInfo);
        if (isAttachLink || isCloudAttach) {
            holder.attachLinkIcon.setTag(context.getString(isAttachLink ? R.string.tag_attach_link : R.string.tag_attach_cloud));
            holder.attachLinkIcon.setVisibility(View.VISIBLE);
        } else {
            // Resets the tag so a recycled view does not keep a link label; INVISIBLE rather than
            // GONE keeps the icon's space in the layout.
            holder.attachLinkIcon.setTag("");
            holder.attachLinkIcon.setVisibility(View.INVISIBLE);
        }
    }

    private void bindIcon(AttachViewHolder holder, AttachInformation attachEntry) {
        // The file type chosen from the extension supplies the thumbnail background, the text-info
        // background and the icon resource.
        FileType iconsRes = mimetypeFactory.getFileType(AttachmentHelper.getExtension(attachEntry), context);
        holder.thumbnail.setBackgroundResource(iconsRes.getBackground());
        // Clears any drawable left from a previous item before the new thumbnail is requested.
        holder.thumbnail.setImageDrawable(null);
        holder.unknownInfo.setBackgroundResource(iconsRes.getTextInfoBackground());
        // Unsupported formats show the extension as text in place of a type icon.
        if (AttachmentHelper.isUnsupportedAttachFormat(context, attachEntry)) {
            holder.icon.setVisibility(View.INVISIBLE);
            holder.defaultExtension.setVisibility(View.VISIBLE);
            holder.defaultExtension.setText(getExtensionName(attachEntry));
        } else {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(iconsRes.getRes());
            holder.defaultExtension.setVisibility(View.INVISIBLE);
        }
    }

    public static String getExtensionName(AttachInformation attachEntry) {
        // Removes only the first dot, so ".pdf" becomes "pdf" and ".tar.gz" becomes "tar.gz".
        return AttachmentHelper.getExtension(attachEntry).replaceFirst("\\.", "");
    }

    public boolean hasLoadedThumbnail(View view, AttachInformation attachInformation) {
        // Non-image attachments count as loaded. For images, the thumbnail view must hold a
        // BitmapDrawable whose bitmap is not null.
        boolean result = true;
        if (AttachmentHelper.isImage(attachInformation)) {
            ImageView imageView = (ImageView) view.findViewById(R.id.attachment_thumbnail);
            Drawable drawable = imageView.getDrawable();
            result = drawable != null
                    && drawable instanceof BitmapDrawable
                    && ((BitmapDrawable) drawable).getBitmap() != null;
        }
        return result;
    }


    /**
     * Looks up each sub-view once per item view; the casts fix the widget type expected at each id
     * in the attach layouts.
     */
    public static class AttachViewHolder extends RecyclerView.ViewHolder {
        public final ImageView thumbnail;
        public final ImageView icon;
        public final ImageView attachLinkIcon;
        public final TextView mediaSize;
        public final ViewGroup unknownInfo;
        public final TextView unknownSize;
        public final TextView unknownName;
        public final TextView unknownExtension;
        public final TextView defaultExtension;
        public final ViewGroup attachInternal;
        public final View frame;

        public AttachViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.attachment_thumbnail);
            icon = (ImageView) itemView.findViewById(R.id.attachment_icon);
            attachLinkIcon = (ImageView) itemView.findViewById(R.id.attachment_attachlink_icon);
            mediaSize = (TextView) itemView.findViewById(R.id.media_file_size);
            unknownInfo = (ViewGroup) itemView.findViewById(R.id.unknown_file_info_container);
            unknownSize = (TextView) itemView.findViewById(R.id.unknown_file_size);
            unknownName = (TextView) itemView.findViewById(R.id.unknown_file_name);
            unknownExtension = (TextView) itemView.findViewById(R.id.unknown_file_extension);
            defaultExtension = (TextView) itemView.findViewById(R.id.preview_default_extension);
            attachInternal = (ViewGroup) itemView.findViewById(R.id.attach_internal);
            frame = itemView.findViewById(R.id.attachment_frame);
        }
    }
}
