/*
 * Holds the data a user enters during registration and passes it between screens as one
 * Serializable object. The constructor and setAccountData fill the same seven core fields, while
 * id, phone, code, cookie and the secret question and answer are set one by one later. getEmail
 * builds the full address from login and domain instead of storing it. Every field is a String, a
 * Sex enum or a Calendar, so the whole object can travel as an Intent extra.
 */
package ru.pelraro.registration.ui;

import java.io.Serializable;
import java.util.Calendar;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "AccountData")
public class AccountData implements Serializable {
    public static final String ATTR_NAME = "name";
    public static final String ATTR_BODY = "body";
    public static final String ATTR_LOGIN  = "login";
    public static final String ATTR_DOMAIN = "domain";
    public static final String ATTR_NAME_FIRST = "first";
    public static final String ATTR_NAME_LAST = "last";
    public static final String ATTR_PASSWORD = "password";
    public static final String ATTR_BIRTHDAY = "birthday";
    public static final String ATTR_SEX      = "sex";
    public static final String ATTR_CITY     = "city";
    public static final String ATTR_LANG     = "lang";
    public static final String ATTR_DEVICE   = "device";

    public static final String ATTR_BIRTHDAY_DAY   = "day";
    public static final String ATTR_BIRTHDAY_MONTH = "month";
    public static final String ATTR_BIRTHDAY_YEAR  = "year";

    private static final Log LOG = Log.forClass(AccountData.class);

    /**
     * Each constant carries a lowercase word that getStringValue returns, for example
     * WOMAN.getStringValue() gives "female".
     */
    public enum Sex {
        MAN("male"), WOMAN("female");

        private final String value;

        private Sex(String value) {
            this.value = value;
        }

        public String getStringValue() {
            return value;
        }
    }

    /**
     * Any field added here must itself be Serializable, because ConfirmationBaseFragment reads
     * this object back with getSerializableExtra.
     */
    private String mUserName;
    private String mSurName;
    private String mLogin;
    private Sex    mSex;
    private Calendar mDate;
    private String mRegistrationDomain;
    private String id;
    private String mPhone;
    private String mPassword;
    private String code;
    private String cookie;
    private String mAdditEmail;
    private String mQuestion;
    private String mAnswer;

    /**
     * Sets only the seven core fields; id, phone, code, cookie, the secret question and answer
     * stay null until their setters run.
     */
    public AccountData(String userName, String surName, Calendar cal, Sex sex, String login, String domain, String password) {
        mUserName = userName;
        mSurName  = surName;
        mDate     = cal;
        mSex      = sex;

        mLogin    = login;
        mRegistrationDomain = domain;

        mPassword = password;
    }

    /**
     * Overwrites the same seven fields as the constructor and leaves the rest alone, so a phone,
     * code or cookie set earlier survives the call.
     */
    public void setAccountData(String userName, String surName, Calendar cal, Sex sex, String login, String domain, String password) {
        mUserName = userName;
        mSurName  = surName;
        mDate     = cal;
        mSex      = sex;

        mLogin    = login;
        mRegistrationDomain = domain;

        mPassword = password;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Joins login and domain with "@" without any check; a null part shows up as the text "null"
     * through string concatenation.
     */
    public String getEmail() {
        return mLogin +"@" + mRegistrationDomain;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    /**
     * Returns the stored Calendar itself, so a caller that changes it changes this object's date
     * as well.
     */
    public Calendar getDate() {
        return mDate;
    }

    public void setDate(Calendar date) {
        mDate = date;
    }

    public String getLogin() {
        return mLogin;
    }

    public void setLogin(String login) {
        mLogin = login;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public String getSurName() {
        return mSurName;
    }

    public void setSurName(String surName) {
        mSurName = surName;
    }

    public Sex getSex() {
        return mSex;
    }

    public void setSex(Sex sex) {
        mSex = sex;
    }

    /**
     * The domain is assigned only by the constructor and setAccountData; no single setter exists
     * for it.
     */
    public String getRegistrationDomain() {
        return mRegistrationDomain;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getAdditEmail() { return mAdditEmail; }

    /**
     * The secret question and its answer of a registration without a phone.
     */
    public void setSecret(String question, String answer) {
        mQuestion = question;
        mAnswer = answer;
    }

    public String getQuestion() { return mQuestion; }

    public String getAnswer() { return mAnswer; }

}
