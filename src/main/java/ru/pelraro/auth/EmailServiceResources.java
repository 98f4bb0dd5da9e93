/*
 * Enum of the offered mail services, each tied to the drawable shown for it. OTHER holds 0 in
 * place of a drawable id.
 */
package ru.pelraro.auth;

import com.my.mail.R;

/**
 * The mail services offered when an account is added, each with its icon.
 */
public class EmailServiceResources {

    public enum MailServiceResources {
        MAILRU(R.drawable.ic_service_mailru),
        MYCOM(R.drawable.ic_service_mycom),
        GOOGLE(R.drawable.ic_service_google),
        OUTLOOK(R.drawable.ic_service_outlook),
        HOTMAIL(R.drawable.ic_service_hotmail),
        YAHOO(R.drawable.ic_service_yahoo),
        OTHER(0);

        private final int iconResId;

        MailServiceResources(int iconResId) {
            this.iconResId = iconResId;
        }

        public int getIconResId() {
            return iconResId;
        }
    }
}
