/*
 * GCM is the only constant, and getPushFactory returns a new factory on every call.
 */
package ru.pelraro.util.push;

import ru.pelraro.util.push.gcm.GcmPushFactory;

/**
 * The push back ends the app can use.
 */
public enum PushType {
    GCM {
        @Override
        public PushFactory getPushFactory() {
            return new GcmPushFactory();
        }
    };

    public abstract PushFactory getPushFactory();
}
