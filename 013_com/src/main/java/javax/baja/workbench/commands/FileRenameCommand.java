/*
 * Renames one or more files within the file space of the first file. New names are either fixed at
 * construction or, when none are given, asked for at invoke time: a single file-name prompt for
 * one file, or a batch replace prompt for several. Every name is trimmed and validated before any
 * file moves. Each file is then moved to its new name inside its own parent folder, and no
 * artifact is returned.
 */
package javax.baja.workbench.commands;

import com.tridium.ui.BOptionDialog;
import com.tridium.workbench.util.WbUtil;

import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;

public class FileRenameCommand extends Command
{

  /**
   * Constructor.
   */
  public FileRenameCommand(BWidget owner, BIFile[] files, String[] newNames)
  {
    super(owner, UiLexicon.bajaui().module, "commands.rename");
    if (newNames != null)
    {
      // Given names must pair with the files one to one, and none may be null. A null array
      // instead defers naming to a prompt in doInvoke.
      if (files.length != newNames.length) throw new IllegalArgumentException();
      for(int i=0; i<newNames.length; i++)
        if (newNames[i] == null) throw new IllegalArgumentException();
    }
    this.files = files;
    this.newNames     = newNames;
  }

  /**
   * Constructor prompts for new names.
   */
  public FileRenameCommand(BWidget owner, BIFile[] files)
  {
    this(owner, files, null);
  }

  /**
   * Constructor with one file and new name.
   */
  public FileRenameCommand(BWidget owner, BIFile file, String newName)
  {
    this(owner, new BIFile[] { file }, new String[] { newName });
  }

  /**
   * Constructor with one file prompts for new names.
   */
  public FileRenameCommand(BWidget owner, BIFile file)
  {
    this(owner, new BIFile[] { file }, null);
  }

  public CommandArtifact doInvoke() throws Exception
  {
    BFileSpace fs = files[0].getFileSpace();
    int len = files.length;
    // The current names seed both prompts, so the user edits from the existing names.
    oldNames = new String[len];
    for(int i=0; i<len; i++)
      oldNames[i] = files[i].getFileName();

    if (newNames == null)
    {
      if (files.length == 1) promptSingle(); else promptList();
      // Neither prompt sets newNames when no names come back, and in that case nothing is renamed.
      if (newNames == null) return null;
    }

    // clean and validate each new name
    for(int i=0; i<len; i++)
    {
      newNames[i] = newNames[i].trim();
      // All names are checked before the first move, so one invalid name throws before any file is
      // touched.
      FilePath.verifyValidName(newNames[i]);
    }

    // rename one at a time
    for(int i=0; i<len; i++)
      fs.move(files[i].getFilePath(), files[i].getFilePath().getParent().merge(new FilePath(newNames[i])));

    return null;
  }

  void promptSingle()
  {
    String title = getLabel();
    String newName = BOptionDialog.promptFileName(getShell(), title, oldNames[0]);
    if (newName == null) return;
    // With oldNames {"a.txt"} and input "b.txt", newNames becomes {"b.txt"}, and doInvoke moves
    // a.txt to b.txt in the same folder.
    newNames = new String[] { newName };
  }

  void promptList()
  {
    WbUtil.BatchReplace br = new WbUtil.BatchReplace(getOwner(), oldNames);
    newNames = br.prompt(lexTitle);
  }

  final UiLexicon lex = UiLexicon.bajaui();
  final String lexTitle = lex.getText("commands.rename.label");

  BIFile[] files;
  String[] oldNames;
  String[] newNames;

}
