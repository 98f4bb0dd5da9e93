/*
 * Estimates how large a set of attachments would be at each resize option and groups them for a
 * choice dialog. The constructor queues one ImageAttachSizeCommand per image attachment per
 * ScaleSize, unwrapping wrapped entries first, and puts every non-image attachment unchanged into
 * all four buckets. As each size command finishes, onExecuteCommand adds its byte size and entry
 * to the matching bucket of the shared AttachScalesData, which getResult returns. ScaleSize
 * constants also serve as dialog items whose titles show a total set through setTotalBytes.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.my.mail.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.ctrl.dialogs.ChoiceDialog;
import ru.pelraro.mailbox.attachments.MailAttachEntryWrapper;
import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.content.MailboxContext;

public class CalcImageAttachSizes extends CommandRequestFactory {

    private final AttachScalesData scalesData = new AttachScalesData();

    public static enum ScaleSize implements ChoiceDialog.ChoiceItem {
        SMALL(480, R.string.scale_attach_small, R.string.resize_small),
        MEDIUM(960, R.string.scale_attach_medium, R.string.resize_medium),
        BIG(1920, R.string.scale_attach_big, R.string.resize_large),
        /**
         * ACTUAL is the only constant with pixel size 0 and the only one whose bucket keeps
         * entries unwrapped.
         */
        ACTUAL(0, R.string.actual, R.string.resize_actual);


        private int pixelSize;
        private int titleResId;
        private int summaryResId;
        /**
         * Shared by all users of the constant, since enum instances are singletons; the last
         * setTotalBytes call wins.
         */
        private double totalKilobytes;

        ScaleSize(int pixelSize, int titleResId, int summaryResId) {
            this.pixelSize = pixelSize;
            this.titleResId = titleResId;
            this.summaryResId = summaryResId;
        }

        public int getPixelSize() {
            return pixelSize;
        }

        @Override
        public String getTitle(Context context) {
            // Both the number and the unit come from the stored kilobyte total; before any
            // setTotalBytes call the total is 0, so the title shows 0 with the kilobytes label.
            return context.getResources().getString(titleResId, normalizeScale(totalKilobytes), getUnitLabel(context, totalKilobytes));
        }

        @Override
        public int getIconResId() {
            // No constant has an icon.
            return 0;
        }

        @Override
        public String getTag(Context context) {
            return context.getResources().getString(summaryResId);
        }

        private double normalizeScale(double scaleFactor) {
            // The stored total is already divided by 1024 on set; above 1024 it is divided again.
            // Example: 2,097,152 is stored as 2048 and shown as 2 with the megabytes label.
            return scaleFactor > 1024 ? scaleFactor / 1024 : scaleFactor;
        }

        public void setTotalBytes(double totalBytes) {
            // Converts once to kilobytes; e.g. 512,000 bytes stores 500.
            this.totalKilobytes = totalBytes / 1024;
        }

        private String getUnitLabel(Context context, double scaleFactor) {
            // Uses the same above-1024 threshold as normalizeScale so number and label agree;
            // exactly 1024 KB still shows as kilobytes.
            return context.getString(scaleFactor > 1024 ? R.string.megobytes : R.string.kilobytes);
        }
    }

    @Override
    public Object getResult() {
        return getScalesData();
    }

    public CalcImageAttachSizes(Context context, MailboxContext mailboxContext, ArrayList<MailAttacheEntry> attaches) {
        super(context, mailboxContext);
        for (MailAttacheEntry attach : attaches) {
            String contentType = attach.getContentType();
            // Matched by substring, so any content type containing "image" counts; a null type is
            // handled as non-image.
            if (contentType != null && contentType.contains("image")) {
                for (ScaleSize size : ScaleSize.values()) {
                    // A wrapper is unwrapped so every size is computed from the underlying entry
                    // rather than an earlier scaled result.
                    ImageAttachSizeCommand.ImageSizeParams params = new ImageAttachSizeCommand.ImageSizeParams(
                            attach instanceof MailAttachEntryWrapper ?
                                    ((MailAttachEntryWrapper)attach).getWrappedEntry() : attach, size);
                    addCommand(new ImageAttachSizeCommand(context, params));
                }
            } else {
                scalesData.addEntryToAll(attach);
            }
        }
    }

    public synchronized AttachScalesData getScalesData() {
        return scalesData;
    }

    public static class AttachScalesData implements Serializable {
        /**
         * Every ScaleSize has a bucket from the start, so buckets.get never returns null for a
         * constant.
         */
        Map<ScaleSize, ScaleBucket> buckets = new HashMap<ScaleSize, ScaleBucket>() {{
            put(ScaleSize.SMALL, new ScaleBucket());
            put(ScaleSize.MEDIUM, new ScaleBucket());
            put(ScaleSize.BIG, new ScaleBucket());
            put(ScaleSize.ACTUAL, new ScaleBucket());
        }};
        private static class ScaleBucket implements Serializable {
            private double scaleSum;
            /**
             * Set once a scaled option receives a result with a sample size other than 1, and
             * never cleared.
             */
            private boolean marked;
            private List<MailAttacheEntry> entries = new ArrayList<>();

            public double getScaleSum() {
                return scaleSum;
            }

            public void addScale(double sizeInBytes) {
                scaleSum += sizeInBytes;
            }

            public boolean isMarked() {
                return marked;
            }

            public void setMarked(boolean marked) {
                this.marked = marked;
            }

            public List<MailAttacheEntry> getEntries() {
                return entries;
            }

            public void addEntry(MailAttacheEntry entry) {
                entries.add(entry);
            }
        }

        public void addScaleData(ScaleSize size, double sizeInBytes, MailAttacheEntry attachEntry, int sampleSize) {
            ScaleBucket scaleBucket = buckets.get(size);
            scaleBucket.addScale(sizeInBytes);
            // Only scaled buckets wrap the entry with its sample size and size in bytes; the
            // actual-size bucket keeps the original entry.
            scaleBucket.addEntry(size == ScaleSize.ACTUAL ? attachEntry : new MailAttachEntryWrapper(attachEntry, sampleSize, sizeInBytes));
            // The ACTUAL bucket is never marked; the isMarked check only skips a repeated set.
            if(!scaleBucket.isMarked() && sampleSize != 1 && size != ScaleSize.ACTUAL) {
                scaleBucket.setMarked(true);
            }
        }

        public double getScaleSum(ScaleSize size) {
            return buckets.get(size).getScaleSum();
        }

        public List<MailAttacheEntry> getEntries(ScaleSize size) {
            return buckets.get(size).getEntries();
        }

        public boolean isMarked(ScaleSize size) {
            return buckets.get(size).isMarked();
        }

        /**
         * Non-image entries join every bucket without adding to any byte sum.
         */
        public void addEntryToAll(MailAttacheEntry attach) {
            for (ScaleBucket bucket : buckets.values()) {
                bucket.addEntry(attach);
            }
        }

        /**
         * Since ACTUAL is never marked, this is true only when some scaled option produced a
         * sample size other than 1.
         */
        public boolean hasAnyMarked() {
            for (ScaleBucket bucket : buckets.values()) {
                if(bucket.isMarked()) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    protected <T> T onExecuteCommand(AbstractCommand<?, T> command) {
        // A null result adds nothing to any bucket.
        Object result = super.onExecuteCommand(command);
        if (result != null) {
            // The casts rely on every queued command being an ImageAttachSizeCommand, as the
            // constructor queues; size and entry come from the params, bytes and sample size from
            // the result.
            ScaleSize size = ((ImageAttachSizeCommand.ImageSizeParams) command.getParams()).getScaleSize();
            double sizeInBytes = ((ImageAttachSizeCommand.ScaledSize) result).getSize();
            int sampleSize = ((ImageAttachSizeCommand.ScaledSize) result).getSampleSize();
            MailAttacheEntry attachEntry = ((ImageAttachSizeCommand.ImageSizeParams) command.getParams()).getAttachEntry();
            scalesData.addScaleData(size, sizeInBytes, attachEntry, sampleSize);
        }
        return (T) result;
    }
}
