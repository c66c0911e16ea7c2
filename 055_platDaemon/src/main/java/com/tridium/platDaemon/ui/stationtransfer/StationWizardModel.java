package com.tridium.platDaemon.ui.stationtransfer;

import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.tridium.install.BModuleList;
import com.tridium.install.installable.BModuleInstallable;
import com.tridium.platDaemon.ui.BDaemonSessionView;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.file.BDaemonFileSpace;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.message.MkDirFileTransferMessageElement;
import com.tridium.platform.ui.util.EnumRadioGroup;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.SlotCursor;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.wizard.BWizard;
import javax.baja.ui.wizard.WizardModel;
import javax.baja.util.Lexicon;
import javax.baja.util.PatternFilter;

/**
 * StationWizardModel is the wizard of the station copier: it copies a station folder (all its
 * files, or its database only) into the stations folder of the other side under the name the
 * user gives. A name that a station of the target folder already has is refused. The review
 * page names the modules the station uses that the target platform lacks.
 */
public class StationWizardModel
  extends WizardModel
{
  /**
   * Opens the wizard; returns when it closes: false once the station is copied, true when
   * nothing was copied.
   */
  public static boolean open(BDirectory source, BDirectory targetStationsDir, BModuleList targetModules, BWidget owner)
  {
    // BWizard.open returns only once the wizard closes, so copied holds the outcome by the time it
    // is read on the next line.
    StationWizardModel m = new StationWizardModel(source, targetStationsDir, targetModules);
    BWizard.open(owner, m);
    return !m.copied;
  }

  public StationWizardModel(BDirectory source, BDirectory targetStationsDir, BModuleList targetModules)
  {
    this.source = source;
    this.target = targetStationsDir;
    this.targetModules = targetModules;
    BStationCopierOptions options = BStationCopierOptions.make();
    // The exclude options are space-separated pattern lists. They are read once per wizard, so
    // option changes made while it is open do not apply to this copy.
    fileExcludes = PatternFilter.parseList(options.getFilePatternExcludeList(), " ");
    dirExcludes = PatternFilter.parseList(options.getDirectoryPatternExcludeList(), " ");
  }

  public String getTitle() { return lex.getText("StationWizard.title", new Object[] { source.getFileName() }); }

  public void init()
  {
    BGridPane p = new BGridPane(2);
    p.add(null, new BLabel(lex.getText("StationWizard.name"), BHalign.left));
    p.add(null, nameField = new BTextField(source.getFileName(), 30));
    nameField.setController(new StationNameController());
    p.add(null, new BLabel(lex.getText("StationWizard.content"), BHalign.left));
    content = new EnumRadioGroup(p, new BStationContentEnum[] { BStationContentEnum.everything, BStationContentEnum.configOnly }, BStationContentEnum.everything, null);
    BGridPane radios = new BGridPane(1);
    for (int i=0; i<content.getWidgets().length; ++i) radios.add(null, content.getWidgets()[i]);
    p.add(null, radios);
    namePage = p;
    page = 0;
    update(namePage, NEXT);
  }

  public void back()
  {
    page = 0;
    update(namePage, NEXT);
  }

  /** Refuses a name that is empty or that a station of the target folder has. */
  public void next()
  {
    String name = nameField.getText().trim();
    // A blank name leaves the wizard on the name page and shows no message.
    if (name.length() == 0) return;
    // Any child of the target folder with this name refuses it, whether file or folder, so a copy
    // never merges into an existing folder.
    if (target.getNavChild(name) != null)
    {
      BDialog.error(getWizard(), lex.getText("StationWizard.exists.title"), lex.getText("StationWizard.exists.message", new Object[] { name, target.getFilePath() }));
      return;
    }
    // The name and the content choice are fixed at each Next, and copy() uses only these fields.
    // Going back and pressing Next again replaces them.
    targetName = name;
    configOnly = content.getValue() == BStationContentEnum.configOnly;
    BGridPane p = new BGridPane(1);
    p.add(null, new BLabel(lex.getText("StationWizard.review.source", new Object[] { source.getFilePath() }), BHalign.left));
    p.add(null, new BLabel(lex.getText("StationWizard.review.target", new Object[] { target.getFilePath().merge(targetName) }), BHalign.left));
    p.add(null, new BLabel(lex.getText(configOnly ? "StationWizard.review.configOnly" : "StationWizard.review.everything"), BHalign.left));
    // The missing modules are listed only when there are some. A read failure yields whatever set
    // getMissingModules had built by then.
    Set missing = getMissingModules();
    if (missing.size() > 0) p.add(null, new BLabel(lex.getText("StationWizard.review.missing", new Object[] { missing }), BHalign.left));
    page = 1;
    update(p, BACK | FINISH);
  }

  /** Copies the station. */
  public boolean finish()
  {
    try
    {
      copy();
      // copied is set only after copy() returns. On a failure, finish returns false and copied
      // stays false, so open reports nothing copied.
      copied = true;
      return true;
    }
    catch (Exception e)
    {
      BDialog.error(getWizard(), lex.getText("StationWizard.failed"), e);
      return false;
    }
  }

  public boolean cancel() { return true; }

  /** The modules the station's database uses that the target platform does not have. */
  public Set getMissingModules()
  {
    Set used = new TreeSet();
    try
    {
      // Only the config.bog at the station folder's root is scanned. A station without one lists
      // no missing modules.
      BIFile bog = source.getFileSpace().findFile(source.getFilePath().merge("config.bog"));
      if (bog != null)
      {
        // Each m="prefix=module" attribute gives its module name: m="dd=demoDriver" adds
        // demoDriver. The TreeSet keeps the names sorted and unique.
        Matcher m = MODULE.matcher(new String(bog.read(), "UTF-8"));
        while (m.find()) used.add(m.group(1));
      }
      if (targetModules != null)
      {
        // The target list is initialised before its modules are read.
        targetModules.init(null);
        for (SlotCursor c = targetModules.getModules().getProperties(); c.next(BModuleInstallable.class);)
          used.remove(((BModuleInstallable)c.get()).getModulePart().getPartName());
      }
    }
    catch (Exception e)
    {
      // A failure after the scan but before the removals returns every module used, not only the
      // missing ones.
      BDaemonSessionView.log.error("cannot read the station's modules", e);
    }
    return used;
  }

  /** Copies the station's files into the target folder under the new name. */
  public void copy()
    throws Exception
  {
    FilePath to = target.getFilePath().merge(targetName);
    // On a daemon file space, every folder and file goes into one transfer message sent at the
    // end. Any other space is written directly.
    if (target.getFileSpace() instanceof BDaemonFileSpace)
    {
      BDaemonFileSpace space = (BDaemonFileSpace)target.getFileSpace();
      FileTransferMessage msg = new FileTransferMessage(space);
      // The station folder's mkdir goes first, and add() puts each folder's mkdir before its
      // children, so every file has its folder when it arrives.
      msg.addElement(new MkDirFileTransferMessageElement(to, space));
      add(msg, source, to);
      DaemonFileUtil.transfer(space.getDaemonSession(), msg, null, null);
    }
    else
    {
      target.getFileSpace().makeDir(to, null);
      copyLocal(source, to);
    }
  }

  private boolean excluded(BIFile f)
  {
    // Matching uses the name only: folders are checked against the folder patterns, files against
    // the file patterns.
    PatternFilter[] p = f.isDirectory() ? dirExcludes : fileExcludes;
    for (int i=0; i<p.length; ++i) if (p[i].accept(f.getFileName())) return true;
    // Config-only refuses every folder and every file but config.bog, so only the root config.bog
    // is copied: from config.bog and shared/notes.txt, just config.bog.
    return configOnly && (f.isDirectory() || !f.getFileName().equals("config.bog"));
  }

  private void add(FileTransferMessage msg, BDirectory dir, FilePath to)
  {
    BIFile[] files = dir.listFiles();
    for (int i=0; i<files.length; ++i)
    {
      if (excluded(files[i])) continue;
      FilePath p = to.merge(files[i].getFileName());
      if (files[i].isDirectory())
      {
        msg.addElement(new MkDirFileTransferMessageElement(p, msg.getTargetFileSpace()));
        add(msg, (BDirectory)files[i], p);
      }
      else msg.addFile(files[i], p);
    }
  }

  private void copyLocal(BDirectory dir, FilePath to)
    throws Exception
  {
    BIFile[] files = dir.listFiles();
    for (int i=0; i<files.length; ++i)
    {
      if (excluded(files[i])) continue;
      FilePath p = to.merge(files[i].getFileName());
      if (files[i].isDirectory())
      {
        // The folder is made before the recursion writes into it.
        target.getFileSpace().makeDir(p, null);
        copyLocal((BDirectory)files[i], p);
      }
      else target.getFileSpace().makeFile(p, null).write(files[i].read());
    }
  }

  public String getTargetName() { return targetName; }

  private static final Pattern MODULE = Pattern.compile("\\sm=\"[^\"=]*=([^\"]+)\"");
  static final Lexicon lex = BDaemonSessionView.lexicon;

  private final BDirectory source;
  private final BDirectory target;
  private final BModuleList targetModules;
  private final PatternFilter[] fileExcludes;
  private final PatternFilter[] dirExcludes;
  private BTextField nameField;
  private EnumRadioGroup content;
  private BWidget namePage;
  private int page;
  private String targetName;
  private boolean configOnly;
  private boolean copied;
}
