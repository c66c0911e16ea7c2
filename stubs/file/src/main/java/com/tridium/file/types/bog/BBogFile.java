// Stands in for a part this project does not ship: the file types of the module "file".
package com.tridium.file.types.bog;

import javax.baja.file.BDataFile;
import javax.baja.file.BIFileStore;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBogFile is a bog file: a component tree written as XML (.bog), such as a station's
 * config.bog.
 */
public class BBogFile
  extends BDataFile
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

  public static final Type TYPE = Sys.loadType(BBogFile.class);

  public Type getType() { return TYPE; }
}
