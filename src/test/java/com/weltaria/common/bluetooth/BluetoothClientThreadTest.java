/*
 * Drives BluetoothClientThread against Robolectric's shadow adapter, device and socket, recording
 * the handler's messages by their what code. The tests expect 126 with the connected socket on
 * success, 127 with an IOException when connecting fails, and 125 after close on a live link.
 * connect() starts a client and waits for 126, so write and read are only tried once a link
 * exists.
 */
package com.weltaria.common.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import com.weltaria.common.Waiting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothClientThreadTest {
  /**
   * Keeps only the last obj for each what code. The handler runs on the main looper, so entries
   * appear only when Waiting.until or idle drains that looper.
   */
  private final Map<Integer, Object> messages = new HashMap<>();
  private final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
    messages.put(msg.what, msg.obj);
    return true;
  });
  private BluetoothAdapter adapter;
  private BluetoothDevice device;
  private BluetoothSocket socket;

  @Before
  public void setUp() throws IOException {
    adapter = BluetoothAdapter.getDefaultAdapter();
    device = adapter.getRemoteDevice("00:11:22:33:44:55");
    // The Robolectric device hands out one socket, the same that the code gets.
    socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
  }

  private BluetoothClientThread connect() throws Exception {
    BluetoothClientThread client = new BluetoothClientThread(device, adapter, handler);
    client.start();
    // start returns before the connect attempt finishes, so the test waits for the 126 message
    // rather than asserting at once.
    Waiting.until(() -> messages.containsKey(126));
    return client;
  }

  @Test
  public void connectSends126WithTheSocket() throws Exception {
    connect();
    assertSame(socket, messages.get(126));
    assertTrue(socket.isConnected());
  }

  @Test
  public void failedConnectSends127AndLeavesNoLink() throws Exception {
    // Closing the one shared socket before start makes the client's connect attempt throw, which
    // is the case this test checks.
    socket.close();
    BluetoothClientThread client = new BluetoothClientThread(device, adapter, handler);
    client.start();
    Waiting.until(() -> messages.containsKey(127));
    assertTrue(messages.get(127) instanceof IOException);
    assertFalse(messages.containsKey(126));
    // With no link, write is expected to report false and read to give null rather than an empty
    // array.
    assertFalse(client.write(new byte[] {1}));
    assertNull(client.read(1));
  }

  @Test
  public void writeSendsTheBytesToTheDevice() throws Exception {
    BluetoothClientThread client = connect();
    assertTrue(client.write("hi".getBytes()));
    byte[] sent = new byte[2];
    // The shadow's sink is the far end of the client's output stream, so reading 2 bytes here
    // shows what write put on the wire.
    assertEquals(2, shadowOf(socket).getOutputStreamSink().read(sent));
    assertArrayEquals("hi".getBytes(), sent);
  }

  @Test
  public void readReturnsWhatTheDeviceSentAtMostSizeAtATimeInOrder() throws Exception {
    BluetoothClientThread client = connect();
    // The feeder acts as the remote device sending 5 bytes. The client's own thread picks them up
    // some time later.
    shadowOf(socket).getInputStreamFeeder().write("hello".getBytes());
    ByteArrayOutputStream received = new ByteArrayOutputStream();
    // Polls because bytes arrive on another thread over time. Each read(2) chunk must hold at most
    // 2 bytes, and the joined chunks must rebuild "hello" in order, for example he, ll, o.
    Waiting.until(() -> {
      byte[] chunk = client.read(2);
      assertTrue(chunk.length <= 2);
      received.write(chunk);
      return received.size() == 5;
    });
    assertEquals("hello", received.toString());
    // Once drained, read gives an empty array, not the null seen when there is no link.
    assertEquals(0, client.read(2).length);
  }

  @Test
  public void closeSends125AndClosesTheSocketOnlyWithALink() throws Exception {
    // A client that never connected must close without sending any message, so 125 is expected
    // only after a real link.
    new BluetoothClientThread(device, adapter, handler).close();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(messages.isEmpty());

    BluetoothClientThread client = connect();
    client.close();
    Waiting.until(() -> messages.containsKey(125));
    assertFalse(socket.isConnected());
  }
}
