/*
 * Command-line tool that scans the html entries inside module jars and reports links that fail.
 * main picks a single module jar or every jar in the modules directory. checkJar walks the jar
 * entries and hands each html entry to HtmlParser, a tokenizer subclass that looks only at A tags.
 * Each HREF is turned into an ord relative to the page's module url and resolved. http: and
 * mailto: links only get a warning, and failures are printed as errors on standard output.
 */
package com.tridium.help;

import com.tridium.html.util.HtmlTokenizer;
import com.tridium.util.Href2Ord;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.baja.naming.BOrd;

//////////////////////////////////////////////////////////
// HtmlChecker
//////////////////////////////////////////////////////////

/**
 * HtmlChecker goes through the html files of modules, parses them, and validates
 * all href links which do not start with 'http:' or 'mailto:'; those are reported
 * as warnings.
 * 
 * Usage  :  java com.tridium.help.HtmlChecker [all | <module_name>]
 */
public abstract class HtmlChecker
{
    private static class HtmlParser extends HtmlTokenizer
    {
        
        private HtmlParser(String url)
        { base = BOrd.make(url); conv = new Href2Ord(base); }
                
        public void handleStartTag(int line, String tag, Map attr) 
        {
            // Only tags named "A" that have an "HREF" attribute are checked; text, comments and
            // end tags are ignored.
            if (tag.equals("A"))
            {
                String s = (String) attr.get("HREF");
                if (s != null)
                {
                    // The prefix test is case-sensitive and needs the colon, so "https:" and
                    // "HTTP:" links go through conversion rather than the warning.
                    if (s.startsWith("http:") || s.startsWith("mailto:"))
                        System.out.println("WARNING in " + base + ": found '" + s + "', near line " + line);                    
                    else
                    {
                        BOrd ord = null;
                        // Relative hrefs are resolved against the page's own module url given to
                        // Href2Ord.
                        try { ord = conv.hrefToOrd(s); }
                        catch(Exception e) { System.out.println("ERROR in " + base + ": could not create Ord for '" + s + "', near line " + line); }
                        try { ord.resolve(); }
                        catch(Exception e) { System.out.println("ERROR in " + base + ": could not resolve Ord for '" + s + "', near line " + line); }
                    }
                }
            }
        }
                
        public void handleEndTag(int line, String tag) {}
        public void handleText(String text) {}
        public void handleComment(String comment) {}
        
        private BOrd base;
        private Href2Ord conv;
    }
     
//////////////////////////////////////////////////////////
// HtmlChecker
//////////////////////////////////////////////////////////

    private static void checkJar(String module, File file) throws Exception
    {
        JarInputStream jin = new JarInputStream(new FileInputStream(file));
        JarEntry je = jin.getNextJarEntry();
        while(je != null)
        {
            // JarInputStream stops reading at the end of the current entry, so each parse sees
            // only that entry's bytes.
            BufferedInputStream in = new BufferedInputStream(jin);
            if (je.getName().endsWith(".html"))
            {
                String u = "module://" + module + "/" + je.getName();
                HtmlParser p = new HtmlParser(u);
                p.parse(in, false);
            }
            je = jin.getNextJarEntry();
        }
        jin.close();
        System.gc();
    }
    
    private static void usage()
      throws Exception
    {
        System.out.println("usage: ");
        System.out.println("  HtmlChecker <module>");
        System.out.println("  use 'all' to check every module");
        // Exits with -1, so main never continues with the wrong number of arguments.
        System.exit(-1);
    }

    /** Main entry */
    public static void main(String[] args)
      throws Exception
    {
        System.out.println();
        
        // check params
        if (args.length != 1) usage();
            
        if (args[0].equals("all"))
        {
            int total = 0;
            // Only file names ending in ".jar" are checked, and the module name is the file name
            // without that suffix.
            String[] modules = HelpSystem.MODULES.list();
            for(int i=0; i<modules.length; ++i)
            {
                File file = new File(HelpSystem.MODULES, modules[i]);
                String s = file.getName();
                int r = s.length()-4;
                if (s.substring(r).equals(".jar"))
                    checkJar(s.substring(0, r), file);
                else
                    continue;
            }
        }
        else
        {
            // A single module must exist as <name>.jar in the modules directory; if it does not, a
            // message is printed and the tool exits with -1.
            File file = new File(HelpSystem.MODULES, args[0] + ".jar");
            if (file.exists())
                checkJar(args[0], file);
            else
            {
                System.out.println("Module '" + args[0] + "' does not exist.");
                System.exit(-1);
            }
        }
    }
}
