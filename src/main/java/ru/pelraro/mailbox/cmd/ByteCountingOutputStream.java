/*
 * Discards every byte written and only keeps a running total, so the size of a writer's output can
 * be measured without storing that output.
 */
package ru.pelraro.mailbox.cmd;

import java.io.IOException;
import java.io.OutputStream;

public class ByteCountingOutputStream extends OutputStream {
    private long byteCount;

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        byteCount += count;
    }

    @Override
    public void write(int oneByte) throws IOException {
        ++byteCount;
    }

    public long getByteCount() {
        return byteCount;
    }
}
