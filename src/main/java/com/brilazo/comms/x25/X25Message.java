package com.brilazo.comms.x25;

/**
 * Provides methods for manipulating X25 messages. Each message is associated
 * with a set of options that determine how it is transmitted.
 */
public class X25Message
{
  protected boolean qBit = false;
  protected boolean mBit = false;
  protected byte[]  msg;
  /**
   * This is the number of valid bytes in msg. recv reads it as a capacity and then overwrites it
   * with the received count.
   */
  protected int     len;

  /**
   * Creates a message with the default options.
   * @param msg The bytes comprising the message.
   */
  public X25Message(byte[] msg)
  {
    // The message array is used directly. A null array throws NullPointerException when its length
    // is read.
    this(msg, msg.length, false, false);
  }

    /**
     * Creates a message with the supplied options.
     * @param msg  The bytes comprising the message.
     * @param qBit A flag indicating whether the message uses the qualified data mechanism (Q-bit).
     * @param mBit A flag indicating if the message is to be continued with the next
     *             message (M-bit).
     */
  public X25Message(byte[] msg, boolean qBit, boolean mBit)
  {
    this(msg, msg.length, qBit, mBit);
  }

  /**
   * Creates a message with the supplied length and options.
   * @param msg  The buffer in which the message will be placed.
   * @param len  The length of the message.
   * @param qBit A flag indicating whether the message uses the qualified data mechanism (Q-bit).
   * @param mBit A flag indicating if the message is to be continued with the next
   *             message.
   * @see #X25Message(byte[], boolean, boolean)
   */
  public X25Message(byte[] msg, int len, boolean qBit, boolean mBit)
  {
    // Stores the caller's array reference. Changes made by either side afterwards are visible to
    // the other, and recv writes into this array.
    this.msg = msg;
    this.len = len;
    this.qBit = qBit;
    this.mBit = mBit;
  }

  public boolean getQbit()
  {
    return qBit;
  }

  public void setQbit(boolean qBit)
  {
    this.qBit = qBit;
  }

  public boolean getMbit()
  {
    return mBit;
  }

  public void setMbit(boolean mBit)
  {
    this.mBit = mBit;
  }

  public byte[] getMsg()
  {
    return msg;
  }

  public int getLen()
  {
    return len;
  }

  public void setLen(int len)
  {
    this.len = len;
  }
}
