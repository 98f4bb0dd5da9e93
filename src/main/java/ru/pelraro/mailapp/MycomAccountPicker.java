/*
 * Shows the email addresses passed in the "emails" extra as a list and returns the tapped one to
 * the caller. The choice is written into the launching intent under
 * AccountManager.KEY_ACCOUNT_NAME and sent back with RESULT_OK. The toolbar's navigation button
 * closes the screen without setting a result, so the caller gets the platform default,
 * RESULT_CANCELED.
 */
package ru.pelraro.mailapp;

import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.my.mail.R;

import java.util.ArrayList;

import ru.pelraro.auth.BaseActionBarActivity;
import ru.pelraro.uikit.view.ThumbnailDrawable;

public class MycomAccountPicker extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_account_picker_activity);
        initActionBar();
        initBackground();
        //custom logo for mycom auth
        ImageView logoView = (ImageView) findViewById(R.id.button_login_google);
        logoView.setImageResource(R.drawable.logo_mycom_center);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(navigationClickListener);
        initAccountList();
    }

    private void initBackground() {
        ImageView background = (ImageView) findViewById(R.id.picture_background);
        background.setImageDrawable(ThumbnailDrawable.getDefault(this));
    }

    private void initAccountList() {
        // The list comes only from the launching intent; nothing here adds to or filters it.
        ArrayList<String> emails = getIntent().getStringArrayListExtra("emails");
        // Each row inflates the list item layout, and the adapter writes the email string into its
        // google_account_name text view.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.google_accounts_list_item, R.id.google_account_name,
                emails);
        ListView listView = (ListView) findViewById(R.id.google_accounts_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            String email = (String) adapterView.getItemAtPosition(i);
            // putExtra returns the same launching intent, so the result carries its original
            // extras plus the chosen account name.
            setResult(RESULT_OK, getIntent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
            finish();
        }
    };

    private View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };
}
