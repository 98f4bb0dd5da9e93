/*
 * Defines the validation contract: a validator maps a value to a Result, which says whether it is
 * an error and builds a localized message on demand from a Context. OkResult signals success with
 * a null message, ErrorResult fixes isError to true, and ResStrResult stores only a string
 * resource id until a message is requested.
 */
package ru.pelraro.registration.validator;

import android.content.Context;

import java.io.Serializable;

import ru.pelraro.util.log.Log;

public abstract class UserDataValidator<T> implements Serializable {
    private static final Log LOG = Log.forClass(UserDataValidator.class);

    protected UserDataValidator() {
    }

    public abstract Result getValidationResult(T param);

    public static abstract class Result {
        private final Log LOG = Log.forClass(Result.class);

        public abstract boolean isError();

        public abstract String getErrorMessage(Context context);
    }

    public static abstract class ErrorResult extends Result {
        private final Log LOG = Log.forClass(OkResult.class);

        @Override
        public final boolean isError() {
            return true;
        }
    }

    public static class OkResult extends Result {
        private final Log LOG = Log.forClass(OkResult.class);

        @Override
        public final boolean isError() {
            return false;
        }

        @Override
        public String getErrorMessage(Context context) {
            // Success has no message, so callers test isError before reading it, as onCheck does.
            return null;
        }
    }

    public static class ResStrResult extends ErrorResult {
        private final Log LOG = Log.forClass(ResStrResult.class);

        private int mStringResId;

        public ResStrResult(int strResId) {
            mStringResId = strResId;
        }

        @Override
        public String getErrorMessage(Context context) {
            // The id is resolved only at call time, through the Context passed in.
            return context.getString(mStringResId);
        }

        public int getStringResId() {
            return mStringResId;
        }
    }
}
