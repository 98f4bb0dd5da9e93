/*
 * A thin static layer over f.a. Most methods pass one fixed event name with no parameters. Others
 * first build a String-to-String map, either through the private log helper or with their own
 * HashMap when there are several parameters. The nested FlurryEvent subclasses hold an event's
 * data, so it can be built at one point and sent later through track(). Event names are string
 * literals rather than being derived from the method names at run time, so renaming a method
 * leaves its event unchanged.
 */
package ru.pelraro.util;

import android.accounts.Account;
import android.app.Notification;
import android.content.Context;
import android.os.Bundle;

import com.flurry.android.f;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.Distributors;
import ru.pelraro.FlurryEvents;

/**
 * The app's analytics events. Each method sends one event through the analytics library; the
 * event name is the method name without its "log"/"send" prefix, words joined by "_" (for example
 * logMessageListNew sends "Message_List_New"). Counts, folders and error texts go as parameters.
 * An event that FlurryEvents already sends keeps its name there.
 */
public class Flurry {

    /**
     * These four methods have no log prefix; their event is the whole method name split into
     * words.
     */
    public static void changePhoneContactSupport() {
        f.a("Change_Phone_Contact_Support");
    }

    public static void changePhoneRequestCall() {
        f.a("Change_Phone_Request_Call");
    }

    public static void confirmPhoneContactSupport() {
        f.a("Confirm_Phone_Contact_Support");
    }

    public static void confirmPhoneRequestCall() {
        f.a("Confirm_Phone_Request_Call");
    }

    public static void logAccountListFeedback() {
        f.a("Account_List_Feedback");
    }

    public static void logButtonBackward() {
        f.a("Button_Backward");
    }

    public static void logButtonForward() {
        f.a("Button_Forward");
    }

    public static void logContactInfoNewMail() {
        f.a("Contact_Info_New_Mail");
    }

    public static void logContactInfoSearch() {
        f.a("Contact_Info_Search");
    }

    public static void logContactInfoView() {
        f.a("Contact_Info_View");
    }

    public static void logContactsView() {
        f.a("Contacts_View");
    }

    public static void logDeleteAccountConfirmSuccess() {
        f.a("Delete_Account_Confirm_Success");
    }

    public static void logDeleteAccountContactSupport() {
        f.a("Delete_Account_Contact_Support");
    }

    public static void logDeleteAccountDelete() {
        f.a("Delete_Account_Delete");
    }

    public static void logDeleteAccountRequestCall() {
        f.a("Delete_Account_Request_Call");
    }

    public static void logDeleteAccountView() {
        f.a("Delete_Account_View");
    }

    public static void logEditMessageAttach() {
        f.a("Edit_Message_Attach");
    }

    public static void logEditMessageCancel() {
        f.a("Edit_Message_Cancel");
    }

    public static void logEditMessageSaveDrafts() {
        f.a("Edit_Message_Save_Drafts");
    }

    public static void logEditMessageSend() {
        f.a("Edit_Message_Send");
    }

    public static void logEditMessageView() {
        f.a("Edit_Message_View");
    }

    public static void logFeedbackSend() {
        f.a("Feedback_Send");
    }

    public static void logFeedbackView() {
        f.a("Feedback_View");
    }

    public static void logFiltersAdd() {
        f.a("Filters_Add");
    }

    public static void logFiltersApplyToAll() {
        f.a("Filters_Apply_To_All");
    }

    public static void logFiltersEdit() {
        f.a("Filters_Edit");
    }

    public static void logFiltersMarkAsRead() {
        f.a("Filters_Mark_As_Read");
    }

    public static void logFiltersView() {
        f.a("Filters_View");
    }

    public static void logFolderListClearBin() {
        f.a("Folder_List_Clear_Bin");
    }

    public static void logFolderListClearSpam() {
        f.a("Folder_List_Clear_Spam");
    }

    public static void logFolderListView() {
        f.a("Folder_List_View");
    }

    public static void logFoldersAdd() {
        f.a("Folders_Add");
    }

    public static void logFoldersDelete() {
        f.a("Folders_Delete");
    }

    public static void logFoldersRename() {
        f.a("Folders_Rename");
    }

    public static void logFoldersView() {
        f.a("Folders_View");
    }

    public static void logGooglePlusButtonClick() {
        f.a("Google_Plus_Button_Click");
    }

    public static void logGooglePlusShowDialog() {
        f.a("Google_Plus_Show_Dialog");
    }

    /**
     * The only no-argument event here that is not passed to f.a directly; its name and parameters
     * are whatever FlurryEvents.logLoginInvalidCredentials sends.
     */
    public static void logLoginInvalidCredentials() {
        FlurryEvents.logLoginInvalidCredentials();
    }

