/*
 * Holds an HTTP status code and a response body, and gives the body as text on demand.
 */
package ru.pelraro.auth.request;

import ru.pelraro.util.log.Log;

public class RawResponse {
    private static final Log LOG = Log.forClass(RawResponse.class);
    private int code;
    private byte[] data;
    private String text;

    public RawResponse(int code, byte[] data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return this.code;
    }

    public byte[] getData() {
        return this.data;
    }

    // Decodes the body once, caches the text and then drops the raw bytes
    public String getText() {
        // The first decode uses the platform default charset, after which getData returns an empty
        // array. A null body gives an empty string, which is never cached.
        if (this.data != null && this.text == null) {
            this.text = new String(this.data);
            this.data = new byte[0];
        } else if (this.data == null) {
            return new String();
        }

        return this.text;
    }
}
