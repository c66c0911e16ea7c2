/*
 * Converts mail between the JavaMail message model and the BEmail component model in both
 * directions. fromMessage reads the sender, the To list, the date, the subject and the headers,
 * then flattens the content tree into a list of parts, where the first part becomes the body and
 * the rest become attachments. toMessage builds a CustomMimeMessage and encodes the body and
 * attachments through data handlers that are created by reflection. These handlers come from
 * either javax.activation or com.tridium.activation, depending on which setDataHandler signature
 * the target Part exposes. The lazily cached objectClass and stringClass fields hold the
 * constructor parameter types shared by those reflective calls.
 */
package com.tridium.email;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.baja.email.BBlobPart;
import javax.baja.email.BEmail;
import javax.baja.email.BEmailAddress;
import javax.baja.email.BEmailAddressList;
import javax.baja.email.BEmailHeader;
import javax.baja.email.BEmailPart;
import javax.baja.email.BEmailService;
import javax.baja.email.BTextPart;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBlob;
import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * EmailUtil handles all the Java Mail API specific logic for translating between Javax Mail
 * and javax.baja.email. This is the main utility class it will contain all the
 * logic for the translation.
 */
public abstract class EmailUtil
{
/////////////////////////////////////////////////////////////////
// Translation of JavaxMail to BEmail code
/////////////////////////////////////////////////////////////////

  /**
   * From a javax.mail.Message interface, this will translate
   * that component into a fully initialized BEmail component
   *
   * @param message a MimeMessage component
   * @return a BEmail component
   */

  public static BEmail fromMessage(Message message)
    throws Exception
  {
    // The sender, recipients, date, subject, content and headers are copied one after another.
    // Anything missing on the Message is left at the BEmail's own value, except that a missing
    // subject becomes an empty string.
    BEmail email = new BEmail();

    //extract email addresses: from, to
    InternetAddress[] addresses = (InternetAddress[]) message.getFrom();
    // Only the first From address is kept, and the cast requires getFrom to return an
    // InternetAddress array.
    if(addresses != null)
    {
      BEmailAddress address = BEmailAddress.make(str(addresses[0].getAddress()), str(addresses[0].getPersonal()));
      email.setFrom(address);
    }
    // A null TO array yields BEmailAddressList.DEFAULT, and entries that checkAddress rejects are
    // dropped inside makeRecipients. Cc and Bcc are not read here, although their header lines are
    // still copied with the rest below.
    email.setTo(makeRecipients(message.getRecipients(Message.RecipientType.TO)));

    Date sentDate = message.getSentDate();
    if( sentDate != null)
      email.setDate(BAbsTime.make(sentDate.getTime()));

    email.setSubject(str(message.getSubject()));

    //handle email Content - all the text and attachments
    List list = new ArrayList();
    // Only the top-level content type is passed down, so a single-part text message keeps its
    // declared type. Parts nested in a multipart are built without one.
    extractContent(list, message.getContent(), "", message.getContentType());
    // The list holds the parts in depth-first order. For example, a multipart of text plus a PDF
    // gives [BTextPart, BBlobPart], so the text becomes the body and the PDF becomes the only
    // attachment.
    BEmailPart[] parts = (BEmailPart[]) list.toArray(new BEmailPart[list.size()]);
    //extract body of message
    if(parts.length > 0)
      email.setBody(parts[0]); //the first part is the body

    //extract file attachments
    if(parts.length > 1)
    {
      // The loop starts at 1 because index 0 was already used as the body.
      for (int i = 1; i < parts.length; i++)
        email.getAttachments().add(null, parts[i]);
    }

    //extract email Headers
    for (Enumeration e = message.getAllHeaders(); e.hasMoreElements();)
    {
      Header header = (Header)e.nextElement();
      // Every raw header is copied, including From, To and Subject, which were also mapped to
      // their own BEmail properties above.
      email.getHeaders().addHeader(header.getName(),header.getValue());
    }

    return email;
  }


  /**
   * Converts a javax.baja.email.BEmail component to a javax.mail.internet.MimeMessage
   *
   * @param email a BEmail component
   * @param session mail session
   * @return a MimeMessage message
   * @throws Exception
   */

