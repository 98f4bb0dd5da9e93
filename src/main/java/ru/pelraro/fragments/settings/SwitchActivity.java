/*
 * Abstract base for settings screens with one on/off switch row, backed by a boolean in default
 * SharedPreferences. The key, default value and title come from intent extras in onCreate. A
 * subclass then calls setupSwitch after setting its content view. Every tap on the row toggles the
 * switch, updates the on/off label and stores the new value.
 */
package ru.pelraro.fragments.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.my.mail.R;

public abstract class SwitchActivity extends BaseSettingsActivity implements CompoundButton.OnCheckedChangeListener {

    private TextView labelView;
    private SwitchCompat switchWidget;

    private String prefKey;
    private boolean defaultValue;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        defaultValue = getIntent().getBooleanExtra("extra_default_value", false);
        prefKey = getIntent().getStringExtra("extra_key");
        getActionBar().setTitle(getIntent().getStringExtra("extra_title"));
    }


    /**
     * Must run after the subclass's setContentView and before any call to updateLabel,
     * setSwitchChecked or getSwitch, which would otherwise work on a null switch.
     */
    protected void setupSwitch(SwitchCompat switchWidget) {
        this.switchWidget = switchWidget;
        labelView = (TextView) findViewById(R.id.switch_label);
        updateLabel(readStoredValue());
        findViewById(R.id.switch_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SwitchActivity.this.switchWidget.toggle();
                // The switch is toggled here and onCheckedChanged is called directly with a null
                // button, so overrides must not rely on buttonView.
                onCheckedChanged(null, SwitchActivity.this.switchWidget.isChecked());
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateLabel(isChecked);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(prefKey, isChecked);
        editor.commit();
    }

    protected void updateLabel(boolean isChecked) {
        // Also sets the switch state, so the label and the switch always match.
        setSwitchChecked(isChecked);
        if (isChecked) {
            labelView.setText(R.string.switch_compat_label_on);
        } else {
            labelView.setText(R.string.switch_compat_label_off);
        }
    }


    public SwitchCompat getSwitch() {
        return switchWidget;
    }

    public boolean readStoredValue() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean(prefKey, defaultValue);
    }

    public void setSwitchChecked(boolean checked) {
        this.switchWidget.setChecked(checked);
    }

    public String getPrefKey() {
        return prefKey;
    }
}
