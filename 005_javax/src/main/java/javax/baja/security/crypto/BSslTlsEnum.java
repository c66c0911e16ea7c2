/*
 * Frozen enum of three SSL/TLS protocol choices, with ordinals 1, 2 and 4, which the
 * ICryptoManager socket-factory methods take as their protocol argument; both make methods look
 * values up in the enum's range, and DEFAULT picks the combined choice.
 */
package javax.baja.security.crypto;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSslTlsEnum
 *
 */
public final class BSslTlsEnum extends BFrozenEnum {

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final int SSLV_3 = 1;
  public static final int TLSV_1 = 2;
  /**
   * No constant uses ordinal 0 or 3.
   */
  public static final int SSLV_3ANDTLSV_1 = 4;

  public static final BSslTlsEnum sslv3 = new BSslTlsEnum(SSLV_3);
  public static final BSslTlsEnum tlsv1 = new BSslTlsEnum(TLSV_1);
  public static final BSslTlsEnum sslv3andtlsv1 = new BSslTlsEnum(SSLV_3ANDTLSV_1);

  public static final Type TYPE = Sys.loadType(BSslTlsEnum.class);
  public Type getType() { return TYPE; }

  /**
   * DEFAULT must come after sslv3andtlsv1, because static fields initialise in declaration order.
   */
  public static final BSslTlsEnum DEFAULT = sslv3andtlsv1;

  public static final BSslTlsEnum make(int ordinal)
  {
    return (BSslTlsEnum)sslv3.getRange().get(ordinal, false);
  }

  public static final BSslTlsEnum make(String tag)
  {
    return (BSslTlsEnum)sslv3.getRange().get(tag);
  }

  private BSslTlsEnum(int ordinal)
  {
    super(ordinal);
  }

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
