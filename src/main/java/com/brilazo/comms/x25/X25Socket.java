package com.brilazo.comms.x25;

import java.io.IOException;

/**
 * X25 Socket interface.
 * 
 * Sockets can be used as either clients (calling connect) or as servers (calling
 * bind, listen and accept).
 */
public interface X25Socket
{
  // Maximum allowed lengths in bytes
  public static final int X25_NUA_ADDRLEN = 16;
  /**
   * Limits enforced by implementations: the NUA length in characters, and the Call User Data and
   * Clear User Data length in bytes.
   */
  public static final int X25_CUD_LENGTH  = 128;

  /**
   *  Accept a connection on a socket previously associated with an address
   *  by <code>bind</code>.
   *
   * @return A new connected socket that can be used to communicate with the
   *         the client that was connected.
   */
  public X25Socket accept() throws IOException;

  /**
   * Assigns a local address to the socket. Used on a server
   * socket as the first step before invoking <code>listen</code> and <code>accept</code>.
   *
   * @param localAddr A local address to associate with the socket.
   * @see #X25_NUA_ADDRLEN
   * @see #connect(String)
   */
  public void bind(String localAddr) throws IOException;

  /**
   * Close a connection.
   */
  public void close() throws IOException;

  /**
   * Connect a socket to the given remote address. This method blocks until the connection is made,
   * or is rejected or otherwise fails.
   * @param remoteAddr The address to connect to. This may take on a maximum of
   *                   X25_NUA_ADDRLEN characters.
   */
  public void connect(String remoteAddr) throws IOException;

    /**
     * Connect a socket to the given remote address. This method blocks until either
     * the connection is made, or is rejected or otherwise fails, or for the timeout period.
     * @param remoteAddr The address to connect to. This may take on a maximum of
     *                   X25_NUA_ADDRLEN characters.
     * @param timeout    The connection timeout. Zero represents a block-until-done connect.
     *
     */
    public void connect(String remoteAddr, int timeout) throws IOException;

  /**
   * Connect a socket to a permanent virtual circuit. A physical assignment must
   * have been set first.
   * @param pvcQualifier The PVC qualifier to use, of the form '+nnn',
   *                where <code>nnn</code> is the LCN of a PVC.
   */
  public void connectPVC(String pvcQualifier) throws IOException;

  /**
   * Check if socket is bound to a local address.
   * @return true if bound, otherwise false.
   */
  public boolean isBound();

  /**
   * Check if socket is connected
   * @return true if connected, otherwise false
   */
  public boolean isConnected();

  /**
   * Checks if the socket is closed
   * @return true if the socket has been closed
   */
  public boolean isClosed();

  /**
   *  Indicate that socket is listening for incoming connections.
   * @param backlog The maximum number of pending connection requests to allow.
   */
  public void listen(int backlog) throws IOException;

  /**
   *  Receive data on an established connection. This method blocks until
   *  data is available. The message serves as both input and
   *  output. On input the length indicates the maximum amount of data
   *  that can be received. On output, it contains the actual amount
   *  of data received.
   * @param msg  Holds the message received.
   * @return     The total number of bytes received.
   */
  public int recv(X25Message msg) throws IOException;

  /**
   * Send a message on an established connection. If necessary a copy of the
   * message byte array may be padded with leading headers to convey Q/M bits etc
   *
   * @param msg  Holds the message to send.
   * @return     The total number of bytes transferred.
   */
  public int send(X25Message msg) throws IOException;

  /**
   * Close down an established connection.
   */
  public void shutdown() throws IOException;

  /**
   * Get the local address of an open connection in NUA format.
   * @return The local NUA as a formatted string, or null if the socket is not bound or connected.
   */
  String getLocalAddress();

  /**
   * Get the remote address of an open connection in NUA format.
   * @return The remote NUA as a formatted string, or null if the socket is not connected.
   */
  String getRemoteAddress();

  /**
    * Query the Call User Data set for this socket.
    * @return The data set for this socket, up to a maximum length of X25_CUD_LENGTH bytes.
    * @throws IOException if an error occurs communicating with the X.25 driver.
    */
  public byte[] getCallUserData() throws IOException;

  /**
   * Set the Call User Data for this socket.
   * @param cud The data to set for the socket, up to X25_CUD_LENGTH bytes.
   * @throws IOException if an error occurs communicating with the X.25 driver.
   */
  public void setCallUserData(byte[] cud) throws IOException;

  /**
    * Query the Clear User Data set for this socket.
    * @return The data set for this socket, up to a maximum length of X25_CUD_LENGTH bytes.
    * @throws IOException if an error occurs communicating with the X.25 driver.
    */
  public byte[] getClearUserData() throws IOException;

  /**
   * Set the Clear User Data for this socket.
   * @param cud The data to set for the socket, up to X25_CUD_LENGTH bytes.
   * @throws IOException if an error occurs communicating with the X.25 driver.
   */
  public void setClearUserData(byte[] cud) throws IOException;

  /**
   * Query the clear codes for this socket.
   * @return The clear codes.
   */
  public byte[] getClearCodes() throws IOException;

  /**
   * Set the clear codes for this socket, normally used in the event
   * of an application-invoked Clear.
   * @param clr The two clear code bytes.
   */
  public void setClearCodes(byte[] clr) throws IOException;

  /**
   * Get the local physical adapter and port to be used for the connection,
   * as a parameter of the format adapter-num:port-num.
   * @return An assignment string of the form "adapter:port".
   */
  public String getPhysicalAssignment() throws IOException;

  /**
   * Set the local physical adapter and port to be used for a connection.
   * If a PVC is to be used then this must be set before connecting.
   * @param assignment  An assignment string of the form "adapter:port".
   */
  public void setPhysicalAssignment(String assignment) throws IOException;

  /**
   * Get call facilities in raw form.
   * @return the returned facilities list.
   */
  public byte[] getRawFacilities() throws IOException;

  /**
   * Configure the raw list of facilities that should be
   * used on an outgoing call originating from this socket.
   * @param fac  The codes for facilities precomposed into an array of bytes.
   * @see #getRawFacilities()
   */
  public void setRawFacilities(byte[] fac) throws IOException;
  
  /**
   * Returns the size of the receive buffer.
   */
  public int getReceiveBufferSize() throws IOException;
  
  /**
   * Sets the size of the receive buffer.
   */
  public void setReceiveBufferSize(int size) throws IOException; 
}
