/*
 * Wraps the value a server command produces. The value is fixed at construction and read through
 * getValue, which refuses to return null. The nested subclasses only fix the type parameter and
 * choose which constructor is reachable. Results built without a value, such as VoidResult,
 * AuthErrorResult or an empty OptionalDataResult, act as markers whose type alone carries the
 * meaning.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.messages.AccountValue;

public class CommandResult<V> {
    private final V value;

    public CommandResult() {
        value = null;
    }

    /**
     * Private, but nested subclasses can still call it. This constructor is the only way to store
     * a value.
     */
    private CommandResult(V value) {
        this.value = value;
    }

    /**
     * Callers must know whether a result carries data: any result built without a value, or built
     * with null, throws here.
     */
    public V getValue() {
        if(value == null) {
            throw new IllegalStateException("requested data == null !");
        }
        return value;
    }

    @Override
    public String toString() {
        return "class= " + getClass().getSimpleName() + " data= " + value;
    }

    /**
     * The int is autoboxed to Integer, so getValue never throws for this type.
     */
    public static class IntegerResult extends DataResult<Integer> {
        public IntegerResult(int amount) {
            super(amount);
        }

    }
    public static class GenericResult<V> extends CommandResult<V> {
        protected GenericResult() {
            super();
        }
    }

    public static class VoidResult extends CommandResult<Void> {
        public VoidResult() {
        }
    }

    public static class DefaultResult<V> extends CommandResult<V> {
        public DefaultResult() {
            super();
        }
    }

    public static class PayloadResult extends CommandResult<Payload> {
        protected PayloadResult(Payload payload) {
            super(payload);
        }
    }

    /**
     * Passing null gives the same state as the no-argument constructor, so getValue always throws.
     */
    public static class EmptyGenericResult<V> extends CommandResult<V> {
        protected EmptyGenericResult() {
            super(null);
        }
    }

    public static class StringRefResult extends CommandResult<AccountValue<String>> {
        /**
         * Takes a raw AccountValue, so the String element type is not checked at compile time.
         */
        public StringRefResult(AccountValue av) {
            super(av);
        }
    }

    public static class NullGenericResult<V> extends CommandResult<V> {
        protected NullGenericResult() {
            super(null);
        }
    }

    /**
     * Holds no value, so getValue always throws.
     */
    public static class EmptyVoidResult extends CommandResult<Void> {
        public EmptyVoidResult() {
            super(null);
        }
    }


    public static class StringResult extends CommandResult<String> {
        protected StringResult(String token) {
            super(token);
        }
    }

    public static class OptionalResult<V> extends CommandResult<V> {
        protected OptionalResult() {
            super();
        }

        protected OptionalResult(V v) {
            super(v);
        }
    }

    /**
     * Behaves exactly like DataResult built with data.
     */
    public static class WrappedResult<V> extends DataResult<V> {
        public WrappedResult(V data) {
            super(data);
        }
    }

    public static class DataResult<V> extends CommandResult<V> {
        public DataResult() {
            super();
        }

        public DataResult(V data) {
            super(data);
        }
    }

    public static class LongResult extends CommandResult<Long> {
        protected LongResult(Long value) {
            super(value);
        }
    }

    /**
     * Same as PayloadResult, except that its constructor is public.
     */
    public static class PayloadResultK extends CommandResult<Payload> {
        public PayloadResultK(Payload payload) {
            super(payload);
        }
    }

    /**
     * The folder named by the value needs its password.
     */
    public static class FolderAccessDenied extends LongResult {
        /**
         * getValue returns the folder id. A null id makes getValue throw.
         */
        public FolderAccessDenied(Long folderId) {
            super(folderId);
        }
    }

    /**
     * No token could be had for the account.
     */
    public static class AuthErrorResult<V> extends GenericResult<V> {
        public AuthErrorResult() {
        }
    }

    /**
     * A flow stopped because its account could not be signed in again.
     */
    public static class NotAuthorizedResult<V> extends AuthErrorResult<V> {
        public NotAuthorizedResult() {
        }
    }

    /**
     * TornadoResponseProcessor2 returns an empty instance of this class for a body status of 200.
     */
    public static class OptionalDataResult<V> extends CommandResult<V> {
        public OptionalDataResult() {
            super();
        }

        public OptionalDataResult(V v) {
            super(v);
        }
    }
}
