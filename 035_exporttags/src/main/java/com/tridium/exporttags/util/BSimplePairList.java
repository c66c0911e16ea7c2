/*
 * Holds an ordered list of pairs of Baja simples as two parallel arrays: index i of the first
 * array and index i of the second form one pair, and the elements of each array share one Type.
 * Factory methods check or copy their input before the private constructor takes the arrays. The
 * union and difference methods build new lists from existing ones. The list round-trips through a
 * string separated by ';': the two element type specs come first, then each pair's escaped
 * encodings in order, and the empty string stands for the empty list.
 */
package com.tridium.exporttags.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;
import javax.baja.util.IFilter;
import javax.baja.nre.util.TextUtil;

public final class BSimplePairList extends BSimple {

  /**
   * The empty list. NULL is this same instance, and isNull reports true for it and for any other
   * list with no pairs.
   */
  public static final BSimplePairList  DEFAULT = new BSimplePairList(new BSimple[0], new BSimple[0]);
  public static final BSimplePairList  NULL    = DEFAULT;
  public static final Type TYPE = Sys.loadType(BSimplePairList.class);

  /**
   * Validates the arrays, then copies both, so later changes to the caller's arrays cannot alter
   * this value.
   */
  public static final BSimplePairList make(BSimple[] sims1, BSimple[] sims2) {
    validate(sims1, sims2);
    BSimple[] copy1 = new BSimple[sims1.length];
    System.arraycopy(sims1, 0, copy1, 0, sims1.length);
    BSimple[] copy2 = new BSimple[sims2.length];
    System.arraycopy(sims2, 0, copy2, 0, sims2.length);
    return new BSimplePairList(copy1, copy2);
  }

  public static final BSimplePairList make(BSimple sim1, BSimple sim2) {
    if(sim1 == null) {
      throw new BajaRuntimeException("Null Simple for Pair List");
    }
    if(sim2 == null) {
      throw new BajaRuntimeException("Null Simple for Pair List");
    }
    return new BSimplePairList(new BSimple[] { sim1 }, new BSimple[] { sim2 });
  }

  /**
   * Splits the pairs into the two arrays as given, with no type check here; difference feeds it
   * pairs taken from an existing list.
   */
  public static final BSimplePairList make(Pair[] pairs) {
    BSimple[] sims1 = new BSimple[pairs.length];
    BSimple[] sims2 = new BSimple[pairs.length];
    for( int i = 0; i < pairs.length; i++ ) {
      sims1[i] = pairs[i].getSimple1();
      sims2[i] = pairs[i].getSimple2();
    }
    return new BSimplePairList(sims1, sims2);
  }

  public static final BSimplePairList union(BSimplePairList simPL1, BSimplePairList simPL2) {
    // An empty side returns the other list unchanged, so no map or validation is needed.
    if(simPL1.isNull()) {
      return simPL2;
    }
    if(simPL2.isNull()) {
      return simPL1;
    }

    // Keyed by the first simple. A key seen in both lists keeps its first position but takes
    // simPL2's second simple, and repeated keys within one list collapse as well; for example
    // {a->1, b->2} with {b->3, c->4} gives {a->1, b->3, c->4}.
    Map map = new LinkedHashMap();
    for( int i = 0; i < simPL1.sims1.length; i++ ) {
      map.put(simPL1.sims1[i], simPL1.sims2[i]);
    }
    for( int i = 0; i < simPL2.sims1.length; i++ ) {
      map.put(simPL2.sims1[i], simPL2.sims2[i]);
    }

    BSimple[] sims1 = new BSimple[map.size()];
    BSimple[] sims2 = new BSimple[sims1.length];
    sims1 = (BSimple[])map.keySet().toArray(sims1);
    for( int i = 0; i < sims1.length; i++ ) {
      sims2[i] = (BSimple)map.get(sims1[i]);
    }

    // The merged arrays must still share one type per side, so uniting lists whose element types
    // differ throws here.
    validate(sims1, sims2);

    return new BSimplePairList(sims1, sims2);
  }

