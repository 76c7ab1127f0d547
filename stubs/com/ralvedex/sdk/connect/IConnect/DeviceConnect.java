/*
 * Stand-in for the printer vendor's SDK (outside code that can't be had): the link that the
 * label printer writes its commands to, as BluetoothConnect and USBConnect implement it.
 */
package com.ralvedex.sdk.connect.IConnect;

import java.io.IOException;
import java.net.SocketTimeoutException;

public interface DeviceConnect {

    void connect() throws IOException;

    void disconnect() throws IOException;

    /** Charset that write(String) encodes with. */
    void DecodeType(String decode_type);

    void write(byte[] data) throws IOException, SocketTimeoutException, InterruptedException;

    void write(String data) throws IOException, SocketTimeoutException, InterruptedException;

    int read(byte[] data) throws IOException, SocketTimeoutException, InterruptedException;

    int readDataToString(byte[] data, String stopStr) throws IOException, SocketTimeoutException, InterruptedException;

    void setTimeout(int msec) throws IllegalArgumentException;

    void setWaitTimeAfterRead(int msec) throws IllegalArgumentException;

    void setWaitTimeAfterWrite(int msec) throws IllegalArgumentException;
}
