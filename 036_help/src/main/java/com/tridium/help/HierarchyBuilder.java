/*
 * Collects superclass links from bajadoc class docs and writes them as nested c elements into
 * hierarchy.xml, the file Hierarchy reads back. Callers pass each Doc to loadBajadoc and then call
 * persist once. Each class that is not an interface adds a child-to-parent link in upwards and a
 * parent-to-children link in downwards, and a class without a super class hangs below the root
 * entry. persist sorts the children, finds the top parents and writes the tree depth-first.
 */
package com.tridium.help;

import com.tridium.help.bajadoc.ClassDoc;
import com.tridium.help.bajadoc.Doc;
import com.tridium.help.bajadoc.JavaType;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the class hierarchy of the bajadoc and writes it to hierarchy.xml.
 */
class HierarchyBuilder
{
    void loadBajadoc(Doc doc) throws Exception
    {
        // Only class docs that are not interfaces are recorded; every other Doc is ignored.
        if (doc instanceof ClassDoc)
        {
            ClassDoc cd = (ClassDoc) doc;
            JavaType t = cd.superClass();
            if (!cd.isInterface())
            {
                // A class with no super class maps upwards to the root entry and is listed under
                // the root entry in downwards.
                if (t == null)
                {
                    // a class without super class hangs below the root entry
                    upwards.put(new Hierarchy.Entry(cd.module(), cd.packageName(), cd.name()), new Hierarchy.Entry());
                    // downwards has a separate entry
                    root = new Hierarchy.Entry(cd.module(), cd.packageName(), cd.name());
                    downwardsPut(new Hierarchy.Entry(), root);
                }
                else
                {
                    // add this as a child to the super class
                    upwards.put(new Hierarchy.Entry(cd.module(), cd.packageName(), cd.name()), new Hierarchy.Entry(t.module(), t.packageName(), t.name()));
                    downwardsPut(new Hierarchy.Entry(t.module(), t.packageName(), t.name()), new Hierarchy.Entry(cd.module(), cd.packageName(), cd.name()));
                }
            }
        }
    }

    /**
     * Lists grow in call order and allow repeats, so a class loaded twice is written twice.
     */
    private void downwardsPut(Hierarchy.Entry parent, Hierarchy.Entry child)
    {
        List kids = (List) downwards.get(parent);
        if (kids == null)
        {
            kids = new ArrayList();
            downwards.put(parent, kids);
        }
        kids.add(child);
    }
    
    /**
     * An entry without children writes a self-closing tag, and one with children writes an open
     * tag, its children one level deeper, and a close tag. The root entry writes no tag and keeps
     * its children at the same depth. Each level adds two spaces.
     */
    private void dump(Writer out, Hierarchy.Entry cur, int depth)
      throws Exception
    {
        List kids = (List) downwards.get(cur);
        if (kids == null)
        {
            if (!cur.isRoot)
            {
                for(int i=0; i<depth; ++i) out.write("  ");
                out.write("<c m=\"" + cur.module + "\" p=\"" + cur.pkg + "\" n=\"" + cur.name + "\"/>\n");
            }
        }
        else
        {
            int nextDepth = depth;
            if (!cur.isRoot)
            {
                ++nextDepth;
                for(int i=0; i<depth; ++i) out.write("  ");
                out.write("<c m=\"" + cur.module + "\" p=\"" + cur.pkg + "\" n=\"" + cur.name + "\">\n");
            }
            
            for(int i=0; i<kids.size(); ++i)
                dump(out, (Hierarchy.Entry) kids.get(i), nextDepth);
                
            if (!cur.isRoot)
            {
                for(int i=0; i<depth; ++i) out.write("  ");
                out.write("</c>\n");
            }
        }
    }
        
    void persist() throws Exception
    {
        // sort downwards mapping
        Iterator it = downwards.keySet().iterator();
        while(it.hasNext()) 
        {
            Hierarchy.Entry e = (Hierarchy.Entry) it.next();
            List kids = (List) downwards.get(e);
            // Sorting uses Entry.compareTo, so children are written by module, then package, then
            // name.
            Collections.sort(kids);
        }

        // parents which are not children themselves are at the top of the hierarchy
        it = upwards.keySet().iterator();
        // Tops are parents that never appear as children: if upwards maps B to A and C to B, the
        // values {A, B} minus the keys {B, C} leave {A}. The root entry can be a top, and dumping
        // it writes only its children.
        Set roots = new HashSet(upwards.values());
        roots.removeAll(upwards.keySet());

        // write to FILE
        BufferedWriter out = new BufferedWriter(new FileWriter(Hierarchy.FILE));
        // Top elements are indented one level inside the hierarchy element.
        final int depth = 1;
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        out.write("<hierarchy>\n");
        List rootList = new ArrayList(roots);
        Collections.sort(rootList);
        for(int i=0; i<rootList.size(); ++i)
            dump(out, (Hierarchy.Entry) rootList.get(i), depth);
        out.write("</hierarchy>\n");
        // Closing flushes the buffered output; without it the file could be cut short.
        out.close();
    }
        
    private Map upwards;        // map of child-to-parent
    private Map downwards;      // map of parent-to-children
    private Hierarchy.Entry root;          // root of downwards map
    
    HierarchyBuilder() 
    { 
        upwards = new HashMap(); 
        downwards = new HashMap(); 
        root = null; 
    }
}
