package javax.baja.email;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTextPart is a body or attachment of text.
 */
public class BTextPart
  extends BEmailPart
{
  public static final Property text = newProperty(0, "", null);

  public String getText() { return getString(text); }
  public void setText(String v) { setString(text, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTextPart.class);

  public BTextPart() {}

  public BTextPart(String fileName, String text)
  {
    super(fileName);
    setText(text);
  }

  /**
   * mimeType must not be null. The text is set by this(...) before the type.
   */
  public BTextPart(String fileName, String text, String mimeType)
  {
    this(fileName, text);
    // a content type header may carry parameters ("text/plain; charset=utf-8"): keep the type
    int semi = mimeType.indexOf(';');
    // For example, "Text/HTML; charset=utf-8" becomes "text/html", and "text/plain" stays as it
    // is.
    setMimeType((semi < 0 ? mimeType : mimeType.substring(0, semi)).trim().toLowerCase());
  }

  /**
   * The text itself.
   */
  public String toString() { return getText(); }
}