  public static MimeMessage toMessage( BEmail email, Session session )
    throws Exception
  {
    // create mime message
    MimeMessage message = new CustomMimeMessage(email, session);

    //set from/to addresses of message from BEmail component
    message.setFrom(new InternetAddress(email.getFrom().getAddress(),email.getFrom().getPersonal()));
    // The To, Cc and Bcc lists each pass through addr, which builds one InternetAddress per entry
    // from its address and personal name.
    message.addRecipients(Message.RecipientType.TO, addr(email.getTo().getAddresses()));
    message.addRecipients(Message.RecipientType.CC, addr(email.getCc().getAddresses()));
    message.addRecipients(Message.RecipientType.BCC, addr(email.getBcc().getAddresses()));

    // Set Subject: header field
    message.setSubject(email.getSubject(), CHARSET);

    // A null BEmail date falls back to the current time, so the sent date on the outgoing message
    // is always set.
    if( !email.getDate().isNull() )
      message.setSentDate(new Date(email.getDate().getMillis()));
    else
      message.setSentDate(new Date(BAbsTime.now().getMillis()));    //set to current time

    BEmailPart[] attachments = email.getAttachments().getParts();
    // With attachments, the body and each attachment become separate body parts of a
    // MimeMultipart. Without attachments, the body is written straight into the message.
    if(attachments.length != 0) // Is there an attachment?
    {
      Multipart multipart = new MimeMultipart();

      //make body part
      MimeBodyPart bpart = new MimeBodyPart();
      // The body part is passed so that getDataHandler can pick the activation library whose
      // setDataHandler this MimeBodyPart accepts.
      Object dataHandler = getDataHandler(email.getBody(), bpart);
      if(dataHandler != null)
      {
        // Blob handlers carry raw bytes and are sent as base64. Text handlers are sent as
        // quoted-printable.
        if(isBlob(dataHandler))
          bpart.setHeader("Content-Transfer-Encoding", "base64");
        else
          bpart.setHeader("Content-Transfer-Encoding", "quoted-printable");
        setDataHandler(bpart, dataHandler);
      }
      else
      {
        // This fallback only runs when the part is neither a BTextPart nor a BBlobPart. Such a
        // part can only be sent through its toString form, so any type outside text/ is rejected.
        if (email.getBody().getMimeType().startsWith("text/")) // Precondition
        {
          bpart.setHeader("Content-Transfer-Encoding", "quoted-printable");
          bpart.setText(email.getBody().toString(), CHARSET);
        }
        else throw new IllegalArgumentException("Unsupported mime type: " + email.getBody().getMimeType());
      }
      // The body is added first, so a reader that takes the first body part as the body, as
      // fromMessage does, gets it back.
      multipart.addBodyPart(bpart);

      //make attachment parts
      for (int i = 0; i < attachments.length; i++)
      {
        MimeBodyPart part = new MimeBodyPart();
        // The file name is set before the content, and it is the name that fromMessage reads back
        // through getFileName.
        part.setFileName(attachments[i].getFileName());

        String mimeType = attachments[i].getMimeType();

        dataHandler = getDataHandler(attachments[i], part);
        if(dataHandler != null)
        {
          if(isBlob(dataHandler))
            part.setHeader("Content-Transfer-Encoding", "base64");
          else
            part.setHeader("Content-Transfer-Encoding", "quoted-printable");
          setDataHandler(part, dataHandler);
        }
        else
        {
          if (mimeType.startsWith("text/")) // Precondition
          {
            part.setHeader("Content-Transfer-Encoding", "quoted-printable");
            part.setText(attachments[i].toString(), CHARSET);
          }
          else throw new IllegalArgumentException("Unsupported mime type: " + mimeType);
        }
        multipart.addBodyPart(part);
      }//end for
      // Setting the multipart replaces any single-part content and makes the message multipart.
      message.setContent(multipart);
    }
    else // (attachments.length == 0)
    {
      // Here the message itself is the target Part, so the handler choice and the encoding header
      // apply to the whole message.
      Object dataHandler = getDataHandler(email.getBody(), message);
      if(dataHandler != null)
      {
        if(isBlob(dataHandler))
          message.setHeader("Content-Transfer-Encoding", "base64");
        else
          message.setHeader("Content-Transfer-Encoding", "quoted-printable");
        setDataHandler(message, dataHandler);
      }
      else
      {
        if (email.getBody().getMimeType().startsWith("text/")) // Precondition
        {
          message.setHeader("Content-Transfer-Encoding", "quoted-printable");
          message.setText(email.getBody().toString(), CHARSET);
        }
        else throw new IllegalArgumentException("Unsupported mime type: " + email.getBody().getMimeType());
      }
    }

    //now add all extra Email headers into MIME message
    BEmailHeader[] headers = email.getHeaders().getHeaders();
    // addHeader appends rather than replaces, so a header name already set above can end up with a
    // second value.
    for(int i = 0; i < headers.length; i++)
      message.addHeader( headers[i].getHeaderName(), headers[i].getValue() );

    return message;
  }

/////////////////////////////////////////////////////////////////
// Helper methods
/////////////////////////////////////////////////////////////////

