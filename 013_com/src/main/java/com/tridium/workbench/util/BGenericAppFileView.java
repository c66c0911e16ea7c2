/*
 * Shows a file or HTTP object as an icon, a bold name, an explanatory note and, where possible, a
 * launch button. doLoadValue picks one of two builders by the value's type, and each builder
 * installs a single grid as the view's content. The button's command carries the file or URI and
 * acts only when pressed: it opens a local file externally, reloads the file's ord in a
 * browser-hosted shell, or hands a URI to an operating-system command.
 */
package com.tridium.workbench.util;

import com.tridium.net.BHttpObject;
import com.tridium.ui.theme.Theme;
import com.tridium.workbench.file.BExportDialog;
import com.tridium.workbench.shell.BNiagaraWbWebShell;

import javax.baja.file.BIFile;
import javax.baja.file.BLocalFileStore;
import javax.baja.file.types.application.BApplicationFile;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.naming.ViewQuery;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.view.BWbView;

public class BGenericAppFileView
    extends BWbView
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BGenericAppFileView.class);

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  static Lexicon lex = Lexicon.make("workbench");
  static final String note1        = lex.getText("genericAppFileView.note1");
  static final String note2        = lex.getText("genericAppFileView.note2");
  static final String browserNote  = lex.getText("genericAppFileView.browserNote");
  static final String launch       = lex.getText("genericAppFileView.launch");
  
///////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////
  
  public BGenericAppFileView() {}

////////////////////////////////////////////////////////////////
// BWbView
////////////////////////////////////////////////////////////////

  protected void doLoadValue(BObject obj, Context cx) throws Exception
  {
    // Any value that is not a BApplicationFile is cast to BHttpObject, so any other type ends the
    // load with a ClassCastException.
    if (obj instanceof BApplicationFile)
      doLoadApplicationFile((BApplicationFile) obj);
    else
      doLoadHttpObject((BHttpObject) obj);
      
  }

  void doLoadApplicationFile(BApplicationFile file) 
  {
    BImage image     = BImage.make(file.getIcon());
    String fileName  = file.getFileName();
    // A local store takes precedence over a browser shell for both the note and the button; when
    // neither holds, only note1 is shown and no button is added.
    boolean dnd      = file.getStore() instanceof BLocalFileStore;
    boolean browser  = getShell() instanceof BNiagaraWbWebShell;

    String n = note1;
    if (dnd)
      n = n + " " + note2;
    else if (browser)
      n = n + " " + browserNote;
    
    BLabel label = new BLabel(image, fileName);
    label.setFont(Theme.widget().getBoldText());

    BGridPane left = new BGridPane(1);
    left.add(null, label);
    left.add(null, new BLabel(n));
    
    BGridPane oGrid = new BGridPane(1);
    oGrid.setColumnAlign(BHalign.center);
    oGrid.add(null, new BBorderPane(left, 0, 0, 10, 0));
    if (dnd)
      oGrid.add(null, new BButton(new LaunchFile(this,this,file)));
    else if (browser)
      oGrid.add(null, new BButton(new LaunchFromBrowser(this,this,file)));
      
    setContent(oGrid);    
  }

  void doLoadHttpObject(BHttpObject obj)
  {
    // HTTP objects always get the HTML icon, the URI as name, both notes and a launch button.
    BImage image     = BImage.make("module://icons/x16/files/html.png");
    String fileName  = obj.getUri();
    String n = note1 + " " + note2;
    
    BLabel label = new BLabel(image, fileName);
    label.setFont(Theme.widget().getBoldText());

    BGridPane left = new BGridPane(1);
    left.add(null, label);
    left.add(null, new BLabel(n));
    
    BGridPane oGrid = new BGridPane(1);
    oGrid.setColumnAlign(BHalign.center);
    oGrid.add(null, new BBorderPane(left, 0, 0, 10, 0));
    oGrid.add(null, new BButton(new LaunchUri(this,this,obj.getUri())));
      
    setContent(oGrid);    
  }
  
  static class LaunchUri extends Command
  {
    public LaunchUri(BGenericAppFileView x, BWidget owner, String uri)
    {
      super(owner, launch);
      this.genericView = x;
      this.uri = uri;
    }

    /**
     * os.name is compared to linux ignoring case, and every other value takes the rundll32 branch;
     * passing an array keeps the URI as one argument rather than splitting it on spaces.
     */
    public CommandArtifact doInvoke() throws Exception
    {
      String os = System.getProperty("os.name");
      if (os.equalsIgnoreCase("linux"))
      {
        Runtime.getRuntime().exec(new String[] { "gnome-open", uri });
      }
      else
      {
        Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", uri });
      }
      return null;
    }

    String uri;
    private final BGenericAppFileView genericView;
  }
  
  static class LaunchFile extends Command
  {
    public LaunchFile(BGenericAppFileView x, BWidget owner, BIFile file)
    {
      super(owner, launch);
      this.genericView = x;
      this.file = file;
    }

    public CommandArtifact doInvoke() throws Exception
    {
      // LaunchFile is built only when the file's store is a BLocalFileStore, so this cast holds
      // for commands created by this view.
      BExportDialog.launchExternal(((BLocalFileStore)file.getStore()).getLocalFile());
      return null;
    }

    BIFile file;
    private final BGenericAppFileView genericView;
  }
  
  static class LaunchFromBrowser extends Command
  {
    public LaunchFromBrowser(BGenericAppFileView x, BWidget owner, BIFile file)
    {
      super(owner, launch);
      this.genericView = x;
      this.file = file;
    }

    public CommandArtifact doInvoke() throws Exception
    {

      // LaunchFromBrowser is created only after the view's shell was found to be a
      // BNiagaraWbWebShell, which this cast relies on.
      BNiagaraWbWebShell shell = (BNiagaraWbWebShell)getShell();
      BOrd ord = file.getNavOrd();
      // Under web start, the nav ord gains a ?browser=true view query before the shell reloads it;
      // otherwise the plain nav ord is used.
      if (shell.isWebStart())
        ord = BOrd.make(ord, new ViewQuery("?browser=true"));
      shell.reloadHyperlink(new HyperlinkInfo(ord));
      return null;
    }

    BIFile file;
    private final BGenericAppFileView genericView;
  }  
  
}