    public static void logLoginMycomContactSupport() {
        f.a("Login_Mycom_Contact_Support");
    }

    public static void logLoginMycomError() {
        f.a("Login_Mycom_Error");
    }

    public static void logLoginMycomFailedLogin() {
        f.a("Login_Mycom_Failed_Login");
    }

    public static void logLoginMycomRequestCall() {
        f.a("Login_Mycom_Request_Call");
    }

    public static void logLoginMycomRequestCode() {
        f.a("Login_Mycom_Request_Code");
    }

    public static void logLoginMycomSuccessfulLogin() {
        f.a("Login_Mycom_Successful_Login");
    }

    public static void logLoginMycomView() {
        f.a("Login_Mycom_View");
    }

    public static void logLoginServerError() {
        f.a("Login_Server_Error");
    }

    public static void logMarkedAsNotSpam() {
        f.a("Marked_As_Not_Spam");
    }

    public static void logMarkedAsSpam() {
        f.a("Marked_As_Spam");
    }

    public static void logMessageArchived() {
        f.a("Message_Archived");
    }

    public static void logMessageChangeReadStatus() {
        f.a("Message_Change_Read_Status");
    }

    public static void logMessageDeleted() {
        f.a("Message_Deleted");
    }

    public static void logMessageFlag() {
        f.a("Message_Flag");
    }

    public static void logMessageListGetMore() {
        f.a("Message_List_Get_More");
    }

    public static void logMessageListNew() {
        f.a("Message_List_New");
    }

    public static void logMessageListSearch() {
        f.a("Message_List_Search");
    }

    public static void logMessageListUpdate() {
        f.a("Message_List_Update");
    }

    public static void logMessageListView() {
        f.a("Message_List_View");
    }

    public static void logMessageMovedToFolder() {
        f.a("Message_Moved_To_Folder");
    }

    public static void logMessageMovedToTrash() {
        f.a("Message_Moved_To_Trash");
    }

    public static void logMessageUnflag() {
        f.a("Message_Unflag");
    }

    public static void logMessageView() {
        f.a("Message_View");
    }

    public static void logMessageViewed() {
        f.a("Message_Viewed");
    }

    public static void logNameAvatarChanged() {
        f.a("Name_Avatar_Changed");
    }

    public static void logNameAvatarView() {
        f.a("Name_Avatar_View");
    }

    public static void logNameFirstNameChanged() {
        f.a("Name_First_Name_Changed");
    }

    public static void logNameLastNameChanged() {
        f.a("Name_Last_Name_Changed");
    }

    public static void logNoAccountsCancel() {
        f.a("No_Accounts_Cancel");
    }

    public static void logNoAccountsContinue() {
        f.a("No_Accounts_Continue");
    }

    public static void logNoInternetConnection() {
        f.a("No_Internet_Connection");
    }

    public static void logOpenFromPush() {
        f.a("Open_From_Push");
    }

    public static void logOpenFromPushInFolder() {
        f.a("Open_From_Push_In_Folder");
    }

    public static void logPhoneConfirmNewRequestCode() {
        f.a("Phone_Confirm_New_Request_Code");
    }

    public static void logPhoneConfirmNewSuccess() {
        f.a("Phone_Confirm_New_Success");
    }

    public static void logPhoneConfirmOldRequestCode() {
        f.a("Phone_Confirm_Old_Request_Code");
    }

    public static void logPhoneConfirmOldSuccess() {
        f.a("Phone_Confirm_Old_Success");
    }

    public static void logPhoneNumberView() {
        f.a("Phone_Number_View");
    }

    public static void logPhoneRequestTimedOut() {
        f.a("Phone_Request_Timed_Out");
    }

    public static void logPrintMessage() {
        f.a("Print_Message");
    }

    public static void logPromoLearnMore() {
        f.a("Promo_Learn_More");
    }

    public static void logPromoSignUp() {
        f.a("Promo_Sign_Up");
    }

    public static void logPromoView() {
        f.a("Promo_View");
    }

    public static void logPushDelete() {
        f.a("Push_Delete");
    }

    public static void logPushFolderPassRequired() {
        f.a("Push_Folder_Pass_Required");
    }

    public static void logPushLoginRequired() {
        f.a("Push_Login_Required");
    }

    public static void logPushMarkAllRead() {
        f.a("Push_Mark_All_Read");
    }

    public static void logPushReplyWear() {
        f.a("Push_Reply_Wear");
    }

