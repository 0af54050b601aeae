/*
 * Opens an RFCOMM client connection to one Bluetooth device on its own thread, then passes the
 * connected socket to a ConnectedThread that carries the I/O. Results go to the Handler as
 * integer-coded messages: 127 with the exception when connecting fails, 126 with the socket on
 * success, and 125 after close. write and read delegate to the ConnectedThread and return false or
 * null until a connection exists.
 */
package com.weltaria.common.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.util.UUID;

public class BluetoothClientThread extends Thread {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final BluetoothSocket   socket;
    private final BluetoothDevice   device;
    private final Handler   handler;

    private BluetoothAdapter  adapter;
    private ConnectedThread   connectedThread;

    public BluetoothClientThread(BluetoothDevice device,BluetoothAdapter  adapter,Handler handler) {
        this.device = device;
        this.adapter = adapter;
        this.handler = handler;

        BluetoothSocket tmp = null;
        try {
            tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
        }
        socket = tmp;
    }

    public void run() {


        // Discovery is stopped first because an ongoing scan slows down a connection attempt.
        adapter.cancelDiscovery();

        try {
            // If the socket could not be created, this throws NullPointerException, which the
            // broad catch reports as a connect failure.
            socket.connect();
        } catch (final Exception e) {
           handler.sendMessage(handler.obtainMessage(127,e));


            try {
                // the socket is null when it could not be created
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException closingError) {

            }
            return;
        }

        manageConnectedSocket(socket);
    }

    /**
     * connectedThread is assigned only here, so write and read return false and null until a
     * connection succeeds.
     */
    private void manageConnectedSocket(BluetoothSocket socket) {
        handler.sendMessage(handler.obtainMessage( 126, socket ));
        connectedThread = new ConnectedThread(socket, handler);
        connectedThread.start();
    }


    /**
     * Before a connection exists this does nothing: no 125 message is sent and a pending connect
     * is not interrupted.
     */
    public void close() {
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread.close();

            handler.sendEmptyMessage(125);
        }
    }


    public boolean write(byte[] bytes){
        if (connectedThread!=null){
            System.out.println(String.format("发送消息,%s-sendData 消息长度为:%d", BluetoothAdapter.class.getName(),bytes.length));
            return connectedThread.write(bytes);
        }else {
            return false;
        }
    }

    public byte[] read(int size){
        if (connectedThread!=null){
            return connectedThread.read(size);
        }else {
            return null;
        }
    }

}
