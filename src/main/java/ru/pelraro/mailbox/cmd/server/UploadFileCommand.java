/*
 * Base class for multipart form uploads with progress reporting. Before sending, writeEntity
 * builds a fresh entity and writes it into a byte-counting stream to learn its size. It sets
 * Content-Length and fixed-length streaming mode from that count, then lets the superclass send
 * the real entity. The upload stream is wrapped so that each write checks for cancellation and
 * reports to onProgress with the counted total. Subclasses add their parts in fillEntity, after
 * the post params are added as text bodies. Progress listeners sit in a copy-on-write list and are
 * called by notifyProgress.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import ru.pelraro.HostProvider;
import ru.pelraro.mailbox.cmd.ByteCountingOutputStream;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.cmd.ProgressNotifier;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "UploadFileCommand")
public abstract class UploadFileCommand<P extends MailboxParams, T, V> extends FormPostCmd<P, T> implements ProgressNotifier<V> {

    private static final Log LOG = Log.forClass(UploadFileCommand.class);

    /**
     * Set in writeEntity before super.writeEntity, which is expected to open the output stream
     * that reads it as the progress total.
     */
    private long contentLength;
    private OutputStream output;
    /**
     * A copy-on-write list lets notifyProgress iterate while another thread adds listeners,
     * without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<ProgressListener<V>> listeners = new CopyOnWriteArrayList<ProgressListener<V>>();

    public UploadFileCommand(Context context, P params) {
        this(context, params, null);
    }

    public UploadFileCommand(Context context, P params, HostProvider hostProvider) {
        super(context, params, hostProvider);
    }

    @Override
    protected void writeEntity(HttpURLConnection connection, HttpEntity entity) throws IOException {
        // A command already cancelled sends no body at all.
        if (!isCancelled()) {
            ByteCountingOutputStream byteCountingOutputStream = new ByteCountingOutputStream();
            // The count comes from a second entity built by createEntity, while the one sent is
            // the entity passed in. The counted length matches the bytes sent only if both builds
            // produce identical output.
            HttpEntity httpEntity = createEntity();
            httpEntity.writeTo(byteCountingOutputStream);
            contentLength = byteCountingOutputStream.getByteCount();
            connection.setRequestProperty("Content-Length", String.valueOf(contentLength));
            connection.setFixedLengthStreamingMode((int)contentLength);
            // The Content-Type header comes from the entity actually sent, so it names that
            // entity's boundary.
            connection.addRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());
            super.writeEntity(connection, entity);
        }
    }

    @Override
    protected OutputStream openOutputStream(HttpURLConnection connection) throws IOException {
        return new ProgressOutputStream(super.openOutputStream(connection), contentLength);
    }

    @Override
    protected HttpEntity createEntity() throws IOException {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // A fixed boundary makes repeated builds from the same parts byte-identical, which keeps
        // the counted length equal to what is written.
        String boundary = "Ij5ae0ae0cH2KM7ei4Ef1ei4KM7ae0";
        builder.setBoundary(boundary);
        // Text bodies use the platform default charset, so the counted length depends on that
        // charset.
        builder.setCharset(Charset.defaultCharset());
        for (NameValuePair pair : getPostParams()) {
            builder.addTextBody(pair.getName(), pair.getValue());
        }
        fillEntity(builder);
        return builder.build();
    }

    /**
     * Receives the size of the current write, the running total and the counted length. For
     * example, writes of 4096, 4096 and 1808 bytes against 10000 give (4096, 4096, 10000), (4096,
     * 8192, 10000) and (1808, 10000, 10000).
     */
    protected abstract void onProgress(long increment, long transferred, long total);

    @Override
    public void addListener(ProgressListener<V> listener) {
        listeners.add(listener);
    }

    @Override
    public List<ProgressListener<V>> getListeners() {
        return listeners;
    }

    /**
     * Null entries in the list are skipped rather than called.
     */
    public void notifyProgress(V progress) {
        for (ProgressListener<V> listener : listeners) {
            if (listener != null) {
                listener.updateProgress(progress);
            }
        }
    }

    protected abstract void fillEntity(MultipartEntityBuilder entityBuilder) throws IOException;

    /**
     * Sits between the entity and the connection's stream, counting bytes and reporting progress
     * after each write reaches the underlying stream.
     */
    private class ProgressOutputStream extends FilterOutputStream {
        private long bytesWritten = 0;
        private long totalLength;

        public ProgressOutputStream(OutputStream output, long totalLength) {
            super(output);
            this.totalLength = totalLength;
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            checkCancelled();
            out.write(buffer, offset, count);
            bytesWritten += count;
            onProgress(count, bytesWritten, totalLength);
        }

        @Override
        public void write(int oneByte) throws IOException {
            checkCancelled();
            out.write(oneByte);
            bytesWritten++;
            onProgress(1, bytesWritten, totalLength);
        }

        /**
         * On cancellation, disconnects the shared connection. It does not throw, so the write that
         * called it still goes ahead on the stream.
         */
        private void checkCancelled() {
            if (isCancelled()) {
                getConnection().disconnect();
                if (output != null) {
                    try {
                        output.close();
                        output = null;
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }
}
