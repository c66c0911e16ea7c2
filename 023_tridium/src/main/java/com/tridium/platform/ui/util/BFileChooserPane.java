package com.tridium.platform.ui.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.IFileFilter;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.list.BList;
import javax.baja.ui.list.DefaultListModel;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.util.Lexicon;

/**
 * BFileChooserPane picks a file path in a folder: it lists the folder's files that the display
 * filter passes (folders first; ".." goes up; a folder opens on action), and, where new names
 * are allowed, a name field that the chosen file fills. The selected path is the folder's path
 * with the name, when the path filter (and, for an existing file, the file filter) passes it.
 * Listeners hear of each change of the selection.
 */
public class BFileChooserPane
  extends BEdgePane
{
  /** Told when the selection changes: whether a path is selected. */
  public interface Listener
  {
    void fileSelected(boolean selected);
  }

  /**
   * These actions are linked in the constructor to the list's and the name field's events; each
   * runs the matching do method below.
   */
  public static final Action listSelected = newAction(4, new BWidgetEvent(), null);
  public void listSelected(BWidgetEvent e) { invoke(listSelected, e, null); }
  public static final Action listAction = newAction(4, new BWidgetEvent(), null);
  public void listAction(BWidgetEvent e) { invoke(listAction, e, null); }
  public static final Action nameModified = newAction(4, new BWidgetEvent(), null);
  public void nameModified(BWidgetEvent e) { invoke(nameModified, e, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileChooserPane.class);

  public BFileChooserPane() { this(null, null, null, null, null, false, true, ""); }

  /**
   * @param dir the folder first shown
   * @param displayFilter the files listed (null: all)
   * @param fileFilter the existing files that may be selected (null: all that the path filter passes)
   * @param pathFilter the paths that may be selected (null: all)
   * @param selected the file first selected, or null
   * @param multiple unused: one path is selected
   * @param newName may a name be typed (a file that does not exist yet)?
   * @param name the name first given
   */
  public BFileChooserPane(BIFile dir, IFileFilter displayFilter, IFileFilter fileFilter, IFilePathFilter pathFilter,
                          BIFile selected, boolean multiple, boolean newName, String name)
  {
    this.displayFilter = displayFilter;
    this.fileFilter = fileFilter;
    this.pathFilter = pathFilter;
    // The widgets are assigned inline because the fields are final and must be set here.
    setTop(new BBorderPane(folderLabel = new BLabel("", BHalign.left), 2, 2, 2, 2));
    setCenter(new BScrollPane(list = new BList(model = new DefaultListModel())));
    list.setMultipleSelection(false);
    linkTo(list, BList.selectionModified, listSelected);
    linkTo(list, BList.actionPerformed, listAction);
    nameField = new BTextField(name == null ? "" : name, 40);
    nameField.setEditable(newName);
    linkTo(nameField, BTextField.textModified, nameModified);
    BGridPane bottom = new BGridPane(2);
    bottom.add(null, new BLabel(Lexicon.make("platform").get("FileChooser.name", "File name")));
    bottom.add(null, nameField);
    setBottom(new BBorderPane(bottom, 2, 2, 2, 2));
    // Anything but a folder is opened as null: the list stays empty and no path can be selected.
    open(dir instanceof BDirectory ? (BDirectory)dir : null);
    // The selected file's name is set after open() and overrides the name given. Only its name is
    // used, so it is looked up in the folder shown.
    if (selected != null) nameField.setText(selected.getFileName());
  }

  public void addListener(Listener l) { listeners.add(l); }

  public void removeListener(Listener l) { listeners.remove(l); }

  /** The folder shown. */
  public BDirectory getDirectory() { return dir; }

  /** Shows the folder's files. */
  public void open(BDirectory d)
  {
    dir = d;
    // files holds the file for each list row at the same index, so both are cleared together and
    // add() keeps them in step.
    model.removeAllItems();
    files.clear();
    folderLabel.setText(d == null ? "" : d.getFilePath().toString());
    if (d == null) return;
    BIFile[] kids = d.listFiles();
    // Folders come before files, each group by name ignoring case, e.g. "lib/", "Src/", "a.txt",
    // "B.txt".
    Arrays.sort(kids, new Comparator<BIFile>()
    {
      public int compare(BIFile a, BIFile b)
      {
        if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
        return a.getFileName().compareToIgnoreCase(b.getFileName());
      }
    });
    // A folder at depth 0 gets no ".." row, and neither does one whose parent is not found or is
    // not a folder.
    FilePath up = d.getFilePath().depth() > 0 ? d.getFilePath().getParent() : null;
    BIFile parent = up == null ? null : d.getFileSpace().findFile(up);
    // The ".." row is always first and is never put through the display filter.
    if (parent != null && parent.isDirectory()) add(parent, "..");
    for (int i=0; i<kids.length; ++i)
      if (displayFilter == null || displayFilter.accept(kids[i])) add(kids[i], kids[i].getFileName() + (kids[i].isDirectory() ? "/" : ""));
    // Listeners are told because a new folder changes the selected path.
    fire();
  }

  private void add(BIFile f, String text)
  {
    files.add(f);
    model.addItem(text);
  }

  /** The selected path: the folder's path with the name, where the filters pass it; else null. */
  public FilePath getSelectedFilePath()
  {
    String name = nameField.getText().trim();
    // No folder, a blank name, or a name with '/' selects nothing: only names directly in the
    // folder shown count.
    if (dir == null || name.length() == 0 || name.indexOf('/') >= 0) return null;
    FilePath p = dir.getFilePath().merge(name);
    if (pathFilter != null && !pathFilter.accept(p)) return null;
    BIFile existing = dir.getFileSpace().findFile(p);
    // An existing folder is never selectable. The file filter applies only to existing files, so a
    // new name needs only the path filter.
    if (existing != null && (existing.isDirectory() || (fileFilter != null && !fileFilter.accept(existing)))) return null;
    return p;
  }

  /** The selected file, if it exists. */
  public BIFile getSelectedFile()
  {
    FilePath p = getSelectedFilePath();
    // Null also when the path is selectable but no file exists there yet (a new name).
    return p == null ? null : dir.getFileSpace().findFile(p);
  }

  public void doListSelected(BWidgetEvent e)
  {
    int i = list.getSelectedIndex();
    // Selecting a folder or ".." leaves the name as it was; listeners are told either way.
    if (i >= 0 && !((BIFile)files.get(i)).isDirectory()) nameField.setText(((BIFile)files.get(i)).getFileName());
    fire();
  }

  public void doListAction(BWidgetEvent e)
  {
    int i = list.getSelectedIndex();
    // Action on a folder or ".." opens it; action on a file does nothing here.
    if (i >= 0 && ((BIFile)files.get(i)).isDirectory()) open((BDirectory)files.get(i));
  }

  public void doNameModified(BWidgetEvent e) { fire(); }

  private void fire()
  {
    boolean selected = getSelectedFilePath() != null;
    // Listeners are told on every change, even when whether a path is selected stays the same.
    for (int i=0; i<listeners.size(); ++i) ((Listener)listeners.get(i)).fileSelected(selected);
  }

  private final IFileFilter displayFilter;
  private final IFileFilter fileFilter;
  private final IFilePathFilter pathFilter;
  private final BLabel folderLabel;
  private final BList list;
  private final DefaultListModel model;
  private final BTextField nameField;
  private final List files = new ArrayList();
  private final List listeners = new ArrayList();
  private BDirectory dir;
}
