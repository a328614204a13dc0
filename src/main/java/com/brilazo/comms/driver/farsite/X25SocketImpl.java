package com.brilazo.comms.driver.farsite;

import com.brilazo.comms.x25.X25Message;
import com.brilazo.comms.x25.X25Socket;

import java.io.IOException;
import java.net.SocketException;
import java.util.StringTokenizer;

/**
 * FarSite X25 Socket implementation.
 * 
 * This class implements an X25 socket over a native FarSite JNI library.
 * <p>
 * Sockets can be used as either clients (calling {@link #connect(java.lang.String) connect})
 * or as servers (calling {@link #listen(int) listen} and {@link #accept() accept}).
 * <p>
 * On a client socket, after successfully connecting to the remote host,
 * the {@link #send(X25Message) send()} and {@link #recv(X25Message) recv()} operations
 * can be used to transfer data until finally the {@link #close() close()}
 * method is called to terminate the connection.
 * <p>
 * On a server socket, after calling bind(), listen() and accept()
 * (which returns a socket connected to the remote host) the same operations
 * of <code>send()</code>, <code>recv()</code> and <code>close()</code>
 * can be used as for the client.
 */
public class X25SocketImpl implements X25Socket
{
  public static final String FARSITE_DIAG_PROPERTY = "com.brilazo.comms.driver.farsite.diag";
  /**
   * Lifecycle states. Each state is reached only through setState, and shutdown moves any state to
   * STATE_CLOSED.
   */
  private static final int STATE_INITIAL = 0;
  private static final int STATE_BOUND   = 1;
  private static final int STATE_LISTEN  = 2;
  private static final int STATE_CONNECTED = 3;
  private static final int STATE_CLOSED = 4;

  // Header bits, to support passing Q and M bits between the driver and application
  private static final byte HDR_QBIT = 0x01;
  /**
   * Header flags travel in the first byte of each buffer passed to or from the native layer. Q is
   * bit 0 and M is bit 1, so both together give 0x03.
   */
  private static final byte HDR_MBIT = 0x02;

  // Maximum receive buffer size.
  private static final int MAX_BUF_LEN = 32767;
  // Maximum length of raw facilities.
  private static final int MAX_FACILITY_LEN = 200;

  private static boolean diag = false;

  /**
   * This stays -1 until native code assigns a descriptor. The accept constructor rejects -1 as
   * invalid.
   */
  private int  sd    = -1;       // Socket descriptor
  private int state  = STATE_INITIAL; // Connection socket state
  /**
   * Separate locks let one reader and one writer run at the same time while keeping reads apart
   * from each other and writes apart from each other.
   */
  private Object rdLock = new Object();
  private Object wrLock = new Object();
  private boolean assigned = false; // True if physical assignment is set
  /**
   * Cached copy of the native receive buffer size. recv checks it on every call, so reading it
   * there does not cost a native call.
   */
  private int rcvBufSize = 0;

  /**
   * Reads the diagnostics flag before the native state is initialised. The value "TRUE" in any
   * case enables logging.
   */
  static
  {
    // Do one-time initialiser
    String diagStr = System.getProperty(FARSITE_DIAG_PROPERTY);
    if (diagStr != null)
      diag = (diagStr.compareToIgnoreCase("true")==0);

    initImpl();
  }

  /**
   *  Creates a new native socket.
   */
  protected X25SocketImpl() throws IOException
  {
    // Allocates the native socket. Any failure surfaces as an IOException from the constructor.
    fskCreate();
  }

  /* Private constructor used by accept() for a newly
   * established connection.
   */
  private X25SocketImpl(int sd) throws IOException
  {

    // Guards against a failed accept being wrapped as a connected socket.
    if (sd == -1)
      throw new IllegalArgumentException("invalid socket descriptor");

    this.sd = sd;
    // Sockets returned by accept start already connected, so they skip the bind, listen and
    // connect steps.
    setState(STATE_CONNECTED);
    // Cache receive buffer size so recv() can check buffer sizes
    // without making system calls.
    rcvBufSize = getReceiveBufferSize();
  }

  /**
   *  Accept a connection on a socket that must have been created with "bind"
   *  and "listen". Returns a new connected socket.
   */
  public synchronized X25Socket accept() throws IOException
  {
    // Only a socket that has gone through bind and then listen may accept.
    if (state != STATE_LISTEN)
      throw new SocketException("can't accept, socket not listening");

    // Blocks in native code until a call arrives. The listening socket stays in STATE_LISTEN.
    int sdNew = fskAccept();
    return new X25SocketImpl(sdNew);
  }

  /**
   * Binds to a local channel.
   * @param localAddr A string specifying the local NUA to be used.
   */
  public synchronized void bind(String localAddr) throws IOException
  {
    validateNUA(localAddr);
    fskBind(localAddr);
    setState(STATE_BOUND);
  }

