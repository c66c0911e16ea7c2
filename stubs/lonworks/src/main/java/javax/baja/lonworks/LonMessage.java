// Stands in for a part this project does not ship (javax.baja.lonworks).
package javax.baja.lonworks;

import javax.baja.lonworks.io.LonInputStream;
import javax.baja.lonworks.io.LonOutputStream;

/**
 * LonMessage is an explicit LonWorks message: a message code and its data. Subclasses give the
 * data a structure; this class carries it as bytes.
 */
public class LonMessage
{
  public LonMessage() {}

  public LonMessage(int messageCode, byte[] data)
  {
    this.messageCode = messageCode;
    this.data = data;
  }

  public int getMessageCode() { return messageCode; }
  public void setMessageCode(int code) { this.messageCode = code; }

  public byte[] getData() { return data; }

  /** Writes the data that follows the message code. */
  public void toOutputStream(LonOutputStream out) { out.writeByteArray(data); }

  /** Reads the data that follows the message code. */
  public void fromInputStream(LonInputStream in) { data = in.readByteArray(in.available()); }

  private int messageCode;
  private byte[] data = new byte[0];
}
