/*
 * Abstract contract for a Bluetooth link: connecting and disconnecting, sending commands, text or
 * raw bytes, and reporting state codes and messages back.
 */
package com.weltaria.common.bluetooth;

public abstract class BluetoothTransport {

	public abstract void connect();

	public abstract void disconnect();

	public abstract void sendCommand(int inCommand);

	public abstract void sendText(String inText);

	public abstract void sendBytes(byte[] inBytes);

	public abstract void notifyState(int inStateCode);

	public abstract void notifyMessage(String inMsg);

	public abstract void notifyStateWithMessage(int inStateCode, String inMsg);

}
