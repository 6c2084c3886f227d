/*
 * Runs an asynchronous TCP proxy in one of two modes chosen by argument count. With more than two
 * arguments it accepts local clients and joins each one to a remote server, encoding outbound
 * bytes and decoding inbound bytes with an XOR codec keyed by a single password byte. Otherwise it
 * decodes each incoming connection and passes it to HttpProxyHandler, which reads the HTTP request
 * and connects to the real target. The static password is set in main before any pipeline is
 * built.
 */
package org.jd.http.proxy.aio;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.concurrent.ExecutionException;

import org.jd.aio.config.Configuration;
import org.jd.aio.handler.ChannelReader;
import org.jd.aio.handler.ChannelWriter;
import org.jd.aio.handler.LinkedHandler;
import org.jd.aio.util.IOUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AioProxy {

    static Logger logger = LoggerFactory.getLogger(AioProxy.class);
  
    /**
     * Set once in main before the accept loop starts; getEncoder and getDecoder read it, so they
     * give a usable codec only after main has parsed it.
     */
    private static byte password;

    public static void main(String[] args) throws ExecutionException, InterruptedException, IOException {
        logger.info("start =========> listenPort:{}", args[0]);
        Configuration conf = new Configuration();
        // More than two arguments means listen port, server host, server port and password;
        // otherwise args[1] holds the password.
        if (args.length > 2) {
            logger.info("start =========> serverIp:{}", args[1]);
            logger.info("start =========> serverPort:{}", args[2]);
            logger.info("start =========> password:***");
            password = Byte.valueOf(args[3]);
            AsynchronousServerSocketChannel server = AsynchronousServerSocketChannel.open()
                    .bind(new InetSocketAddress("0.0.0.0", Integer.valueOf(args[0])));
            while (true) {
                // get() blocks until the next client arrives, so connections are accepted one at a
                // time, and because this loop never ends the code after it runs only in the other
                // mode.
                AsynchronousSocketChannel channel = server.accept().get();
                IOUtil.connect(args[1], Integer.valueOf(args[2]), proxyServer -> {
                    // Two independent pipelines: client bytes are encoded and written to the
                    // server, and server bytes are decoded and written back to the client.
                    new ChannelReader(conf, channel).setLast(getEncoder())
                            .setLast(new ChannelWriter(proxyServer)).start();
                    new ChannelReader(conf, proxyServer).setLast(getDecoder())
                            .setLast(new ChannelWriter(channel)).start();
                });
            }
        }

        logger.info("start =========> password:***");
        password = Byte.valueOf(args[1]);
        AsynchronousServerSocketChannel server = AsynchronousServerSocketChannel.open()
                .bind(new InetSocketAddress("0.0.0.0", Integer.valueOf(args[0])));
        while (true) {
            AsynchronousSocketChannel channel = server.accept().get();
            // Incoming bytes are decoded first, so HttpProxyHandler sees the plain request text.
            new ChannelReader(conf, channel).setLast(getDecoder())
                    .setLast(new HttpProxyHandler(ByteBuffer.allocate(1024), channel)).start();
        }
    }

    /**
     * Each call builds a new handler, so every pipeline gets its own instance.
     */
    public static LinkedHandler<ByteBuffer, ByteBuffer> getDecoder() {
        return new XORCodecHandler(password);
    }

    public static LinkedHandler<ByteBuffer, ByteBuffer> getEncoder() {
        return new XORCodecHandler(password);
    }
}
