/*
 * Gathers resource ids for the registration, sign-in and related screens into nested classes named
 * after resource kinds, so other code writes AppResources.string.x or AppResources.id.x. Each
 * field copies the same-named field of com.my.mail.R, so every entry holds an id and never the
 * resource value itself. Values are obtained by passing these ids to the usual Context, Resources,
 * LayoutInflater or View methods.
 */
package ru.pelraro.resources;

import com.my.mail.R;

/**
 * The resources of the registration and sign-in screens, under the names those screens use; each
 * value is the id of the generated R.
 */
public final class AppResources {

    /**
     * Ids of texts shown by these screens; each must be turned into text with getString before it
     * is displayed or compared.
     */
    public static final class string {
        public static final int accounts_limit_reached = R.string.accounts_limit_reached;
        public static final int answer_empty = R.string.answer_empty;
        public static final int answer_too_long = R.string.answer_too_long;
        public static final int answer_too_short = R.string.answer_too_short;
        public static final int app_version = R.string.app_version;
        public static final int auth_dialog_button = R.string.auth_dialog_button;
        public static final int auth_dialog_link = R.string.auth_dialog_link;
        public static final int auth_dialog_message = R.string.auth_dialog_message;
        /**
         * The host and scheme entries, and the reg_server_* entries further down, are string
         * resources too, so they are read with getString and can vary by locale or configuration
         * like any other text.
         */
        public static final int auth_host = R.string.auth_host;
        public static final int auth_progress = R.string.auth_progress;
        public static final int auth_scheme = R.string.auth_scheme;
        public static final int birth_date_error = R.string.birth_date_error;
        public static final int captcha_empty = R.string.captcha_empty;
        public static final int captcha_invalid_chars = R.string.captcha_invalid_chars;
        public static final int chars_last_separator = R.string.chars_last_separator;
        public static final int confirmation_action = R.string.confirmation_action;
        public static final int confirmation_progress = R.string.confirmation_progress;
        public static final int email_already_exists = R.string.email_already_exists;
        public static final int email_empty = R.string.email_empty;
        public static final int email_exists_error = R.string.email_exists_error;
        public static final int email_invalid_chars = R.string.email_invalid_chars;
        public static final int email_invalid_first_char = R.string.email_invalid_first_char;
        public static final int email_invalid_last_char = R.string.email_invalid_last_char;
        public static final int email_no_letters = R.string.email_no_letters;
        public static final int email_too_long = R.string.email_too_long;
        public static final int email_too_short = R.string.email_too_short;
        public static final int name_empty = R.string.name_empty;
        public static final int name_invalid_chars = R.string.name_invalid_chars;
        public static final int name_too_long = R.string.name_too_long;
        public static final int network_error = R.string.network_error;
        public static final int no_network_connection = R.string.no_network_connection;
        public static final int other_mail_service = R.string.other_mail_service;
        public static final int password_empty = R.string.password_empty;
        public static final int password_equals_login = R.string.password_equals_login;
        public static final int password_invalid_chars = R.string.password_invalid_chars;
        public static final int password_only_digits = R.string.password_only_digits;
        public static final int password_too_long = R.string.password_too_long;
        public static final int password_too_short = R.string.password_too_short;
        public static final int password_too_simple = R.string.password_too_simple;
        public static final int phone_code_empty = R.string.phone_code_empty;
        public static final int phone_code_invalid = R.string.phone_code_invalid;
        public static final int phone_number_empty = R.string.phone_number_empty;
        public static final int phone_number_invalid_chars = R.string.phone_number_invalid_chars;
        public static final int progress_title = R.string.progress_title;
        public static final int question_empty = R.string.question_empty;
        public static final int question_invalid_length = R.string.question_invalid_length;
        public static final int reg_server_default = R.string.reg_server_default;
        public static final int reg_server_fallback = R.string.reg_server_fallback;
        public static final int registration_host = R.string.registration_host;
        public static final int registration_scheme = R.string.registration_scheme;
        public static final int request_in_progress = R.string.request_in_progress;
        public static final int service_name_default = R.string.service_name_default;
        public static final int service_name_google = R.string.service_name_google;
        public static final int service_name_hotmail = R.string.service_name_hotmail;
        public static final int service_name_mailru = R.string.service_name_mailru;
        public static final int service_name_mycom = R.string.service_name_mycom;
        public static final int service_name_other = R.string.service_name_other;
        public static final int service_name_outlook = R.string.service_name_outlook;
        public static final int service_name_yahoo = R.string.service_name_yahoo;
        public static final int show_more_emails = R.string.show_more_emails;
        public static final int size_unit_kb = R.string.size_unit_kb;
        public static final int size_unit_mb = R.string.size_unit_mb;
        public static final int sms_login_failed = R.string.sms_login_failed;
        public static final int space_label = R.string.space_label;
        public static final int surname_empty = R.string.surname_empty;
        public static final int surname_invalid_chars = R.string.surname_invalid_chars;
        public static final int surname_too_long = R.string.surname_too_long;
        public static final int unknown_error = R.string.unknown_error;
        public static final int user_agreement = R.string.user_agreement;
    }


