/*
 * An immutable pair of an ErrorStatus and the key it belongs to; being Serializable lets it go
 * into an Intent or Bundle extra.
 */
package ru.pelraro.registration.ui;

import java.io.Serializable;

/**
 * An error of the registration server for one field (key).
 */
public class ErrorValues implements Serializable {
    /**
     * A fixed id keeps serialized forms readable across builds while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;
    private final ErrorStatus err;
    private final String key;

    public ErrorValues(ErrorStatus err, String key) {
        this.err = err;
        this.key = key;
    }

    public ErrorStatus getErr() {
        return err;
    }

    public String getKey() {
        return key;
    }
}