  public static final BSimplePairList difference(BSimplePairList simPL1, BSimplePairList simPL2) {
    // Removing pairs from an empty list yields the shared empty list; removing an empty list
    // returns simPL1 itself.
    if(simPL1.isNull()) {
      return NULL;
    }
    if(simPL2.isNull()) {
      return simPL1;
    }
    //-- fill an Array with pairs from simPL1
    Array array = new Array(pairArrayClass);
    for( int i = 0; i < simPL1.size(); i++ ) {
      array.add(simPL1.getPair(i));
    }
    //-- create an array with the pairs from simPL2
    final Pair[] pairs2 = new Pair[simPL2.size()];
    for( int i = 0; i < simPL2.size(); i++ ) {
      pairs2[i] = simPL2.getPair(i);
    }
    //-- filter the values from array that align in Simples with pairs2
    IFilter filter = new IFilter() {
      public boolean accept(Object obj) {
        Pair pair = (Pair)obj;
        for( int i = 0; i < pairs2.length; i++ ) {
          if(pair.getSimple1().equals(pairs2[i].getSimple1())) {
            if(pair.getSimple2().equals(pairs2[i].getSimple2())) {
              return false;
            }
          }
        }
        return true;
      }

    };
    // pairArrayClass makes trim return a Pair[], so the cast holds; if every pair is removed, the
    // result is an empty list whose isNull is true.
    Pair[] rslt = (Pair[])array.filter(filter).trim();
    return make(rslt);
  }

  /**
   * Rejects null arrays or arrays of unequal length, then requires every element of each array to
   * have the Type of that array's first element; empty arrays pass.
   */
  private static final void validate(BSimple[] sims1, BSimple[] sims2) throws BajaRuntimeException {
    if(sims1 == null) {
      throw new BajaRuntimeException("Null Simple array for Pair List");
    }
    if(sims2 == null) {
      throw new BajaRuntimeException("Null Simple array for Pair List");
    }
    if(sims1.length != sims2.length) {
      throw new BajaRuntimeException("Pair arrays are not equal in length");
    }

    Type firstType = null;
    for( int i = 0; i < sims1.length; i++ ) {
      if(i == 0) {
        firstType = sims1[i].getType();
      }
      else {
        if(!sims1[i].getType().equals(firstType)) {
          throw new BajaRuntimeException("Simple array must be all be same Type!");
        }
      }
    }

    firstType = null;
    for( int i = 0; i < sims2.length; i++ ) {
      if(i == 0) {
        firstType = sims2[i].getType();
      }
      else {
        if(!sims2[i].getType().equals(firstType)) {
          throw new BajaRuntimeException("Simple array must be all be same Type!");
        }
      }
    }
  }

  /**
   * Emptiness is judged by sims1 alone; every construction path here gives both arrays the same
   * length.
   */
  public final boolean isNull() {
    boolean rslt = false;
    if(sims1.length == 0) {
      rslt = true;
    }
    return rslt;
  }

  public final int size() {
    return sims1.length;
  }

  public final Pair getPair(int index) {
    return Pair.make(sims1[index], sims2[index]);
  }
  //--------------------------------------------------------------------------------
  //-- Stream I/O
  //--------------------------------------------------------------------------------

  public BObject decode(DataInput in) throws IOException {
    // The whole list travels as one modified-UTF string, in the format that encodeToString writes.
    String enc = in.readUTF();

    return decodeFromString(enc);
  }

  public BObject decodeFromString(String s) throws IOException {
    if(s.length() == 0) {
      return DEFAULT;
    }
    String[] parsed = TextUtil.splitAndTrim(s, delim);

    // Two type specs plus two tokens per pair always make an even count, so an odd count means a
    // pair is incomplete.
    if((parsed.length % 2) != 0) {
      throw new IOException("Invalid Simple array Length (must be even): " + parsed.length);
    }

    // The first two tokens are type specs, so 6 tokens, for example, give (6-2)/2 = 2 pairs.
    BSimple[] sim1 = new BSimple[((parsed.length - 2) / 2)];
    BSimple[] sim2 = new BSimple[sim1.length];
    BSimple template1 = null;
    BSimple template2 = null;
    int list2Pos = 0;

    // Tokens 0 and 1 create an instance of each side's Type, which then acts as the decoder. After
    // that, even tokens fill sim1 and odd tokens fill sim2, and list2Pos advances only after each
    // sim2 entry, so tokens 2 and 3 become pair 0 and tokens 4 and 5 become pair 1.
    for( int i = 0; i < parsed.length; i++ ) {

      if(i == 0) {
        //-- Get the first Simple from sim1 array
        template1 = (BSimple)(Sys.getType(parsed[i]).getInstance());
      }

      else if(i == 1) {
        //-- Get the first Simple from sim2 array
        template2 = (BSimple)(Sys.getType(parsed[i]).getInstance());
      }

      else if((i == 0) || ((i % 2) == 0)) {
        //-- Get the next sim1 Simple from the array
        sim1[list2Pos] = (BSimple)template1.decodeFromString(SlotPath.unescape(parsed[i]));
      }

      else {
        //-- Get the next sim2 Simple from the array
        sim2[list2Pos++] = (BSimple)template2.decodeFromString(SlotPath.unescape(parsed[i]));
      }
    }
    return new BSimplePairList(sim1, sim2);
  }

