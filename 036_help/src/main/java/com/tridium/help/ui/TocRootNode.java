/*
 * Builds the help table of contents for one module. The root node points at the module's
 * doc/index.html, and the first time its children are requested it reads doc/toc.xml from the
 * module jar. The XML is parsed into TocNode children whose nesting mirrors the XML element
 * nesting, and the result is cached.
 */
package com.tridium.help.ui;

import com.tridium.help.HelpSystem;

import java.io.BufferedInputStream;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.ui.tree.TreeModel;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 *  TocRootNode is a special Node type that is a root of the HelpTreeNode system. It is used 
 *  internally by the TocTreeModel
 */
public class TocRootNode extends HelpTreeNode
{               
                  
  public TocRootNode(TreeModel model, String moduleName)
  {
    super(model, BOrd.make("local:|module://"+moduleName+"/doc/index.html"));
    this.moduleName = moduleName;
    this.name = TextUtil.toFriendly(moduleName);
  }

////////////////////////////////////////////////////////////////       
// HelpTreeNode
//////////////////////////////////////////////////////////////// 

  /**
   * Get displayable name 
   */
  public String getText() { return name; }
    
  /**
   * Icon is a file.png
   */
  public BImage getIcon() { return icon; }
  
  /**
   * Builds child nodes for root
   */
  protected HelpTreeNode[] buildChildNodes()
  {    
    // Parsing happens only once, and later calls return the cached array.
    if(kids == null) populate();
    return kids;
  }
  
////////////////////////////////////////////////////////////////       
// TocRootNode
//////////////////////////////////////////////////////////////// 

  /**
   * Parse the doc/toc.xml file within the jar
   */
  private void populate()
  {
    BufferedInputStream is = HelpSystem.getJarEntryInputStream(moduleName, "doc/toc.xml");
    // A module without doc/toc.xml fails with an unchecked exception instead of producing an empty
    // tree.
    if(is == null) throw new IllegalStateException();
    
    try
    {
      XParser p = XParser.make(is);
      XElem xml = p.parse();
      
      loadNodes(moduleName, this, xml);
    }
    catch(Exception e)
    {
      // Parse failures are printed and rethrown unchecked, so the failure reaches whoever called
      // buildChildNodes.
      e.printStackTrace();
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * Recursively load our nodes
   */
  private void loadNodes(String moduleName, HelpTreeNode parent, XElem xml)
  {
    XElem[] kids = xml.elems();
    HelpTreeNode[] children = new HelpTreeNode[kids.length];
    for(int i=0; i<kids.length; ++i)
    {
      // An exception for one entry is printed and the loop continues, so the entry's siblings are
      // still loaded.
      try
      {                         
        XElem kid = kids[i];
        String target = kid.get("target", null);
        String text = kid.get("text", null);
        // An element missing either attribute is skipped, together with everything nested under
        // it.
        if(target == null || text == null) continue;
     
        BOrd ord = BOrd.make("local:|module://"+moduleName+"/doc/"+target);
        children[i] = new TocNode(this, ord, text);
        loadNodes(moduleName, (TocNode) children[i], kid);
      }
      catch(Exception e) { e.printStackTrace(); }
    }
    
    // The root stores its children in the field that buildChildNodes returns, while each deeper
    // level goes to its TocNode through setChildren.
    if(parent == this)
    {
      this.kids = children;
    }
    else
    {
      TocNode tn = (TocNode) parent;
      tn.setChildren(children);
    }
  }
  
////////////////////////////////////////////////////////////////       
// Attributes
//////////////////////////////////////////////////////////////// 

  private static BImage icon = BImage.make("module://icons/x16/file.png");
  private String moduleName;
  private String name;
}
