/*
 * Shows a ChoiceDialog over a FragmentActivity that implements DialogHost.DialogResultListener. It
 * picks the second row and checks that the host's onDialogResult receives the dialog's request
 * code, RESULT_OK, and the picked enum value as a serializable extra. HostActivity only records
 * the last callback's arguments for the assertions.
 */
package ru.pelraro.ctrl.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A pick in a choice dialog shown by an activity comes back to that activity's onDialogResult
 * with the dialog's request code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChoiceResultTest {

    public static class HostActivity extends FragmentActivity implements DialogHost.DialogResultListener {
        int requestCode;
        int resultCode;
        Intent data;

        @Override
        public void onDialogResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    /**
     * The choices are enum values, so the picked one can travel back as a Serializable. The tag is
     * built from the name so a row can be matched to its choice, and 0 means no icon resource.
     */
    enum Choice implements ChoiceDialog.ChoiceItem {
        SIGN_IN, DISCONNECT;

        @Override
        public String getTitle(Context context) {
            return name();
        }

        @Override
        public String getTag(Context context) {
            return "tag_" + name();
        }

        @Override
        public int getIconResId() {
            return 0;
        }
    }

    @Test
    public void pickedItemReachesTheActivity() {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        ChoiceDialog dialog = ChoiceDialog.newInstance(android.R.string.ok, Choice.values());
        dialog.setRequestCode(3231);
        dialog.show(host.getSupportFragmentManager(), "choice");
        // The main looper is idled so the pending fragment transaction runs and the dialog exists
        // before getDialog is read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = ((AlertDialog) dialog.getDialog()).getListView();
        // values() keeps declaration order, so row 1 is DISCONNECT, and its tag tag_DISCONNECT
        // confirms that the adapter maps positions to choices.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("tag_DISCONNECT", row.getTag());
        // Position 1 with id 1 picks the DISCONNECT row, and the following idle delivers the
        // result to the host.
        list.performItemClick(row, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3231, host.requestCode);
        assertEquals(Activity.RESULT_OK, host.resultCode);
        assertEquals(Choice.DISCONNECT, host.data.getSerializableExtra("extra_item_click_action"));
    }
}
