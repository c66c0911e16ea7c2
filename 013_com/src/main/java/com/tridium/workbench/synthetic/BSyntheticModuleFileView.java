/*
 * A workbench view for a synthetic module archive, with header, name, description, vendor and
 * version fields, plus tabs for types, dependencies and files. doLoadValue opens the zip, parses
 * META-INF/module.xml into root, fills the fields and tabs, and adds Save and Refresh buttons.
 * root is the state shared by load, doUpdateXml and save, and the tabs read from and write into
 * it. doSaveValue writes the form into root, may ask for a new version, then rebuilds the archive
 * as <name>.sjar beside the source. The rebuilt archive holds the manifest, the kept old entries
 * and the added files, and the source file is then deleted.
 */
package com.tridium.workbench.synthetic;

import com.tridium.sys.NreLib;
import com.tridium.ui.BOptionDialog;
import com.tridium.workbench.fieldeditors.BStringFE;
import com.tridium.workbench.shell.BNiagaraWbShell;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.FileUtil;
import javax.baja.file.zip.BZipFile;
import javax.baja.file.zip.BZipFileEntry;
import javax.baja.file.zip.BZipSpace;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BLabelPane;
import javax.baja.ui.pane.BTabbedPane;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.view.BWbView;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XWriter;

public class BSyntheticModuleFileView extends BWbView
{
  // public void updateXml(BWidgetEvent)
  public static final Action updateXml = newAction(0, new BWidgetEvent(), null);

  public void updateXml(BWidgetEvent event)
  {
    invoke(updateXml, event, null);
  }
  
  // public void updateTabs()
  public static final Action updateTabs = newAction(0, null);

