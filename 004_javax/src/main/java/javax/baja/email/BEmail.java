package javax.baja.email;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BEmail is one message: sender, recipients, date, subject, body, attachments and extra
 * headers. A NULL date is sent as the time of sending.
 */
public class BEmail
  extends BComponent
{
  /**
   * Each email gets its own empty sender struct.
   */
  public static final Property from = newProperty(0, new BEmailAddress(), null);
  /**
   * Address lists are immutable, so all three default to the shared empty DEFAULT. Recipients
   * change only by setting a new list.
   */
  public static final Property to = newProperty(0, BEmailAddressList.DEFAULT, null);
  public static final Property cc = newProperty(0, BEmailAddressList.DEFAULT, null);
  public static final Property bcc = newProperty(0, BEmailAddressList.DEFAULT, null);
  public static final Property date = newProperty(0, BAbsTime.NULL, null);
  public static final Property subject = newProperty(0, "", null);
  /**
   * The body defaults to a text part, but any BEmailPart may be set, such as a BBlobPart.
   */
  public static final Property body = newProperty(0, new BTextPart(), null);
  /**
   * Attachments and headers are child components made fresh for each email.
   */
  public static final Property attachments = newProperty(0, new BEmailAttachments(), null);
  public static final Property headers = newProperty(0, new BEmailHeaders(), null);

  public BEmailAddress getFrom() { return (BEmailAddress)get(from); }
  public void setFrom(BEmailAddress v) { set(from, v, null); }

  public BEmailAddressList getTo() { return (BEmailAddressList)get(to); }
  public void setTo(BEmailAddressList v) { set(to, v, null); }

  public BEmailAddressList getCc() { return (BEmailAddressList)get(cc); }
  public void setCc(BEmailAddressList v) { set(cc, v, null); }

  public BEmailAddressList getBcc() { return (BEmailAddressList)get(bcc); }
  public void setBcc(BEmailAddressList v) { set(bcc, v, null); }

  public BAbsTime getDate() { return (BAbsTime)get(date); }
  public void setDate(BAbsTime v) { set(date, v, null); }

  public String getSubject() { return getString(subject); }
  public void setSubject(String v) { setString(subject, v, null); }

  public BEmailPart getBody() { return (BEmailPart)get(body); }
  public void setBody(BEmailPart v) { set(body, v, null); }

  public BEmailAttachments getAttachments() { return (BEmailAttachments)get(attachments); }
  public void setAttachments(BEmailAttachments v) { set(attachments, v, null); }

  public BEmailHeaders getHeaders() { return (BEmailHeaders)get(headers); }
  public void setHeaders(BEmailHeaders v) { set(headers, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEmail.class);

  public BEmail() {}
}