    /**
     * Ids of views declared in layouts; findViewById returns null when the view is not in the
     * inflated hierarchy, so each id works only with a layout that declares it.
     */
    public static final class id {
        public static final int auth_dialog_text = R.id.auth_dialog_text;
        public static final int background_image = R.id.background_image;
        public static final int birth = R.id.birth;
        public static final int domains = R.id.domains;
        public static final int email_edit = R.id.email_edit;
        public static final int error_text = R.id.error_text;
        public static final int errors_container = R.id.errors_container;
        public static final int errors_view = R.id.errors_view;
        public static final int first_name = R.id.first_name;
        public static final int first_name_edit = R.id.first_name_edit;
        public static final int first_name_field = R.id.first_name_field;
        public static final int fragment_container = R.id.fragment_container;
        public static final int gender_female = R.id.gender_female;
        public static final int gender_male = R.id.gender_male;
        public static final int gender_radio_group = R.id.gender_radio_group;
        public static final int next_button = R.id.next_button;
        public static final int next_field = R.id.next_field;
        public static final int password = R.id.password;
        public static final int reg_password = R.id.reg_password;
        public static final int scroll_view = R.id.scroll_view;
        public static final int service_name = R.id.service_name;
        public static final int show_password = R.id.show_password;
        public static final int surname_edit = R.id.surname_edit;
        public static final int surname_field = R.id.surname_field;
        public static final int user_agreement_checkbox = R.id.user_agreement_checkbox;
        public static final int user_agreement_text = R.id.user_agreement_text;
        public static final int webview_container = R.id.webview_container;
    }

    /**
     * Layout ids for setContentView or LayoutInflater.inflate; the views listed in id exist only
     * after such an inflate.
     */
    public static final class layout {
        public static final int action_list_item = R.layout.action_list_item;
        public static final int activity_registration = R.layout.activity_registration;
        public static final int auth_dialog = R.layout.auth_dialog;
        public static final int confirmation_activity = R.layout.confirmation_activity;
        public static final int mail_service_item = R.layout.mail_service_item;
        public static final int mail_service_other_item = R.layout.mail_service_other_item;
        public static final int reg_view_error_text = R.layout.reg_view_error_text;
        public static final int registration_fragment = R.layout.registration_fragment;
        public static final int webview_activity = R.layout.webview_activity;
    }

    /**
     * Array ids; each must be read with the Resources getter that matches the array's element
     * type, which the id alone does not reveal.
     */
    public static final class array {
        public static final int domains = R.array.domains;
        public static final int men = R.array.men;
        public static final int women = R.array.women;
    }

    /**
     * Read with Resources.getBoolean; like any resource, the value may differ by configuration
     * qualifiers, so it should be read from the current Context.
     */
    public static final class bool {
        public static final int is_url_ugly = R.bool.is_url_ugly;
    }

    /**
     * Turned into an ARGB int with Resources.getColor; the field itself is not a color.
     */
    public static final class color {
        public static final int auth_dialog_highlight = R.color.auth_dialog_highlight;
    }

    /**
     * min_email_length is an id; the actual minimum comes from Resources.getInteger, so comparing
     * a text length against this field directly would compare it against the id.
     */
    public static final class integer {
        public static final int min_email_length = R.integer.min_email_length;
    }

    /**
     * Loaded with getDrawable or passed to setBackgroundResource.
     */
    public static final class drawable {
        public static final int mail_service_first_item_bg = R.drawable.mail_service_first_item_bg;
    }

    /**
     * An attribute id that is resolved through the current theme rather than read as a value; a
     * theme that does not set it yields nothing for it.
     */
    public static final class attr {
        public static final int regViewStyle = R.attr.regViewStyle;
    }

    /**
     * By Android's styleable convention, RegView is the attribute array passed when obtaining
     * styled attributes, and each RegView_* value is an index into the returned TypedArray, not a
     * resource id.
     */
    public static final class styleable {
        public static final int[] RegView = R.styleable.RegView;
        public static final int RegView_background = R.styleable.RegView_background;
        public static final int RegView_errorLayout = R.styleable.RegView_errorLayout;
        public static final int RegView_gravity = R.styleable.RegView_gravity;
        public static final int RegView_minHeight = R.styleable.RegView_minHeight;
        public static final int RegView_text = R.styleable.RegView_text;
    }
}
