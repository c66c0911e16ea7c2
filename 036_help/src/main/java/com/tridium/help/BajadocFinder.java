/*
 * Resolves a Java identifier, optionally prefixed by a module name and a colon, to the ord of a
 * bajadoc page. On the first lookup it reads bajadoc.dat from the help directory into a static
 * table of tags, where each tag names a set of module, package and class entries. findBajadocOrd
 * first matches the whole identifier as a tag pattern. It then splits the identifier at each dot
 * from the right, using the right part as the tag and the left part as the package the entry must
 * be in. When more than one entry remains, a list dialog lets the user pick one.
 */
package com.tridium.help;

import com.tridium.ui.BOptionDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.list.BList;
import javax.baja.ui.list.ListController;
import javax.baja.ui.list.ListModel;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.PatternFilter;

public class BajadocFinder
{

/////////////////////////////////////////////////////////////////
// Lookups
/////////////////////////////////////////////////////////////////

    /** Look-up the Ord to the bajadoc entry from a java identifier */
    public static BOrd findBajadocOrd(BWidget parent, String lookup)
    {
        // Callers must check HelpSystem.exists first, since without the help directory there is no
        // bajadoc.dat to read.
        if (!HelpSystem.exists()) throw new IllegalStateException();

        // load bajadoc.dat on first use
        try
        {
            // The tags table is static and is filled only once; a failed read leaves it null, so
            // the next call tries to load it again.
            if (tags == null) loadAllEntries();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }

        // check for module spec
        String spec = null;
        // Only the first colon splits, so "baja:javax.baja.sys.BObject" gives spec "baja" and
        // lookup "javax.baja.sys.BObject"; any later colons stay in the lookup.
        int i = lookup.indexOf(':');
        if (i != -1)
        {
            spec = lookup.substring(0, i);
            lookup = lookup.substring(i+1);
        }

        // full lookup
        Entry[] entries = getEntries(lookup, spec);
        if (entries != null) return selectEntry(parent, entries);

        // search backwards looking for match
        i = lookup.lastIndexOf('.', lookup.length()-1);
        while(i != -1)
        {
            entries = getEntries(lookup.substring(0, i), lookup.substring(i+1), spec);
            if (entries != null) return selectEntry(parent, entries);
            // Once i reaches 0 the search starts at -1 and returns -1, which ends the loop.
            i = lookup.lastIndexOf('.', i-1);
        }
        
        return null;
    }
    
    /** Let user select among matching entries */
    private static BOrd selectEntry(BWidget parent, Entry[] entries)
    {
        // A single match returns directly without opening a dialog.
        if (entries.length == 1) return BOrd.make(entries[0].toOrd());

        BList list = new BList();
        list.setMultipleSelection(false);
        list.setModel(new Model(entries));
        list.setController(new Controller());
        // The Controller closes the dialog with 1 on Enter or double click; a result of 2 gives
        // null, and any other result reads the list selection, which may still be empty.
        if (BDialog.open(parent, lexicon.getText("bajadocFinder.selectBajadoc"), list, 3) == 2) return null;
        int i = list.getSelectedIndex();
        return i == -1 ? null : BOrd.make(entries[i].toOrd());
    }
    
    /** Get all entries for the given name */
    private static Entry[] getEntries(String lookup, String spec)
    {
        // full lookup
        Entry[] entries = lookup(lookup);

        // Both null and an empty array mean no match, so callers only test for null.
        if (entries == null || entries.length == 0) return null;
        if (spec == null) return entries;

        // narrow by spec
        List list = new ArrayList();
        // The spec must equal the entry's module name exactly; if no entry is in that module the
        // result is null, not an empty array.
        for(int i=0; i<entries.length; ++i)
            if (spec.equals(entries[i].module))
                list.add(entries[i]);
        if (list.size() == 0) return null;

        // return the match
        return (Entry[]) list.toArray(new Entry[list.size()]);
    }

    /** Get entries which match pattern */
    private static Entry[] lookup(String name)
    {
        PatternFilter filter = new PatternFilter(name);
        // The cast on trim relies on the Array being created with the Entry class, which is looked
        // up once by name and cached in entryClass.
        Array a = new Array(entryClass == null?entryClass = classForName("com.tridium.help.BajadocFinder$Entry"):entryClass);
        // Every tag is tested, so one pattern can collect entries from several tags; with no match
        // the result is an empty array.
        for(int i=0; i<tags.length; ++i)
            if (filter.accept(tags[i].name))
                a.addAll(tags[i].entries);
        return (Entry[]) a.trim();
    }

    /** Get entries for the class name and narrow by pkg; returns null if no match */
    private static Entry[] getEntries(String pkg, String prefix, String spec)
    {
        // lookup class
        Entry[] entries = getEntries(prefix, spec);
        if (entries == null) return null;

        // further narrow on package
        List list = new ArrayList();
        // Keeps only entries whose package equals the text left of the split dot; null if none do.
        for(int i=0; i<entries.length; ++i)
            if (pkg.equals(entries[i].pkg))
                list.add(entries[i]);
        if (list.size() == 0) return null;

        // return match
        return (Entry[]) list.toArray(new Entry[list.size()]);
    }

/////////////////////////////////////////////////////////////////
// Load Entries
/////////////////////////////////////////////////////////////////