  public void updateTabs()
  {
    invoke(updateTabs, null, null);
  }
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BSyntheticModuleFileView.class);
  
  public BSyntheticModuleFileView()
  {
      // The layout has three parts: a header and form at the top, the tab pane in the center, and
      // a button area at the bottom that stays empty until a value is loaded.
      BBorderPane mainPane = new BBorderPane();
      mainPane.setPadding(BInsets.make(0,10,10,10));
      mainPane.setBorder(BBorder.make(0.0, 0, BColor.DEFAULT.toBrush()));
      setContent(mainPane);
      
      BEdgePane contentp = new BEdgePane();
      mainPane.setContent(contentp);
      
      BBorderPane formBorder = new BBorderPane();
      formBorder.setPadding(BInsets.make(10,0,10,0));
      formBorder.setBorder(BBorder.make(0.0, 0, BColor.DEFAULT.toBrush()));
      contentp.setTop(formBorder);
      
      BGridPane fgp = new BGridPane(1);
      fgp.setHalign(BHalign.left);
      fgp.setColumnAlign(BHalign.left);
      formBorder.setContent(fgp);
      
      BGridPane hgp = new BGridPane();
      fgp.add(null,hgp);
      hgp.add(null, new BLabel(BImage.make(BIcon.make("module://icons/x32/syntheticModule.png"))));
      headerLabel = new BLabel("Synthetic Module");
      // The header uses the default font at 1.5 times its size.
      headerLabel.setFont(BFont.make(BFont.DEFAULT.getName(),BFont.DEFAULT.getSize() * 1.5));
      hgp.add(null, headerLabel);
      
      BGridPane firstCol = new BGridPane();
      firstCol.setColumnGap(25);
      fgp.add(null,firstCol);
      
      BGridPane firstGridPane = new BGridPane();
      firstCol.add(null,firstGridPane);
      firstGridPane.add(null, new BLabel("Name"));
      firstGridPane.add(null, (nameFE = new BStringFE()));
      
      firstGridPane.add(null, new BLabel("Description"));
      firstGridPane.add(null, (descriptionFE = new BStringFE()));
      
      
      BGridPane secondGridPane = new BGridPane();
      firstCol.add(null,secondGridPane);
      
      secondGridPane.add(null, new BLabel("Vendor"));
      secondGridPane.add(null, (vendorFE = new BStringFE()));
      
      secondGridPane.add(null, new BLabel("Version"));
      secondGridPane.add(null, (versionFE = new BStringFE()));      
      
      tabbedPane = new BTabbedPane();
      contentp.setCenter(tabbedPane);
      // Each tab helper is built with this view and contributes its content widget; loading and
      // saving go through the helpers, not the panes.
      tabbedPane.addPane(new BLabelPane(new BLabel("Types"), (typesFE = new SyntheticModuleTypesTab(this)).getContent()));
      tabbedPane.addPane(new BLabelPane(new BLabel("Dependencies"), (dependenciesFE = new SyntheticModuleDependenciesTab(this)).getContent()));
      tabbedPane.addPane(new BLabelPane(new BLabel("Files"), (filesFE = new SyntheticModuleFilesTab(this)).getContent()));
      
      buttonBorderPane = new BBorderPane();
      buttonBorderPane.setBorder(BBorder.make(0.0, 0, BColor.DEFAULT.toBrush()));
      buttonBorderPane.setPadding(BInsets.make(20,10,0,10));
      contentp.setBottom(buttonBorderPane);
      
  }


  protected void doLoadValue(BObject newValue, Context cx) throws Exception
  {
    // From here on, any modification of the view or a tab switch runs doUpdateXml, which copies
    // the form into root.
    this.linkTo(this, BWbPlugin.pluginModified, updateXml);
    linkTo(tabbedPane, BTabbedPane.selectionModified, updateXml);
    BZipFile bzf = (BZipFile)newValue;
    // The value must be a BZipFile; the opened BZipSpace is used to find the manifest.
    BZipSpace bzs = (BZipSpace)bzf.open();
    
    // The upper-case manifest path is tried first, then the lower-case one; if neither exists,
    // loading fails with an exception.
    BIFile f = bzs.findFile(new FilePath("META-INF/module.xml"));
    if (f == null)
    {
    	f = bzs.findFile(new FilePath("meta-inf/module.xml"));
    }
    
    if (f == null)
      throw new BajaRuntimeException("Module does not include manifest.");

    
    // The parsed manifest is kept in root and edited in place by the tabs and by saving.
    root = XParser.make(f.getInputStream()).parse();

    
    // The module name is the file name up to its last dot, for example "demo.sjar" gives "demo".
    String name = bzf.getFileName().substring(0, bzf.getFileName().lastIndexOf('.'));
    nameFE.loadValue(BString.make(name), cx);
    // Description is optional in the manifest and falls back to BString.DEFAULT.
    if (root.get("description", null) != null)
    {
      descriptionFE.loadValue(BString.make(root.get("description")), cx);
    }
    else
    {
      descriptionFE.loadValue(BString.DEFAULT, cx);
    }
    vendorFE.loadValue(BString.make(root.get("vendor")), cx);
    versionFE.loadValue(BString.make(root.get("vendorVersion")), cx);
    
    headerLabel.setText("Module " + name);
    
    // Editing any of the four fields marks the whole view modified, which enables Save.
    linkTo(nameFE, BWbPlugin.pluginModified, BWbView.setModified);
    linkTo(descriptionFE, BWbPlugin.pluginModified, BWbView.setModified);
    linkTo(vendorFE, BWbPlugin.pluginModified, BWbView.setModified);
    linkTo(versionFE, BWbPlugin.pluginModified, BWbView.setModified);
    // All three tabs are loaded from the same root, and the types tab also gets the module name.
    typesFE.loadValue(root, name, cx);
    
    dependenciesFE.loadValue(root, cx);
    filesFE.loadValue(root, bzf, cx);
    
    BGridPane bgp = new BGridPane();
    buttonBorderPane.setContent(bgp);
    bgp.setColumnGap(20);
    try
    {
      // The buttons reuse the shell's save and refresh commands; if the shell lookup fails, the
      // error is printed and the view loads without them.
      bgp.add(null, BButton.make(BNiagaraWbShell.getWbShell(this).getSaveCommand()));
      
      bgp.add(null, BButton.make(BNiagaraWbShell.getWbShell(this).getRefreshCommand()));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
    super.doLoadValue(newValue, cx);
  }
  
  /**
   * Copies name and description into root, then lets the types tab and the dependencies tab write
   * their state into it. Errors are printed and not rethrown, so a failed refresh leaves root
   * partly updated.
   */
  public void doUpdateXml(BWidgetEvent evt,Context cx)
  {
    try
    {
      String name = nameFE.saveValue().toString(cx);
      root.setAttr("name", name);
      root.setAttr("description", descriptionFE.saveValue().toString(cx));
      typesFE.saveValue(cx);
      dependenciesFE.updateDependencies();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  protected BObject doSaveValue(BObject oldValue, Context cx) throws CannotSaveException, Exception 
  {
    String name = nameFE.saveValue().toString(cx);
    root.setAttr("name", name);
    
    root.setAttr("description", descriptionFE.saveValue().toString(cx));
    root.setAttr("vendor", vendorFE.saveValue().toString(cx));
    root.setAttr("bajaVersion", "1.0");
    // An existing preferredSymbol is kept; otherwise the module name becomes the symbol.
    root.setAttr("preferredSymbol", root.get("preferredSymbol", name));
    root.setAttr("bajaVersion", "1.0");
    root.setAttr("synthetic", "true");

    // Build date, millisecond time and host are refreshed on every save.
    root.setAttr("buildDate", BAbsTime.now().toString(cx));
    root.setAttr("buildMillis", Long.toString(BAbsTime.now().getMillis()));
    
    root.setAttr("buildHost", NreLib.getLocalHost().getHostName());
    typesFE.saveValue(cx);
    // Runs the same sync as the updateXml action, so dependencies are also written into root
    // before the manifest is serialized.
    doUpdateXml(null, cx);
    
    // When the version field was not edited, the user is asked for a new version in a text field
    // prefilled with the current one; declining keeps the existing vendorVersion.
    if (!versionFE.isModified())
    {
      BGridPane gridPane = new BGridPane(1);
      gridPane.add(null, new BLabel("Would you like to update the module version?"));
      BTextField tf;
      gridPane.add(null, tf = new BTextField(root.get("vendorVersion"),10));
      // offer yes/no buttons; 4 is the yes answer
      if (BOptionDialog.open(this, "Module Version", gridPane, 12, BOptionDialog.QUESTION_ICON) == 4)
      {
        root.setAttr("vendorVersion", tf.getText());
        versionFE.loadValue(BString.make(tf.getText()), cx);
      }
    }
    else
      root.setAttr("vendorVersion", versionFE.saveValue().toString(cx));
    
    // tempFolderName is the local path of the archive being edited; modDirectory is the
    // <name>.sjar file in the same folder, so renaming "a" to "b" in /mods/a.sjar targets
    // /mods/b.sjar.
    String tempFolderName = BFileSystem.INSTANCE.pathToLocalFile(((BZipFile)oldValue).getFilePath()).getAbsolutePath();
    String modDirectory = BFileSystem.INSTANCE.pathToLocalFile(((BZipFile)oldValue).getFilePath().getParent().merge(name + ".sjar")).getAbsolutePath();
    File directory = new File(modDirectory);
    File f = new File(tempFolderName);
    
    File tempFile = null;
    // When the name is unchanged, the target is the source itself, so the source is first copied
    // to a ".old" file and read from there, because opening the output stream overwrites it.
    if (tempFolderName.equals(modDirectory))
    {
      File resource = new File(tempFolderName + ".old");
      FileInputStream fis = new FileInputStream(f);
      FileOutputStream fos = new FileOutputStream(resource);
      FileUtil.pipe(fis, fos);
      fos.close();
      tempFile = resource;
    }
    else
    {
      // When the name changed, the open archive is closed so the old file can be read directly and
      // deleted afterwards.
      BZipFile current = (BZipFile)this.getCurrentValue();
      if (current != null)
        current.close();
      tempFile = new File(tempFolderName);
    }
    // Opening the output truncates or creates the target, so the source must be secured before
    // this line.
    ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(directory));
    
    
    // The manifest is always written first and under the upper-case path, whichever case the
    // source used.
    ZipEntry ze = new ZipEntry("META-INF/module.xml");
    zos.putNextEntry(ze);
    XWriter wtr = new XWriter(zos);
    root.write(wtr);
    wtr.flush();
    
    
    SyntheticModuleFilesTab.AddEntry[] addList = filesFE.getAdded();
    BZipFileEntry[] deleteList = filesFE.getDeleted();

    // copy the remaining entries of the source archive, skipping replaced and removed ones
    ZipFile via = new ZipFile(tempFile);
    ZipEntry ent;
    for (Enumeration e = via.entries(); e.hasMoreElements(); )
    {
      ent = (ZipEntry)e.nextElement();
      // The old manifest is skipped because it was just rewritten; .class entries are dropped from
      // the copy.
      if (ent.getName().equalsIgnoreCase("meta-inf/module.xml"))
        continue;
      if (ent.getName().endsWith(".class"))
        continue;
      boolean found = false;
      for (int i = 0; i < deleteList.length; i++)
      {
        // Compares the entry name with the deleted file's path string minus its first five
        // characters; matching entries are left out.
        if (ent.getName().equals(deleteList[i].getFilePath().toString().substring(5)))
        {
          found = true;
          break;
        }
      }
      // Entries that an added file replaces are skipped too, so each name is written only once,
      // with the new content.
      for (int i = 0; i < addList.length; i++)
      {
        if (ent.getName().equals(addList[i].entry.getFilePath().toString().substring(5)))
        {
          found = true;
          break;
        }
      }
            
      if (found == true)
        continue;
      // Clearing the compressed size lets ZipOutputStream recompute it as the entry is deflated
      // again; the size copied from the source could differ and make the stream reject the entry.
      ent.setCompressedSize(-1);
      zos.putNextEntry(ent);
      FileUtil.pipe(via.getInputStream(ent), zos);
    }
    
    
    // Added files are appended after the kept entries, each under its own ZipEntry.
    for (int i = 0; addList.length > i; i++)
    {
      ZipEntry bzfe = addList[i].entry.getZipEntry();
      zos.putNextEntry(bzfe);
      FileUtil.pipe(addList[i].file.getInputStream(), zos);
    }
    

    
    try
    {

      // Both archives are closed before the source (the ".old" copy or the old-named archive) is
      // deleted; a failed delete is only printed.
      zos.close();
      via.close();
      if (!tempFile.delete())
        throw new Exception("Unable to remove source file: " + tempFile.getAbsolutePath());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
    return super.doSaveValue(oldValue, cx);
  }
  
  /**
   * Closes the open archive when the view is left, so the file is not held open.
   */
  public void deactivated()
  {
    BZipFile current = (BZipFile)this.getCurrentValue();
    if (current != null)
      current.close();
  }
  
  public void doUpdateTabs()
  {
    typesFE.updateTabs();
  }
  
  XElem root;
  SyntheticModuleTypesTab typesFE;
  SyntheticModuleDependenciesTab dependenciesFE;
  SyntheticModuleFilesTab filesFE;
  BTabbedPane tabbedPane;
  BLabel headerLabel;
  BStringFE nameFE;
  BStringFE descriptionFE;
  BStringFE vendorFE;
  BStringFE versionFE;
  BBorderPane buttonBorderPane;
}
