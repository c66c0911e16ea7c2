/*
 * Resolves workbench-scheme ords by matching the path against fixed prefixes for help pages, tools
 * and license texts. The help and license objects are built once in a static initializer and
 * shared through public static fields. resolve only hands out those objects or makes a tool by
 * name. A path that matches no branch throws UnresolvedException.
 */
package com.tridium.workbench.nav;

import com.tridium.workbench.shell.HelpGenerator;
import com.tridium.workbench.shell.LicenseGenerator;
import com.tridium.workbench.shell.WbMain;

import javax.baja.file.FilePath;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdQueryList;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.tool.BWbNavNodeTool;

/**
 * BWorkbenchScheme handles the $workbench: NavOrd scheme.
 *
 */
public class BWorkbenchScheme
  extends BOrdScheme
{
  public static final BWorkbenchScheme INSTANCE = new BWorkbenchScheme();
  
  private BWorkbenchScheme() { super("workbench"); }
  
  public OrdQuery parse(String body)
  { 
    return new WorkbenchPath(body); 
  }
  
  public OrdTarget resolve(OrdTarget base, OrdQuery query)
    throws SyntaxException, UnresolvedException
  {
    String path = ((FilePath)query).getBody();
    if (path.startsWith("/help"))
    {    
      // A /help path other than the three exact ones falls out of this block and, matching no
      // later prefix, ends in UnresolvedException.
      if (path.equals("/help"))
        return new OrdTarget(base, BString.DEFAULT);
      else if (path.equals("/help/about.html"))
        return new OrdTarget(base, helpAbout);
      else if (path.equals("/help/contents.html"))
        return new OrdTarget(base, helpContents);
    }    

    if (path.startsWith("/tools/"))
    {    
      // The tool name is the first segment after /tools/: for /tools/abc/def, name is abc/def,
      // slash is 3, and the name becomes abc.
      String name = path.substring("/tools/".length());
      int slash = name.indexOf('/'); 
      // A slash at index 0, as in /tools//x, is not cut, so the name stays /x.
      if (slash > 0) name = name.substring(0, slash);
      return new OrdTarget(base, BWbNavNodeTool.make(name));
    }    

    if (path.startsWith("/licenses/"))
    {    
      if (path.equals("/licenses/licenseAgreement.txt"))
        return new OrdTarget(base, licenseAgreement);
      else if(path.equals("/licenses/readmeLicenses.txt"))
        return new OrdTarget(base, thirdPartyLicenses);
    }    

    throw new UnresolvedException(query.toString());    
  }    
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWorkbenchScheme.class);
 
////////////////////////////////////////////////////////////////  
// WorkbenchPath
////////////////////////////////////////////////////////////////  
  
  static class WorkbenchPath
    extends FilePath
  {
    WorkbenchPath(String body)
    {
      super("workbench", body);
    }
    
    public void normalize(OrdQueryList parsedPath, int indexOfThisQuery)
    {
      parsedPath.trim(indexOfThisQuery);
    }    
  }  
  
////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////  
 
  public static BObject helpAbout;
  public static BObject helpContents;
  public static BObject licenseAgreement;
  public static BObject thirdPartyLicenses;
  
  /**
   * Any Throwable from the generators is caught, so class loading still succeeds. Fields assigned
   * before the failure keep their objects, and the rest stay null. The stack trace is printed only
   * when WbMain.brandTitle is set.
   */
  static
  {
    try
    {
      helpAbout         = HelpGenerator.makeAbout();
      helpContents      = HelpGenerator.makeContents();
      licenseAgreement  = LicenseGenerator.makeLicenseAgreement();
      thirdPartyLicenses = LicenseGenerator.makeThirdPartyLicenses();
    }
    catch(Throwable err)
    {
      if (WbMain.brandTitle != null)
        err.printStackTrace();
    }
  }
}
