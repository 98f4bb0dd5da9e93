/*
 * Defines the three display priorities of a mail. Each priority carries an icon resource and a
 * flag saying whether the icon is shown. Two parsers turn an integer into a priority: the list
 * parser maps the codes 1 and 5 to HIGH and LOW, while the search parser uses only the sign of the
 * value.
 */
package ru.pelraro.mailbox.content;

import com.my.mail.R;

public enum MailPriority {
    HIGH(R.drawable.ic_list_important, true),
    /**
     * -1 stands for no icon, and the visible flag is false, so nothing is drawn.
     */
    NORMAL(-1, false),
    LOW(R.drawable.ic_list_no_important, true);

    private final int mImageResId;
    private final boolean mVisible;

    MailPriority(int imageResId, boolean visible) {
        mImageResId = imageResId;
        mVisible = visible;
    }

    public interface MailPriorityParser {
        MailPriority parsePriority(int priority);
    }

    public static class MailsListPriorityParser implements MailPriorityParser {
        public static final int MAIL_IMPORTANT_HIGH = 1;
        public static final int MAIL_IMPORTANT_NORMAL = 3;
        public static final int MAIL_IMPORTANT_LOW = 5;

        @Override
        public MailPriority parsePriority(int priority) {
            MailPriority result;
            // Only 1 and 5 have their own case. Both 3 and any unknown code fall to NORMAL.
            switch (priority) {
                case MAIL_IMPORTANT_HIGH:
                    result = HIGH;
                    break;

                case MAIL_IMPORTANT_LOW:
                    result = LOW;
                    break;

                default:
                    result = NORMAL;
                    break;
            }

            return result;
        }
    }

    public static class SearchPriorityParser implements MailPriorityParser {
        @Override
        public MailPriority parsePriority(int priority) {
            MailPriority result;
            // Any positive value gives HIGH and any negative value gives LOW. For example, 7 gives
            // HIGH, -2 gives LOW and 0 gives NORMAL.
            if (priority > 0) {
                result = HIGH;
            } else if (priority < 0) {
                result = LOW;
            } else {
                result = NORMAL;
            }

            return result;
        }
    }

    public int getIconImageResId() {
        return mImageResId;
    }

    public boolean isIconVisible() {
        return mVisible;
    }
}
