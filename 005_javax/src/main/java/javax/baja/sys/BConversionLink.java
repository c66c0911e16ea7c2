package javax.baja.sys;

import javax.baja.naming.BOrd;
import javax.baja.util.BConverter;
import javax.baja.util.BNullConverter;

/**
 * BConversionLink is a link between slots of unlike types: each
 * value passed along the link is first run through its converter.
 */
public class BConversionLink
  extends BLink
{

  /** The converter applied to each propagated value. */
  public static final Property converter = newProperty(0, new BNullConverter(), null);
  public BConverter getConverter() { return (BConverter)get(converter); }
  public void setConverter(BConverter v) { set(converter, v, null); }

  public BConversionLink(BOrd sourceOrd, String sourceSlotName, String targetSlotName,
                         boolean enabled, BConverter converter)
  {
    super(sourceOrd, sourceSlotName, targetSlotName, enabled);
    // The link keeps its own copy of the converter, so the caller's instance is not the one set on
    // the link. A null converter keeps the BNullConverter default.
    if (converter != null) setConverter((BConverter)converter.newCopy());
  }

  public BConversionLink()
  {
  }

  /**
   * Run the value through the converter; a null converter passes
   * it on unchanged.
   */
  protected BValue convert(BValue from, BValue current)
  {
    BConverter c = getConverter();
    // A null value skips the converter, and the null converter hands the value on as it is.
    if (from == null || c.isNull()) return from;
    return (BValue)c.convert(from, current, null);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BConversionLink.class);

}
