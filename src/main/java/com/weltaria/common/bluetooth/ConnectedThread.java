package com.weltaria.common.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads what the connected device sends on its own thread into a buffer, which read hands back,
 * and writes to the device.
 */
public class ConnectedThread extends Thread {
    private final BluetoothSocket socket;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile boolean running = true;

    /**
     * The handler is the caller's; this thread sends it nothing, since received bytes are taken
     * with read.
     */
    public ConnectedThread(BluetoothSocket socket, Handler handler) {
        this.socket = socket;
    }

    public void run() {
        byte[] buffer = new byte[1024];
        try {
            InputStream in = socket.getInputStream();
            int count;
            while (running && (count = in.read(buffer)) != -1) {
                synchronized (received) {
                    received.write(buffer, 0, count);
                }
            }
        } catch (IOException e) {
            // The link ended.
        }
    }

    /**
     * Returns the received bytes not yet read, at most size of them, in order.
     */
    public byte[] read(int size) {
        synchronized (received) {
            byte[] all = received.toByteArray();
            int count = Math.min(size, all.length);
            received.reset();
            received.write(all, count, all.length - count);
            return Arrays.copyOf(all, count);
        }
    }

    public boolean write(byte[] bytes) {
        try {
            socket.getOutputStream().write(bytes);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void cancel() {
        running = false;
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }
}
