// Stands in for a part this project does not ship: the file types of the module "file".
package com.tridium.file.types.bog;

import java.io.OutputStream;

import javax.baja.file.BIFileStore;
import javax.baja.file.BSubSpaceFile;
import javax.baja.io.BogDecoder;
import javax.baja.io.BogEncoder;
import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.space.BSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBogFile is a bog file: a component tree written as XML (.bog), such as a station's
 * config.bog.  Opened, it is a component space of that tree ("bog:" under the file's ord),
 * which save writes back to the file.
 */
public class BBogFile
  extends BSubSpaceFile
{
  public BBogFile(BIFileStore store)
  {
    super(store);
  }

  public BBogFile()
  {
  }

  public String getMimeType()
  {
    return "text/xml";
  }

  /**
   * Decode the file and mark its components: the children of the root
   * component (the root itself when it has none), under their names.
   */
  public javax.baja.space.Mark readComponents()
    throws Exception
  {
    javax.baja.sys.BValue root = new javax.baja.io.BogDecoder(this).decodeDocument();
    if (!(root instanceof javax.baja.sys.BComponent)) throw new java.io.IOException("No component in " + getFilePath());
    javax.baja.sys.BComponent c = (javax.baja.sys.BComponent)root;
    javax.baja.sys.BComponent[] kids = (javax.baja.sys.BComponent[])c.getChildren(javax.baja.sys.BComponent.class);
    if (kids.length == 0) return new javax.baja.space.Mark(c, "root");
    String[] names = new String[kids.length];
    for (int i=0; i<kids.length; ++i) { names[i] = kids[i].getName(); c.remove(kids[i].getPropertyInParent()); }
    return new javax.baja.space.Mark(kids, names);
  }

////////////////////////////////////////////////////////////////
// BSubSpaceFile
////////////////////////////////////////////////////////////////

  /**
   * Is the open space changed since it was opened or saved.
   */
  public boolean isModified()
  {
    BSpace space = getSubSpace();
    return space instanceof BComponentSpace && ((BComponentSpace)space).isModified();
  }

  protected BSpace doOpen()
  {
    BValue root;
    try
    {
      root = new BogDecoder(this).decodeDocument();
    }
    catch (Exception e)
    {
      throw new javax.baja.naming.UnresolvedException("Cannot read " + getFilePath(), e);
    }
    if (!(root instanceof BComponent))
      throw new javax.baja.naming.UnresolvedException("No component in " + getFilePath());
    BOrd ord = getAbsoluteOrd();
    if (ord == null) ord = BOrd.make("file:" + getFilePath().getBody());
    BComponentSpace space = new BComponentSpace(getFileName(), null, BOrd.make(ord, "bog:"));
    space.setRootComponent((BComponent)root);
    return space;
  }

  protected void doSave()
    throws Exception
  {
    BComponentSpace space = (BComponentSpace)getSubSpace();
    OutputStream out = getOutputStream();
    BogEncoder encoder = new BogEncoder(out);
    try { encoder.encodeDocument(space.getRootComponent()); }
    finally { encoder.close(); }
    space.setModified(false);
  }

  protected void doClose()
  {
    BSpace space = getSubSpace();
    if (space instanceof BComponentSpace) ((BComponentSpace)space).setRootComponent(null);
  }

  public static final Type TYPE = Sys.loadType(BBogFile.class);

  public Type getType() { return TYPE; }
}