    public static void logRateAppLater() {
        f.a("Rate_App_Later");
    }

    public static void logRateAppNo() {
        f.a("Rate_App_No");
    }

    public static void logRateAppView() {
        f.a("Rate_App_View");
    }

    public static void logRateAppYes() {
        f.a("Rate_App_Yes");
    }

    public static void logRegistrationAddAvatar() {
        f.a("Registration_Add_Avatar");
    }

    public static void logRequestTimedOut() {
        f.a("Request_Timed_Out");
    }

    public static void logSearchResultsView() {
        f.a("Search_Results_View");
    }

    public static void logSearchView() {
        f.a("Search_View");
    }

    public static void logSettingsView() {
        f.a("Settings_View");
    }

    public static void logSharingProviderOpen() {
        f.a("Sharing_Provider_Open");
    }

    public static void logSwipeBackward() {
        f.a("Swipe_Backward");
    }

    public static void logSwipeForward() {
        f.a("Swipe_Forward");
    }

    public static void logVoteDislike() {
        f.a("Vote_Dislike");
    }

    public static void logVoteLater() {
        f.a("Vote_Later");
    }

    public static void logVoteLike() {
        f.a("Vote_Like");
    }

    public static void logVoteWindowView() {
        f.a("Vote_Window_View");
    }

    /**
     * Uses the send prefix, which is dropped from the event name just like log.
     */
    public static void sendAccountTypeSetToDefault() {
        f.a("Account_Type_Set_To_Default");
    }

    /**
     * Goes through log, so the step is sent as a decimal string under "Step"; step 2 becomes
     * {"Step": "2"}.
     */
    public static void logRegistrationView(int step) {
        log("Registration_View", "Step", step);
    }

    /**
     * The count is sent as a decimal string under "Count".
     */
    public static void logAccountsConnected(int count) {
        log("Accounts_Connected", "Count", count);
    }

    public static void logPartnerBuild(Context context) {
        // Sends the toString of the distributor that Distributors resolves for this context,
        // through the String overload below.
        logPartnerBuild(Distributors.getDistributor(context).toString());
    }

    public static void logPartnerBuild(String partnerBuild) {
        log("Partner_Build", "Partner", partnerBuild);
    }

    /**
     * The event is the given key; the bundle (usually the extras of the launching intent, may be
     * null) gives the parameters, and a non-null value is added as "Value".
     */
    public static void logBundleValue(Bundle params, String key, String value) {
        // Every bundle value goes through String.valueOf, so a null value becomes the text "null"
        // and any other object becomes its toString. A null bundle adds nothing.
        Map<String, String> map = new HashMap<String, String>();
        if (params != null) {
            for (String name : params.keySet()) {
                map.put(name, String.valueOf(params.get(name)));
            }
        }
        // Put after copying the bundle, so a bundle key named "Value" is replaced by this
        // argument.
        if (value != null) {
            map.put("Value", value);
        }
        // The event name is the key argument itself, not a fixed literal.
        f.a(key, map);
    }

    public static void logDecodeImageOutOfMemory(String image) {
        // The image text goes through String.valueOf, so a null image is sent as "null".
        log("Decode_Image_Out_Of_Memory", "Image", image);
    }

    public static void logDefaultSubscriptError(Account account) {
        // The account must be non-null, and only its type is sent.
        log("Default_Subscript_Error", "Account_Type", account.type);
    }

    public static void logDeleteAccountError(String error) {
        // The error texts of these four events go through String.valueOf, so a null error arrives
        // as "null".
        log("Delete_Account_Error", "Error", error);
    }

    public static void logFoldersError(String error) {
        log("Folders_Error", "Error", error);
    }

    public static void logNameSendAvatarError(String error) {
        log("Name_Send_Avatar_Error", "Error", error);
    }

    public static void logNameSendNameError(String error) {
        log("Name_Send_Name_Error", "Error", error);
    }

    public static void logDeleteEdit(int count) {
        // The batch edit events from here to logSelectAllEdit all send a single "Count" parameter
        // holding the number of affected messages as a decimal string.
        log("Delete_Edit", "Count", count);
    }

    public static void logFlagEdit(int count) {
        log("Flag_Edit", "Count", count);
    }

    public static void logUnflagEdit(int count) {
        log("Unflag_Edit", "Count", count);
    }

    public static void logMarkReadEdit(int count) {
        log("Mark_Read_Edit", "Count", count);
    }

    public static void logMarkUnreadEdit(int count) {
        log("Mark_Unread_Edit", "Count", count);
    }

    public static void logMarkSpamEdit(int count) {
        log("Mark_Spam_Edit", "Count", count);
    }

