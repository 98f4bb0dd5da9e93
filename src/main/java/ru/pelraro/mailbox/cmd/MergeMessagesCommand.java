package ru.pelraro.mailbox.cmd;

import com.j256.ormlite.dao.Dao;

import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MessageChangesBitmask;

public class MergeMessagesCommand extends MergeCommand<MailMessage, Integer> {

    private final Dao<MailMessageContent, Integer> contentDao;

    public MergeMessagesCommand(Dao<MailMessage, Integer> dao, Dao<MailMessageContent, Integer> contentDao, MergeParams<MailMessage> mergeParams) {
        super(dao, mergeParams);
        this.contentDao = contentDao;
    }

    @Override
    protected Object onExecute() {
        return doMerge();
    }

    @Override
    protected ContentMerger.ContentMergerDelegate<MailMessage> createMergerDelegate() {

        return new MailMessagesMerger(getDao(), contentDao, getParams().getFolderId(), getParams().getAccount()) {


            @Override
            public void onElementChanged(Identifier incoming, Identifier stored, int pos) {
                updateElement((MailMessage) incoming, (MailMessage) stored, pos);
            }

            @Override
            public void updateElement(MailMessage incoming, MailMessage stored, int position) {
                // The incoming message always takes the stored content flag, whatever the stored
                // local change bits say.
                incoming.setHasContent(stored.hasContent());

                // A zero stored bitmask means no pending local edits, so the incoming flags are
                // kept as they are.
                if (stored.getLocalChangesBitmask() != 0) {
                    updateLocalChanges(incoming, stored);
                }

                super.updateElement(incoming, stored, position);
            }

            private void updateLocalChanges(MailMessage incoming, MailMessage stored) {
                // Copies the whole stored mask first, then copies only the stored fields whose bits
                // are set. For example, mask 0b110 copies the flagged state and the folder but keeps
                // the incoming new-state.
                incoming.setLocalChangesBitmask(stored.getLocalChangesBitmask());

                MessageChangesBitmask bitmask = new MessageChangesBitmask(stored.getLocalChangesBitmask());
                if(bitmask.getBit(MessageChangesBitmask.READ_UNREAD_CHANGES_BIT_INDEX)) {
                    incoming.setIsNew(stored.isNew());
                }

                if(bitmask.getBit(MessageChangesBitmask.FLAG_UNFLAG_BIT_INDEX)) {
                    incoming.setFlagged(stored.isFlagged());
                }

                // Bit 2 or bit 4 keeps the stored folder on the incoming message.
                if(bitmask.getBit(MessageChangesBitmask.SPAM_NOSPAM_BIT_INDEX) ||
                    bitmask.getBit(MessageChangesBitmask.MOVE_BIT_INDEX)) {
                    incoming.setmFolder(stored.getFolder());
                }
            }
        };
    }

    /**
     * Runs the base merge first so that isMerged() reflects this merge before the result is built.
     */
    protected MessagesMergeParams doMerge() {
        super.onExecute();
        String last = null;

        if (getParams().getLastItem() != null) {
            // The last message id of the result is the id of the last merged item, or null when
            // there is none.
            last = getParams().getLastItem().getId();
        }
        return new MessagesMergeParams(isMerged(), last, getParams().isLast());
    }

    public static class MessagesMergeParams {

        private final boolean full;

        private final boolean changed;

        private String lastMessageId;

        /**
         * The constructor's argument order is full, lastMessageId, changed, which differs from the
         * field declaration order.
         */
        public MessagesMergeParams(boolean full, String lastMessageId, boolean changed) {
            this.full = full;
            this.lastMessageId = lastMessageId;
            this.changed = changed;
        }

        public boolean isFull() {
            return full;
        }

        public String getLastMessageId() {
            return lastMessageId;
        }

        public boolean isChanged() {
            return changed;
        }

    }


}
