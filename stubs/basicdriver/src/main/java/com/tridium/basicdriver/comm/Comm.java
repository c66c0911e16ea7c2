// Stands in for a part this project does not ship (com.tridium.basicdriver.comm).
package com.tridium.basicdriver.comm;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;

import javax.baja.log.Log;
import javax.baja.serial.BISerialPort;
import javax.baja.serial.BSerialHelper;

/**
 * Comm exchanges messages with devices over a serial port or a TCP
 * connection: transmit writes a message and, when it expects an answer,
 * waits for the received message of its tag (retried, each try within the
 * response timeout); a thread reads the messages (through the CommReceiver)
 * and hands each to the request waiting for it, or to unsolicited.
 */
public class Comm
{
  /** Over the serial port of the settings, opened for owner. */
  public Comm(CommReceiver receiver, BSerialHelper serial, String owner)
  {
    this(receiver);
    this.serial = serial;
    this.owner = owner;
  }

  /** Over a TCP connection to host:port. */
  public Comm(CommReceiver receiver, String host, int port)
  {
    this(receiver);
    this.host = host;
    this.port = port;
  }

  private Comm(CommReceiver receiver)
  {
    this.receiver = receiver;
    receiver.comm = this;
  }

  public int getResponseTimeout() { return responseTimeout; }
  public void setResponseTimeout(int millis) { responseTimeout = millis; }

  public int getRetryCount() { return retryCount; }
  public void setRetryCount(int count) { retryCount = count; }

  public boolean isStarted() { return thread != null; }

  /** Open the port or connection and start receiving. */
  public synchronized void start()
    throws Exception
  {
    if (thread != null) return;
    if (serial != null)
    {
      serialPort = serial.open(owner);
      in = serialPort.getInputStream();
      out = serialPort.getOutputStream();
    }
    else
    {
      socket = new Socket();
      socket.connect(new InetSocketAddress(host, port), responseTimeout);
      in = socket.getInputStream();
      out = socket.getOutputStream();
    }
    thread = new Thread("Comm:" + (serial != null ? serial.getPortName() : host + ":" + port))
    {
      public void run() { receiveLoop(this); }
    };
    thread.setDaemon(true);
    thread.start();
  }

  /** Close the port or connection; waiting requests fail. */
  public synchronized void stop()
  {
    thread = null;
    try { if (socket != null) socket.close(); } catch (Exception e) {}
    if (serialPort != null) serialPort.close();
    socket = null;
    serialPort = null;
    synchronized (lock) { lock.notifyAll(); }
  }

  /**
   * Send the message; when it expects an answer, return its response
   * (message.toResponse of the received message of its tag), else null.
   * Throws CommTimeoutException when no answer came after the retries.
   */
  public Message transmit(Message message)
    throws Exception
  {
    if (thread == null) throw new IllegalStateException("comm not started");
    synchronized (transmitLock)
    {
      for (int attempt = 0; attempt <= retryCount; ++attempt)
      {
        synchronized (lock)
        {
          pending = message;
          response = null;
          answered = false;
        }
        receiver.initReceiveState(message);
        message.write(out);
        out.flush();
        if (!message.isResponseExpected()) { pending = null; return null; }
        long end = System.currentTimeMillis() + responseTimeout;
        synchronized (lock)
        {
          while (!answered && thread != null)
          {
            long left = end - System.currentTimeMillis();
            if (left <= 0) break;
            lock.wait(left);
          }
          pending = null;
          if (answered) return response;
        }
        log.trace("no answer to " + message + " (try " + (attempt + 1) + ")");
      }
      throw new CommTimeoutException("No response within " + responseTimeout + " ms after " + (retryCount + 1) + " tries: " + message);
    }
  }

  /** A received message that answers no request waiting. */
  protected void unsolicited(ReceivedMessage m)
  {
    log.trace("unsolicited message, tag " + m.getTag());
  }

  void receiveLoop(Thread me)
  {
    while (thread == me)
    {
      ReceivedMessage m;
      try { m = receiver.receive(); }
      catch (Exception e)
      {
        if (thread == me) log.error("receive: " + e);
        break;
      }
      if (m == null) continue;
      synchronized (lock)
      {
        Message p = pending;
        if (p != null && !answered && (p.getTag() == null ? m.getTag() == null : p.getTag().equals(m.getTag())))
        {
          response = p.toResponse(m);
          answered = true;
          lock.notifyAll();
          continue;
        }
      }
      unsolicited(m);
    }
  }

  final CommReceiver receiver;
  private BSerialHelper serial;
  private String owner, host;
  private int port;
  private int responseTimeout = 2000;
  private int retryCount = 1;
  private BISerialPort serialPort;
  private Socket socket;
  InputStream in;
  private OutputStream out;
  private volatile Thread thread;
  private final Object lock = new Object(), transmitLock = new Object();
  private Message pending, response;
  private boolean answered;
  static final Log log = Log.getLog("basicdriver.comm");
}
