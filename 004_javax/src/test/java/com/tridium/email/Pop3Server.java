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
 * A small POP3 server on loopback with one mailbox of fixed messages; DELE takes effect at QUIT.
 */
public class Pop3Server
  extends Thread
{
  public Pop3Server(String... messages) throws Exception
  {
    // CRLF is first folded to LF so that existing CRLFs are not doubled; then every LF becomes
    // CRLF.
    for (String m : messages) this.messages.add(m.replace("\r\n", "\n").replace("\n", "\r\n"));
    // Port 0 picks a free port. The socket is bound to loopback only, with a backlog of 5.
    server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    // As a daemon thread, the accept loop does not keep the JVM running after the tests.
    setDaemon(true);
    start();
  }

  public int getPort() { return server.getLocalPort(); }

  public final List<String> commands = new ArrayList<>();
  public final List<String> messages = new ArrayList<>();

  public void run()
  {
    while (true)
    {
      // Clients are served one at a time, and each socket closes when its session ends.
      try (Socket s = server.accept())
      {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
        OutputStream out = s.getOutputStream();
        // Deletions belong to one session and apply only at QUIT, so a dropped connection deletes
        // nothing.
        List<Integer> deleted = new ArrayList<>();
        say(out, "+OK test POP3 ready");
        String line;
        while ((line = in.readLine()) != null)
        {
          synchronized (this) { commands.add(line); }
          String[] w = line.split(" ");
          String cmd = w[0].toUpperCase();
          if (cmd.equals("USER") || cmd.equals("PASS") || cmd.equals("NOOP") || cmd.equals("RSET")) say(out, "+OK");
          else if (cmd.equals("STAT")) say(out, "+OK " + messages.size() + " " + total());
          else if (cmd.equals("LIST") && w.length > 1) say(out, "+OK " + w[1] + " " + messages.get(Integer.parseInt(w[1]) - 1).length());
          else if (cmd.equals("LIST"))
          {
            StringBuilder b = new StringBuilder("+OK\r\n");
            for (int i=0; i<messages.size(); ++i) b.append(i+1).append(' ').append(messages.get(i).length()).append("\r\n");
            say(out, b.append('.').toString());
          }
          else if (cmd.equals("RETR")) say(out, "+OK\r\n" + stuff(messages.get(Integer.parseInt(w[1]) - 1)) + ".");
          else if (cmd.equals("TOP"))
          {
            String m = messages.get(Integer.parseInt(w[1]) - 1);
            // The header block ends at the first blank line, and end + 4 keeps that blank line.
            // The line count argument is ignored, so no body lines are sent.
            int end = m.indexOf("\r\n\r\n");
            say(out, "+OK\r\n" + stuff(m.substring(0, end + 4)) + ".");
          }
          else if (cmd.equals("DELE")) { deleted.add(Integer.parseInt(w[1])); say(out, "+OK"); }
          else if (cmd.equals("QUIT"))
          {
            synchronized (this)
            {
              // Removing from the highest number down keeps the lower numbers valid while the list
              // shrinks.
              for (int i = messages.size(); i >= 1; --i) if (deleted.contains(i)) messages.remove(i - 1);
            }
            say(out, "+OK bye");
            break;
          }
          else say(out, "-ERR unknown command");
        }
      }
      catch (Exception e)
      {
        // close() makes accept() throw, and that ends the thread. Any other error drops only the
        // current session.
        if (server.isClosed()) return;
      }
    }
  }

  private int total()
  {
    int n = 0;
    for (String m : messages) n += m.length();
    return n;
  }

  private static String stuff(String m)
  {
    StringBuilder b = new StringBuilder();
    // This is dot-stuffing: a line starting with "." gets a second "." so it is not taken for the
    // terminator. The -1 keeps trailing empty strings.
    for (String l : m.split("\r\n", -1)) b.append(l.startsWith(".") ? "." + l : l).append("\r\n");
    String s = b.toString();
    // A message ending in CRLF leaves one empty string at the end, which adds an extra CRLF. For
    // example, "a\r\n" becomes "a\r\n\r\n" and is cut back to "a\r\n".
    return s.endsWith("\r\n\r\n") ? s.substring(0, s.length() - 2) : s;
  }

  private static void say(OutputStream out, String s) throws Exception
  {
    out.write((s + "\r\n").getBytes("UTF-8"));
    out.flush();
  }

  public void close() throws Exception { server.close(); }

  private final ServerSocket server;
}
