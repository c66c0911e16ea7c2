package com.tridium.email;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * A small SMTP server on loopback that takes every message and keeps its envelope and text.
 */
public class SmtpServer
  extends Thread
{
  public SmtpServer() throws Exception
  {
    server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    setDaemon(true);
    start();
  }

  public int getPort() { return server.getLocalPort(); }

  public final List<String> mailFrom = new ArrayList<>();
  public final List<String> rcptTo = new ArrayList<>();
  public final List<String> messages = new ArrayList<>();

  public void run()
  {
    while (true)
    {
      try (Socket s = server.accept())
      {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
        OutputStream out = s.getOutputStream();
        say(out, "220 localhost test SMTP");
        String line;
        while ((line = in.readLine()) != null)
        {
          // Commands are matched ignoring case, but their arguments are taken from the original
          // line.
          String cmd = line.toUpperCase();
          if (cmd.startsWith("EHLO") || cmd.startsWith("HELO")) say(out, "250 localhost");
          else if (cmd.startsWith("MAIL FROM:")) { synchronized (this) { mailFrom.add(line.substring(10).trim()); } say(out, "250 OK"); }
          else if (cmd.startsWith("RCPT TO:")) { synchronized (this) { rcptTo.add(line.substring(8).trim()); } say(out, "250 OK"); }
          else if (cmd.startsWith("DATA"))
          {
            say(out, "354 End data with <CR><LF>.<CR><LF>");
            StringBuilder b = new StringBuilder();
            // Data is read up to the lone "." line. A leading ".." is unstuffed to ".", and lines
            // are stored with \n.
            while ((line = in.readLine()) != null && !line.equals("."))
              b.append(line.startsWith("..") ? line.substring(1) : line).append('\n');
            // notifyAll wakes a test that is waiting on this server for a message to arrive.
            synchronized (this) { messages.add(b.toString()); notifyAll(); }
            say(out, "250 OK queued");
          }
          else if (cmd.startsWith("QUIT")) { say(out, "221 Bye"); break; }
          else if (cmd.startsWith("RSET") || cmd.startsWith("NOOP")) say(out, "250 OK");
          else say(out, "502 Command not implemented");
        }
      }
      catch (Exception e)
      {
        // close() makes accept() throw, and that ends the thread. Any other error drops only that
        // connection.
        if (server.isClosed()) return;
      }
    }
  }

  private static void say(OutputStream out, String s) throws Exception
  {
    out.write((s + "\r\n").getBytes("UTF-8"));
    out.flush();
  }

  public void close() throws Exception { server.close(); }

  private final ServerSocket server;
}
