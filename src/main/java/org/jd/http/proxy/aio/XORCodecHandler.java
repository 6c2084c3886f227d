/*
 * XORs each remaining byte of the buffer in place with a one-byte key, then passes the same buffer
 * on; applying it twice restores the data.
 */
package org.jd.http.proxy.aio;

import java.nio.ByteBuffer;

import org.jd.aio.handler.LinkedHandler;

public class XORCodecHandler extends LinkedHandler<ByteBuffer, ByteBuffer> {
    private final byte password;

    public XORCodecHandler(byte password) {
        this.password = password;
    }

    @Override
    public void handle(ByteBuffer buffer) throws Exception {
        // Absolute get and put leave the position unchanged, so the next handler sees the same
        // bytes.
        for (int i = buffer.position(); i < buffer.limit(); i++)
            buffer.put(i, (byte) (buffer.get(i) ^ password));
        next.handle(buffer);
    }
}
