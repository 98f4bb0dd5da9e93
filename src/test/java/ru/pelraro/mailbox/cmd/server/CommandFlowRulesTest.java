/*
 * Exercises CommandSequence and CommandRequestFactory with scripted commands instead of network
 * calls. FakeServerCommand answers a fixed list of results and counts its runs, so each test can
 * check which commands ran and how often. FakeAuthFlow swaps in a sign-in command that returns a
 * chosen result and counts its runs. This lets the tests drive the re-sign-in path to both success
 * and failure.
 */
package ru.pelraro.mailbox.cmd.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;

import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.CommandSequence;
import ru.pelraro.start.AppTestRunner;

/**
 * The rules every job's flow rests on: a failed server command ends a sequence, a refused session
 * signs in again and repeats the refused command (and stops when signing in fails), and a
 * cancelled flow or sub-command runs nothing more.
 */
@RunWith(AppTestRunner.class)
public class CommandFlowRulesTest {

    @Test
    public void sequenceStopsAtFirstFailedServerCommand() {
        FakeServerCommand ok = new FakeServerCommand(new CommandResult.OptionalDataResult<Object>("a"));
        // Status 500 serves as the failing result; the test checks that the sequence stops on it
        // and hands back this same object as its own result.
        CommandResult<?> failure = new CommandResult.IntegerResult(500);
        FakeServerCommand failing = new FakeServerCommand(failure);
        FakeServerCommand after = new FakeServerCommand(new CommandResult.OptionalDataResult<Object>("c"));
        CommandSequence<FakeServerCommand> sequence = new CommandSequence<FakeServerCommand>(null, null,
                new AbstractCommand[]{ok, failing, after});

        sequence.execute();

        // Run counts 1, 1, 0: the first two commands ran once and the one after the failure never
        // ran.
        assertEquals(Arrays.asList(1, 1, 0), Arrays.asList(ok.runs, failing.runs, after.runs));
        assertSame(failure, sequence.getResult());
    }

    @Test
    public void refusedSessionSignsInAgainAndRepeatsTheCommand() {
        // The first answer is the one the flow treats as a refused session; after signing in, the
        // repeated run gets the second answer.
        FakeServerCommand command = new FakeServerCommand(new CommandResult.PayloadResultK(new Payload()),
                new CommandResult.OptionalDataResult<Object>("data"));
        FakeAuthFlow flow = new FakeAuthFlow(new CommandResult.OptionalDataResult<Object>("token"));
        flow.addCommand(command);

        flow.execute();

        // Two runs of the same command, one before and one after the single sign-in.
        assertEquals(2, command.runs);
        assertEquals(1, flow.authRuns);
        assertTrue(flow.statusOK());
    }

    @Test
    public void failedSignInStopsTheFlowAsNotAuthorized() {
        // With one answer this command would give the same refused answer on any repeat, so the
        // failed sign-in must stop the flow before that.
        FakeServerCommand command = new FakeServerCommand(new CommandResult.PayloadResult(new Payload()));
        FakeServerCommand next = new FakeServerCommand(new CommandResult.OptionalDataResult<Object>("data"));
        FakeAuthFlow flow = new FakeAuthFlow(new CommandResult.AuthErrorResult<Object>());
        flow.addCommand(command);
        flow.addCommand(next);

        flow.execute();

        assertEquals(Arrays.asList(1, 0), Arrays.asList(command.runs, next.runs));
        assertTrue(String.valueOf(flow.getResult()), flow.getResult() instanceof CommandResult.NotAuthorizedResult);
    }

    @Test
    public void cancelledFlowOrSubCommandRunsNothingMore() {
        // The first command cancels its enclosing flow during its own run, and the command queued
        // after it must not start.
        final CommandRequestFactory flow = new CommandRequestFactory(null, null);
        FakeServerCommand cancelsFlow = new FakeServerCommand(new CommandResult.OptionalDataResult<Object>("a")) {
            @Override
            protected CommandResult<?> onExecute() {
                flow.cancel();
                return super.onExecute();
            }
        };
        FakeServerCommand after = new FakeServerCommand(new CommandResult.OptionalDataResult<Object>("b"));
        flow.addCommand(cancelsFlow);
        flow.addCommand(after);
        flow.execute();
        assertEquals(0, after.runs);

        // The same check when a command cancels only itself: the flow must still run nothing after
        // it.
        CommandRequestFactory flow2 = new CommandRequestFactory(null, null);
        FakeServerCommand cancelsItself = new FakeServerCommand(new CommandResult.OptionalDataResult<Object>("a")) {
            @Override
            protected CommandResult<?> onExecute() {
                cancel();
                return super.onExecute();
            }
        };
        FakeServerCommand after2 = new FakeServerCommand(new CommandResult.OptionalDataResult<Object>("b"));
        flow2.addCommand(cancelsItself);
        flow2.addCommand(after2);
        flow2.execute();
        assertEquals(0, after2.runs);
    }

    /**
     * A server command that answers the given results in turn without a network.
     */
    static class FakeServerCommand extends ServerCommandBase<Object, Object> {
        /**
         * Answers still to give; the last one is kept so the command can run any number of times.
         */
        private final LinkedList<CommandResult<?>> results;
        /**
         * Incremented by onExecute and read directly by the tests.
         */
        int runs;

        FakeServerCommand(CommandResult<?>... results) {
            // The base gets a null first argument and a bare Object; the overridden onExecute uses
            // neither.
            super(null, new Object());
            this.results = new LinkedList<CommandResult<?>>(Arrays.asList(results));
        }

        @Override
        protected CommandResult<?> onExecute() {
            runs++;
            // Polls while more than one answer remains and peeks at the last, so answers A and B
            // give A, B, B, B over four runs; with no answers it returns null.
            return results.size() > 1 ? results.poll() : results.peek();
        }

        @Override
        protected Object onPostExecuteRequest(Response response) {
            // Returns null; the command's results come from onExecute.
            return null;
        }
    }

    /**
     * A flow whose sign-in command answers the given result.
     */
    static class FakeAuthFlow extends CommandRequestFactory {
        /**
         * The answer to every sign-in attempt; authRuns counts how many attempts were made.
         */
        private final CommandResult<?> authResult;
        int authRuns;

        FakeAuthFlow(CommandResult<?> authResult) {
            super(null, null);
            this.authResult = authResult;
        }

        @Override
        protected AbstractCommand<?, CommandResult<?>> getAuthCommand() {
            return new AbstractCommand<Object, CommandResult<?>>(null) {
                @Override
                protected CommandResult<?> onExecute() {
                    authRuns++;
                    return authResult;
                }
            };
        }
    }
}
