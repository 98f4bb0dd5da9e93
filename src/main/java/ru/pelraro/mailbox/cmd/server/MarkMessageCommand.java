/*
 * Syncs local read and flag changes to the server. Builder reads each message's local-changes
 * bitmask and files the message id under the operation that matches the mark it now carries.
 * build() hands that map to Params, which spreads the four lists over the form fields named in
 * their @Param annotations. MARK_OPERATION ties each operation to its bitmask index and puts the
 * mark on a message locally. The answer body is never read, so an OK answer always ends as an
 * EmptyResult.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.cmd.EmptyResult;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MessageChangesBitmask;
import ru.pelraro.util.log.Log;

/**
 * Sends read/unread and flag marks, one form field per operation, repeated for each message id:
 * unread_set, unread_unset, flag_set, flag_unset.
 */
@Authorization(api = Authorization.Api.LEGACY_MPOP)
@UrlPath(segments = {"cgi-bin", "markmsg"})
@Log.LogConfig(level = Log.Level.D, tag = "MarkMessageCommand")
public class MarkMessageCommand extends BaseServerCommand<MarkMessageCommand.Params, EmptyResult> {

    public MarkMessageCommand(Context context, Params params) {
        super(context, params);
    }

    // The answer carries nothing the caller needs; DelegateBase.onSuccess wraps this EmptyResult
    // so the command still counts as OK.
    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        return new EmptyResult();
    }

    // Each pair (UNREAD_SET/UNREAD_UNSET, FLAG_SET/FLAG_UNSET) shares one bit index, so the bit
    // tells only which kind of mark changed. The direction comes from the message's current state,
    // as Builder.add reads it.
    public enum MARK_OPERATION {
        UNREAD_SET(MessageChangesBitmask.READ_UNREAD_CHANGES_BIT_INDEX) {
            @Override
            public boolean appliesTo(MailMessage message) {
                // A message that is already unread is left untouched, and false tells the caller
                // nothing changed.
                if (message.isNew()) {
                    return false;
                }
                message.setIsNew(true);
                return true;
            }
        },
        UNREAD_UNSET(MessageChangesBitmask.READ_UNREAD_CHANGES_BIT_INDEX) {
            @Override
            public boolean appliesTo(MailMessage message) {
                // Mirrors UNREAD_SET: only a message that is unread now gets changed, here to
                // read.
                if (!message.isNew()) {
                    return false;
                }
                message.setIsNew(false);
                return true;
            }
        },
        FLAG_SET(MessageChangesBitmask.FLAG_UNFLAG_BIT_INDEX) {
            @Override
            public boolean appliesTo(MailMessage message) {
                // The flag pair follows the same pattern on isFlagged(): check first, change only
                // when the state differs.
                if (message.isFlagged()) {
                    return false;
                }
                message.setFlagged(true);
                return true;
            }
        },
        FLAG_UNSET(MessageChangesBitmask.FLAG_UNFLAG_BIT_INDEX) {
            @Override
            public boolean appliesTo(MailMessage message) {
                if (!message.isFlagged()) {
                    return false;
                }
                message.setFlagged(false);
                return true;
            }
        };

        /**
         * An index into MessageChangesBitmask, not a mask value; both operations of a pair hold
         * the same index.
         */
        private final int bit;

        MARK_OPERATION(int bit) {
            this.bit = bit;
        }

        /**
         * Index of the local-changes bit that records this kind of mark.
         */
        public int getBit() {
            return bit;
        }

        /**
         * Puts the mark on the message; false when the message already had it.
         */
        public abstract boolean appliesTo(MailMessage message);
    }

    // Each list is null when the builder map had no entry for that operation, which is why every
    // field is declared optional.
    public static class Params extends MailboxParams {
        @Param(method = HttpMethod.POST, name = "unread_set", type = Param.Type.COLLECTION, optional = true)
        private final List<String> unreadSet;
        @Param(method = HttpMethod.POST, name = "unread_unset", type = Param.Type.COLLECTION, optional = true)
        private final List<String> unreadUnset;
        @Param(method = HttpMethod.POST, name = "flag_set", type = Param.Type.COLLECTION, optional = true)
        private final List<String> flagSet;
        @Param(method = HttpMethod.POST, name = "flag_unset", type = Param.Type.COLLECTION, optional = true)
        private final List<String> flagUnset;

        /**
         * The lists are taken from the map as they are, so ids added through the same Builder
         * afterwards also show up here; add every message before building Params.
         */
        public Params(MailboxContext mailboxContext, HashMap<MARK_OPERATION, List<String>> ids) {
            super(mailboxContext);
            unreadSet = ids.get(MARK_OPERATION.UNREAD_SET);
            unreadUnset = ids.get(MARK_OPERATION.UNREAD_UNSET);
            flagSet = ids.get(MARK_OPERATION.FLAG_SET);
            flagUnset = ids.get(MARK_OPERATION.FLAG_UNSET);
        }

        public static Builder getBuilder() {
            return new Builder();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            Params params = (Params) o;
            // Lists are compared in order, so the same ids in a different order make the Params
            // unequal.
            return same(unreadSet, params.unreadSet) && same(unreadUnset, params.unreadUnset)
                    && same(flagSet, params.flagSet) && same(flagUnset, params.flagUnset);
        }

        /**
         * Null-aware list equality: same(null, null) is true, while same([x], null) and same(null,
         * [x]) are false.
         */
        private static boolean same(List<String> a, List<String> b) {
            return a != null ? a.equals(b) : b == null;
        }

        @Override
        public int hashCode() {
            // A null list adds 0, which matches equals treating two null lists as equal.
            int result = super.hashCode();
            result = 31 * result + (unreadSet != null ? unreadSet.hashCode() : 0);
            result = 31 * result + (unreadUnset != null ? unreadUnset.hashCode() : 0);
            result = 31 * result + (flagSet != null ? flagSet.hashCode() : 0);
            result = 31 * result + (flagUnset != null ? flagUnset.hashCode() : 0);
            return result;
        }

        /**
         * Sorts messages with local mark changes by the mark they now carry.
         */
        public static class Builder {
            /**
             * A list is created the first time an operation gets an id, so the map only ever has
             * keys with at least one id.
             */
            private final HashMap<MARK_OPERATION, List<String>> ids = new HashMap<MARK_OPERATION, List<String>>();

            public Builder add(MailMessage message) {
                // Example: the read/unread bit is set and isNew() is true, so the id goes to
                // UNREAD_SET; if the flag bit is also set and isFlagged() is false, the id also
                // goes to FLAG_UNSET. A message can land in one list of each pair, never in both
                // lists of one pair.
                MessageChangesBitmask changes = new MessageChangesBitmask(message.getLocalChangesBitmask());
                if (changes.isReadUnreadChanged()) {
                    put(message.isNew() ? MARK_OPERATION.UNREAD_SET : MARK_OPERATION.UNREAD_UNSET, message.getId());
                }
                if (changes.isFlagUnflagChanged()) {
                    put(message.isFlagged() ? MARK_OPERATION.FLAG_SET : MARK_OPERATION.FLAG_UNSET, message.getId());
                }
                return this;
            }

            /**
             * Adding the same message twice stores its id twice; nothing removes duplicates.
             */
            private void put(MARK_OPERATION operation, String id) {
                List<String> list = ids.get(operation);
                if (list == null) {
                    list = new ArrayList<String>();
                    ids.put(operation, list);
                }
                list.add(id);
            }

            /**
             * Returns the builder's own map, not a copy.
             */
            public HashMap<MARK_OPERATION, List<String>> build() {
                return ids;
            }
        }
    }
}
