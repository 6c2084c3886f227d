/*
 * Socket helpers for the handler chains. Two methods open and connect an
 * AsynchronousSocketChannel: one blocks and throws on failure, the other returns at once and
 * reports success through a callback. The remaining methods encode a string as a UTF-8 buffer and
 * close a resource while ignoring IOException. Both connect methods close the channel they opened
 * when the connection fails.
 */
package org.jd.aio.util;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IOUtil {
    static Logger logger = LoggerFactory.getLogger(IOUtil.class);

    public static AsynchronousSocketChannel connect(String host, int port) throws IOException, InterruptedException {
        AsynchronousSocketChannel channel = AsynchronousSocketChannel.open();
        try {
            // Get blocks until the connection is made. A failure arrives wrapped in
            // ExecutionException, so the channel is closed and the cause is rethrown as an
            // IOException.
            channel.connect(new InetSocketAddress(host, port)).get();
            return channel;
        } catch (ExecutionException e) {
            close(channel);
            throw new IOException(e.getCause());
        }
    }

    /**
     * The callback runs only on success; a failure is logged and the channel is closed without
     * telling the caller.
     */
    public static void connect(String host, int port, Consumer<AsynchronousSocketChannel> callback) throws IOException {
        AsynchronousSocketChannel channel = AsynchronousSocketChannel.open();
        channel.connect(new InetSocketAddress(host, port), null, new CompletionHandler<Void, Void>() {
            @Override
            public void completed(Void result, Void attachment) {
                callback.accept(channel);
            }

            @Override
            public void failed(Throwable cause, Void attachment) {
                logger.error("connect {}:{} failed", host, port, cause);
                close(channel);
            }
        });
    }

    public static ByteBuffer wrap(String s) {
        return ByteBuffer.wrap(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Only IOException is swallowed; a null argument still throws NullPointerException.
     */
    public static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
