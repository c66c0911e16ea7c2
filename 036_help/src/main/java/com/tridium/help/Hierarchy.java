/*
 * Lazily loads hierarchy.xml from the help directory, as written by HierarchyBuilder, into a map
 * from Entry to the XML element that holds it, and answers which classes sit directly below a
 * given class. The shared instance parses the file on the first call to hasSubEntries or
 * getSubEntries and keeps the map from then on. Entry names a class by module, package and name
 * and also serves as the map key, so its equals and hashCode must agree with the values read from
 * the m, p and n attributes.
 */
package com.tridium.help;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.baja.naming.BOrd;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * Class hierarchy of the bajadoc, read from hierarchy.xml.
 */
public class Hierarchy
{

/////////////////////////////////////////////////////////////////
// Access
/////////////////////////////////////////////////////////////////

    /** Used to lazy load instance */
    public static Hierarchy instance()
    {
        // A single instance is shared, and the file is not read until a query needs it.
        if (instance == null) instance = new Hierarchy();
        return instance;
    }

    private Hierarchy() {}
    
    /** Map the entry of each element below the top to its element */
    private void loadEntryHash(XElem top, XElem e)
    {
        // The document element carries no m, p or n attributes, so it is left out. Because the
        // walk is depth-first and put overwrites, a later element with the same entry replaces an
        // earlier one.
        if (!e.equals(top)) entryHash.put(toEntry(e), e);  // the top element has no entry

        // recurse
        XElem[] kids =  e.elems();
        for(int i=0; i<kids.length; ++i)
            loadEntryHash(top, kids[i]);
    }
    
    /** Convert elem to an entry */
    private Entry toEntry(XElem e)
    {
        int m = e.attrIndex("m");
        int p = e.attrIndex("p");
        int n = e.attrIndex("n");
        // Values are interned so equal entries share their strings.
        return new Entry(e.attrValue(m).intern(), e.attrValue(p).intern(), e.attrValue(n).intern());
    }

    /** Parse hierarchy.xml and create entryHash */
    private void depersist()
      throws Exception
    {
        XElem e = XParser.make(FILE).parse();
        entryHash = new HashMap();
        loadEntryHash(e, e);
        // The flag is set only after a full parse, so a failed parse is tried again on the next
        // query.
        depersisted = true;
    }
    
    /** Decide by checking if there are any entries in the set */
    public boolean hasSubEntries(Entry e)
    {
        // A parse failure is printed and answered as false.
        try { if (!depersisted) depersist(); }
        catch(Exception ex) { ex.printStackTrace(); return false; }
        // An unknown entry and a leaf element both answer false.
        XElem a = (XElem) entryHash.get(e);
        if (a == null)
            return false;
        else
            return a.elems().length > 0;
    }

    /** Load, parse XML, and return */
    public Entry[] getSubEntries(Entry e)
    {
        try { if (!depersisted) depersist(); }
        catch(Exception ex) { ex.printStackTrace(); return null; }
        XElem a = (XElem) entryHash.get(e);
        // The children come back in document order, which HierarchyBuilder writes already sorted.
        XElem[] k = a.elems();
        Entry[] entries = new Entry[k.length];
        for(int i=0; i<k.length; ++i)
            entries[i] = toEntry(k[i]);
        return entries;
    }

/////////////////////////////////////////////////////////////////
// Entry
/////////////////////////////////////////////////////////////////
    
    /**
     * Entry
     */
    public static class Entry
        implements Comparable                                                             
    {
        /** Construct root entry */
        Entry() { isRoot = true; }

        /** Construct non-root entry */
        public Entry(String module, String pkg, String name)
        {
            // A null module defaults to "docJdk", so equals and hashCode never see a null module.
            this.module = module == null ? "docJdk" : module;
            this.pkg = pkg;
            this.name = name;
            isRoot = false;
        }

        /** To string */
        public String toString()
        { 
            return module + ":" + pkg + "." + name; 
        }
        
        /** Equality */
        public boolean equals(Object other)
        {
            // A root equals only another root, and a non-root entry compares all three fields; an
            // argument that is not an Entry throws ClassCastException.
            if (other == null) return false;
            Entry x = (Entry) other;
            if (isRoot)
                return x.isRoot;
            else
            {
                if (x.isRoot) return false;
                else return module.equals(x.module) && pkg.equals(x.pkg) && name.equals(x.name);
            }
        }
        
        /** Hash via content */
        public int hashCode()
        {
            // Consistent with equals: roots always hash to 0, and other entries hash to the sum of
            // their three field hashes.
            if (isRoot)
                return 0;
            else
                return module.hashCode() + pkg.hashCode() + name.hashCode();
        }
        
        /** Compare */
        public int compareTo(Object other)
        {
            // The root sorts before every other entry; the rest order by module, then package,
            // then name, so ("a","z","Z") comes before ("b","a","A").
            Entry x = (Entry) other;
            if (isRoot)
                return x.isRoot ? 0 : -1;
            else if (x.isRoot)
                return +1;
            
            int r = module.compareTo(x.module);
            if (r != 0) return r;
            r = pkg.compareTo(x.pkg);
            if (r != 0) return r;
            return name.compareTo(x.name);
        }

        public BOrd bajadocOrd()
        {
            if (bajadocOrd == null)
            {
                StringBuffer sb = new StringBuffer();
                sb.append("local:|module://");
                sb.append(module);
                sb.append("/doc/");
                sb.append(pkg.replace('.', '/'));
                sb.append('/').append(name).append('.').append("bajadoc");
                bajadocOrd = BOrd.make(sb.toString());
            }
            return bajadocOrd;
        }

        public String module()
        {
            return module;
        }

        public String packageName()
        {
            return pkg;
        }

        public String name()
        {
            return name;
        }

        /**
         * The cached ord is not part of equals, hashCode or compareTo.
         */
        private BOrd bajadocOrd = null;
        // the root is only 'equal' to another root
        boolean isRoot;
        String module;
        String pkg;
        String name;
    }
    
/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////
    
    static File FILE = new File(HelpSystem.HELP, "hierarchy.xml");
    
    private static Hierarchy instance;
    /**
     * Null until depersist runs.
     */
    private Map entryHash;      // from entry to its element
    private boolean depersisted  = false;
    
}
