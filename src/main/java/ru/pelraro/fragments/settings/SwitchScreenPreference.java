/*
 * Preference row that, when tapped, opens an activity named by a layout attribute. It passes the
 * row's key, title and default value, the three data-set keys and the empty-list title as intent
 * extras. The extra names match those SwitchActivity and SocialPushFilterActivity read, so the
 * opened screen stores its switch under this preference's key.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;

import ru.pelraro.mailapp.StyleableIds;

public class SwitchScreenPreference extends Preference {


    private String dataSetKey;
    private String checkedDataSetKey;
    private String reservedCheckedDataSetKey;
    private String emptyDatasetTitle;
    private boolean defaultValue;


    private String activityClassName;


    public SwitchScreenPreference(Context context) {
        super(context);
        init(context, null);
    }

    public SwitchScreenPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SwitchScreenPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // A row built in code without attributes keeps all of these strings null.
        if(attrs != null) {
            readAttributes(context, attrs);
        }
        setOnPreferenceClickListener(clickListener);
    }

    protected void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = null;
        try {
            // Indexes 0 to 4 follow the order of the StyleableIds.Styleable.SwitchScreenPreference
            // array; the TypedArray is recycled in finally even if a read throws.
            a = context.obtainStyledAttributes(
                    attrs,
                    StyleableIds.Styleable.SwitchScreenPreference,
                    0,
                    0);
            dataSetKey = a.getString(0);
            checkedDataSetKey = a.getString(1);
            reservedCheckedDataSetKey = a.getString(2);
            emptyDatasetTitle = a.getString(3);
            activityClassName = a.getString(4);

        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    private OnPreferenceClickListener clickListener = new OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            boolean done = false;
            try {
                // activityClassName must be a fully qualified class name; if Class.forName cannot
                // find it, the exception is printed and the click returns false, meaning
                // unhandled.
                Intent intent = new Intent(getContext(), Class.forName(activityClassName));
                intent.putExtra("extra_key", getKey());
                intent.putExtra("extra_title", getTitle());
                intent.putExtra("extra_default_value", defaultValue);
                intent.putExtra("extra_data_set_key", dataSetKey);
                intent.putExtra("extra_checked_dataset_key", checkedDataSetKey);
                intent.putExtra("extra_reserved_checked_dataset_key", reservedCheckedDataSetKey);
                intent.putExtra("extra_empty_dataset_title", emptyDatasetTitle);
                getContext().startActivity(intent);
                done = true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            return done;
        }
    };

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Preference calls this only when a default value is declared, so without one defaultValue
        // stays false; the value read is also returned as the preference default.
        defaultValue = a.getBoolean(index, false);
        return defaultValue;
    }
}
