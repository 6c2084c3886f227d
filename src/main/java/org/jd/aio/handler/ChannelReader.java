/*
 * Heads a handler chain: it reads bytes from an asynchronous socket channel, pushes each filled
 * buffer down the chain, then reads again into the same buffer. The constructor creates the
 * chain's Executor with this reader as head. setLast appends the later stages, and Executor.start
 * triggers the first read. End of stream, an exception from a handler or a failed read closes the
 * channel and passes the cause along the chain through onFinish; the cause is null at end of
 * stream.
 */
package org.jd.aio.handler;

import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;

import org.jd.aio.config.Configuration;
import org.jd.aio.util.IOUtil;

public class ChannelReader extends LinkedHandler<ByteBuffer, ByteBuffer> implements CompletionHandler<Integer, ByteBuffer> {
    private final AsynchronousSocketChannel channel;

    public ChannelReader(Configuration configuration, AsynchronousSocketChannel channel) {
        this.channel = channel;
        this.executor = new Executor(configuration, this);
    }

    public Executor setLast(LinkedHandler<ByteBuffer, ?> handler) {
        return executor.setLast(handler);
    }

    void read() {
        ByteBuffer buffer = ByteBuffer.allocate(executor.configuration.readBufferSize);
        channel.read(buffer, buffer, this);
    }

    @Override
    public void handle(ByteBuffer buffer) throws Exception {
        next.handle(buffer);
    }

    @Override
    public void completed(Integer count, ByteBuffer buffer) {
        // A negative count means end of stream, which ends the chain with a null cause.
        if (count < 0) {
            failed(null, buffer);
            return;
        }
        try {
            // Flip limits the buffer to the bytes just read and rewinds it for the handlers.
            buffer.flip();
            handle(buffer);
        } catch (Exception e) {
            failed(e, buffer);
            return;
        }
        // The same buffer is cleared and refilled by the next read, so any data a handler kept a
        // reference to is overwritten.
        buffer.clear();
        channel.read(buffer, buffer, this);
    }

    @Override
    public void failed(Throwable cause, ByteBuffer buffer) {
        IOUtil.close(channel);
        onFinish(cause);
    }
}
