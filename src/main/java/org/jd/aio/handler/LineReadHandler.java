/*
 * Splits incoming bytes into lines that end with a separator string. Bytes are collected in a
 * fixed line buffer that persists across input buffers, so a line may span several reads. Each
 * complete line, without its separator, goes to handleLine together with the input buffer, which
 * is positioned just after the line.
 */
package org.jd.aio.handler;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public abstract class LineReadHandler extends LinkedHandler<ByteBuffer, ByteBuffer> {
    private final ByteBuffer line;
    private final Charset charset;
    private final String separator;
    private final byte end;

    public LineReadHandler(int maxLineLength, Charset charset, String separator) {
        this.charset = charset;
        this.separator = separator;
        byte[] bytes = separator.getBytes(charset);
        // Only the separator's last byte triggers a decode and check; for a separator of "\r\n"
        // that byte is '\n'.
        this.end = bytes[bytes.length - 1];
        // The capacity allows maxLineLength bytes plus the separator; a longer run without a
        // separator makes put throw BufferOverflowException.
        this.line = ByteBuffer.allocate(maxLineLength + bytes.length);
    }

    public abstract boolean handleLine(String line, ByteBuffer buffer) throws Exception;

    @Override
    public void handle(ByteBuffer buffer) throws Exception {
        while (buffer.hasRemaining()) {
            byte b = buffer.get();
            line.put(b);
            if (b != end)
                continue;
            String s = new String(line.array(), 0, line.position(), charset);
            // The end byte may arrive without the full separator; then the bytes are kept and
            // collection continues.
            if (s.endsWith(separator)) {
                line.clear();
                // A false result stops scanning and leaves the rest of the buffer unconsumed.
                if (!handleLine(s.substring(0, s.length() - separator.length()), buffer))
                    return;
            }
        }
    }
}