  /**
   * Closes a socket. Same as shutdown().
   * @see #shutdown()
   */
  public void close() throws IOException
  {
    shutdown();
  }

  public synchronized void connect(String remoteAddr) throws IOException
  {
    connect(remoteAddr, 0);
  }
  
  /**
   *  Connects the socket to the remote host.
   */
  public synchronized void connect(String remoteAddr, int timeout) throws IOException
  {
    // A client may connect from a fresh socket or from one bound to a local NUA, but not from a
    // listening or connected one.
    if (state != STATE_INITIAL && state != STATE_BOUND)
      throw new SocketException("can't connect, wrong socket state");

    validateNUA(remoteAddr);

    fskConnect(remoteAddr, timeout);
    // The state is set only after the native connect returns, so a failed connect leaves the
    // earlier state unchanged.
    setState(STATE_CONNECTED);
    // The cache is refreshed after connecting, so recv checks against the size in effect on the
    // live connection.
    rcvBufSize = getReceiveBufferSize();
  }

  public synchronized void connectPVC(String pvcQualifier) throws IOException
  {
    // A PVC connect is allowed only from a fresh socket.
    if (state != STATE_INITIAL)
      throw new SocketException("can't connect PVC, wrong socket state");

    // setPhysicalAssignment must have been called first. A PVC is bound to a specific adapter and
    // port.
    if (!assigned)
      throw new SocketException("PVC must have physical assignment set");

    // The qualifier is passed to fskConnect in place of an NUA, so it must first be validated in
    // the "+nnn" form.
    validateLCN(pvcQualifier);
    fskConnect(pvcQualifier, 0);
    setState(STATE_CONNECTED);
    rcvBufSize = getReceiveBufferSize();
  }

  public boolean isBound()
  {
    return state == STATE_BOUND;
  }

  public boolean isConnected()
  {
    return state == STATE_CONNECTED;
  }

  public boolean isClosed()
  {
    return state == STATE_CLOSED;
  }

  public synchronized void listen(int backlog) throws IOException
  {
    if (state != STATE_BOUND)
      throw new SocketException("can't listen, socket not bound");

    fskListen(backlog);
    setState(STATE_LISTEN);
  }

  public int recv(X25Message msg) throws IOException
  {
    if (state != STATE_CONNECTED)
      throw new SocketException("can't recv, socket not connected");

    // The caller's length is the capacity offered. It must be positive and at least the cached
    // receive buffer size, otherwise IllegalArgumentException is thrown. For example, a capacity
    // of 100 with a buffer size of 128 is rejected.
    int len = msg.getLen();

    // Reject buffers smaller than the receive buffer size.
    // Use cached size, rather than syscall, to avoid performance overhead.
    if (len <= 0  ||  len < rcvBufSize)
      throw new IllegalArgumentException("receiving buffer too small.");

    // One extra byte is allocated for the header. For a capacity of 128, a 129-byte buffer is
    // passed and up to 129 bytes may come back.
    byte[] buf = new byte[len + 1];
    int lenIn = -1;

    // Serialise concurrent reads.
    synchronized(rdLock)
    {
      // First header byte holds Q/M bits etc.
      lenIn = fskRecv(buf, (len+1));
      // A zero or negative result carries no header. It is returned unchanged, and msg length is
      // set to the same value.
      if (lenIn > 0)
      {
        // The header byte is stripped. With 129 bytes received, 128 payload bytes are copied into
        // the caller's array starting at index 0.
        System.arraycopy(buf, 1, msg.getMsg(), 0, lenIn - 1);
        msg.setQbit((buf[0] & HDR_QBIT) != 0);
        msg.setMbit((buf[0] & HDR_MBIT) != 0);
        // The length reported in msg excludes the header, but the return value still includes it.
        msg.setLen(lenIn - 1);
      }
      else
        msg.setLen(lenIn);
    }
    return lenIn;
  }

  public int send(X25Message msg) throws IOException
  {
    if (state != STATE_CONNECTED)
      throw new SocketException("can't send, socket not connected");

    int lenOut = -1;

    // Prefix message with a header byte for the Q and M bits.
    synchronized(wrLock)
    {
      // The length is read inside the lock. Only the first len bytes of the message array are
      // sent.
      int len = msg.getLen();
      byte[] buf = new byte[len + 1];
      System.arraycopy(msg.getMsg(), 0, buf, 1, len);
      // A message with both Q and M set gets header 0x03. A 10-byte payload goes out as 11 bytes.
      buf[0] = msg.getQbit() ? HDR_QBIT : 0;
      buf[0] |= msg.getMbit() ? HDR_MBIT : 0;
      // The return value counts the header byte as well.
      lenOut = fskSend(buf, len+1);
    }
    return lenOut;
  }