  public void encode(DataOutput out) throws IOException {
    // writeUTF throws UTFDataFormatException if the encoded form exceeds 65535 bytes.
    out.writeUTF(encodeToString());
  }

  public String encodeToString() throws IOException {
    StringBuffer buf = new StringBuffer();

    // An empty list writes nothing, which decodeFromString reads back as DEFAULT. Only element 0's
    // types are written, since each side holds a single type.
    if(sims1.length > 0) {
      buf.append(sims1[0].getType().toString());
      buf.append(delim);
      buf.append(sims2[0].getType().toString());

      for( int i = 0; i < sims1.length; i++ ) {
        buf.append(delim);
        // Escaping each encoding keeps its characters from being split as the delimiter;
        // decodeFromString unescapes each token before decoding.
        buf.append(SlotPath.escape(sims1[i].encodeToString()));
        buf.append(delim);
        buf.append(SlotPath.escape(sims2[i].encodeToString()));
      }
    }
    return buf.toString();
  }
//--------------------------------------------------------------------------------
//-- Object
//--------------------------------------------------------------------------------

  public boolean equals(Object obj) {
    if(obj == null) {
      return false;
    }
    if((obj instanceof BSimplePairList) == false) {
      return false;
    }
    BSimplePairList pairlist = (BSimplePairList)obj;
    if(sims1.length != pairlist.sims1.length) {
      return false;
    }
    if(sims2.length != pairlist.sims2.length) {
      return false;
    }

    // The comparison is positional, so the same pairs in a different order are not equal.
    for( int i = 0; i < sims1.length; i++ ) {
      if(!sims1[i].equals(pairlist.sims1[i])) {
        return false;
      }
      if(!sims2[i].equals(pairlist.sims2[i])) {
        return false;
      }
    }

    return true;
  }

  public int hashCode() {
    // -1 marks the hash as not yet computed. Hashing the ordered encoding follows the same pair
    // order that equals checks.
    if(hashCode == -1) {
      try {
        hashCode = encodeToString().hashCode();
      }
      catch(IOException ioex) {
        // If encoding fails, the identity hash is used, and it is cached like any other value.
        hashCode = System.identityHashCode(this);
      }
    }
    return hashCode;
  }

  /**
   * Renders each pair as first -> second, joined by commas, for example a -> 1, b -> 2; an empty
   * list gives an empty string.
   */
  public String toString(Context cx) {
    StringBuffer buf = new StringBuffer();
    for( int i = 0; i < sims1.length; i++ ) {
      if(i > 0) {
        buf.append(", ");
      }
      buf.append(sims1[i].toString(cx));
      buf.append(" -> ");
      buf.append(sims2[i].toString(cx));
    }
    return buf.toString();
  }

  /**
   * Plain holder for one pair. Its make method accepts nulls, and getPair creates a new one on
   * every call.
   */
  public static final class Pair {
    public static final Pair make(BSimple sim1, BSimple sim2) {
      Pair rslt = new Pair();
      rslt.sim1 = sim1;
      rslt.sim2 = sim2;
      return rslt;
    }

    public final BSimple getSimple1() {
      return sim1;
    }

    public final BSimple getSimple2() {
      return sim2;
    }

    private BSimple sim1;
    private BSimple sim2;
  }

  public Type getType() {
    return TYPE;
  }

  /**
   * Called by the constructor so that the first hashCode call computes the cached value.
   */
  private final void init() {
    hashCode = -1;
  }

  /**
   * Takes the arrays without copying; every caller here passes freshly built arrays.
   */
  private BSimplePairList(BSimple[] simL1, BSimple[] simL2) {
    super();
    init();
    sims1 = simL1;
    sims2 = simL2;
  }

  private BSimple[] sims1;
  private BSimple[] sims2;
  private int hashCode;
  private final static char delim = ';';

  /**
   * Loads a class by its JVM name. With array false, an array descriptor is loaded and its
   * component type is returned. A missing class surfaces as NoClassDefFoundError.
   */
  static Class loadClass(String typeSpecName, boolean array) {
    try {
      Class cls = Class.forName(typeSpecName);
      if(!array)
        cls = cls.getComponentType();
      return cls;
    }
    catch(ClassNotFoundException e) {
      String msg = e.getMessage();
      NoClassDefFoundError err = new NoClassDefFoundError(msg);
      throw err;
    }
  }
  /**
   * Pair.class, resolved through the array descriptor, so that difference can build and trim typed
   * Pair arrays.
   */
  static Class pairArrayClass;
  static { pairArrayClass = loadClass("[Lcom.tridium.exporttags.util.BSimplePairList$Pair;", false); }
}
