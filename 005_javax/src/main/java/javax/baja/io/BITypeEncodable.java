package javax.baja.io;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BITypeEncodable is implemented by values whose encoding names the
 * encoding type it was made with.
 */
public interface BITypeEncodable
  extends BIEncodable
{
  /**
   * Get the name of the encoding used by this value.
   */
  public String getEncodingType();

  /**
   * getEncodingType() lets a reader tell which encoding made a value.
   */
  public static final Type TYPE = Sys.loadType(BITypeEncodable.class);
}