  public void shutdown() throws IOException
  {

    // The old state is captured before marking the socket closed, so a repeated close falls into
    // the STATE_CLOSED case and does no native work.
    int currState = state;
    // The socket is marked closed before the native calls run, so it reports closed even if those
    // calls throw.
    setState(STATE_CLOSED);

    switch (currState)
    {
      case STATE_INITIAL:
      case STATE_BOUND:
        // Just close local socket
        fskClose();
        break;

      case STATE_LISTEN:
        // Close listening socket.
        fskClose();
        break;

      // A connected socket is shut down first, then closed.
      case STATE_CONNECTED:
        // Indicate shutting down and close connection.
        try
        {
          fskShutdown();
        }
        finally
        {
          fskClose();
        }
        break;

      case STATE_CLOSED:
        break;
    }
  }

  public String getLocalAddress()
  {
    // Returns null for a fresh or closed socket, which has no local address.
    if (state !=STATE_BOUND  &&  state != STATE_LISTEN && state != STATE_CONNECTED)
      return null;

    return fskGetAddr(true);
  }

  public String getRemoteAddress()
  {
    if (state != STATE_CONNECTED)
      return null;

    return fskGetAddr(false);
  }

  public byte[] getCallUserData() throws IOException
  {
    return fskGetCUD(false);
  }

  public void setCallUserData(byte[] cud) throws IOException
  {
    validateCUD(cud);

    fskSetCUD(cud, false);
  }

  public byte[] getClearUserData() throws IOException
  {
    return fskGetCUD(true);
  }

  public void setClearUserData(byte[] cud) throws IOException
  {
    validateCUD(cud);

    fskSetCUD(cud, true);
  }

  public byte[] getClearCodes() throws IOException
  {
    return fskGetClearCodes();
  }

  public void setClearCodes(byte[] clr) throws IOException
  {
    if (clr == null)
      throw new IllegalArgumentException("supplied diags are null");

    // Exactly two bytes are accepted, neither more nor fewer.
    if (clr.length != 2)
      throw new IllegalArgumentException("Diags exceed maximum length");

    fskSetClearCodes(clr);
  }

  /**
   * Get physical adapter/port assignment for this socket.
   * @return an assignment string of the form "adapter:port".
   */
  public String getPhysicalAssignment() throws IOException
  {
    if (state == STATE_CLOSED)
      throw new SocketException("can't get adapter, socket closed");

    int[] adapt = fskGetAdapter();
    // The adapter number comes first and the port second. For example, {1, 2} gives "1:2".
    return adapt[0] + ":" + adapt[1];
  }

  /**
   * Set physical adapter/port assignment for this socket.
   * @param assignment  a string of the form "adapter:port".
   */
  public void setPhysicalAssignment(String assignment) throws IOException
  {
    StringTokenizer st = new StringTokenizer(assignment, ":");
    // Tokens beyond the second are ignored. Empty fields are skipped by StringTokenizer, so "1::2"
    // also parses as 1 and 2.
    if (st == null || st.countTokens() < 2)
      throw new IllegalArgumentException("bad assignment string");

    int[] adapt = new int[2];
    try
    {
      // Non-numeric fields are reported as IllegalArgumentException, not as NumberFormatException.
      adapt[0] = Integer.parseInt(st.nextToken());
      adapt[1] = Integer.parseInt(st.nextToken());
    }
    catch (NumberFormatException nfe)
    {
      throw new IllegalArgumentException("bad adapter or line number");
    }

    // Record that an assignment was set; connectPVC requires it.
    assigned = true;
    // The flag is set before the native call, so it remains true even if fskSetAdapter fails.
    fskSetAdapter(adapt);
  }

  public byte[] getRawFacilities() throws IOException
  {
    return fskGetRawFacilities();
  }

  /**
   * Set call facilities in raw form.
   * @param fac The list of facilities codes and values in raw binary format.
   * @see #getRawFacilities()
   */
  public void setRawFacilities(byte[] fac) throws IOException
  {
    if (fac == null)
      throw new IllegalArgumentException("supplied facilities are null");

    if (fac.length > MAX_FACILITY_LEN)
      throw new IllegalArgumentException("Facilities exceed maximum length");

    fskSetRawFacilities(fac);
  }

  /**
   * Returns the size of the receive buffer.
   */
  public int getReceiveBufferSize() throws IOException
  {
    return fskGetRcvBuf();
  }

  /**
   * Sets the size of the receive buffer.
   */
  public void setReceiveBufferSize(int size) throws IOException
  {
    // Valid sizes are 1 through 32767.
    if (size <= 0  ||  size > MAX_BUF_LEN)
      throw new IllegalArgumentException("invalid buffer size");

    fskSetRcvBuf(size);
    // The cache is updated only after the native set succeeds, so recv stays consistent with the
    // driver.
    rcvBufSize = size;
  }


