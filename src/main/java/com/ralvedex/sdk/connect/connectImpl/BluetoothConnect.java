/*
 * Carries bytes between the app and a Bluetooth device over an RFCOMM socket reached by address.
 * The constructor resolves the device, connect opens the socket and its two streams, and write,
 * read and disconnect all use those streams, so connect must come first. Reads share mTempData,
 * mReadbyte and mBExceptionBoolean with a ReadThread: the worker fills them, and read copies from
 * them only once the worker has ended within the timeout. readDataToString loops over read until a
 * stop string appears or READTIMEOUT passes.
 */
package com.ralvedex.sdk.connect.connectImpl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;
import android.util.Log;

import com.ralvedex.sdk.connect.IConnect.DeviceConnect;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.UUID;

/**
 * RFCOMM link. Writes are paced by sleeping, and reads run on a worker thread so a caller can
 * stop waiting after mTimeout ms.
 */
public class BluetoothConnect implements DeviceConnect {


    private BluetoothAdapter mAdapter = null;
    private BluetoothDevice mDevice = null;
    private BluetoothSocket mSocket = null;
    private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;

    private static final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");  //SPP protocol
    private int mTimeout = 3000; // read timeout in ms

    /**
     * read sleeps this many ms before returning, on success and on timeout alike, but not when the
     * worker reported an IOException.
     */
    protected int mTimeAfterRead = 100;
    protected int mTimeAfterWrite = 200;

    /**
     * Shared with ReadThread; the worker allocates a fresh 2048-byte buffer for each read, so one
     * read never yields more than 2048 bytes.
     */
    private byte[] mTempData = null;
    private int mReadbyte = 0;
    /**
     * Set by the worker when the stream read throws; read clears it and returns 0.
     */
    private Boolean mBExceptionBoolean = false;
    /** The read under way; one that outlasts its timeout is waited for by the next read. */
    private ReadThread mReadThread = null;
    private String mDecode_type = null;
    /**
     * Overall limit in ms for readDataToString, separate from mTimeout, which bounds each single
     * read call.
     */
    public static final int READTIMEOUT = 90000;


    public BluetoothConnect(BluetoothAdapter adapter, String mAddress) {
        mAdapter = adapter;
        // An address the adapter rejects makes getRemoteDevice throw here, in the constructor,
        // before any socket exists.
        mDevice = mAdapter.getRemoteDevice(mAddress);
    }

    @Override
    public void connect() throws IOException {


        // Builds a socket for the service UUID on the resolved device; mSocket.connect below
        // blocks until the link is up or throws IOException.
        mSocket = mDevice.createRfcommSocketToServiceRecord(uuid);
        mInputStream = mSocket.getInputStream();
        mOutputStream = mSocket.getOutputStream();

        mSocket.connect();
    }

    @Override
    public void DecodeType(String decode_type) {
        this.mDecode_type = decode_type;

    }

    @Override
    public void write(byte[] data) throws IOException, SocketTimeoutException, InterruptedException {
        if (data == null) {
            return;
        }
        try {
            mOutputStream.write(data);
            // Paces writes at one ms per five bytes, at least one: a 1000-byte write pauses 200
            // ms, a 3-byte write 1 ms. An interrupt during the pause is swallowed and the write
            // still counts as done.
            int i = data.length/5;
            if (i == 0){
                i =1;
            }
            try{
                Thread.sleep(i);
            }
            catch (InterruptedException error){

            }
            Log.i("write",new String(data));
        } catch (Exception e) {
            Log.i("write","bluetooth write Io Error!");
            throw new IOException();
        }
    }

    @Override
    public void write(String data) throws IOException, SocketTimeoutException, InterruptedException {
        if (data == null) {
            return;
        }
        try {
            // Encodes with the charset from DecodeType; the pause counts characters, not encoded
            // bytes, so multi-byte text gets the same delay as ASCII of equal length.
            mOutputStream.write(data.getBytes(mDecode_type));
            int i = data.length()/5;
            if (i == 0){
                i =1;
            }
            try{
                Thread.sleep(i);
            }
            catch (InterruptedException error){

            }
            Log.i("write",data);
        } catch (Exception e) {
            Log.i("Error","bluetooth write Io Error!");
            throw new IOException();
        }
    }

    @Override
    public void disconnect() throws IOException {
        try {
            // Closes output, input, then the socket; the first failure stops the sequence and is
            // rethrown as IOException.
            mOutputStream.close();
            mInputStream.close();
            mSocket.close();
        } catch (Exception e) {
            Log.i("Error","bluetooth disconnect Io Error!");
            throw new IOException();
        }
    }

    @Override
    public void setTimeout(int mTimeout) throws IllegalArgumentException {
        // Zero is accepted and makes read stop waiting at once unless its worker has already
        // finished.
        if (mTimeout < 0) {
            throw new IllegalArgumentException();
        }
        this.mTimeout = mTimeout;
    }

