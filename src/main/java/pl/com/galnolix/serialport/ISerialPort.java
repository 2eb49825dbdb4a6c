/*
 * A byte-level serial link: open it with a configuration string, write whole arrays, read one byte
 * at a time with a timeout, then close it.
 */
package pl.com.galnolix.serialport;

import java.io.IOException;

// A serial port ("Port:COM4|Speed:BR__9600|..." configuration) carrying bytes to and from a device.
public interface ISerialPort {

    void open(String config) throws IOException;

    boolean isOpen();

    void close();

    void write(byte[] data) throws IOException;

    // The next byte, or -1 when none came within the timeout.
    int read(int timeoutMillis) throws IOException;
}
