/*
 * Builds the wizard step that lists the lexicon folders of the local R2 installation and lets the
 * user multi-select which to install. The list holds each subdirectory of "nre/lexicon" that
 * contains at least one ".properties" file. enter() rebuilds the list from disk and then restores
 * the selection from wizardModel.lexiconsToInstall. exit() writes the selected directories back to
 * that list.
 */
package com.tridium.platDaemon.ui.r2tools.r2commissioningwizard;

import com.tridium.platDaemon.ui.r2tools.BR2PlatformToolOptions;
import com.tridium.platform.ui.util.LabelUtil;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.gx.BInsets;
import javax.baja.nre.util.Array;
import javax.baja.ui.BBorder;
import javax.baja.ui.list.BList;
import javax.baja.ui.list.ListModel;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;

public class R2LexiconStep
  extends R2CommissioningWizardStep
{

  public R2LexiconStep(R2CommissioningWizardModel wizardModel)
  {
    super(wizardModel);
    // Places the header label on top and the scrollable list in the center; the list model is kept
    // in lexModel so enter() and exit() can reach it.
    setContent(
      new BEdgePane(
        new BBorderPane(LabelUtil.makeLabel(getLexiconText("R2CommissioningWizard.lexicon.header")), 0, 0, 4, 0),

        null, null, null,
        new BBorderPane(new BList(lexModel=new Model(this)), BBorder.inset, BInsets.DEFAULT)));
  }

  public String getStepName()
  {
    return "lexicon";
  }

  public String getSectionName()
  {
    return "install";
  }

  /**
   * init() must run before the selection is mapped, because indexOf searches the freshly rebuilt
   * directory list.
   */
  public void enter()
  {
    ((Model) lexModel).init();
    int[] selection = new int[wizardModel.lexiconsToInstall.size()];
    for( int i=0; i<wizardModel.lexiconsToInstall.size(); ++i )
      selection[i] = lexModel.indexOf(wizardModel.lexiconsToInstall.get(i));
    lexModel.getList().getSelection().select(selection);
  }

  /**
   * Replaces lexiconsToInstall with the directories at the selected indexes and always returns
   * true, so this step never blocks leaving.
   */
  public boolean exit(int mode)
  {
    int[] selected = lexModel.getList().getSelection().getItems();
    wizardModel.lexiconsToInstall.clear();
    for( int i=0; i<selected.length; ++i )
      wizardModel.lexiconsToInstall.add(lexModel.getDirectory(selected[i]));
    return true;
  }

  public int getMode()
  {
    return 3;
  }

  public boolean isSkipped()
  {
    return wizardModel.skipLexiconInstall;
  }

  /**
   * Turns the checked ClassNotFoundException into an error, so the lookup can be used inline in a
   * constructor expression.
   */
  static Class classForName(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private static class Model
    extends ListModel
  {
    Array lexDirs;
    public Model(R2LexiconStep step)
    {
      this.step = step;
      // The Array is typed with the BDirectory class, which is looked up once and cached in the
      // static bDirectoryClass.
      lexDirs = new Array(bDirectoryClass == null ? (bDirectoryClass=classForName("javax.baja.file.BDirectory")):bDirectoryClass);
    }

    public void init()
    {
      // Clears first so that repeated entries into the step don't pile up duplicate folders.
      lexDirs.clear();

      String r2Dir = BR2PlatformToolOptions.make().getLocalR2Installation();

      BIFile r2InstalllFile = BFileSystem.INSTANCE.resolveFile(new FilePath(r2Dir));

      // If the configured installation path doesn't resolve, the list is left empty.
      if( r2InstalllFile == null ) return;

      // The lexicon root is the installation's path body plus "/nre/lexicon"; for example, a body
      // of "/opt/r2" gives "/opt/r2/nre/lexicon".
      StringBuffer sb = new StringBuffer(r2InstalllFile.getFilePath().getBody());
      sb.append("/nre/lexicon");

      BDirectory lexDir = (BDirectory) BFileSystem.INSTANCE.findFile(new FilePath(sb.toString()));

      if( lexDir == null ) return;

      BIFile[] files = lexDir.listFiles();
      for( int i=0; i<files.length; ++i )
      {
        if( files[i] instanceof BDirectory )
        {
          BIFile[] modulefiles = ((BDirectory) files[i]).listFiles();
          for( int j=0; j<modulefiles.length; ++j )
          {
            // The extension is null-checked before comparing. The break adds each folder once, at
            // its first ".properties" file, no matter how many it holds.
            if(( modulefiles[j].getExtension() != null ) && ( modulefiles[j].getExtension().equals("properties") ))
            {
               lexDirs.add(files[i]);
               break;
            }
          }
        } //if dir instanceof BDirectory
      }  // for files
    } // end of init

    public int getItemCount() { return lexDirs.size(); }

    public int indexOf(Object lexDir)
    {
      return lexDirs.indexOf(lexDir);
    }

    public BDirectory getDirectory(int index)
    {
      return (BDirectory) lexDirs.get(index);
    }

    /**
     * The list shows each directory by its file name, while getDirectory hands back the directory
     * object itself for exit().
     */
    public Object getItem(int index)
    {
      return getDirectory(index).getFileName();
    } 

    private final R2LexiconStep step;
  }

//////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////
   
  private Model lexModel;
  static Class bDirectoryClass;

}
