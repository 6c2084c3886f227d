/*
 * Final chain stage that writes each buffer to a socket channel, blocking on every write, and
 * closes that channel when the chain finishes.
 */
package org.jd.aio.handler;

import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;

import org.jd.aio.util.IOUtil;

public class ChannelWriter extends LinkedHandler<ByteBuffer, Void> {
    private final AsynchronousSocketChannel channel;

    public ChannelWriter(AsynchronousSocketChannel channel) {
        this.channel = channel;
    }

    @Override
    public void handle(ByteBuffer buffer) throws Exception {
        // One write may take only part of the buffer, so it repeats until no bytes remain.
        while (buffer.hasRemaining())
            channel.write(buffer).get();
    }

    @Override
    public void onFinish(Throwable cause) {
        IOUtil.close(channel);
        super.onFinish(cause);
    }
}
