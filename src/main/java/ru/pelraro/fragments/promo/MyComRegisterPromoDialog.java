/*
 * Registration promo dialog that decides in onCreate whether to show itself and, when shown,
 * offers a sign-up button and a learn-more link. Showing is gated first by a boolean resource,
 * then by ShowConditionChecker, which refuses when opened from a push, when the promo conditions
 * fail or when an SMS-type account exists. Otherwise the checker allows the first show, and a
 * second one after a timeout if no registration has been recorded. The show count and the last
 * show time live in default shared preferences: onCreateDialog raises the count and the checker
 * stores the time. Sign-up is forwarded to the host activity if it implements OnSignUpListener.
 */
package ru.pelraro.fragments.promo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;

import com.my.mail.R;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.ctrl.dialogs.AbstractAccessDialogFragment;
import ru.pelraro.registration.Statistic;
import ru.pelraro.uikit.dialog.ErrorDialog;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.PromoConditions;

public class MyComRegisterPromoDialog extends AbstractAccessDialogFragment {

    public static MyComRegisterPromoDialog newInstance(boolean fromPush) {
        final MyComRegisterPromoDialog fragment = new MyComRegisterPromoDialog();
        final Bundle args = new Bundle();
        args.putBoolean(FROM_PUSH_KEY, fromPush);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(!getActivity().getResources().getBoolean(R.bool.show_my_com_register_promo)) {
            // With setShowsDialog(false) the fragment is not shown as a dialog, so the promo never
            // appears.
            setShowsDialog(false);
            return;
        }

        boolean fromPush = getArguments().getBoolean(FROM_PUSH_KEY);
        // The checker runs once here, and it also writes the show date whenever it returns true.
        setShowsDialog(new ShowConditionChecker().shouldShow(getActivity(), fromPush));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Null saved state means a fresh show, so the view event is logged once and not again when
        // the dialog is recreated.
        if (savedInstanceState == null) {
            Flurry.logPromoView();
        }
        ErrorDialog.AlertDialogBuilder dialogBuilder = new ErrorDialog.AlertDialogBuilder(getActivity());
        View root = LayoutInflater.from(dialogBuilder.getContext()).inflate(R.layout.mycom_register_promo, null);
        dialogBuilder.setView(root);

        dialogBuilder.setPositiveButton(R.string.sign_up, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onSignUp();
            }
        });

        root.findViewById(R.id.learn_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLearnMoreClicked();
            }
        });
        // Counted each time the dialog is built, with no saved-state check, so a recreated dialog
        // raises the count again.
        incrementShowCount(getActivity());
        return dialogBuilder.create().getDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnSignUpListener) {
            // A host that does not implement the interface simply gets no callback.
            listener = (OnSignUpListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private OnSignUpListener listener;

    private void onSignUp() {
        Flurry.logPromoSignUp();
        if (listener != null) {
            listener.onSignUp();
        }
        // Dismisses in a way that allows state loss, so a click after the activity has saved its
        // state does not throw.
        dismissAllowingStateLoss();
        sendOkResult();
    }

    private void onLearnMoreClicked() {
        Flurry.logPromoLearnMore();
        startActivity(new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("http://promo.example/#intro"))
                .addCategory(Intent.CATEGORY_BROWSABLE));
    }

    public interface OnSignUpListener {
        void onSignUp();
    }

    public static int getShowCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_SHOW_PROMO_COUNT, 0);
    }

    public static void incrementShowCount(Context context) {
        int count = getShowCount(context);
        // A read followed by a write; commit writes synchronously.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_SHOW_PROMO_COUNT, count + 1).commit();
    }

    public static void saveShowDate(Context context) {
        // Stored as time elapsed since boot, not as wall-clock time.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(KEY_SHOW_PROMO_DATE, SystemClock.elapsedRealtime()).commit();
    }

    private static final String KEY_SHOW_PROMO_COUNT = "pref_key_show_promo_count";
    private static final String KEY_SHOW_PROMO_DATE = "pref_key_show_promo_date";
    private static final String FROM_PUSH_KEY = "FROM_PUSH_KEY";

    private static class ShowConditionChecker {
        protected boolean shouldShow(Context context, boolean fromPush) {
            if (fromPush || !PromoConditions.areMet(context)) {
                return false;
            }

            if (hasSmsAccount(context)) {
                return false;
            }
            // default timeout is one week in milliseconds
            long timeout = Long.parseLong(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("ru.pelraro.preference_mycom_promod_dialog_show_timeout", String.valueOf(604800000)));

            boolean registrationFlag = Statistic.getRegistrationFlag(PreferenceManager.getDefaultSharedPreferences(context));
            // Count 0 stores the time and shows; count 1 shows only when the timeout has passed
            // and the registration flag is false; a count of 2 or more never shows.
            if(getShowCount(context) == 0) {
                saveShowDate(context);
                return true;
            }
            // Example: with timeout 604800000 and the last show at elapsed time 1000, the dialog
            // becomes eligible once elapsed time reaches 604801000.
            if(getShowCount(context) == 1 && SystemClock.elapsedRealtime() >= timeout + getLastShowDate(context) &&
                    !registrationFlag) {
                saveShowDate(context);
                return true;
            }

            return false;
        }

        private long getLastShowDate(Context context) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            long lastShowDate = sharedPreferences.getLong(KEY_SHOW_PROMO_DATE, 0);
            // A stored time later than the current elapsed time is reduced by the current elapsed
            // time and written back; for example, stored 5000 with now at 2000 becomes 3000.
            if (lastShowDate > SystemClock.elapsedRealtime()) {
                // device is rebooted
                //recalculate last date;
                lastShowDate = lastShowDate - SystemClock.elapsedRealtime();
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong(KEY_SHOW_PROMO_DATE, lastShowDate);
                editor.commit();
            }
            return lastShowDate;
        }

        private boolean hasSmsAccount(Context context) {
            AccountManager accountManager = AccountManager.get(context);
            Account[] accounts = accountManager.getAccountsByType("com.my.mail");

            boolean foundAccountWithTypeSms = false;
            // Stops at the first account whose "type" user data equals the SMS authenticator type.
            for (Account a : accounts) {
                String type = accountManager.getUserData(a, "type");
                if (Authenticator.Type.SMS.toString().equals(type)) {
                    foundAccountWithTypeSms = true;
                    break;
                }
            }
            return foundAccountWithTypeSms;
        }
    }
}
