/*
 * Callback that receives a result Bundle once it is ready.
 */
package ru.pelraro.auth;

import android.os.Bundle;

public interface BundleResultListener {
    void onResultReceived(Bundle result);
}
