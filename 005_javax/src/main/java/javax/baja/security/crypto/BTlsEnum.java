/*
 * Frozen enum of TLS versions 1, 1.1 and 1.2 with contiguous ordinals 0 to 2, whose tags are the
 * strings passed to the String-based ICryptoManagerEx socket-factory methods, as
 * BajaSSLSocketFactory does with DEFAULT.
 */
package javax.baja.security.crypto;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTlsEnum
 *
 */
public final class BTlsEnum extends BFrozenEnum
{

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final int TLSV_1 = 0;
  public static final int TLSV_1_1 = 1;
  public static final int TLSV_1_2 = 2;

  public static final BTlsEnum tlsv1 = new BTlsEnum(TLSV_1);
  public static final BTlsEnum tlsv1_1 = new BTlsEnum(TLSV_1_1);
  public static final BTlsEnum tlsv1_2 = new BTlsEnum(TLSV_1_2);

  public static final Type TYPE = Sys.loadType(BTlsEnum.class);

  public Type getType() { return TYPE; }

  public static final BTlsEnum DEFAULT = tlsv1;

  /**
   * This must follow DEFAULT because static fields initialise in order; it evaluates to 0, the
   * ordinal of tlsv1.
   */
  public static final int DEFAULT_ORDINAL = DEFAULT.getOrdinal();

  public static final BTlsEnum make(int ordinal)
  {
    return (BTlsEnum)tlsv1.getRange().get(ordinal, false);
  }

  public static final BTlsEnum make(String tag)
  {
    return (BTlsEnum)tlsv1.getRange().get(tag);
  }

  private BTlsEnum(int ordinal)
  {
    super(ordinal);
  }

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
