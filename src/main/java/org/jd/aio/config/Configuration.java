/*
 * Holds tunable settings; readBufferSize is the byte capacity of each channel read buffer.
 */
package org.jd.aio.config;

public class Configuration {
    public int readBufferSize = 8192;
}
