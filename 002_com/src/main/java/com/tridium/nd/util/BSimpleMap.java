/*
 * Immutable, insertion-ordered map from BSimple keys to BSimple values in which every key shares
 * one Type and every value shares one Type. Instances come from the static make and remove
 * factories, which copy the source map, check types and return an interned result, or from
 * decoding. So each edit yields a new object and existing ones stay unchanged. encodeToString and
 * decodeFromString convert to and from a semicolon-delimited text form that names the key and
 * value types first. encode, decode and the cached hashCode are all built on that text.
 */
package com.tridium.nd.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.naming.SlotPath;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BSimpleMap
        extends BSimple {
    /**
     * Shared empty instance; make(Map) returns it for an empty input, and isNull is true for it.
     */
    public static final BSimpleMap NULL = new BSimpleMap(new LinkedHashMap());

    public static final BSimpleMap DEFAULT = NULL;

    public static final Type TYPE;

    private static final char delim = ';';

    /**
     * Backing storage, kept in insertion order; the factories always mutate a clone, never an
     * existing instance's map.
     */
    private LinkedHashMap map;

    /**
     * Cached hash of the encoded text, with -1 meaning not yet computed (set by init).
     */
    private int hashCode;

    static Class typeClass;

    /**
     * Fixes the key and value types from the first entry the iterator yields, then requires every
     * later entry to match them, throwing BajaRuntimeException otherwise. Entries are copied in
     * the source map's iteration order.
     */
    public static final BSimpleMap make(Map map) {
        if (map.size() == 0) return NULL;
        Type type_1 = null;
        Type type_2 = null;
        LinkedHashMap lhm = new LinkedHashMap();
        BSimple key;
        // The put sits in the loop's update clause, so each entry is stored only after its type
        // checks pass.
        for (Iterator i = map.keySet().iterator(); i.hasNext(); lhm.put(key, map.get(key))) {
            key = (BSimple) i.next();
            BSimple value = (BSimple) map.get(key);
            if (type_1 == null) {
                type_1 = key.getType();
                type_2 = value.getType();
            } else if (!key.getType().equals(type_1)) {
                throw new BajaRuntimeException("SimpleMap keys must all be of the same Type!");
            } else if (!value.getType().equals(type_2)) {
                throw new BajaRuntimeException("SimpleMap values must all be of the same Type!");
            }
        }
        return (BSimpleMap) new BSimpleMap(lhm).intern();
    }


    /**
     * Checks the new pair against the types of the existing first entry, then adds it to a clone
     * of the given map. If the key is already present, its value is replaced but it keeps its
     * original position, as LinkedHashMap does on re-insertion.
     */
    public static final BSimpleMap make(BSimpleMap map, BSimple key, BSimple value) {
        if (map.map.size() > 0) {
            BSimple keyS = (BSimple) map.map.keySet().iterator().next();
            BSimple valueS = (BSimple) map.map.get(keyS);
            if (!keyS.getType().equals(key.getType())) {
                throw new BajaRuntimeException("SimpleMap keys must all be of the same Type!");
            } else if (!valueS.getType().equals(value.getType())) {
                throw new BajaRuntimeException("SimpleMap values must all be of the same Type!");
            }
        }

        LinkedHashMap lhm = (LinkedHashMap) map.map.clone();
        lhm.put(key, value);
        return (BSimpleMap) new BSimpleMap(lhm).intern();
    }


    /**
     * Merges added into a clone of map, so neither input is changed; where a key appears in both,
     * added's value wins. When map is non-empty, the types of added's first entry are compared
     * with those of map's first entry before it is stored.
     */
    public static final BSimpleMap make(BSimpleMap map, BSimpleMap added) {
        LinkedHashMap lhm = (LinkedHashMap) map.map.clone();
        Type keyType = null;
        Type valueType = null;
        if (lhm.size() > 0) {
            Object key = lhm.keySet().iterator().next();
            keyType = ((BSimple) key).getType();
            valueType = ((BSimple) lhm.get(key)).getType();
        }

        BSimple[] adding = added.list();
        for (int i = 0; i < adding.length; i++) {
            BSimple value = added.get(adding[i]);
            if (i == 0 && keyType != null) {
                if (!adding[i].getType().equals(keyType)) {
                    throw new BajaRuntimeException("SimpleMap keys must all be of the same Type!");
                } else if (!value.getType().equals(valueType)) {
                    throw new BajaRuntimeException("SimpleMap values must all be of the same Type!");
                }
            }
            lhm.put(adding[i], value);
        }


        return (BSimpleMap) new BSimpleMap(lhm).intern();
    }


    /**
     * Returns an interned copy without the key; if the key is absent, the copy has the same
     * entries as the input.
     */
    public static final BSimpleMap remove(BSimpleMap map, BSimple key) {
        LinkedHashMap lhm = (LinkedHashMap) map.map.clone();
        lhm.remove(key);
        return (BSimpleMap) new BSimpleMap(lhm).intern();
    }


    /**
     * Keys in insertion order; use get to fetch each value.
     */
    public final BSimple[] list() {
        return (BSimple[]) this.map.keySet().toArray(new BSimple[this.map.size()]);
    }


    public final BSimple get(BSimple key) {
        return (BSimple) this.map.get(key);
    }


    public final boolean isNull() {
        boolean result = false;
        if (this.map.size() == 0) result = true;
        return result;
    }


    public final int size() {
        return this.map.size();
    }


    /**
     * Returns a shallow copy, so changes made by the caller cannot reach this immutable instance.
     */
    public final Map getMap() {
        return (Map) this.map.clone();
    }


    /**
     * Computed lazily from encodeToString and stored, so maps with equal encodings hash alike. If
     * encoding throws, the identity hash is returned and nothing is cached, so the next call tries
     * again.
     */
    public final int hashCode() {
        try {
            if (this.hashCode == -1) this.hashCode = encodeToString().hashCode();
            return this.hashCode;
        } catch (Exception exc) {
            return System.identityHashCode(this);
        }
    }


    /**
     * Compares entries pairwise in insertion order, so order matters: {a->1, b->2} and {b->2,
     * a->1} have the same size and entries but the loop finds a differs from b at the first step
     * and returns false.
     */
    public final boolean equals(Object obj) {
        if (obj == null) return false;
        if (!(obj instanceof BSimpleMap)) return false;
        BSimpleMap map2 = (BSimpleMap) obj;
        if (this.map.size() != map2.map.size()) return false;
        Iterator thisKeys = this.map.keySet().iterator();
        Iterator otherKeys = map2.map.keySet().iterator();
        while (thisKeys.hasNext() && otherKeys.hasNext()) {
            BSimple thisKey = (BSimple) thisKeys.next();
            BSimple thisVal = (BSimple) this.map.get(thisKey);
            BSimple otherKey = (BSimple) otherKeys.next();
            BSimple otherVal = (BSimple) map2.map.get(otherKey);
            if (!thisKey.equals(otherKey))
                return false;
            if (!thisVal.equals(otherVal))
                return false;
        }

        return true;
    }


    /**
     * Produces text such as "k1 -> v1, k2 -> v2"; on the first pass key is still null, so no
     * separator is written before the first entry.
     */
    public final String toString(Context cx) {
        StringBuffer val = new StringBuffer();
        Iterator keys = this.map.keySet().iterator();

        BSimple key = null;
        BSimple value = null;
        while (keys.hasNext()) {
            if (key != null) val.append(", ");
            key = (BSimple) keys.next();
            value = (BSimple) this.map.get(key);
            val.append(key.toString(cx));
            val.append(" -> ");
            val.append(value.toString(cx));
        }


        return val.toString();
    }


    /**
     * Stores the whole map as a single UTF string, which decode reads back.
     */
    public final void encode(DataOutput out)
            throws IOException {
        out.writeUTF(encodeToString());
    }


    public final BObject decode(DataInput in)
            throws IOException {
        return decodeFromString(in.readUTF());
    }


    // Format: keyType;valueType;key;value;key;value...
    public final String encodeToString()
            throws IOException {
        StringBuffer val = new StringBuffer();
        BSimple key = null;
        BSimple value = null;
        for (Iterator keys = this.map.keySet().iterator(); keys.hasNext(); ) {
            key = (BSimple) keys.next();
            value = (BSimple) this.map.get(key);
            if (val.length() == 0) {
                val.append(key.getType().toString());
                val.append(';');
                val.append(value.getType().toString());
            }
            val.append(';');
            val.append(SlotPath.escape(key.encodeToString()));
            val.append(';');
            val.append(SlotPath.escape(value.encodeToString()));
        }


        return val.toString();
    }


    public final BObject decodeFromString(String s)
            throws IOException {
        // An empty string is the encoding of the empty map, so it decodes to the shared empty
        // instance.
        if (s.length() == 0) return DEFAULT;

        String[] vals = TextUtil.splitAndTrim(s, ';');
        // Two type names plus one key and one value per entry always gives an even field count;
        // for example 6 fields mean 2 entries.
        if (vals.length % 2 != 0) {
            throw new IOException("Invalid Simple array Length (must be even): " + vals.length);
        }

        LinkedHashMap map1 = new LinkedHashMap();
        BSimple keyInstance = null;
        BSimple valueInstance = null;
        BSimple key = null;
        BSimple value = null;
        BSimple lastKey = null;
        BSimple lastValue = null;

        // Field 0 names the key type and field 1 the value type; the instances they create act as
        // decoders. From field 2 onward, even indexes hold keys and odd indexes hold values, and
        // each value is stored under the key read just before it.
        for (int i = 0; i < vals.length; i++) {
            if (i == 0) {
                keyInstance = (BSimple) Sys.getType(vals[i]).getInstance();
            } else if (i == 1) {
                valueInstance = (BSimple) Sys.getType(vals[i]).getInstance();
            } else if (i != 0 && i % 2 != 0) {
                value = (BSimple) valueInstance.decodeFromString(SlotPath.unescape(vals[i]));
                if (lastValue != null && !value.getType().equals(lastValue.getType())) {
                    throw new BajaRuntimeException("SimpleMap values must all be of the same Type!");
                }
                lastValue = value;
                map1.put(key, value);
            } else {
                key = (BSimple) keyInstance.decodeFromString(SlotPath.unescape(vals[i]));
                if (lastKey != null && !key.getType().equals(lastKey.getType())) {
                    throw new BajaRuntimeException("SimpleMap keys must all be of the same Type!");
                }
                lastKey = key;
            }
        }


        BSimpleMap map2 = new BSimpleMap(map1);
        return map2;
    }


    public final Type getType() {
        return TYPE;
    }

    /**
     * Resolves a class by name; with loadClass false it returns the component type, so an array
     * descriptor name yields its element class.
     */
    static Class classFor(String name, boolean loadClass) {
        try {
            Class theClass = Class.forName(name);
            if (loadClass) {
                return theClass;
            }
            return theClass.getComponentType();

        } catch (ClassNotFoundException e) {
            String msg = e.getMessage();
            throw new NoClassDefFoundError(msg);

        }
    }

    static {
        Class localClass = typeClass;
        // The array descriptor name, together with loadClass false, resolves to BSimpleMap itself
        // before its Type is registered with Sys.
        if (localClass == null) localClass = classFor("[Lcom.tridium.nd.util.BSimpleMap;", false);
        TYPE = Sys.loadType(typeClass = localClass);
    }

    /**
     * Marks the hash as not yet computed; every constructor runs this before the map is set.
     */
    private final void init() {
        this.hashCode = -1;
    }


    private BSimpleMap(LinkedHashMap map) {
        init();

        this.map = map;
    }
}