    @Override
    public void setWaitTimeAfterRead(int mWaitTimeAfterRead)
            throws IllegalArgumentException {
        if (mWaitTimeAfterRead < 0) {
            throw new IllegalArgumentException();
        }
        mTimeAfterRead = mWaitTimeAfterRead;
    }

    @Override
    public void setWaitTimeAfterWrite(int mWaitTimeAfterWrite)
            throws IllegalArgumentException {
        if (mWaitTimeAfterWrite < 0) {
            throw new IllegalArgumentException();
        }
        mTimeAfterWrite = mWaitTimeAfterWrite;
    }

    /**
     * Performs one blocking read of up to 2048 bytes and leaves the count or the failure flag in
     * the outer fields for read to pick up after the thread ends.
     */
    private class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();

            mTempData = new byte[2048];
            mReadbyte = 0;
            mBExceptionBoolean = false;
            try {

                mReadbyte = mInputStream.read(mTempData);
                Log.i("Blue",new String(mTempData));

            } catch (IOException e) {
                mBExceptionBoolean = true;
                e.printStackTrace();
            }
        }
    }

    @Override
    public int read(byte[] data) throws IOException, SocketTimeoutException, InterruptedException {
        long start;
        Boolean bThreadTimeOutBoolean = false;
        // A null buffer returns 0 at once without starting a worker.
        if (data == null) {
            return 0;
        }
        int dataLength = data.length;

        // A read that timed out still blocks in the stream: wait for it rather than start another.
        if (mReadThread == null) {
            mReadThread = new ReadThread();
            mReadThread.start();
        }
        ReadThread myReadThread = mReadThread;
        start = System.currentTimeMillis();
        // busy-wait until the reader finishes or the timeout expires
        while (myReadThread.isAlive() && System.currentTimeMillis() < start + mTimeout)
            ;
        if (myReadThread.isAlive()) {
            bThreadTimeOutBoolean = true;
        } else {
            mReadThread = null;
        }
        if (mBExceptionBoolean) {
            mBExceptionBoolean = false;
            return 0;
        }

        // Only a finished worker's result is copied; after a timeout data is left untouched.
        if (!bThreadTimeOutBoolean) {
            // Copies what arrived, at most data.length bytes, and returns that count; -1 at the
            // end of the stream.
            if(mReadbyte > 0){
                // For example 2048 bytes received into a 100-byte data gives 100; the other 1948
                // are dropped, since the next read starts a new buffer.
                mReadbyte = Math.min(mReadbyte, dataLength);
                System.arraycopy(mTempData, 0, data, 0, mReadbyte);
                Log.i("Test",new String(data));
            }

        }
        // The pause runs even after a timeout, so one call can take mTimeout plus mTimeAfterRead
        // ms.
        Thread.sleep(mTimeAfterRead);
        return mReadbyte;

    }

    /**
     * Gathers text from read until it contains stopStr, then copies the bytes up to and including
     * stopStr into data. Reads returning 0 or less loop again at once without the 200 ms pause,
     * and the whole wait is bounded by READTIMEOUT.
     */
    @Override
    public int readDataToString(byte[] data, String stopStr) throws IOException,SocketTimeoutException, InterruptedException {
        String ref="";
        byte[] temp = new byte[1024*10];
        int len=0;
        int maxLen = data.length;

        StringBuffer buffer = new StringBuffer();
        long btimer = System.currentTimeMillis();
        while(System.currentTimeMillis()-btimer < READTIMEOUT){
            Arrays.fill(temp,(byte)0);
            if((len = read(temp)) > 0){
                String str = new String(temp, 0, len);
                buffer.append(str);
                ref = buffer.toString();
                if(ref.indexOf(stopStr) >= 0){
                    break;
                }
                // wait...
                SystemClock.sleep(200);
            }

        }
        // pos and datalength count bytes, as data does
        int datalength = stopStr.getBytes().length;
        int pos = ref.indexOf(stopStr);
        if(pos >= 0)
            pos = ref.substring(0, pos).getBytes().length;
        Arrays.fill(temp,(byte)0);
        // temp is replaced by the encoded whole reply, so the copy loop reads the same bytes that
        // pos was measured in.
        temp = ref.getBytes();

        // Copies the reply up to and including stopStr only if that span fits in data. For
        // example, a reply of "OK" followed by a two-byte stopStr copies 4 bytes when data holds
        // at least 4. Returns 0 when stopStr is absent or the span does not fit.
        if(pos >= 0 && pos+datalength <= maxLen){
            for(int i=0;i<pos+datalength;i++){
                data[i] = temp[i];
            }
            return (pos+datalength ) ;
        }
        return 0;
    }
}
