/*
 * Tests the X.25 socket library end to end through one shared factory. They cover switched calls
 * with addresses, call user data, facilities, Q and M bits in both directions and clear
 * information, and a permanent virtual circuit opened from two threads. They also cover failed and
 * timed-out calls, the case with no driver factory, and a driver class loaded while its native
 * library is missing, plus argument and state checks that must throw. failedCalls clears the
 * process-wide default factory and restores it in a finally block, so the other tests still get a
 * driver.
 */
package com.brilazo.comms.x25;

import static org.junit.Assert.*;

import com.brilazo.comms.driver.farsite.X25FactoryImpl;
import java.io.IOException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/**
 * The library's jobs, through X25SocketFactory and the driver that the factory property names.
 */
public class X25SocketTest
{
  private static final X25SocketFactory FACTORY = new X25SocketFactory(null);

  /**
   * Reads one message into a fresh 128-byte buffer and compares only the first getLen bytes with
   * the text, so the check covers what recv reported, not the whole buffer.
   */
  private static void assertRecv(X25Socket sock, String text, boolean q, boolean m) throws IOException
  {
    X25Message in = new X25Message(new byte[128]);
    sock.recv(in);
    assertEquals(text, new String(in.getMsg(), 0, in.getLen()));
    assertEquals(q, in.getQbit());
    assertEquals(m, in.getMbit());
  }

  /**
   * Both ends of a pair use the same physical assignment "1:2" and logical channel "+7", so the
   * two sockets meet on one circuit.
   */
  private static X25Socket pvcEnd() throws IOException
  {
    X25Socket sock = FACTORY.getSocket();
    sock.setPhysicalAssignment("1:2");
    sock.connectPVC("+7");
    return sock;
  }

  /**
   * Opens one end on a new thread and the other on this one, so the two connectPVC calls overlap.
   * get waits at most 10 seconds and rethrows that end's failure wrapped in an ExecutionException;
   * the thread's end comes first in the array.
   */
  private static X25Socket[] pvcPair() throws Exception
  {
    FutureTask<X25Socket> first = new FutureTask<>(X25SocketTest::pvcEnd);
    new Thread(first).start();
    X25Socket second = pvcEnd();
    return new X25Socket[] {first.get(10, TimeUnit.SECONDS), second};
  }

  @Test
  public void switchedCall() throws Exception
  {
    X25Socket server = FACTORY.getServerSocket("2001");
    // The caller runs on its own thread because server.accept below waits on this thread for the
    // incoming call.
    FutureTask<X25Socket> call = new FutureTask<>(() ->
    {
      X25Socket sock = FACTORY.getSocket();
      sock.bind("1001");
      sock.setCallUserData(new byte[] {1, 2, 3});
      sock.setRawFacilities(new byte[] {0x42, 0x08, 0x08});
      sock.connect("2001");
      return sock;
    });
    new Thread(call).start();
    X25Socket accepted = server.accept();
    X25Socket client = call.get(10, TimeUnit.SECONDS);
    assertEquals("1001", accepted.getRemoteAddress());
    assertEquals("2001", accepted.getLocalAddress());
    assertArrayEquals(new byte[] {1, 2, 3}, accepted.getCallUserData());
    assertArrayEquals(new byte[] {0x42, 0x08, 0x08}, accepted.getRawFacilities());

    // Checks each direction in turn: a Q-bit message followed by an M-bit message must arrive in
    // that order with both bits unchanged.
    for (X25Socket[] way : new X25Socket[][] {{client, accepted}, {accepted, client}})
    {
      way[0].send(new X25Message("qualified".getBytes(), true, false));
      way[0].send(new X25Message("more".getBytes(), false, true));
      assertRecv(way[1], "qualified", true, false);
      assertRecv(way[1], "more", false, true);
    }

    // Clear codes and clear user data set before close go out with the clear. The peer's recv then
    // returns 0, after which it can read them.
    client.setClearCodes(new byte[] {0x13, 0x05});
    client.setClearUserData(new byte[] {9, 8});
    client.close();
    assertEquals(0, accepted.recv(new X25Message(new byte[128])));
    assertArrayEquals(new byte[] {0x13, 0x05}, accepted.getClearCodes());
    assertArrayEquals(new byte[] {9, 8}, accepted.getClearUserData());
    accepted.close();
    server.close();
  }

  @Test
  public void pvc() throws Exception
  {
    X25Socket[] ends = pvcPair();
    ends[0].send(new X25Message("pvc".getBytes(), true, true));
    assertRecv(ends[1], "pvc", true, true);
    assertEquals("1:2", ends[1].getPhysicalAssignment());
    ends[0].close();
    ends[1].close();
  }

