package com.tridium.help;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

import javax.baja.file.FileUtil;
import javax.baja.gx.BImage;
import javax.baja.sys.Sys;
import javax.baja.ui.BProgressDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.util.UiLexicon;

/**
 * Utility class to manage the Help system. The help system has its own set of 
 * files in $baja.home/help.
 */
public abstract class HelpSystem
{

/////////////////////////////////////////////////////////////////
// Management
/////////////////////////////////////////////////////////////////

    /** Load help system files for all modules by showing the load dialog; if unsuccessful, then delete $baja.home/help */
    public static void load(BWidget parent)
    {
        SearchLoader loader = new SearchLoader();
        // Runs the SearchLoader under a modal progress dialog. Success is read afterwards from the
        // static SearchLoader.succeeded flag.
        BProgressDialog.open(parent, UiLexicon.bajaui.getText("help.load.title"), loader, BImage.make("module://icons/x32/question.png"));
        // After a failed load the whole help directory is deleted, so exists() reports false and
        // partial files are never used.
        if (!SearchLoader.succeeded)
            try { FileUtil.delete(HELP); } 
            catch(Exception e) { e.printStackTrace();}
    }
        
    /** Checks if $baja.home/help exists */
    public static boolean exists() { return HELP.exists(); }

    /** Check if all file(s) are up-to-date */
    public static boolean upToDate()
    {
        if (!REGISTRY_CHK.exists()) return false;
        // The help files count as current only if the help directory was modified after
        // registry.chk. A missing registry.chk always means out of date.
        return REGISTRY_CHK.lastModified() < HELP.lastModified();
    }

/////////////////////////////////////////////////////////////////
// Utility
/////////////////////////////////////////////////////////////////

    /** Get the sorted names of the modules having the file by given name */
    public static String[] getModulesHavingFile(String name)
    {
        ArrayList a = new ArrayList();
        try
        {
            // list() returns null if the modules directory is missing, which raises a
            // NullPointerException that is not caught here.
            String[] modules = MODULES.list();
            for(int i=0; i<modules.length; ++i)
            {
                File file = new File(MODULES, modules[i]);
                String s = file.getName();
                int r = s.length()-4;
                // Only names ending in ".jar" with a non-empty base are checked. The module name
                // is the file name without ".jar".
                if (r > 0 && s.substring(r).equals(".jar"))
                {
                    // Each JarFile is closed once its entry has been looked up.
                    JarFile jf = new JarFile(file);
                    JarEntry je = jf.getJarEntry(name);
                    jf.close();
                    if (je != null)
                        a.add(s.substring(0, r)); 
                    else
                        continue;
                }
            } 
        }
        catch(IOException e) { e.printStackTrace(); }
        // An I/O error partway through still returns the modules found before it.
        String[] modules = new String[a.size()]; 
        for(int i=0; i<a.size(); ++i) modules[i] = (String) a.get(i);
        Arrays.sort(modules);
        return modules;
    }
    
    /** Get an input stream from a jar file */
    public static BufferedInputStream getJarEntryInputStream(String module, String path)
    {
        // The jar is streamed from the start and each entry is examined in order, so the cost
        // grows with the entry's position in the jar.
        File file = new File(MODULES, module + ".jar");
        JarInputStream jin;
        try { jin = new JarInputStream(new FileInputStream(file));}
        catch(IOException e) { e.printStackTrace(); return null; }
        try
        {
            JarEntry je = jin.getNextJarEntry();
            while(je != null)
            {
                // The returned stream wraps the JarInputStream positioned at the entry. Reading it
                // gives only that entry's bytes, and the caller must close it.
                if (je.getName().equals(path))
                    return new BufferedInputStream(jin);
                else
                    je = jin.getNextJarEntry();
            }
            // Reached only when no entry matched, so the stream is closed only in that case.
            jin.close();
        }
        catch(IOException e) { e.printStackTrace(); }
        return null;
    }

/////////////////////////////////////////////////////////////////
// File Handles
/////////////////////////////////////////////////////////////////

    final static File HELP = new File(Sys.getBajaHome(), "help");
    final static File MODULES = new File(Sys.getBajaHome(), "modules");
    private final static File REGISTRY_CHK = new File(Sys.getBajaHome(), "registry/registry.chk");

}
