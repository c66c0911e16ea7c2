/*
 * Turns an oBIX XML document, read from a stream or given as an already parsed element, into Baja
 * values, and serves as the Context passed down while decoding. decode() parses the input at most
 * once and caches the root, then follows one of two paths chosen by useNew: make/decode build
 * values from element tags alone, while make2/decode2 also honour an "is" contract under
 * /obix/def/ by creating the named Niagara type and filling it. Given a sink, values are decoded
 * into an existing value, or into a copy of it when it is complex; without one, new values are
 * built. Facets added through addFacets take the place of the base context's facets, and the range
 * field carries an enum range picked up from a "facets" child while make2 fills an object.
 */
package javax.baja.obix.io;

import com.tridium.obix.util.ObixUtils;
import com.tridium.obix.util.WrapperException;

import java.io.InputStream;

import javax.baja.naming.BOrd;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.BTypeSpec;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class ObixDecoder implements Context {

  /**
   * A null argument drops the override so getFacets falls back to the base context; otherwise f is
   * merged with whatever getFacets currently returns.
   */
  public void addFacets(BFacets f) {
    if (f == null)
      facets = null;
    else
      facets = BFacets.make(getFacets(), f);
  }

  public Context getBase()                { return ctxt; }
  /**
   * Relies on getFacets being non-null, so either addFacets or a base context with facets must
   * supply it.
   */
  public BObject getFacet(String obj)     { return getFacets().getFacet(obj); }

  /**
   * Facets from addFacets take precedence over the base context's; null when neither is present.
   */
  public BFacets getFacets() {
    if (facets != null) return facets;
    if (ctxt != null) return ctxt.getFacets();
    return null;
  }

  /**
   * Both this and getUser delegate to the base context, so they need a non-null context.
   */
  public String getLanguage()             { return ctxt.getLanguage(); }
  public BUser  getUser()                 { return ctxt.getUser(); }

  /**
   * useNew is true after init, so the contract-aware make2 path is the default unless
   * setUseNew(false) was called.
   */
  public BValue decode() throws Exception {

    BValue bval;

    if (useNew)
      bval = decodeNew();
    else
      bval = decodeOld();

    return bval;
  }

  /**
   * A null sink behaves like decode(), building new values instead of filling one.
   */
  public BValue decode(BValue sink) throws Exception {
    if (useNew)
      return decodeNew(sink);
    else
      return decodeOld(sink);
  }

  private final BValue decodeOld() throws Exception {
    return make(parse(), this);
  }

  private final BValue decodeOld(BValue sink) throws Exception {
    if (sink == null) return decode();

    // Decode into a copy so the caller's complex value is left unchanged.
    if (sink.isComplex())
      return decode(parse(), sink.asComplex().newCopy(true), ctxt);
    else
      return decode(parse(), sink, ctxt);
  }

  private final BValue decodeNew() throws Exception {
    return make2(parse(), this);
  }

  private final BValue decodeNew(BValue sink) throws Exception {
    if (sink == null) return decodeNew();

    // Decode into a copy so the caller's complex value is left unchanged.
    if (sink.isComplex())
      return decode2(parse(), sink.asComplex().newCopy(true), ctxt);
    else
      return decode2(parse(), sink, ctxt);
  }

  /**
   * Shares the cached root with decode, so calling this first parses the stream and a later decode
   * reuses the same tree.
   */
  public XElem getDocument() {
    return parse();
  }

  public boolean isDebug() { return debug; }

  public void setDebug(boolean x) {
    debug = x;
  }

  public boolean isUseNew() { return useNew; }

  public void setUseNew(boolean x) {
    useNew = x;
  }

  /**
   * The stream is read only on the first call; the constructor taking an XElem presets root, so
   * its stream is never touched. Checked parse failures are rethrown wrapped in WrapperException.
   */
  private final XElem parse() {
    try {
      if (root == null) {
        root = XParser.make(in).parse(false);
        if (debug) {
          d("PARSING:");
          root.dump();
        }
      }

      return root;
    }
    catch (Exception e) {
      throw new WrapperException(e);
    }
  }

  /**
   * Recursively writes the element into the sink. For "obj" each child is matched to a property by
   * its name attribute, decoded into that property's current value and stored back. Children with
   * no matching property become dynamic properties when the sink is a component; otherwise
   * translation fails.
   */
  private final BValue decode(XElem val, BValue sink, Context cx) throws Exception {

    String name = val.name();
    if (name.equals("obj"))
      if (sink instanceof BComplex) {
        BComplex cpx = sink.asComplex();
        XElem[] kids = val.elems();
        int nkids = 0;
        if (kids != null) nkids = kids.length;
        for (int i=0; i<nkids; i++) {
          String kname = kids[i].get("name");
          Property prop = cpx.getProperty(kname);
          if (prop != null) {
            BValue pval = cpx.get(prop);
            BValue cval = decode(kids[i], pval, cx);
            // Complex children are changed in place and come back as the same instance, so set is
            // needed only when a new value, such as a decoded simple, was returned.
            if (cval != null && cval != pval)
              cpx.set(prop, cval);
          } else
          if (cpx instanceof BComponent) {
            // The sink has no such property; see if we can create one dynamically
            BValue cval = make(kids[i], cx);
            if (cval != null)
              cpx.asComponent().add(kname, cval);
          } else
            throw new IllegalStateException("Cannot translate: "+val);
        }
      }
      else return sink;
    else if (name.equals("enum")) {
      BIEnum e = (BIEnum) sink;
      // Needs non-null context facets; a "range" facet wins over the range of the sink's own enum.
      BEnumRange range = (BEnumRange) cx.getFacets().get("range");
      if (range == null) range = e.getEnum().getRange();
      // The val attribute is looked up as a tag in the range.
      return range.get(val.get("val", null));
    } else if (name.equals("abstime"))
      return ObixUtils.dateTime(val.get("val", null));
    else if (name.equals("reltime"))
      return BRelTime.make(ObixUtils.duration(val.get("val", null)));
    else if (sink.isSimple())
      return (BValue) ((BSimple)sink).decodeFromString(val.get("val", null));
    else
      throw new IllegalStateException("Cannot translate: "+val);
    // Reached only after filling a complex sink for an "obj" element; the mutated sink itself is
    // the result.
    return sink;
  }

  /**
   * Builds a fresh value from the tag only. bool, enum, int, real and str return null when
   * null="true", and callers skip null children. list and obj both become a plain BComponent whose
   * children are named by their name attribute, or by tag plus '?' when absent, so an unnamed int
   * child is added as "int?".
   */
  private final BValue make(XElem val, Context cx) throws Exception {
    if (val == null) return null;
    String name = val.name();
    if (name.equals("abstime"))
      return ObixUtils.dateTime(val.get("val", null));
    else if (name.equals("bool")) {
      if (val.getb("null", false)) return null;
      return BBoolean.make(ObixUtils.bool(val.get("val", null)));
    } else if (name.equals("enum")) {
      if (val.getb("null", false)) return null;
      // Unlike decode, an enum here can only be resolved from a "range" facet of the context;
      // without one it cannot be translated.
      BEnumRange range = (BEnumRange) cx.getFacets().get("range");
      if (range != null) return range.get(val.get("val", null));
      throw new IllegalStateException("Cannot translate: "+val);
    } else if (name.equals("int")) {
      if (val.getb("null", false)) return null;
      return BInteger.make(Integer.parseInt(val.get("val", null)));
    }
    else if (name.equals("list")) {
      BComponent comp = new BComponent();
      XElem[] kids = val.elems();
      int nkids = 0;
      if (kids != null) nkids = kids.length;
      for (int i=0; i<nkids; i++) {
        BValue tv = make(kids[i], cx);
        if (tv != null)
          comp.add(kids[i].get("name", kids[i].name()+'?'), tv);
      }
      return comp;
    } else if (name.equals("obj"))
    {
      BComponent comp = new BComponent();
      XElem[] kids = val.elems();
      int nkids = 0;
      if (kids != null) nkids = kids.length;

      for (int i=0; i<nkids; i++)
      {
        BValue tv = make(kids[i], cx);
        if (tv != null)
          comp.add(kids[i].get("name", kids[i].name()+'?'), tv);
      }

      return comp;
    }
    else if (name.equals("real"))
      {
        if (val.getb("null", false)) return null;
        return BDouble.make(Double.parseDouble(val.get("val", null)));
      }
    else if (name.equals("reltime"))
      return BRelTime.make(ObixUtils.duration(val.get("val", null)));
    else if (name.equals("str"))
      {
        if (val.getb("null", false)) return null;
        return BString.make(val.get("val", null));
      }
    else if (name.equals("uri"))
      return BString.make(val.get("val", null));
    throw new IllegalArgumentException("Invalid obj: "+val);
  }

  /**
   * Like decode, but the "is" contract is tried first. For is="/obix/def/x:Y" the first
   * AX_CONTRACT_LEN characters are stripped, and an instance of the type spec "x:Y" replaces the
   * sink, so children are decoded into that fresh default instance rather than into the caller's
   * value.
   */
  private final BValue decode2(XElem src, BValue sink, Context cx) throws Exception {

    BValue  retval = sink;

    String  val_tag = src.name();
    // The default "no contract" never starts with AX_CONTRACT, so an element without "is" skips
    // the contract step.
    String  src_ctrct = src.get("is", "no contract");

    if (debug)
      System.out.println("ObixDecoder.decode2(src="+val_tag+", sink="+sink+", cx="+cx+", src is:"+src_ctrct);

    // Try to create a prototype using the oBIX contract given in the source;
    // if that succeeds it replaces the sink passed in.
    try
    {
      if (src_ctrct.startsWith(AX_CONTRACT)) {
        BTypeSpec   cx_spec = BTypeSpec.make(src_ctrct.substring(AX_CONTRACT_LEN));

        if ((cx_spec != null) && (cx_spec != BTypeSpec.NULL)) {
          retval = (BValue) cx_spec.getInstance();
        }
      }
    }
    catch (Exception exc) {
      // On failure the sink passed in is used instead.
      if (debug) {
        exc.printStackTrace();
        System.out.println("Exception decoding source\n"+src+"\n using prototype\n"+
                sink+"\nusing default sink...");
      }
    }

    // With debug on, this dereferences sink, so a null sink would fail here.
    if (debug)
      System.out.println("sink:"+sink.toDebugString()+" type="+sink.getTypeDisplayName(null)+
              "\nv (snk):"+retval.toDebugString()+" type="+retval.getTypeDisplayName(null));

    if (val_tag.equals("obj")) {
      if (retval instanceof BComplex) {
        BComplex    cpx = retval.asComplex();
        XElem[]     kids = src.elems();
        int         cnt = ((kids == null) ? 0 : kids.length);

        for(int i=0;  i<cnt;  i++) {
          String    kname = kids[i].get("name");
          Property  prop = cpx.getProperty(kname);

          if (prop != null) {
            BValue  pval = cpx.get(prop);
            BValue  cval = decode2(kids[i], pval, cx);

            // Same identity check as decode: only a different returned instance is stored.
            if (cval != null) {
              if (cval != pval)
                cpx.set(prop, cval);
            }
          }
          else if (cpx instanceof BComponent) {
            // The sink has no such property; see if we can create one dynamically
            BValue  cval = make2(kids[i], cx);

            if (cval != null)
              cpx.asComponent().add(kname, cval);
          }
          else {
            throw new IllegalStateException("Cannot translate: "+src);
          }
        }
      }
      else
        return retval;
    }
    else if (val_tag.equals("enum")) {
      // sink could be an enum, or another obj that implements BIEnum,
      // like a BStatusEnum, etc.

      BIEnum      e = (BIEnum) retval;
      BEnumRange  range = (BEnumRange) cx.getFacets().get("range");

      if (range == null) range = e.getEnum().getRange();

      // A dynamic enum keeps the range used to resolve it by being rebuilt from the matched tag's
      // ordinal; other enums take the range entry directly.
      if (retval instanceof BDynamicEnum)
        retval = BDynamicEnum.make(range.get(src.get("val", null)).getOrdinal(), range);
      else
        retval = range.get(src.get("val", null));

    } else if (val_tag.equals("abstime"))
      retval = ObixUtils.dateTime(src.get("val", null));
    else if (val_tag.equals("reltime"))
      retval = BRelTime.make(ObixUtils.duration(src.get("val", null)));
    else if (retval.isSimple())
      retval = (BValue) ((BSimple) retval).decodeFromString(src.get("val", null));
    else
      throw new IllegalStateException("Cannot translate: "+src);

    return retval;
  }

  /**
   * No type hint, so untyped str and obj children get their default decoding.
   */
  private final BValue make2(XElem val, Context cx) throws Exception {
    return make2(val, cx, null);
  }

  /**
   * Elements without an "is" attribute are built by tag, much as in make, with t as an optional
   * type hint taken from the property being filled. With a contract, only its first token is used:
   * tokens outside /obix/def/ go to make, otherwise the named type is created. Complex instances
   * are filled from the val attribute and the children, simple ones are decoded from val.
   * Exceptions are printed and rethrown.
   */
  private final BValue make2(XElem val, Context cx, Type t) throws Exception {
    dbg("make2: val="+val+" cx="+cx+" t="+t);

    try {
      if (val == null)
        return null;

      String  src_ctrct = val.get("is", null);
      String  val_tag = val.name();

      // An empty "is" counts the same as a missing one.
      if ((src_ctrct == null) || (src_ctrct.length() <= 0)) {
        dbg("make2: non-contract case!!!");

        if (val_tag.equals("abstime"))
          return ObixUtils.dateTime(val.get("val", null));
        else if (val_tag.equals("bool")) {
          if (val.getb("null", false)) return null;
          return BBoolean.make(ObixUtils.bool(val.get("val", null)));
        } else if (val_tag.equals("enum")) {
          if (val.getb("null", false)) return null;

          // Unlike make, this tolerates a context without facets and falls back to the element's
          // own range attribute.
          BFacets     fcx = cx.getFacets();
          BEnumRange  r = null;
          
          if (fcx != null)
            r = (BEnumRange) fcx.get("range");

          if (r != null) return r.get(val.get("val", null));
          else {
            String ctrct = val.get("range", null);

            if (ctrct != null && ctrct.startsWith(AX_CONTRACT)) {
              // The type spec lies between the prefix and the last '/': for "/obix/def/m:T/r" the
              // last slash is at index 13, giving substring(10,13) = "m:T", an enum type whose
              // range is then used.
              BTypeSpec x = BTypeSpec.make(ctrct.substring(AX_CONTRACT_LEN, ctrct.lastIndexOf('/')));
              r = ((BEnum) x.getInstance()).getRange();
            }

            if (r != null) return r.get(val.get("val", null));

            throw new IllegalStateException("Cannot translate: "+val);
          }
        } else if (val_tag.equals("int")) {
          if (val.getb("null", false)) return null;
          return BInteger.make(Integer.parseInt(val.get("val", null)));
        }
        else if (val_tag.equals("list")) {
          dbg("\nmake2: list!\n  "+val);
          BComponent comp = new BComponent();
          XElem[] kids = val.elems();
          int nkids = 0;
          if (kids != null) nkids = kids.length;
          for (int i=0; i<nkids; i++) {
            BValue tv = make2(kids[i], cx);
            if (tv != null)
              comp.add(kids[i].get("name", kids[i].name()+'?'), tv);
          }
          return comp;
        }
        else if (val_tag.equals("real"))
        {
          if (val.getb("null", false)) return null;
          return BDouble.make(Double.parseDouble(val.get("val", null)));
        }
        else if (val_tag.equals("reltime"))
          return BRelTime.make(ObixUtils.duration(val.get("val", null)));
        else if (val_tag.equals("str"))
        {
          dbg("\nmake2: string!\n  "+val);
          if (val.getb("null", false)) return null;
          String sval = val.get("val", null);
          // When the parent property has a type, the string is decoded as that simple type rather
          // than becoming a BString; t must then be a BSimple type.
          if (t != null) return (BValue) ((BSimple)t.getInstance()).decodeFromString(sval);
          else return BString.make(val.get("val", null));
        }
        else if (val_tag.equals("uri"))
        {
          dbg("\nmake2: uri!\n  "+val);
          return BOrd.make(val.get("val", null));
        }
        else if (val_tag.equals("ref"))
        {
          dbg("make2: ref!\n  "+val);
          // A ref is turned into an ord from its href attribute, empty when missing.
          return BOrd.make(val.get("href", ""));
        }
        else if (val_tag.equals("obj"))
        {
          dbg("\nmake2: obj!\n  "+val);
          BComponent comp = null;
          
          // With a type hint, simple types decode from the val attribute and component types
          // become the container. Any other complex type leaves comp null and is rejected below.
          if (t != null) {
            BValue proto = (BValue) t.getInstance();
            
            if (t.is(BSimple.TYPE))
              return (BValue) proto.asSimple().decodeFromString(val.get("val", ""));

            if (t.is(BComponent.TYPE))
              comp = (BComponent) proto;
          }
          else
            comp = new BComponent();

          if (comp == null)
            throw new IllegalStateException("Cannot decode non-contract typed "+
                  "BObject:"+val);
          XElem[] kids = val.elems();
          int nkids = 0;
          if (kids != null) nkids = kids.length;
          for (int i=0; i<nkids; i++)
          {
            BValue tv = make2(kids[i], cx);
            if (tv != null)
              comp.add(kids[i].get("name", kids[i].name()+'?'), tv);
          }
          return comp;
        }
        else
          throw new IllegalArgumentException("Invalid obj: "+val);
      }
      else {
        // Only the first contract in the list is used.
        String    ctrct_tk1;
        // Takes the first space-separated token: "/obix/def/x:Y obix:Point" yields
        // "/obix/def/x:Y".
        int       iSep = src_ctrct.indexOf(' ');

        if (iSep < 0)
          ctrct_tk1 = src_ctrct;
        else
          ctrct_tk1 = src_ctrct.substring(0, iSep);

        if (!ctrct_tk1.startsWith(AX_CONTRACT)) {
          dbg("Primary contract is not a Niagara definition: "+"'"+ctrct_tk1+"'; using standard make()");
          return make(val, cx);
        }

        BTypeSpec   oSpec = BTypeSpec.make(ctrct_tk1.substring(AX_CONTRACT_LEN));
        BObject     xx = oSpec.getInstance();
        BComplex    obj;

        if (xx.isComplex()) {
          obj = (BComplex) xx;
          // Saves the current range so a facets child of this object affects only its later
          // siblings and nested objects; it is restored before returning.
          BEnumRange outer = range;

          // The val attribute is applied before the children, so a child that sets the same
          // property afterwards overwrites it.
          setFromVal(obj, val);

          XElem[]     kids = val.elems();
          int         nKids = kids != null ? kids.length : 0;

          for(int i=0; i<nKids; i++) {
            String    aname = kids[i].get("name", "");
            Slot      slot = obj.getSlot(aname);

            // A slot that exists but is not a property is skipped without error.
            if (slot != null) {
              if (slot.isProperty()) {
                Property  prop = slot.asProperty();
                BValue    bval = null;
                
                // Passing the property's type lets untyped children such as str or obj decode to
                // the declared type.
                bval = make2(kids[i], cx, prop.getType());

                if (bval != null)
                  obj.set(prop, bval);
                else {
                  dbg("!! make2 returned null for kid:");
                  if (debug) kids[i].dump();
                }
              }
            }
            else {
              // This property doesn't exist in the definition;
              // let's assume it's a dynamic property.
              BValue  kid = make2(kids[i], cx);

              dbg("!!! adding dynamic slot: '"+kid+"' type="+
                    ((kid!=null) ? kid.getTypeDisplayName(null) : "null"));
              // Only components can take dynamic slots; unknown children of other complex types
              // are dropped.
              if (kid != null && obj instanceof BComponent)
                obj.asComponent().add(aname, kid);
            }
          }
          range = outer;
          return obj;
        }
        else {
          // Any instance that is not complex is treated as a BSimple.
          BSimple s = (BSimple)xx;
          String val_str = val.get("val", null);
          String val_name = val.get("name", "");

          BValue   bval = (BValue) s.decodeFromString(val_str);

          dbg("simple with type '"+val_name+"':\n  "+val+"\n  "+bval+
              " ["+bval.getType()+']');

          // A simple child named "facets" that decodes to BFacets replaces the shared range with
          // its "range" facet, possibly null. setFromVal reads it for status enums handled
          // afterwards.
          if (bval.getType().is(BFacets.TYPE) && val_name.equals("facets"))
          {
            range = (BEnumRange) ((BFacets)bval).getFacet("range");
          }

          return bval;
        }
      }
    }
    catch (Exception exc) {
      exc.printStackTrace();
      dbg("Exception in make2!: val=");
      val.dump();
      throw exc;
    }
  }

  /**
   * Copies the val attribute into the value of boolean, numeric, enum and string status types, and
   * marks status null when null="true". Other complex types are left unchanged apart from a debug
   * message.
   */
  private final void setFromVal(BComplex obj, XElem val) {
    String valStr = val.get("val", "");

    dbg("setFromVal: cpx="+obj+", val="+val+", sval="+valStr);

    if (obj instanceof BStatusValue) {

      if (obj instanceof BStatusBoolean)
        ((BStatusBoolean)obj).setValue(BBoolean.decode(valStr));

      else if (obj instanceof BStatusNumeric)
        ((BStatusNumeric)obj).setValue(BDouble.decode(valStr));

      else if (obj instanceof BStatusEnum)
      {
        // A range picked up from a preceding facets child wins over the enum's own range.
        BEnumRange  r = range;
        if (r == null)
          r = ((BStatusEnum)obj).getValue().getRange();
        // A known tag is set directly; otherwise val is read as an ordinal, so "3" gives a dynamic
        // enum with ordinal 3 over r. A non-numeric value prints the trace and falls back to
        // ordinal 0.
        if (r.isTag(valStr))
          ((BStatusEnum)obj).setValue(r.get(valStr));
        else {
          int iOrd = 0;

          try {
            iOrd = Integer.parseInt(valStr);
          } catch (NumberFormatException e) {
            e.printStackTrace();
          }

          ((BStatusEnum)obj).setValue(BDynamicEnum.make(iOrd, r));
        }
      }
    
      else if (obj instanceof BStatusString)
        ((BStatusString)obj).setValue(valStr);

      // Applied after the value is written, so the status is null while the decoded value is still
      // stored.
      if (val.getb("null", false))
        ((BStatusValue)obj).setStatusNull(true);
    }
    else
      dbg("setFromVal:don't know how to do anything to a "+
                    obj.getType()+" with "+valStr);

    dbg("setFromVal: cpx -> "+obj);
  }

  /**
   * Prints regardless of the debug flag, unlike dbg.
   */
  private static final void d(String msg) {
    System.out.println(msg);
  }

  private final void dbg(String msg) {
    if (debug)
      System.out.println(msg);
  }

  /**
   * Resets all state except facets; useNew defaults to true.
   */
  private final void init()
  {
    ctxt = null;
    in = null;
    root = null;
    range = null;
    useNew = true;
    debug = false;
  }

  /**
   * The element becomes the cached root, so parse never reads a stream for this decoder.
   */
  public ObixDecoder(XElem e, Context cx) throws Exception {
    this(e, cx, false);
  }

  private ObixDecoder(XElem e, Context cx, boolean debug) throws Exception
  {
    init();
    root = e;
    ctxt = cx;
    this.debug = debug;
  }


  /**
   * Reading is deferred until the first parse call.
   */
  public ObixDecoder(InputStream in, Context cx) throws Exception {
    this(in, cx, false);
  }

  private ObixDecoder(InputStream in, Context cx, boolean debug) throws Exception
  {
    init();
    this.in = in;
    ctxt = cx;
    this.debug = debug;
  }

  private static final String   AX_CONTRACT = "/obix/def/";
  /**
   * Must equal AX_CONTRACT.length(); it is used to strip that prefix from contract strings.
   */
  private static final int      AX_CONTRACT_LEN = 10;

  private Context               ctxt;
  private boolean               debug;
  private boolean               useNew;
  private InputStream           in;
  /**
   * Parsed document shared by decode and getDocument; once set it is never re-parsed.
   */
  private XElem                 root;
  /**
   * Override set by addFacets; null means the base context's facets are used.
   */
  private BFacets               facets;
  /**
   * Enum range from the most recent "facets" child while make2 fills an object, saved and restored
   * around each complex object.
   */
  private BEnumRange            range;

}