  @Test
  public void failedCalls() throws Exception
  {
    X25Socket[] made = new X25Socket[1];
    // The supplier stores every socket it makes in made[0], so the test can check that the failed
    // call to "2999", where nothing listens, closed that socket.
    X25SocketFactory recording = new X25SocketFactory(() -> made[0] = FACTORY.getSocket());
    IOException noAnswer = assertThrows(IOException.class, () -> recording.getClientSocket("2999"));
    assertTrue(noAnswer.getMessage().contains("2999"));
    assertTrue(made[0].isClosed());

    X25Socket server = FACTORY.getServerSocket("2002");
    X25Socket client = FACTORY.getSocket();
    // A 300 ms connect to a listener that never accepts must wait at least that long before it
    // throws, and must leave the socket unconnected.
    long start = System.nanoTime();
    assertThrows(IOException.class, () -> client.connect("2002", 300));
    assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(300));
    assertFalse(client.isConnected());
    client.close();
    server.close();

    X25SocketFactory.setDefaultX25Factory(null);
    try
    {
      IOException none = assertThrows(IOException.class, () -> new X25SocketFactory(null).getSocket());
      assertEquals("no driver factory class available", none.getMessage());
    }
    finally
    {
      X25SocketFactory.setDefaultX25Factory(FACTORY.impl);
    }
    // Confirms that restoring the default factory makes the no-argument factory usable again.
    new X25SocketFactory(null).getSocket().close();

    // A driver whose native library fails to load reports it and stays unusable.
    System.setProperty(X25FactoryImpl.LIBNAME_PROPERTY, "nosuchlib");
    // A loader with a null parent loads the driver class again from its own code location, so its
    // static setup runs with the bogus library name.
    URL classes = X25FactoryImpl.class.getProtectionDomain().getCodeSource().getLocation();
    try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, null))
    {
      Class<?> driver = Class.forName(X25FactoryImpl.class.getName(), true, loader);
      assertFalse(driver.getField("libLoaded").getBoolean(null));
    }
    finally
    {
      System.clearProperty(X25FactoryImpl.LIBNAME_PROPERTY);
    }
  }

  @Test
  public void refusals() throws Exception
  {
    X25Socket[] ends = pvcPair();
    // With a 200-byte receive buffer set, a 199-byte message buffer is refused. The connected end
    // also refuses a second connect.
    ends[1].setReceiveBufferSize(200);
    assertThrows(IllegalArgumentException.class, () -> ends[1].recv(new X25Message(new byte[199])));
    assertThrows(SocketException.class, () -> ends[0].connect("2003"));

    X25Socket sock = FACTORY.getSocket();
    // Limits rejected here are a 17-digit address, 129 bytes of call user data, 3 clear-code
    // bytes, 201 facility bytes, and receive sizes of 0 and 32768.
    assertThrows(IllegalArgumentException.class, () -> sock.bind("12345678901234567"));
    assertThrows(IllegalArgumentException.class, () -> sock.setCallUserData(new byte[129]));
    assertThrows(IllegalArgumentException.class, () -> sock.setClearCodes(new byte[3]));
    assertThrows(IllegalArgumentException.class, () -> sock.setRawFacilities(new byte[201]));
    assertThrows(IllegalArgumentException.class, () -> sock.setReceiveBufferSize(0));
    assertThrows(IllegalArgumentException.class, () -> sock.setReceiveBufferSize(32768));
    // connectPVC before any physical assignment is a state error; the assignment needs a colon and
    // numeric parts.
    assertThrows(SocketException.class, () -> sock.connectPVC("+7"));
    assertThrows(IllegalArgumentException.class, () -> sock.setPhysicalAssignment("1"));
    assertThrows(IllegalArgumentException.class, () -> sock.setPhysicalAssignment("1:x"));
    sock.setPhysicalAssignment("1:3");
    // A channel needs a leading "+" and, as this test shows, 4096 is refused.
    assertThrows(IllegalArgumentException.class, () -> sock.connectPVC("7"));
    assertThrows(IllegalArgumentException.class, () -> sock.connectPVC("+4096"));
    // An unconnected socket refuses accept, listen, send and recv.
    assertThrows(SocketException.class, () -> sock.accept());
    assertThrows(SocketException.class, () -> sock.listen(1));
    assertThrows(SocketException.class, () -> sock.send(new X25Message(new byte[1])));
    assertThrows(SocketException.class, () -> sock.recv(new X25Message(new byte[128])));
    sock.close();
    ends[0].close();
    ends[1].close();
  }
}
