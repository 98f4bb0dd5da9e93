/*
 * Drives the registration flow end to end through UserFlow. openForm signs in, accepts the sign-up
 * offer and fills the name, and submit fills the address, password and agreement. Each test then
 * confirms on ConfirmationMailRuActivity, first with a wrong code that must be refused without
 * creating the account, then with the right code read from the mail server's store.
 * assertTheNewMailboxOpens checks the finished state. Waits use lambdas that answer null until
 * their condition holds.
 */
package ru.pelraro.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.mailapp.ConfirmationMailRuActivity;
import ru.pelraro.start.AppTestRunner;
import ru.pelraro.start.ShadowAppAccountManager;
import ru.pelraro.start.UserFlow;
import ru.pelraro.stub.mailserver.MailServer;
import ru.pelraro.ui.SlideStackActivity;

/**
 * A new mailbox registered with the form: the main screen's sign-up offer opens it after a real sign-in, focusing
 * the address lists the server's free addresses for the name, and the registration is confirmed by a phone code or
 * by a secret question with the code from the server's picture (a wrong code is refused with the app's message);
 * the new mailbox's main screen then loads.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = ShadowAppAccountManager.class)
public class RegistrationActivityTest {

    /**
     * The same UserFlow serves every step of a test; click takes only a view id, so it acts on the
     * screen the flow has reached.
     */
    private final UserFlow user = new UserFlow();

    @Test
    public void theSignUpOfferRegistersAMailboxConfirmedByAPhoneCode() throws Exception {
        RegistrationActivity form = openForm();
        final AutoCompleteTextView address = (AutoCompleteTextView) form.findViewById(R.id.email_edit);
        address.requestFocus();
        // The lambda answers null until the popup shows, which keeps the wait going.
        user.waitFor(() -> address.isPopupShowing() ? true : null);
        assertEquals(3, address.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            String suggestion = address.getAdapter().getItem(i).toString();
            assertTrue(suggestion, suggestion.matches("gus\\.reed\\d*@pelraro\\.test"));
            assertNull(MailServer.get().store().account(suggestion));
        }
        submit(form);

        final ConfirmationMailRuActivity confirmation = user.waitForScreen(ConfirmationMailRuActivity.class);
        ((EditText) confirmation.findViewById(R.id.phone)).setText("9990000007");
        user.click(R.id.request_code);
        user.waitFor(() -> confirmation.findViewById(R.id.confirmation_code_layout).getVisibility() == View.VISIBLE ? true : null);
        // The server keys the code by the number with the +7 prefix, though the field got only the
        // ten digits. The code typed next is 000000, or 111111 when the real code is 000000, so it
        // always differs from the real one.
        String code = MailServer.get().store().lastCode("+79990000007");
        ((EditText) confirmation.findViewById(R.id.confirmation_code)).setText(code.equals("000000") ? "111111" : "000000");
        user.click(R.id.next_button);
        final ViewGroup errors = (ViewGroup) confirmation.findViewById(R.id.errors_view);
        user.waitFor(() -> errors.getVisibility() == View.VISIBLE ? true : null);
        // The refusal shows the app's own phone_code_invalid text as the first error, and the
        // server still has no account.
        assertEquals(confirmation.getString(R.string.phone_code_invalid), ((TextView) errors.getChildAt(0)).getText().toString());
        assertNull(MailServer.get().store().account("gus.reed@pelraro.test"));

        ((EditText) confirmation.findViewById(R.id.confirmation_code)).setText(code);
        user.click(R.id.next_button);

        assertTheNewMailboxOpens();
        // The account keeps the phone in the +7 form.
        assertEquals("+79990000007", MailServer.get().store().account("gus.reed@pelraro.test").phone);
    }

    @Test
    public void aSecretQuestionAndTheCodeFromThePictureConfirmWithoutAPhone() throws Exception {
        submit(openForm());
        final ConfirmationMailRuActivity confirmation = user.waitForScreen(ConfirmationMailRuActivity.class);
        // Switching to the question form loads the picture; the wait ends once the image view has
        // a drawable.
        user.click(R.id.switch_confirmation);
        user.waitFor(() -> ((ImageView) confirmation.findViewById(R.id.confirmation_captcha_image)).getDrawable());
        // lastCode("captcha") is the code of that picture; the same wrong-code choice as in the
        // phone test follows.
        String code = MailServer.get().store().lastCode("captcha");
        ((EditText) confirmation.findViewById(R.id.confirmation_question)).setText("First pet?");
        ((EditText) confirmation.findViewById(R.id.confirmation_answer)).setText("Rex");
        ((EditText) confirmation.findViewById(R.id.confirmation_captcha)).setText(code.equals("000000") ? "111111" : "000000");
        user.click(R.id.next_button);
        final ViewGroup errors = (ViewGroup) confirmation.findViewById(R.id.errors_view);
        user.waitFor(() -> errors.getVisibility() == View.VISIBLE ? true : null);
        // Exactly one error is shown for the wrong picture code.
        assertEquals(1, errors.getChildCount());
        assertNull(MailServer.get().store().account("gus.reed@pelraro.test"));

        ((EditText) confirmation.findViewById(R.id.confirmation_captcha)).setText(code);
        user.click(R.id.next_button);

        assertTheNewMailboxOpens();
        assertEquals("First pet?", MailServer.get().store().account("gus.reed@pelraro.test").question);
    }

    /** Alice signs in; the main screen's sign-up offer (due again: its timeout is set to none) opens the form. */
    private RegistrationActivity openForm() {
        // The timeout goes in as the string "0" so the offer is shown again on the main screen
        // after sign-in.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ru.pelraro.preference_mycom_promod_dialog_show_timeout", "0").commit();
        SlideStackActivity main = user.signIn("alice@pelraro.test", "alice-pass");
        // The offer is found by its fragment tag; its positive button opens the form, and settle
        // lets that start finish before the wait.
        DialogFragment offer = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("mycom_register_promo_dialog");
        ((AlertDialog) offer.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        user.settle();
        RegistrationActivity form = user.waitForScreen(RegistrationActivity.class);
        ((EditText) form.findViewById(R.id.first_name_edit)).setText("Gus");
        ((EditText) form.findViewById(R.id.surname_edit)).setText("Reed");
        return form;
    }

    /**
     * Types only the local part of the address, a password and the agreement tick, then presses
     * next; the name fields were filled by openForm.
     */
    private void submit(RegistrationActivity form) {
        ((EditText) form.findViewById(R.id.email_edit)).setText("gus.reed");
        ((EditText) form.findViewById(R.id.password)).setText("gus-secret-1");
        ((CheckBox) form.findViewById(R.id.user_agreement_checkbox)).setChecked(true);
        user.click(R.id.next_button);
    }

    /** The main screen shows the new mailbox: its commands got the mailbox's token, its folders and empty inbox show. */
    private void assertTheNewMailboxOpens() {
        final SlideStackActivity main = user.waitForScreen(SlideStackActivity.class);
        final ListView folders = (ListView) main.findViewById(R.id.folder_list);
        final Account gus = new Account("gus.reed@pelraro.test", "com.my.mail");
        // All three must hold at once: the new account's token is stored, the folder list has
        // entries and the empty view is visible.
        user.waitFor(() -> AccountManager.get(main).peekAuthToken(gus, "ru.pelraro.mpop.token") != null && folders.getCount() > 0
                && main.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE ? true : null);
        assertEquals("gus.reed@pelraro.test", ((TextView) main.findViewById(R.id.current_account_login)).getText().toString());
        assertEquals("Inbox", ((TextView) folders.getChildAt(0).findViewById(R.id.text)).getText().toString());
        // No message is listed in the new inbox.
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertNotNull(MailServer.get().store().account("gus.reed@pelraro.test"));
    }
}