  // Updates the socket state, logging the change if diagnostics are enabled
  private void setState(int newState)
  {
    // Diagnostics print both the old and new numeric state on stdout.
    if (diag)
      System.out.println("X25 socket: " + toString() + ", previous state=" + state + ", new state=" + newState);

    state = newState;
  }

  // ****************************
  // Common validation methods
  // ****************************
  private void validateNUA(String nua) throws IOException
  {
    if (nua == null)
      throw new IllegalArgumentException("supplied NUA is null");

    // A length of up to 16 characters is accepted. The content is not checked here, and an empty
    // string passes.
    if (nua.length() > X25_NUA_ADDRLEN)
      throw new IllegalArgumentException("NUA exceeds maximum length");
  }

  private void validateLCN(String lcn) throws IOException
  {
    if (lcn == null)
      throw new IllegalArgumentException("supplied LCN is null");

    if (!lcn.startsWith("+"))
      throw new IllegalArgumentException("LCN specifier must start with '+'");

    try
    {
      // Everything after "+" must parse as a decimal integer. For example, "+12" gives 12.
      int num = Integer.parseInt(lcn.substring(1));
      // Valid LCNs are 0 through 4095, which fit in 12 bits.
      if (num < 0  ||  num > 4095)
        throw new IllegalArgumentException("LCN not in valid range");
    }
    catch (NumberFormatException nfe)
    {
      throw new IllegalArgumentException("LCN not a valid number");
    }
  }

  private void validateCUD(byte[] cud) throws IOException
  {
    if (cud == null)
      throw new IllegalArgumentException("supplied CUD is null");

    if (cud.length > X25_CUD_LENGTH)
      throw new IllegalArgumentException("CUD exceeds maximum length");
  }

  // *********************************
  // Native methods
  // *********************************


  // Initialises native internals.
  private static native void initImpl();

  // *************************************
  // Connection management
  // *************************************

  private native void    fskCreate() throws IOException;

  private native void    fskBind(String addr) throws IOException;

  private native void    fskListen(int backlog) throws IOException;

  /**
   *  Accept a connection on a socket that must have been created with "bind"
   *  and "listen". Returns the socket descriptor of the new connected socket.
   */
  private native int    fskAccept() throws IOException;

  /**
   *  Connects the socket to the remote host.
   */
  private native void    fskConnect(String remoteAddr, int timeout) throws IOException;

  /**
   * Closes an open socket.
   */
  private native void    fskClose() throws IOException;

  /**
   * Shut down an open connection; called from shutdown().
   */
  private native void    fskShutdown() throws IOException;

  // *************************************
  // Data transfer
  // *************************************

  /**
   * Send message data on an open connection.
   *
   * <p>The first byte of <code>data</code> holds the Q/M header bits.
   *
   * @param data The data to send
   * @param len  The length of data in <code>data</code>.
   * @return     The number of bytes sent.
   */
  private native int    fskSend(byte data[], int len) throws IOException;

  /**
   * Receive message data on an open connection.
   * <p>The first byte of input will be set to indicate
   * Q/M bits etc. Length limits for data received will include this byte.
   * @param data The buffer to hold the received data.
   * @param len   The maximum amount of data to receive to <code>data</code>.
   * @return     The total number of bytes received.
   */
  private native int    fskRecv(byte[] data, int len) throws IOException;

  // *************************************
  // Call parameters
  // *************************************

  private native byte[] fskGetCUD(boolean clearUD) throws IOException;

  private native void   fskSetCUD(byte[] data, boolean clearUD) throws IOException;

  private native byte[] fskGetClearCodes() throws IOException;

  private native void   fskSetClearCodes(byte[] data) throws IOException;

  /**
   *  Get facilities in raw form.
   *  @return the facilities list.
   */
  private native byte[] fskGetRawFacilities() throws IOException;

  /**
   * Set facilities using a raw list of facilities codes and values.
   * @param fac  The list of facilities.
   */
  private native void fskSetRawFacilities(byte[] fac) throws IOException;

  // *************************************
  // Adapter diagnostics/handling
  // *************************************

  /**
   * Get the local or remote address of the socket in NUA format.
   * @param local  true for the local address, false for the remote address.
   * @return The NUA as a formatted string.
   */
  private native String  fskGetAddr(boolean local);

  /**
   * Get the local physical adapter and port for the connection.
   * @return an array containing the adapter and port for this connection.
   */
  private native int[]   fskGetAdapter();

  /**
   * Set the physical adapter and port to be used for the connection.
   * @param adapt  An array containing the adapter and port to use for a connection.
   */
  private native void    fskSetAdapter(int[] adapt);

  /**
   * Query the size of the receive buffer.
   */
  private native int   fskGetRcvBuf() throws IOException;

  /**
   * Set the size of the receive buffer.
   */
  private native void   fskSetRcvBuf(int size) throws IOException;
}
