package com.tridium.eas.api;

import javax.baja.nre.util.Base64;
import com.tridium.eas.xml.XmlDecoder;
import com.tridium.eas.xml.XmlEncoder;
import com.tridium.eas.xml.XmlMessage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.baja.security.BPermissions;
import javax.baja.user.BUser;

/**
 * .
 *
 *  Puts the username and password, if a username is set, into the Basic
 *  authorization header that is used to log into the server
 * setAuthorization(URLConnection conn)
 *
 *  Creates object for communicating with server
 *  EasClientSession(URL docBase, String userName, String password, String language)
 *
 *  Gets the user name returned by the server on login
 *  getUserName()
 *
 *  The methods below answer from the permissions returned by the server on login
 *  hasAdminRead()
 *  hasAdminWrite()
 *  hasOperatorRead()
 *  hasOperatorWrite()
 *
 *  Opens a connection to the URL with the filename and returns a stream to write to it
 *  put(String filename)
 *
 *  Does nothing
 *  close()
 *
 * get(fileName)
 *  returns back an inputStream for reading the file
 *
 * getText(String fileName)
 *  returns back a string representation of the file
 *
 * sendRequest(XmlMessage msg)
 *  This method sends the message to the server and returns back the response message
 */
public class EasClientSession extends EasSession
{

   public EasClientSession(URL docBase, String locale)
   {
      this(docBase,null,null,locale);

   }
   public EasClientSession(URL docBase, String userName, String password, String locale)
   {
      this.docBase = docBase;
      this.userName = userName;
      this.password = password;
      this.language = locale;
   }

