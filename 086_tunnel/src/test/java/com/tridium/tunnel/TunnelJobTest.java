package com.tridium.tunnel;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Base64;

import javax.baja.naming.BOrd;
import javax.baja.security.BPassword;
import javax.baja.security.BPbkdf2HmacSha256PasswordEncoder;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.user.BUserService;
import javax.baja.util.BServiceContainer;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.sys.ModuleTestHome;
import com.tridium.sys.Nre;
import com.tridium.sys.station.Station;

/**
 * A client reaches the test tunnel of a running tunnel service on a loopback port: hello,
 * user and tunnel name, SCRAM-SHA-256 with the user's password, then data echoed back; a wrong
 * password is refused with the authentication failure, an unknown tunnel with its own answer.
 */
@RunWith(ModuleTestHome.InModule.class)
public class TunnelJobTest
{
  public static class Checks implements TunnelConst
  {
    static int port;

    static synchronized void station()
      throws Exception
    {
      if (port != 0) return;
      try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
      BStation station = new BStation();
      BServiceContainer services = new BServiceContainer();
      BUserService users = new BUserService();
      users.getAdmin().setPassword(BPassword.make("boiler-42", BPbkdf2HmacSha256PasswordEncoder.ENCODING_TYPE));
      services.add("UserService", users);
      BTunnelService tunnels = new BTunnelService();
      tunnels.setServerPort(port);
      tunnels.add("echo", new BTestTunnel());
      services.add("TunnelService", tunnels);
      station.add("Services", services);
      BComponentSpace space = new BComponentSpace("station", null, BOrd.make("station:"));
      Station.space = space;
      space.setRootComponent(station);
      station.start();
      Nre.serviceManager.startAllServices();
      // the service's server thread opens the server socket: wait for it, not for a fixed time
      com.tridium.sys.TestStation.await("the tunnel server socket", () -> { Object srv = com.tridium.sys.TestShots.field(tunnels, "server"); return srv != null && com.tridium.sys.TestShots.field(srv, "srvr") != null; });
    }

    static byte[] hmac(byte[] key, String s) throws Exception
    {
      Mac m = Mac.getInstance("HmacSHA256");
      m.init(new SecretKeySpec(key, "HmacSHA256"));
      return m.doFinal(s.getBytes("UTF-8"));
    }

    static void write(DataOutputStream out, String s) throws Exception
    {
      byte[] b = s.getBytes("UTF-8");
      out.writeInt(b.length);
      out.write(b);
    }

    /** Connects and authenticates; returns the service's answer after authentication. */
    static int connect(String tunnel, String password, Socket s) throws Exception
    {
      DataInputStream in = new DataInputStream(s.getInputStream());
      DataOutputStream out = new DataOutputStream(s.getOutputStream());
      out.write(MAGIC); out.write(MSG_HELLO); out.write(VERSION);
      write(out, "admin");
      write(out, tunnel);
      String clientFirstBare = "n=admin,r=clientnonce42";
      TunnelUtils.writeAuthData(out, "n,," + clientFirstBare);
      out.flush();
      String serverFirst = TunnelUtils.readAuthData(in);
      String[] f = serverFirst.split(",");
      String nonce = f[0].substring(2);
      byte[] salt = Base64.getDecoder().decode(f[1].substring(2));
      int iterations = Integer.parseInt(f[2].substring(2));
      BPbkdf2HmacSha256PasswordEncoder enc = new BPbkdf2HmacSha256PasswordEncoder();
      StringBuffer hexSalt = new StringBuffer();
      for (byte b : salt) hexSalt.append(String.format("%02x", b & 0xff));
      enc.encode(password, hexSalt.toString(), iterations);
      String key = enc.getValue().substring(enc.getValue().lastIndexOf(':') + 1);
      byte[] salted = new byte[key.length() / 2];
      for (int i=0; i<salted.length; ++i) salted[i] = (byte)Integer.parseInt(key.substring(2*i, 2*i + 2), 16);
      String withoutProof = "c=biws,r=" + nonce;
      String authMessage = clientFirstBare + "," + serverFirst + "," + withoutProof;
      byte[] clientKey = hmac(salted, "Client Key");
      byte[] signature = hmac(MessageDigest.getInstance("SHA-256").digest(clientKey), authMessage);
      for (int i=0; i<clientKey.length; ++i) clientKey[i] ^= signature[i];
      TunnelUtils.writeAuthData(out, withoutProof + ",p=" + Base64.getEncoder().encodeToString(clientKey));
      out.flush();
      byte[] magic = new byte[4];
      in.readFully(magic);
      int msg = in.read();
      if (msg == MSG_AUTH_DATA)
      {
        String serverFinal = TunnelUtils.readString(in);
        assertEquals("v=" + Base64.getEncoder().encodeToString(hmac(hmac(salted, "Server Key"), authMessage)), serverFinal);
        in.readFully(magic);
        msg = in.read();
      }
      return msg;
    }

    @Test public void clientReachesTheTestTunnelAndABadPasswordIsRefused()
      throws Exception
    {
      station();
      try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port))
      {
        assertEquals(MSG_READY, connect("echo", "boiler-42", s));
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        out.write(MAGIC); out.write(MSG_DATA); out.writeInt(5); out.write("hello".getBytes("UTF-8"));
        out.flush();
        DataInputStream in = new DataInputStream(s.getInputStream());
        assertEquals(MSG_DATA, TunnelUtils.readMessage(in, "server"));
        byte[] back = new byte[in.readInt()];
        in.readFully(back);
        assertEquals("hello", new String(back, "UTF-8"));
      }
      try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port))
      {
        assertEquals(MSG_AUTH_FAIL, connect("echo", "wrong-password", s));
      }
      try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port))
      {
        assertEquals(MSG_UNKNOWN_TUNNEL, connect("noSuchTunnel", "boiler-42", s));
      }
    }

    @Test public void aFrameOfAnotherSignatureEndsTheConnection()
      throws Exception
    {
      station();
      try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port))
      {
        assertEquals(MSG_READY, connect("echo", "boiler-42", s));
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        out.write(new byte[] { 0x7f, 0x71, 0x6d, 0 }); out.write(MSG_DATA); out.writeInt(2); out.write("hi".getBytes("UTF-8"));
        out.flush();
        assertEquals(MSG_DISCONNECT, TunnelUtils.readMessage(new DataInputStream(s.getInputStream()), "server"));
      }
    }
  }
}