    /** Read in bajadoc.dat and store everything in memory */
    private static void loadAllEntries()
      throws IOException
    {
        Array a = new Array(tagClass == null?tagClass = classForName("com.tridium.help.BajadocFinder$Tag"):tagClass);
        // Each line is "tag|entry;entry;..." and each entry is "module", "module:pkg" or
        // "module:pkg:cls". A line without '|' makes substring throw
        // StringIndexOutOfBoundsException, which is not caught here.
        BufferedReader in = new BufferedReader(new FileReader(new File(HelpSystem.HELP, "bajadoc.dat")));
        String cur = in.readLine();
        while(cur != null)
        {
            int i = cur.indexOf('|');
            a.add(new Tag(cur.substring(0, i), loadEntries(TextUtil.split(cur.substring(i+1), ';'))));
            cur = in.readLine();
        }
        in.close();
        // tags is assigned only after the whole file has been read, so a failed read leaves it
        // null rather than partly filled.
        tags = (Tag[]) a.trim();
    }
    
    /** Initialize array of entries parsed from source lines */
    private static Entry[] loadEntries(String[] te)
    {
        Entry[] e = new Entry[te.length];
        for(int i=0; i<te.length; ++i)
        {
            String[] s = TextUtil.split(te[i], ':');
            e[i] = new Entry(s);
        }
        return e;
    }

    /** Reflect class for given name */
    static Class classForName(String name)
    {
        // Turns a missing class into an unchecked NoClassDefFoundError, so callers need no
        // checked-exception handling.
        try { return Class.forName(name); }
        catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
    }  

/////////////////////////////////////////////////////////////////
// Entry
/////////////////////////////////////////////////////////////////
    
    /** Entry maps to a module(:pkg(:cls))? */
    static class Entry
    {
        /** Construct from array of ':' separated tokens */
        private Entry(String[] s)
        {
            // One token sets only the module, and two add the package. Exactly three also set the
            // class; four or more tokens set module and package but leave cls null. Interning lets
            // entries share equal strings.
            this.module = s[0].intern();
            this.pkg = s.length >= 2 ? s[1].intern() : null;
            this.cls = s.length == 3 ? s[2].intern() : null;
        }
    
        /** Construct from parts */
        Entry(String module, String pkg, String cls)
        {
            // A class without a package is rejected, which keeps toOrd's three cases complete.
            if (pkg == null && cls != null) throw new IllegalStateException();
            this.module = module.intern();
            this.pkg = pkg == null ? null : pkg.intern();
            this.cls = cls == null ? null : cls.intern();
        }
        
        /** Convert to Ord of bajadoc */
        private String toOrd()
        {
            StringBuffer ord = new StringBuffer();
            ord.append(module);
            if (pkg == null)
                return "module://" + module + "/doc/module-index.bajadoc";
            else if (cls == null)
                return "module://" + module + "/doc/" + pkg.replace('.', '/') + "/package-index.bajadoc";
            else
                return "module://" + module + "/doc/" + pkg.replace('.', '/') + "/" + cls + ".bajadoc";
        }
        
        /** Convert to string */
        public String toString()
        {
            // Gives the same colon form that bajadoc.dat uses, for example
            // "baja:javax.baja.sys:BObject".
            StringBuffer s = new StringBuffer();
            s.append(module);
            if (pkg != null)
            {
                s.append(":" + pkg);
                if (cls != null)
                    s.append(":" + cls);
            }
            return s.toString();
        }

        String module;  // required
        String pkg;     // optional (if cls given)
        String cls;     // optional
    }  
    
    /** Tag maps a tag name to a set of entries */
    static class Tag
    {
        Tag(String name, Entry[] entries)
        { 
            this.name = name; 
            this.entries = entries; 
        }
        
        String name;
        Entry[] entries;
    }

/////////////////////////////////////////////////////////////////
// Model/Controller
/////////////////////////////////////////////////////////////////
    
    /** Lists the ords of the entries */
    private static class Model extends ListModel
    {
        private Model(Entry[] entries) { this.entries = entries; }
        public int getItemCount() { return entries.length; }
        /**
         * The list shows each entry's ord string, in the order the lookup returned them.
         */
        public Object getItem(int index) { return entries[index].toOrd(); }
        private Entry[] entries;
    }
    
    /** Turn double click to ok */
    private static class Controller extends ListController
    {
        /**
         * Assumes the list's shell is a BOptionDialog; closing with 1 makes selectEntry read the
         * current selection.
         */
        void ok() { ((BOptionDialog)getList().getShell()).close(1); }
        /**
         * Consuming the event stops Enter from being handled again after the dialog closes.
         */
        protected void handleEnter(BKeyEvent event) { event.consume(); ok(); }
        protected void itemDoubleClicked(BMouseEvent event, int i) { ok(); }
    }
        
/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

    private static UiLexicon lexicon = new UiLexicon(BajadocFinder.class);
    /**
     * Null until loadAllEntries completes; shared by all lookups.
     */
    private static Tag[] tags;    // list of name to entries
    /**
     * Class objects filled on first use by classForName and then reused.
     */
    static Class entryClass;
    static Class tagClass;
}
