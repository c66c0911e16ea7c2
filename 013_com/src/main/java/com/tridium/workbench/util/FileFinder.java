/*
 * Resolves a bare file name to file ORDs using an index file under the Baja home, where each line
 * maps a name to a comma-separated list of directories. findOrd loads the index into the static
 * tags array on first use and matches the name as a pattern, retrying with ".java" appended when
 * nothing matches. It returns a single hit directly, or asks the user to choose among several in a
 * list dialog. reload only clears the loaded flag, so the next lookup reads the index again. All
 * of this state is static and shared by every caller.
 */
package com.tridium.workbench.util;

import com.tridium.ui.BOptionDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.ILambda;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Sys;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.list.BList;
import javax.baja.ui.list.ListController;
import javax.baja.ui.list.ListModel;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.PatternFilter;

public abstract class FileFinder
{

    public FileFinder()
    {
    }

    public static boolean isValid()
    {
        return INDEX.exists();
    }

    public static BOrd findOrd(BWidget wh, String name)
    {
        // Callers are expected to check isValid first, because without the index file this throws.
        if(!isValid()) throw new IllegalStateException();
        if(!loaded)
            try
            {
                load();
            }
            catch(Exception e)
            {
                // A failed load is printed and reported as no match; loaded stays false, so the
                // next call tries to load again.
                e.printStackTrace();
                return null;
            }
        BOrd ords[] = searchTags(name);
        // For example, a search for Foo that matches no tag is retried as Foo.java.
        if(ords.length == 0) ords = searchTags((new StringBuffer()).append(name).append(".java").toString());
        // Zero hits give null and one hit is returned without any dialog; only two or more open
        // the chooser.
        switch(ords.length)
        {
        case 0:
            return null;

        case 1:
            return ords[0];
        }
        return selectOrd(wh, ords);
    }

    static void reload()
    {
        loaded = false;
    }

    private static BOrd selectOrd(BWidget wh, BOrd ords[])
    {
        BList list = new BList();
        list.setMultipleSelection(false);
        list.setModel(new Model(ords));
        list.setController(new Controller());
        BConstrainedPane cp = new BConstrainedPane(list);
        cp.setMaxHeight(300D);
        BBorderPane bp = new BBorderPane(cp, BBorder.inset, BInsets.DEFAULT);
        bp.setMargin(BInsets.make(10D, 10D, 10D, 10D));
        int answer = BDialog.open(wh, lexicon.getText("gotoFile.selectFile"), bp, 3);
        // Answer 2 is treated as cancel, and accepting with nothing selected also yields null.
        if(answer == 2) return null;
        int index = list.getSelectedIndex();
        if(index == -1) return null; else
            return ords[index];
    }

    private static BOrd[] searchTags(String search)
    {
        PatternFilter pf = new PatternFilter(search);
        Array ary = new Array(stringClass == null ? (stringClass = loadClass("java.lang.String")): stringClass);
        for(int i = 0; i < tags.length; i++)
            if(pf.accept(tags[i].name))
            {
                // Each matching tag yields one path per listed directory; a tag Foo.java with dirs
                // a/b,c gives a/b/Foo.java and c/Foo.java.
                for(int j = 0; j < tags[i].dirs.length; j++) ary.add((new StringBuffer()).append(tags[i].dirs[j]).append("/").append(tags[i].name).toString());

            }

        // Paths are sorted as strings, and each is then turned into a local file ORD by prefixing
        // local:|file:/.
        return (BOrd[])ary.sort().apply(ordClass == null ? (ordClass = loadClass("javax.baja.naming.BOrd")): ordClass, new ILambda() {

            public Object eval(Object obj)
            {
                return BOrd.make((new StringBuffer()).append("local:|file:/").append(obj).toString());
            }

        }).trim();
    }

    private static void load() throws IOException
    {
        Array ary = new Array(tagClass == null ? (tagClass = loadClass("com.tridium.workbench.util.FileFinder$Tag")): tagClass);
        BufferedReader br = new BufferedReader(new FileReader(INDEX));
        for(String line = br.readLine(); line != null; line = br.readLine())
        {
            // Each line is split at its first '='. A line without one makes substring throw, which
            // findOrd reports as a failed load.
            int eq = line.indexOf('=');
            String name = line.substring(0, eq);
            String list = line.substring(eq + 1);
            String dirs[] = TextUtil.split(list, ',');
            ary.add(new Tag(name, dirs));
        }

        br.close();
        tags = (Tag[])ary.trim();
        // loaded is set only after tags is filled, so a read that fails partway leaves the earlier
        // tags and flag unchanged.
        loaded = true;
    }

    /// Load class
    static Class loadClass(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static final File INDEX = new File(Sys.getBajaHome(), "workbench/fileIndex.properties");
    private static UiLexicon lexicon = new UiLexicon(FileFinder.class);
    private static Tag tags[];
    private static boolean loaded = false;

    /// statics
    static Class ordClass;
    static Class stringClass;
    static Class tagClass;

    static class Tag
    {
        String name;
        String dirs[];

        Tag(String name, String dirs[])
        {
            this.name = name;
            this.dirs = dirs;
        }
    }


    private static class Controller extends ListController
    {

        /**
         * Closes the enclosing option dialog with answer 1, the same result as accepting, so Enter
         * or a double click picks the highlighted entry that selectOrd then reads.
         */
        void ok()
        {
            BOptionDialog d = (BOptionDialog)(Object) getList().getShell();
            d.close(1);
        }

        protected void handleEnter(BKeyEvent event)
        {
            event.consume();
            ok();
        }

        protected void itemDoubleClicked(BMouseEvent event, int index)
        {
            ok();
        }

    }


    /**
     * Read-only list over the matched ORDs; a list index is the same index selectOrd uses into its
     * array.
     */
    private static class Model extends ListModel
    {

        public int getItemCount()
        {
            return ords.length;
        }

        public Object getItem(int index)
        {
            return ords[index];
        }

        private BOrd ords[];

        private Model(BOrd ords[])
        {
            this.ords = ords;
        }
    }


}