  private static final void setDataHandler(Part part, Object dataHandler)
    throws InvocationTargetException, IllegalAccessException
  {
    // The javax.activation signature is tried first. The com.tridium one is used only when the
    // first is unavailable or the handler is not a javax DataHandler.
    Method m = getSetDataHandlerMethod("javax.activation.DataHandler", part, dataHandler.getClass());
    if (m == null) m = getSetDataHandlerMethod("com.tridium.activation.DataHandler", part, dataHandler.getClass());
    if (m != null) {
      m.invoke(part, new Object[] { dataHandler });
    }
    else throw new IllegalArgumentException("dataHandler is not a DataHandler");
  }

  /**
   * This returns null when the class cannot be loaded, when the handler is not an instance of that
   * class, or when the part has no public setDataHandler taking exactly that class.
   */
  private static final Method getSetDataHandlerMethod(String className, Part part, Class dataHandlerClass)
  {
    try
    {
      Class dataHandlerInterface = Class.forName(className);
      if (dataHandlerInterface.isAssignableFrom(dataHandlerClass))
      {
        return part.getClass().getMethod("setDataHandler", new Class[] { dataHandlerInterface });
      }
    }
    catch (ClassNotFoundException ex) { }
    catch (NoClassDefFoundError err) { }
    catch (NoSuchMethodException nme) { }
    return null;
  }

  /**
   * Builds a handler through its public (Object, String) constructor. The length check stops a
   * wrong argument count before reflection fails with a less direct error.
   */
  private static final Object getDataHandlerInstance(String className, Object[] constructorArgs)
    throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException
  {
    if (constructorArgs.length != 2) {
      throw new IllegalArgumentException("DataHandler constructors have exactly two arguments, both strings");
    }
    Class handlerClass = Class.forName(className);
    // resolve the constructor parameter classes lazily
    if (objectClass == null) objectClass = class_("[Ljava.lang.Object;", false);
    if (stringClass == null) stringClass = class_("[Ljava.lang.String;", false);
    // class_ with forName false loads the array class and returns its component type, so
    // objectClass and stringClass resolve to Object and String.
    Constructor c = handlerClass.getConstructor(new Class[] { objectClass, stringClass });
    Object dataHandlerInstance = c.newInstance(constructorArgs);
    return dataHandlerInstance;
  }

  //return a dataHandler
  private static final Object getDataHandler(BEmailPart part, Part abstractPart)
    throws Exception
  {
    // use the javax.activation DataHandler if the target part accepts one, otherwise com.tridium.activation
    boolean javaxActivation;
    // javaxActivation is true only if the target part can take a javax.activation.DataHandler. Any
    // failure to load or find it selects the com.tridium handlers instead.
    try
    {
      javaxActivation = (getSetDataHandlerMethod("javax.activation.DataHandler", abstractPart, Class.forName("javax.activation.DataHandler")) != null);
    }
    catch (Exception ex) { javaxActivation = false; }
    BEmailService.log.trace("Using " + (javaxActivation ? "javax.activation" : "com.tridium.activation"));

    if(part instanceof BTextPart)
    {
      //I have a text part with mime type
      String content = ((BTextPart) part).getText();
      // The charset is appended to the MIME type. For example, "text/plain" becomes
      // "text/plain;charset=utf-8", which matches the bytes that the text handlers write.
      Object[] obs = new Object[] { content, part.getMimeType() + ";charset=" + CHARSET };

      if (javaxActivation)
      {
        return getDataHandlerInstance("com.tridium.email.EmailUtil$TextDataHandlerMe", obs);
      }
      else
      {
        return getDataHandlerInstance("com.tridium.email.EmailUtil$TextDataHandlerSe", obs);
      }
    }
    else if (part instanceof BBlobPart)
    {
      // copyBytes gives the handler its own byte array for writeTo.
      byte[] data = ((BBlobPart) part).getBlob().copyBytes();
      Object[] obs = new Object[] { data, part.getMimeType() };

      if (javaxActivation)
      {
        return getDataHandlerInstance("com.tridium.email.EmailUtil$BlobDataHandlerMe", obs);
      }
      else
      {
        return getDataHandlerInstance("com.tridium.email.EmailUtil$BlobDataHandlerSe", obs);
      }
    }
    else
    {
      // Null tells the callers to fall back to setText or to reject the part.
      return null;
    }
  }

