/*
 * Offers the attachment scale sizes that the data marks as a choice list, and when one is picked
 * returns the attachment entries for that size along with the chosen item. The full scale data is
 * stored in the arguments next to the actions, so onItemResult can read it back after the dialog
 * is recreated. ChoiceDialog's onItemSelected calls onItemResult before it sends the result.
 */
package ru.pelraro.ctrl.dialogs;

import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.CalcImageAttachSizes.AttachScalesData;
import ru.pelraro.mailbox.cmd.CalcImageAttachSizes.ScaleSize;

public class AttachScaleDialog extends ChoiceDialog {

    private static final String EXTRA_SCALED_ATTACHMENTS = "extra_scaled_attachments";

    public static ChoiceDialog newInstance(int titleResId, AttachScalesData extra) {
        ChoiceDialog dialog = new AttachScaleDialog();
        dialog.setArguments(createArgs(titleResId, getSelectedScales(extra), extra));
        return dialog;
    }

    protected static Bundle createArgs(int titleResId, ChoiceItem[] actions, AttachScalesData data) {
        Bundle args = new Bundle();
        args.putSerializable(ACTIONS, actions);
        args.putInt(TITLE_RES_ID, titleResId);
        args.putSerializable(EXTRA_SCALED_ATTACHMENTS, data);
        return args;
    }

    /**
     * Picks every marked size, plus ACTUAL whenever any size is marked, and gives each its summed
     * total bytes. If nothing is marked, the array is empty.
     */
    private static ScaleSize[] getSelectedScales(AttachScalesData extra) {
        List<ScaleSize> scales = new ArrayList<ScaleSize>();
        for (ScaleSize scale : ScaleSize.values()) {
            // && binds tighter than ||, so a size passes if it is marked itself, or if it is
            // ACTUAL and at least one size is marked.
            if (extra.isMarked(scale) || scale.equals(ScaleSize.ACTUAL) && extra.hasAnyMarked()) {
                scale.setTotalBytes(extra.getScaleSum(scale));
                scales.add(scale);
            }
        }

        return scales.toArray(new ScaleSize[scales.size()]);
    }

    @Override
    protected void onItemResult(Intent data, int position) {
        AttachScalesData scaleData = (AttachScalesData) getArguments().getSerializable(EXTRA_SCALED_ATTACHMENTS);
        // The cast to ScaleSize holds because every adapter item comes from the ScaleSize array
        // built in getSelectedScales.
        data.putExtra(EXTRA_SCALED_ATTACHMENTS, (Serializable) scaleData.getEntries((ScaleSize) getAdapter().getItem(position)));
    }
}