    public static void logMarkNotSpamEdit(int count) {
        log("Mark_Not_Spam_Edit", "Count", count);
    }

    public static void logMoveToBinEdit(int count) {
        log("Move_To_Bin_Edit", "Count", count);
    }

    public static void logSelectAllEdit(int count) {
        log("Select_All_Edit", "Count", count);
    }

    /**
     * Builds its own map because it sends three parameters; the folder ids and the count are all
     * sent as decimal strings.
     */
    public static void logMoveOrDeleteEdit(long fromFolderId, long toFolderId, int count) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("From", String.valueOf(fromFolderId));
        params.put("To", String.valueOf(toFolderId));
        params.put("Count", String.valueOf(count));
        f.a("Move_Or_Delete_Edit", params);
    }

    public static void logQuickFlagAction(Enum<?> operation) {
        // The enum goes through String.valueOf, which gives its toString (the constant name unless
        // overridden), or "null".
        log("Quick_Flag_Action", "Operation", operation);
    }

    public static void logQuickReadAction(Enum<?> operation) {
        log("Quick_Read_Action", "Operation", operation);
    }

    public static void logSendAttachments(int count, String extensions, String networkStatus) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Count", String.valueOf(count));
        // The extension and network texts are stored as given, without String.valueOf, so a null
        // argument stays null in the map.
        params.put("Extensions", extensions);
        params.put("Network", networkStatus);
        f.a("Send_Attachments", params);
    }

    /**
     * The notification itself is not sent; only the error text and the retry number.
     */
    public static void logPushNotifyFailed(String account, Notification notification, String error, int retryCount) {
        Map<String, String> params = new HashMap<String, String>();
        // The error goes through String.valueOf, so a null error is sent as "null"; the retry
        // count is sent as a decimal string.
        params.put("Error", String.valueOf(error));
        params.put("Retry", String.valueOf(retryCount));
        f.a("Push_Notify_Failed", params);
    }

    public static void sendAccountTypeChangedInDb(String oldType, String newType) {
        Map<String, String> params = new HashMap<String, String>();
        // Both types go through String.valueOf, so a missing type on either side is sent as
        // "null".
        params.put("From", String.valueOf(oldType));
        params.put("To", String.valueOf(newType));
        f.a("Account_Type_Changed_In_Db", params);
    }

    public static void sendAccountTypeRestoredInAccountManager(String type) {
        // The type goes through log, so null is sent as "null".
        log("Account_Type_Restored_In_Account_Manager", "Type", type);
    }

    /**
     * The shared helper for single-parameter events: any value becomes text through
     * String.valueOf, so ints and longs become decimal strings and null becomes "null".
     */
    private static void log(String event, String name, Object value) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(name, String.valueOf(value));
        f.a(event, params);
    }

    /**
     * Events built as objects send each time track() is called; nothing here limits them to one
     * call.
     */
    public static class ListEditActionArchiveEvent extends FlurryEvent {
        @Override
        public void track() {
            f.a("List_Edit_Action_Archive");
        }
    }

    public static class ListActionArchiveEvent extends FlurryEvent {
        @Override
        public void track() {
            f.a("List_Action_Archive");
        }
    }

    public static class QuickActionDeleteEvent extends FlurryEvent {
        /**
         * The folder id is fixed at construction and sent as a decimal string under "Folder".
         */
        private final long folderId;

        public QuickActionDeleteEvent(long folderId) {
            this.folderId = folderId;
        }

        @Override
        public void track() {
            log("Quick_Action_Delete", "Folder", folderId);
        }
    }

    public static class QuickActionMarkSpamEvent extends FlurryEvent {
        @Override
        public void track() {
            f.a("Quick_Action_Mark_Spam");
        }
    }

    public static class QuickActionMarkNotSpamEvent extends FlurryEvent {
        @Override
        public void track() {
            f.a("Quick_Action_Mark_Not_Spam");
        }
    }

    /**
     * The target folder is known only once the user has picked it in the folder dialog.
     */
    public static class QuickActionMoveEvent extends FlurryEvent {
        /**
         * Both ids stay 0 until their setters are called.
         */
        private long fromFolderId;
        private long toFolderId;

        public void setFromFolderId(long fromFolderId) {
            this.fromFolderId = fromFolderId;
        }

        public void setToFolderId(long toFolderId) {
            this.toFolderId = toFolderId;
        }

        @Override
        public void track() {
            // Only the target folder is sent, so setToFolderId must come before track(); otherwise
            // "To" is sent as "0".
            log("Quick_Action_Move", "To", toFolderId);
        }
    }
}