   /**
    * Logs in and maps the HTTP result to a session code: 0 OK, 1 not authorized, 2 not found, 3
    * other error. User and permissions are reset first so a failed login leaves none behind.
    */
   public int open() throws IOException
   {
      URL loginUrl = new URL(docBase, "/eas/login");
      HttpURLConnection con = (HttpURLConnection) loginUrl.openConnection();
      setAuthorization(con);
      setLanguage(con);
      DataInputStream loginIn = null;
      sessionUser = null;
      secBits = BPermissions.none;
      try
      {
         loginIn = new DataInputStream(con.getInputStream());
         String perm = loginIn.readUTF();
         if(perm != null)
         {
            secBits = (BPermissions) secBits.decodeFromString(perm);
         }
         // Without any permission the user name is not read and 1 is returned at once; the input
         // stream is then left open.
         if (secBits != BPermissions.none)
            sessionUser = loginIn.readUTF();
         else return 1; //NOT_AUTHORIZED_CODE
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      int response_code = con.getResponseCode();
      if (loginIn != null) loginIn.close();
      return rcHttpToSession(response_code);
   }

   public void close()
   {
   }

   public URL getURL(String f) throws MalformedURLException
   {
      return new URL(docBase, f);
   }

   public BUser getUser()
   {
      return null;
   }

   public final String getUserName() { return sessionUser; }

   /**
    * Admin write implies admin read.
    */
   public final boolean hasAdminRead() { return (secBits.hasAdminWrite() || secBits.hasAdminRead()); }

   public final boolean hasAdminWrite()
   {
      return secBits.hasAdminWrite();
   }

   /**
    * Admin read implies operator read, and admin write implies operator write.
    */
   public final boolean hasOperatorRead()
   {
      return (secBits.hasAdminRead() || secBits.hasOperatorRead());
   }

   public final boolean hasOperatorWrite()
   {
      return (secBits.hasAdminWrite() || secBits.hasOperatorWrite());
   }

   public OutputStream put(String f) throws IOException
   {
      URL docUrl = getURL(f);
      URLConnection conn = docUrl.openConnection();
      setAuthorization(conn);
      setLanguage(conn);
      // The content type matches the one sendRequest uses for server data.
      conn.setRequestProperty("content-type","x-application/tridium-easdata");
      conn.setDoOutput(true);
      conn.setDoInput(true);
      // The wrapper reads the response on close so the upload is completed.
      return new URLConnectionOutput(conn.getOutputStream(),conn);
   }

   public InputStream get(String f) throws IOException
   {
      URL docUrl = getURL(f);
      URLConnection conn = docUrl.openConnection();
      setAuthorization(conn);
      setLanguage(conn);
      conn.setDoInput(true);
      return conn.getInputStream();
   }

   public String getText(String f) throws IOException
   {
      InputStream in = get(f);
      if (in == null) return null;
      BufferedInputStream applin = new BufferedInputStream(in);
      ByteArrayOutputStream applout = new ByteArrayOutputStream(256);
      byte[] applbuf = new byte[1024];
      int applnRead;
      // Reads until end of stream; bytes become text in the platform default charset.
      while ((applnRead = applin.read(applbuf)) != -1)
        applout.write(applbuf, 0, applnRead);
      applin.close();
      return new String(applout.toByteArray());
   }

   /**
    * Returns null for a null message, for any send or decode failure, and for a response code of
    * 300 or above.
    */
   public XmlMessage sendRequest(XmlMessage msg)
   {
      if (msg == null) return null;
      DataInputStream msgResponse = null;
      DataOutputStream msgRequest = null;
      HttpURLConnection msgConn = null;
      ByteArrayOutputStream msgBuf = null;
      int msgRcode;
      try
      {
         // The debug tag travels inside the message so the server can see it.
         if(isServerDebugEnabled()) msg.add("serverDebug",getServerDebugTag());
         URL dxUrl = new URL(docBase, "/eas/dx");
         msgConn = (HttpURLConnection) dxUrl.openConnection();
         setAuthorization(msgConn);
         setLanguage(msgConn);
         msgConn.setRequestProperty("content-type", "x-application/tridium-easdata");
         // The document is encoded to a buffer first so content-length can be set before the body
         // is sent.
         msgBuf = new ByteArrayOutputStream();
         XmlEncoder xlenc = new XmlEncoder(msgBuf);
         xlenc.encodeDocument(msg);
         msgConn.setRequestProperty("content-length",Integer.toString(msgBuf.size()));
         msgConn.setDoOutput(true);
         msgConn.setDoInput(true);
         msgRequest = new DataOutputStream(msgConn.getOutputStream());
         msgBuf.writeTo(msgRequest);
         msgRequest.flush();
         msgRequest.close();
         msgRcode = msgConn.getResponseCode();
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
         return null;
      }
      // Codes below 300 are taken as success and the body is decoded as the reply.
      if (msgRcode < 300)
      {
         try
         {
            msgResponse = new DataInputStream(msgConn.getInputStream());
            XmlDecoder xldec = new XmlDecoder(msgResponse);
            XmlMessage rsp = (XmlMessage)xldec.decodeDocument();
            msgResponse.close();
            return rsp;
         }
         catch (Exception ex1)
         {
            ex1.printStackTrace();
            return null;
         }
      }
      System.out.println("EasClientSession.sendRequest ERROR - received response code "+msgRcode);
      return null;
   }

   /**
    * Each exec helper is created on first use and then reused for this session.
    */
   public GroupExec getGroupExec()
   {
      if (groupExec == null) groupExec = new GroupExecCli(this);
      return groupExec;
   }

   public DynGroupExec getDynGroupExec()
   {
      if (dynGroupExec == null) dynGroupExec = new DynGroupExecCli(this);
      return dynGroupExec;
   }

   public DataPointExec getDataPointExec()
   {
      if (dataPointExec == null) dataPointExec = new DataPointExecCli(this);
      return dataPointExec;
   }

   public MeterExec getMeterExec()
   {
      if (meterExec == null) meterExec = new MeterExecCli(this);
      return meterExec;
   }


   //needed for client-side session only
   private int rcHttpToSession(int httpCode)
   {

      switch (httpCode)
      {
         case 200:
            return 0; //OK;
         case 401:
         case 403:
            return 1; //NOT_AUTHORIZED_CODE;
         case 404:
            return 2; //CLASS_NOT_FOUND_CODE;
         default:
            return 3; //SYSTEM_ERROR_CODE;
      }
   }


   //needed for client-side session only
   private static class URLConnectionOutput extends DataOutputStream
   {
      public URLConnectionOutput(OutputStream out,URLConnection conn)
      {
         super(out);
         this.conn = conn;
      }

      /**
       * Closing the body alone does not complete the request; asking for the content length and
       * closing the input stream makes the connection send and get its reply. Errors there are
       * passed on to the caller.
       */
      public void close() throws IOException
      {
         super.close();
         try
         {
            int len = conn.getContentLength(); // close conn...
            conn.getInputStream().close();
         }
         catch (Exception ex)
         {
            if (ex instanceof IOException) throw (IOException) ex;
            throw new IOException(ex.toString());
         }
      }

      private URLConnection conn;
   }



   /**
    * The Basic header is built once and reused; a null password is sent as empty. With no user
    * name no header is set.
    */
   public void setAuthorization(URLConnection conn)
   {
      if (authHeader != null)
         conn.setRequestProperty("Authorization", authHeader);
      else if (userName != null)
      {
         if (password == null) password = "";
         authHeader = "Basic " + Base64.encode(userName + ":" + password);
         conn.setRequestProperty("Authorization", authHeader);
      }
   }


   /**
    * English stays as a fallback after any requested language.
    */
   public void setLanguage(URLConnection conn)
   {
      if(language != null)
         conn.setRequestProperty("Accept-Language",language+",en-us");
      else
         conn.setRequestProperty("Accept-Language","en-us");
   }

   private GroupExecCli groupExec = null;
   private DynGroupExecCli dynGroupExec = null;
   private DataPointExecCli dataPointExec = null;
   private MeterExecCli meterExec = null;

   private URL docBase;
   private String userName;
   private String password;
   private String authHeader;
   private String language;
   private String sessionUser = null;
   private BPermissions secBits = BPermissions.none;
}
