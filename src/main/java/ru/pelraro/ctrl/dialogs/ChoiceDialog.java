/*
 * Shows a titled list of ChoiceItem actions taken from the fragment arguments and reports a click
 * as RESULT_OK, with the clicked item in the result intent. Results go through
 * DialogHost.sendResult, to the target fragment or else to the activity listener. A click first
 * calls onItemSelected, which lets onItemResult add extras, and then dismisses the dialog.
 * Subclasses extend createArgs with more data and override onItemResult to read it back.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.my.mail.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.uikit.dialog.ErrorDialog;

public class ChoiceDialog extends DialogHost {

    protected static final String TITLE_RES_ID = "title_res_id";
    protected static final String ACTIONS = "actions";

    private ArrayAdapter<ChoiceItem> adapter;

    public static ChoiceDialog newInstance(int titleResId, ChoiceItem... actions) {
        ChoiceDialog dialog = new ChoiceDialog();
        dialog.setArguments(createArgs(titleResId, actions));
        return dialog;
    }

    protected static Bundle createArgs(int titleResId, ChoiceItem[] actions) {
        Bundle args = new Bundle();
        args.putSerializable(ACTIONS, actions);
        args.putInt(TITLE_RES_ID, titleResId);
        return args;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ErrorDialog.AlertDialogBuilder db = new ErrorDialog.AlertDialogBuilder(getActivity());
        // A title_string argument, when present, wins over the title resource; createArgs here
        // sets only the resource id.
        if (getArguments().getString("title_string") != null) {
            db.setTitle(getArguments().getString("title_string"));
        } else {
            db.setTitle(getArguments().getInt(TITLE_RES_ID));
        }
        adapter = createAdapter(db.getContext());
        db.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onItemClicked(which);
            }
        });
        return db.create().getDialog();
    }

    /**
     * Back or an outside touch goes through sendCanceledResult().
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        sendCanceledResult();
    }

    protected Adapter getAdapter() {
        return adapter;
    }

    private void onItemClicked(int position) {
        onItemSelected(position);
        dismiss();
    }

    protected void onItemResult(Intent data, int position) {
    }

    protected void onItemSelected(int position) {
        // Nothing is sent when there is no receiver, or when the fragment is embedded rather than
        // shown as a dialog (getShowsDialog is false).
        if ((getTargetFragment() != null || getListener() != null) && getShowsDialog()) {
            Intent data = new Intent();
            // The cast requires ChoiceItem implementations to also be Serializable; otherwise it
            // throws a ClassCastException here.
            data.putExtra("extra_item_click_action", (Serializable) adapter.getItem(position));
            // The subclass hook runs before sending, so any extras it adds reach the receiver.
            onItemResult(data, position);
            sendResult(Activity.RESULT_OK, data);
        }
    }

    protected ArrayAdapter<ChoiceItem> createAdapter(Context context) {
        // Accepts either a ChoiceItem[] or an Object[] that holds only ChoiceItem elements; any
        // other type throws, and a missing argument fails with a NullPointerException from
        // getClass().
        Serializable actions = getArguments().getSerializable(ACTIONS);
        ArrayAdapter<ChoiceItem> adapter = null;
        if (actions instanceof ChoiceItem[]) {
            adapter = new ActionAdapter(context, getLayoutRes(), (ChoiceItem[]) actions);
        } else if (actions instanceof Object[]) {
            adapter = new ActionAdapter(context, getLayoutRes(), toActions((Object[]) actions));
        } else {
            throw new RuntimeException("actions type are " + actions.getClass().getSimpleName());
        }
        return adapter;
    }

    private ChoiceItem[] toActions(Object[] actions) {
        List<ChoiceItem> list = new ArrayList<ChoiceItem>();
        for (Object o : actions) {
            if (o instanceof ChoiceItem) {
                list.add((ChoiceItem) o);
            } else {
                throw new RuntimeException("actions are Object[], size = " + actions.length + o.getClass().getSimpleName());
            }
        }

        return list.toArray(new ChoiceItem[list.size()]);
    }

    /**
     * createAdapter passes this layout to the ArrayAdapter, while ActionAdapter.getView inflates
     * the same layout directly.
     */
    protected static int getLayoutRes() {
        return R.layout.select_dialog_item;
    }

    /**
     * getTitle fills the row text and getTag the row's view tag; ActionAdapter does not read
     * getIconResId.
     */
    public interface ChoiceItem {
        String getTitle(Context context);

        String getTag(Context context);

        int getIconResId();
    }

    /**
     * Shows each item's title in text1 and stores its tag only as the row view's tag.
     */
    private static class ActionAdapter extends ArrayAdapter<ChoiceItem> {

        private final Context context;

        public ActionAdapter(Context context, int layoutRes, ChoiceItem[] actions) {
            super(context, layoutRes, actions);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list passes one, so only new rows are inflated.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.select_dialog_item, null);
            }
            ChoiceItem item = getItem(position);
            if (item != null) {
                TextView name = (TextView) v.findViewById(android.R.id.text1);
                if (name != null) {
                    name.setText(item.getTitle(context));
                }
            }

            // A null tag leaves in place any tag a recycled row already had.
            if (item.getTag(context) != null) {
                v.setTag(item.getTag(context));
            }

            return v;
        }
    }
}
