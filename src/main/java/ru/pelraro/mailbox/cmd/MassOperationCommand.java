package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

/**
 * @param <CHUNK_ITEM> is the type of elements that can be splitted into sublists
 * @param <T>
 *            Type of command this Command executes for each chunk of data
 */
@Log.LogConfig(tag = "MassOperationCmd", level = Log.Level.V)
public abstract class MassOperationCommand<CHUNK_ITEM, T extends AbstractCommand<?, ? extends CommandResult<?>>> extends CommandSequence<T> {
    private static final Log log = Log.forClass(MassOperationCommand.class);
    protected MassOperationCommand(Context context, MailboxContext mailboxContext,boolean notifyAuthFailure) {
        super(context, mailboxContext, notifyAuthFailure);
    }

    /**
     * Splits params into chunks and builds CommandSequence from given chunks
     *
     * @param itemIds - items to split into chunks
     */
    protected void executeChunked(CHUNK_ITEM[] itemIds) {
    	// Up to 100 items are sent as one command; more are split into chunks of at most 100.
    	if (isLargeBatch(itemIds)) {
    		final List<CHUNK_ITEM[]> dataChunks = splitIntoChunks(itemIds);
    		for (CHUNK_ITEM[] chunk : dataChunks) {
    			addChunkCommand(chunk);
    		}
    	} else {
    		addChunkCommand(itemIds);
    	}
    }

    
    /**
     * Adds command to process one of chunks given on executeChunked. Used by 
     * {@link MassOperationCommand#executeChunked(CHUNK_ITEM[])}
     * @param dataChunk - data chunk to process 
     */
    protected void addChunkCommand(CHUNK_ITEM ... dataChunk){
    	final T chunkCommand = createCommand(dataChunk);
    	addCommand(chunkCommand);

    }

    @Override
    public DependanceRule getCustomDependanceRule() {
        return new DependanceRule() {

            @Override
            public void apply(CommandResult<?> commandResult,
                    CommandRequestFactory caller) {
                // A failure cancels the rest of the sequence unless it is a payload result or an
                // HTTP 400 result, which let later chunks continue.
                if (isNotOk(commandResult) && !isPayload(commandResult) && !isBadRequest(commandResult)) {
                    caller.removeAllCommands();
                }
            }
            
            private boolean isNotOk(CommandResult<?> commandResult) {
                return !ServerCommandBase.statusOK(commandResult);
            }
            
            private boolean isBadRequest(CommandResult<?> commandResult) {
                if (commandResult instanceof CommandResult.IntegerResult) {
                    CommandResult.IntegerResult intRes = (CommandResult.IntegerResult) commandResult;
                    return intRes.getValue() == HttpURLConnection.HTTP_BAD_REQUEST;
                }
                return false;
            }
            
            private boolean isPayload(CommandResult<?> commandResult) {
                return commandResult instanceof CommandResult.PayloadResultK || commandResult instanceof CommandResult.PayloadResult;
            }

        };
    }

	/**
	 * Creates single command that should process one part of data to process. Used by
	 * {@link MassOperationCommand#addChunkCommand(Object...)}
	 * @param dataChunk - data chunk to process 
	 * @return command to process given chunk
	 */
	protected abstract T createCommand(CHUNK_ITEM ... dataChunk);
 
    private boolean isLargeBatch(CHUNK_ITEM[] itemIds) {
        return itemIds.length > 100;
    }

    private List<CHUNK_ITEM[]> splitIntoChunks(CHUNK_ITEM[] elements) {
        // Ceiling division, e.g. 250 items give 2 full chunks plus 1, so 3 chunks: 100, 100, 50.
        int fullChunks = elements.length / 100;
        fullChunks += (elements.length % 100 == 0 ? 0 : 1);
        List<CHUNK_ITEM[]> chunks = new ArrayList<CHUNK_ITEM[]>(fullChunks);
        int startNext = 0;
        int chunkNum;
        for (chunkNum = 0; chunkNum < fullChunks - 1; ++chunkNum) {
            // The end index also moves startNext forward by 100 for the next chunk.
            chunks.add(copyRange(elements, startNext, (startNext += 100)));
        }
        // The last chunk takes whatever is left: 1 to 100 items.
        chunks.add(copyRange(elements, startNext, elements.length));

        return chunks;
    }

    private CHUNK_ITEM[] copyRange(CHUNK_ITEM[] elements, int startNext, int end) {
        return Arrays.copyOfRange(elements, startNext, end);
    }

 }
