/*
 * Dialog offering a Google +1 button for the app's store link, on devices that have a Google
 * account. onCreate counts launches in the default preferences and shows the dialog only from the
 * 30th launch on, when the network is available, an account exists and the seen flag is clear.
 * Building the dialog sets the seen flag, so later creations do not show it. While it is shown, a
 * GoogleApiClient for the Plus API connects in onStart and disconnects in onStop. onResume wires
 * the button: a click connects first if needed, and otherwise starts the +1 intent and dismisses
 * the dialog.
 */
package ru.pelraro.ctrl.dialogs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusOneButton;
import com.my.mail.R;

import ru.pelraro.uikit.dialog.ErrorDialog;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.NetworkUtils;
import ru.pelraro.util.log.Log;

/**
 * Диалог оценки приложения в Google Play
 */
@Log.LogConfig(level = Log.Level.D, tag = "RateGoogleDialog")
public class RateGoogleDialog extends DialogFragment {

    private static final Log LOG = Log.forClass(RateGoogleDialog.class);

    private GoogleApiClient apiClient;
    private PlusOneButton plusOneButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getActivity().getResources();
        // When the resource flag turns the feature off, the dialog is marked seen, so it never
        // shows.
        if (!res.getBoolean(R.bool.show_rate_google)) {
            markGplusSeen(getActivity());
        }
        boolean hasAccount = hasGoogleAccount();
        // Without a Google account the dialog is marked seen for good, even if an account is added
        // later.
        if (!hasAccount && !isGplusSeen(getActivity())) {
            markGplusSeen(getActivity());
        }
        // While this dialog is still pending, each creation resets the rate-app state, which
        // restarts its launch count.
        if (!isGplusSeen(getActivity())) {
            RateAppDialog.resetRateState(getActivity());
        }
        // The count is increased first on every creation, even when a later condition fails.
        // Example: the 30th creation, with network, an account and no seen flag, shows the dialog.
        boolean shouldShowDialog = incrementLaunchCount() >= 30 && NetworkUtils.isNetworkAvailable(getActivity())
                && hasAccount && !isGplusSeen(getActivity());
        setShowsDialog(shouldShowDialog);
    }

    private int incrementLaunchCount() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int launchCount = prefs.getInt("dialog_gplus_launch", 0) + 1;
        // commit writes the new count synchronously.
        prefs.edit().putInt("dialog_gplus_launch", launchCount).commit();
        return launchCount;
    }

    private boolean hasGoogleAccount() {
        Account[] googleAccounts = AccountManager.get(getActivity()).getAccountsByType("com.google");
        return googleAccounts.length > 0;
    }

    public static boolean isGplusSeen(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("dialog_gplus_seen", false);
    }

    private static void markGplusSeen(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("dialog_gplus_seen", true).commit();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The view is logged only on first creation, not when the dialog is rebuilt from saved
        // state.
        if (savedInstanceState == null) {
            Flurry.logGooglePlusShowDialog();
        }
        apiClient = new GoogleApiClient.Builder(getActivity()).addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                // nothing
            }

            @Override
            public void onConnectionSuspended(int cause) {
                // nothing
            }
        })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        // Failures are ignored once the fragment is no longer added. Otherwise
                        // resolution starts with request code 52.
                        if (!isAdded() || result.b()) {
                            return;
                        }
                        try {
                            result.startResolutionForResult(getActivity(), 52);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .addApi(Plus.API, Plus.PlusOptions.builder().build())
                .a(Plus.e)
                .build();

        ErrorDialog.AlertDialogBuilder builder = new ErrorDialog.AlertDialogBuilder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(builder.getContext());
        View v = inflater.inflate(R.layout.dialog_gplus, null);
        plusOneButton = (PlusOneButton) v.findViewById(R.id.plus_one_button);
        TextView message = (TextView) v.findViewById(R.id.message);
        message.setText(Html.fromHtml(getActivity().getString(R.string.gplus_message)));
        builder.setView(v);
        // The dialog is marked seen as soon as it is built, before the user acts.
        markGplusSeen(getActivity());
        return builder.create().getDialog();
    }

    @Override
    public void onStart() {
        super.onStart();
        // apiClient is created only in onCreateDialog, which runs only when getShowsDialog is
        // true, so each lifecycle step here checks that flag.
        if (getShowsDialog()) {
            apiClient.connect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getShowsDialog()) {
            if (apiClient.isConnected()) {
                apiClient.disconnect();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getShowsDialog()) {
            // The button is initialized again on every resume.
            plusOneButton.initialize(getActivity().getString(R.string.google_play_link), new PlusOneButton.OnPlusOneClickListener() {
                @Override
                public void onPlusOneClick(Intent intent) {
                    Flurry.logGooglePlusButtonClick();
                    // A click while disconnected only starts connecting. The user has to click
                    // again once the client is connected to open the +1 intent.
                    if (!apiClient.isConnected()) {
                        apiClient.connect();
                    } else {
                        startActivityForResult(intent, 0);
                        dismissAllowingStateLoss();
                    }
                }
            });
        }
    }
}