  /**
   * A class that cannot be found counts as "not an instance", so checking for an absent activation
   * library yields false instead of throwing.
   */
  private static final boolean isInstanceOf(Object obj, String className)
  {
    try
    {
      Class cls = Class.forName(className);
      return cls.isAssignableFrom(obj.getClass());
    }
    catch (ClassNotFoundException cnf) { return false; }
    catch (NoClassDefFoundError cnf) { return false; }
  }

  /**
   * Both blob handler variants are checked, because only one of them may have been chosen for this
   * part.
   */
  private static final boolean isBlob(Object obj)
  {
    boolean isBlob = false;

    if(isInstanceOf(obj, "com.tridium.email.EmailUtil$BlobDataHandlerMe") ||
       isInstanceOf(obj, "com.tridium.email.EmailUtil$BlobDataHandlerSe"))
    {
      isBlob = true;
    }

    return isBlob;
  }

  /**
   * The returned array has the same length and order as the input. An empty list gives an empty
   * array.
   */
  private static final InternetAddress[] addr(BEmailAddress[] email)
    throws Exception
  {
    InternetAddress[] list = new InternetAddress[email.length];

    for(int i=0; i< email.length; i++)
      list[i] = new InternetAddress(email[i].getAddress(),email[i].getPersonal());

    return list;
  }

  /**
   * Nested parts have no separate content type passed in, so the two-argument BTextPart
   * constructor is used for their text.
   */
  private static final void extractContent(List list, Object content, String fileName)
    throws Exception
  {
    extractContent(list, content, fileName, null);
  }

  /**
   * Strings become text parts, streams become blob parts, and multiparts are walked recursively,
   * so nested multiparts end up flattened into one list.
   */
  private static final void extractContent(List list, Object content, String fileName, String contentType)
    throws Exception
  {
    if( content instanceof String )
    {
      if (contentType == null)
        list.add(new BTextPart(str(fileName), (String) content));
      else
        list.add(new BTextPart(str(fileName), (String) content, contentType));
    }
    else if( content instanceof InputStream )
    {
      InputStream is = (InputStream) content;
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      // The stream is read in chunks of up to 1024 bytes until read returns -1. For example, 2500
      // bytes arrive as reads of 1024, 1024 and 452.
      int n = is.read(buf);
      while(n != -1)
      {
        os.write(buf, 0, n);
        n = is.read(buf);
      }

      list.add(new BBlobPart(str(fileName), BBlob.make( os.toByteArray() ) ));
    }
    else if( content instanceof MimeMultipart )
    {
      // there is an attachment, so process multiple parts
      MimeMultipart part = (MimeMultipart) content;
      // Each body part keeps its own file name. A null name becomes an empty string through str.
      for(int i=0; i<part.getCount(); ++i)
      {
        MimeBodyPart partContent = (MimeBodyPart) part.getBodyPart(i);
        extractContent(list, partContent.getContent(), partContent.getFileName());
      }
    }
    else
    {
      // Any other content object, such as an embedded message, stops the whole conversion.
      throw new IllegalStateException("Could not decode message content of type " + content.getClass().getName());
    }
  }



  /**
   * The order of the source addresses is kept for the entries that pass checkAddress.
   */
  private static BEmailAddressList makeRecipients(Address[] in)
  {
    if( in == null )
      return BEmailAddressList.DEFAULT;
    else
    {
      InternetAddress[] inet = (InternetAddress[]) in;
      List action = new ArrayList();
      for(int i=0; i<inet.length; ++i)
      {
        // A local name or a group ("undisclosed-recipients:;") is no address that a list can
        // hold, so it is left out; the To header keeps it with the other headers.
        try { BEmailAddressList.checkAddress(str(inet[i].getAddress())); }
        catch (IllegalArgumentException e) { continue; }
        action.add(BEmailAddress.make(str(inet[i].getAddress()),str(inet[i].getPersonal())));
      }

      return BEmailAddressList.make((BEmailAddress[])action.toArray(new BEmailAddress[action.size()]));
    }
  }

