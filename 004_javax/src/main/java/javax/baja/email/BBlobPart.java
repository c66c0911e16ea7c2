package javax.baja.email;

import javax.baja.sys.BBlob;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBlobPart is a body or attachment of bytes, sent base64 encoded.
 */
public class BBlobPart
  extends BEmailPart
{
  public static final Property blob = newProperty(0, BBlob.DEFAULT, null);

  public BBlob getBlob() { return (BBlob)get(blob); }
  public void setBlob(BBlob v) { set(blob, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBlobPart.class);

  /**
   * Both constructors mark the part as raw bytes, since its content is an arbitrary blob.
   */
  public BBlobPart() { setMimeType("application/octet-stream"); }

  public BBlobPart(String fileName, BBlob data)
  {
    super(fileName);
    setMimeType("application/octet-stream");
    setBlob(data);
  }
}
