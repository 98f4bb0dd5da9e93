/*
 * Shared base for the string validators: it loads the localized label used to show a space
 * character and offers getInvalidChars, which turns regex matches into a de-duplicated list of
 * offending characters. InvalidCharsResult carries that list and builds an error message naming
 * each one.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.resources.AppResources;
import ru.pelraro.util.log.Log;

public abstract class BaseStringValidator extends UserDataValidator<String> {

    protected final String mSpaceLabel;

    protected BaseStringValidator(Context context) {
        mSpaceLabel = context.getString(AppResources.string.space_label);
    }

    public String getSpaceLabel() {
        return mSpaceLabel;
    }

    /**
     * patternStr should match forbidden characters; each match is split into single characters, a
     * space becomes the space label, and repeats are dropped in first-seen order. Example:
     * "[^a-z]+" on "a!b !" matches "!" and " !", giving ["!", space label].
     */
    protected List<String> getInvalidChars(String patternStr, String param) {
        Matcher matcher = Pattern.compile(patternStr).matcher(param);
        List<String> invalidChars = new ArrayList<String>();
        while (matcher.find()) {
            String chars = matcher.group(0);
            for (char ch : chars.toCharArray()) {
                String s = String.valueOf(ch);
                if (ch == ' ') {
                    s = getSpaceLabel();
                }
                if (!invalidChars.contains(s)) {
                    invalidChars.add(s);
                }
            }
        }
        return invalidChars;
    }

    public static class InvalidCharsResult extends ResStrResult {
        private final Log LOG = Log.forClass(InvalidCharsResult.class);

        List<String> charsList;

        /**
         * An empty list is rejected with IllegalArgumentException, so getErrorMessage can always
         * read at least one element.
         */
        InvalidCharsResult(int errorRes, List<String> charsList) {
            super(errorRes);
            if (charsList.isEmpty()) {
                throw new IllegalArgumentException("charsList must be not empty");
            }
            this.charsList = charsList;
        }

        @Override
        public String getErrorMessage(Context context) {
            String res;
            // With ["!"] the message is the base text, a space and "!"; with ["!", "#", "%"] it is
            // the base text, " !, #", the localized last separator and "%".
            if (charsList.size() == 1) {
                res = super.getErrorMessage(context) + " " + charsList.get(0);
            } else {
                res = super.getErrorMessage(context) + " " + TextUtils.join(", ", charsList.subList(0, charsList.size() - 1))
                        + " " + context.getString(AppResources.string.chars_last_separator) + " " + charsList.get(charsList.size() - 1);
            }
            return res;
        }

        public List<String> getCharsList() {
            return charsList;
        }
    }
}
