/*
 * Reads the first CRLF-terminated line of a decoded client request and turns the connection into a
 * relay. A CONNECT line opens a raw tunnel to the named host, port 443 by default, and answers the
 * client with a 200 line. Any other line is treated as an absolute-URI request: it connects to the
 * host, port 80 by default, and sends the request on with a relative path. In both cases the
 * previous handler is rewired to write to the server, and the server's replies are encoded and
 * written back to the client.
 */
package org.jd.http.proxy.aio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.charset.Charset;

import org.jd.aio.handler.ChannelReader;
import org.jd.aio.handler.ChannelWriter;
import org.jd.aio.handler.LineReadHandler;
import org.jd.aio.handler.LinkedHandler;
import org.jd.aio.util.IOUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpProxyHandler extends LineReadHandler {
    Logger logger = LoggerFactory.getLogger(HttpProxyHandler.class);

    private final AsynchronousSocketChannel c2p;

    public HttpProxyHandler(ByteBuffer workBuffer, AsynchronousSocketChannel client2proxy) {
        // Lines end at CRLF and are decoded as UTF-8; the 1024 is handed to the base class.
        super(1024, Charset.forName("utf-8"), "\r\n");
        this.c2p = client2proxy;
    }

    @Override
    public boolean handleLine(String line, ByteBuffer buffer) throws Exception {
        // Only the request line matters here, since both branches rewire the pipeline and finish
        // this handler.
        if (line.startsWith("CONNECT "))
            return httpsProxy(line, buffer);
        return httpProxy(line, buffer);
    }

    /**
     * GET http://127.0.0.1:8080/ HTTP/1.1
     */
    private boolean httpProxy(String line, ByteBuffer buffer) throws Exception {
        String[] s = split(line, " http://", "/");
        AsynchronousSocketChannel p2s = connect(s[1], 80);
        
        ChannelWriter c2sHandler = new ChannelWriter(p2s);
        c2sHandler.handle(IOUtil.wrap(s[0] + " /" + s[2] + "\r\n"));
        // The bytes buffered after the request line, such as headers, follow the rewritten line.
        c2sHandler.handle(buffer);
        // From here on the previous handler writes decoded client bytes straight to the server,
        // bypassing this handler.
        prev.setNext(c2sHandler);
        
        // Server replies are encoded with the shared password before reaching the client.
        new ChannelReader(executor.configuration, p2s).setLast(AioProxy.getEncoder()).setLast(new ChannelWriter(c2p)).start();
        onFinish(null);
        return false;
    }

    /**
     * CONNECT www.qq.com:443 HTTP/1.1
     */
    private boolean httpsProxy(String line, ByteBuffer buffer) throws Exception {
        logger.info("接收到请求 {}", line);
        String[] s = split(line, " ", " ");
        AsynchronousSocketChannel server = connect(s[1], 443);
        prev.setNext(new ChannelWriter(server));
        LinkedHandler.Executor write2client = new ChannelReader(executor.configuration, server).setLast(AioProxy.getEncoder()).setLast(new ChannelWriter(c2p));
        // The reply is pushed into the encoder, the handler after the reader, before start(), so
        // the client gets it encoded and ahead of any server bytes.
        write2client.head.next.handle(IOUtil.wrap("HTTP/1.1 200 Connection Established \r\n\r\n"));
        write2client.start();
        onFinish(null);
        return false;
    }

    private AsynchronousSocketChannel connect(String hostAndPort, int defaultPort) throws IOException, InterruptedException {
        int index = hostAndPort.indexOf(":");
        String host = index < 0 ? hostAndPort : hostAndPort.substring(0, index);
        int port = index < 0 ? defaultPort : Integer.valueOf(hostAndPort.substring(index + 1));
        return IOUtil.connect(host, port);
    }

    /**
     * @throws IllegalArgumentException 当不能匹配指定字符串时出现
     */
    private String[] split(String s, String... splitStrings) {
        // Each search starts after the previous match, so split("a-b_c", "-", "_") returns "a",
        // "b", "c"; a missing delimiter throws IllegalArgumentException.
        String[] result = new String[splitStrings.length + 1];
        int fromIndex = 0;
        for (int i = 0; i < splitStrings.length; i++) {
            int endIndex = s.indexOf(splitStrings[i], fromIndex);
            if (endIndex < 0) {
                throw new IllegalArgumentException(s + " 中未找到字符串 " + splitStrings[i]);
            }
            result[i] = s.substring(fromIndex, endIndex);
            fromIndex = endIndex + splitStrings[i].length();
        }
        result[splitStrings.length] = s.substring(fromIndex);
        return result;
    }
}