  /**
   * Null is mapped to an empty string, so the BEmail factories and constructors never receive null
   * text.
   */
  private static final String str(String input) { return input == null ? "" : input; }

//////////////////////////////////////////////////////////////////////////////////
// Class Lookup
//////////////////////////////////////////////////////////////////////////////////

  static Class objectClass, stringClass;

  /**
   * With forName true, the named class is returned. With false, the named class must be an array
   * class and its element type is returned. A missing class surfaces as NoClassDefFoundError.
   */
  static Class class_(String className, boolean forName)
  {
    try
    {
      Class cls = Class.forName(className);
      if (!forName) cls = cls.getComponentType();
      return cls;
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

//////////////////////////////////////////////////////////////////////////////////
// Class
//////////////////////////////////////////////////////////////////////////////////

  private static class CustomMimeMessage extends MimeMessage
  {
    /**
     * The BEmail is kept so that updateMessageID can read its Message-ID header later.
     */
    public CustomMimeMessage(BEmail email, Session session)
    {
      super(session);
      mail = email;
    }

    /**
     * When the BEmail has a Message-ID header, the ID is built as "<" + value + "." + local
     * address + "." + current millis + ">". For example, value "42" at millis 1000 gives
     * "<42.<from>.1000>". Otherwise JavaMail's default ID is used.
     */
    protected void updateMessageID()
      throws MessagingException
    {
      BEmailHeader[] headers = mail.getHeaders().getHeader("Message-ID");
      if (headers.length > 0)
      {
        // we have a specific Message-ID set in this BEmail's headers
        StringBuffer mbuf = new StringBuffer();
        mbuf.append("<");
        mbuf.append(headers[0].getValue());
        mbuf.append(".");

        // From part.
        InternetAddress ia = InternetAddress.getLocalAddress(session);
        // If no local address can be found for the session, the fixed "user@localhost" is used in
        // its place.
        String from;
        if (ia != null) from = ia.getAddress();
        else from = "user@localhost";
        mbuf.append(from);

        // Timestamp part.
        mbuf.append(new StringBuffer(".").append(System.currentTimeMillis()).toString());
        // setHeader replaces any Message-ID values already on the message, so only this built ID
        // remains.
        mbuf.append(">");
        this.setHeader("Message-ID", mbuf.toString());
      }
      else super.updateMessageID();
    }

    BEmail mail;
  }

  /**
   * Text handler for the com.tridium activation library. writeTo writes the string as UTF-8 bytes
   * and does not use a converter chosen by the MIME type.
   */
  private static class TextDataHandlerSe extends com.tridium.activation.DataHandler
  {
    public void writeTo(OutputStream out) throws IOException
    {
      String data = (String) getContent();
      out.write(data.getBytes(CHARSET));
    }

    public TextDataHandlerSe(Object content, String contentType)
    {
      super(content, contentType);
    }
  }

  /**
   * Blob handler for the com.tridium activation library. writeTo writes the stored byte array
   * unchanged, and the caller sends it as base64.
   */
  private static class BlobDataHandlerSe extends com.tridium.activation.DataHandler
  {
    public void writeTo(OutputStream out) throws IOException
    {
      out.write((byte[]) getContent() );
    }

    public BlobDataHandlerSe(Object content, String contentType)
    {
      super(content, contentType);
    }
  }

  /**
   * Text handler for javax.activation, with the same UTF-8 writeTo as TextDataHandlerSe.
   */
  private static class TextDataHandlerMe extends javax.activation.DataHandler
  {
    public void writeTo(OutputStream out) throws IOException
    {
      String data = (String) getContent();
      out.write(data.getBytes(CHARSET));
    }

    public TextDataHandlerMe(Object content, String contentType)
    {
      super(content, contentType);
    }
  }

  /**
   * Blob handler for javax.activation, which writes the raw bytes just as BlobDataHandlerSe does.
   */
  private static class BlobDataHandlerMe extends javax.activation.DataHandler
  {
    public void writeTo(OutputStream out) throws IOException
    {
      out.write((byte[]) getContent() );
    }

    public BlobDataHandlerMe(Object content, String contentType)
    {
      super(content, contentType);
    }
  }

//////////////////////////////////////////////////////////////////////////////////
// Constants
//////////////////////////////////////////////////////////////////////////////////

  private static final String CHARSET = "utf-8";
}
