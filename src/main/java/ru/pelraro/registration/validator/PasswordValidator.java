/*
 * Checks a password against ordered rules and returns the first failure: empty, length outside 6
 * to 40, equal to the login set through setLogin, only digits, only digits and dots, a repetitive
 * pattern found by isNotSimplePassword, a built-in list entry, then characters outside printable
 * ASCII. The login must be set before validation for that rule to apply.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import ru.pelraro.resources.AppResources;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "PasswordValidator")
public class PasswordValidator extends BaseStringValidator {
    private static final Log LOG = Log.forClass(PasswordValidator.class);
    private static final int MAX_PASSWORD_LENGTH = 40;
    private static final int MIN_PASSWORD_LENGTH = 6;

    /**
     * Compared with equals, so matching is exact and case-sensitive; "Qwerty" is not caught here.
     */
    private static final String[] BAD_PASSWORDS = {"qwerty", "1q2w3e", "1q2w3e4r", "q1w2e3", "q1w2e3r4", "123qwe", "qazwsx", "qazwsxedc", "qweasd", "qweasdzxc", "asdfgh", "asdfghjkl", "zxcvbn", "gfhjkm", "qwerty123", "password"};

    public PasswordValidator(Context context) {
        super(context);
    }

    /**
     * Stays null until setLogin is called; param.equals(null) is false, so the login rule never
     * fires before then.
     */
    private String login;

    @Override
    public UserDataValidator.Result getValidationResult(String param) {

        if (TextUtils.isEmpty(param)) {
            return new UserDataValidator.ResStrResult(AppResources.string.password_empty);
        }

        // The minimum length of 6 also guarantees that isNotSimplePassword can read
        // param.charAt(0..2) and call substring(4).
        if (param.length() < MIN_PASSWORD_LENGTH) {
            return new UserDataValidator.ResStrResult(AppResources.string.password_too_short);
        }

        if (param.length() > MAX_PASSWORD_LENGTH) {
            return new UserDataValidator.ResStrResult(AppResources.string.password_too_long);
        }

        if (param.equals(login)) {
            return new UserDataValidator.ResStrResult(AppResources.string.password_equals_login);
        }

        // "123456" fails here; "12.3456" passes this check but fails the next one, which also
        // allows dots.
        if (Pattern.compile("[0-9]+").matcher(param).matches()) {
            return new UserDataValidator.ResStrResult(AppResources.string.password_only_digits);
        }

        if (Pattern.compile("[0-9\\.]+").matcher(param).matches()) {
            return new UserDataValidator.ResStrResult(AppResources.string.password_too_simple);
        }

        // isNotSimplePassword returns false for passwords that are too simple, hence the negation.
        if (!isNotSimplePassword(param)) {
            return new UserDataValidator.ResStrResult(AppResources.string.password_too_simple);
        }

        // Runs after the pattern test because sequences such as "qwerty" pass isNotSimplePassword:
        // their first three characters q, w and e do not cover "rty".
        for (int j = 0; j < BAD_PASSWORDS.length; j++) {
            if (param.equals(BAD_PASSWORDS[j])) {
                return new UserDataValidator.ResStrResult(AppResources.string.password_too_simple);
            }
        }

        List<String> invalidChars = new ArrayList<String>();
        for (int i = 0; i < param.length(); i++) {
            char ch = param.charAt(i);
            // 0x21 to 0x7E is printable ASCII without the space, so spaces, tabs and non-ASCII
            // letters are all reported.
            if (ch >= 0x21 && ch <= 0x7e) {
                // all ok
            } else {
                if (!invalidChars.contains("" + ch)) {
                    invalidChars.add(ch == ' ' ? getSpaceLabel() : String.valueOf(ch));
                }
            }
        }

        if (invalidChars.size() > 0) {
            return new InvalidCharsResult(AppResources.string.password_invalid_chars, invalidChars);
        }

        return new UserDataValidator.OkResult();
    }

    /**
     * Returns false when the text after the first three characters repeats them. First, if the
     * slice from index 3 up to the last character, or the slice from index 4 to the end, consists
     * entirely of one of those characters, it fails; "abcdaa" fails on "aa". Then every character
     * from index 3 on is checked, and the result is false only if all of them are among the first
     * three: "abcabc" is simple, "abcabd" is not.
     */
    public boolean isNotSimplePassword(String param) {
        char[] firstCh = new char[3];
        firstCh[0] = param.charAt(0);
        firstCh[1] = param.charAt(1);
        firstCh[2] = param.charAt(2);

        String abc = param.substring(3, param.length() - 1);
        int i_Lenght = abc.length();
        for (int i = 0; i < firstCh.length; i++) {
            int firstC = getNumCh(abc, firstCh[i]);
            if (firstC == i_Lenght)
                return false;
        }

        abc = param.substring(4, param.length());
        i_Lenght = abc.length();
        for (int i = 0; i < firstCh.length; i++) {
            int firstC = getNumCh(abc, firstCh[i]);
            if (firstC == i_Lenght) {
                return false;
            }
        }

        abc = param.substring(3, param.length());
        for (int i = 0; i < abc.length(); i++) {
            char ch = abc.charAt(i);
            boolean simpleChar = false;
            for (int j = 0; j < firstCh.length; j++) {
                if (firstCh[j] == ch) {
                    simpleChar = true;
                }
            }
            if (!simpleChar)
                return true;
            else if (i == abc.length() - 1)
                return false;
        }
        return true;
    }

    /**
     * Counts occurrences of ch; a count equal to the slice length means the slice is made of that
     * one character.
     */
    public int getNumCh(String param, char ch) {
        int C = 0;
        for (int i = 0; i < param.length(); i++) {
            if (param.charAt(i) == ch)
                C = C + 1;
        }
        return C;
    }

    public void setLogin(String _login) {
        login = _login;
    }
}
