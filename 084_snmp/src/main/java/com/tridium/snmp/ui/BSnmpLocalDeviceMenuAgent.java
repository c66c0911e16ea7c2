/*
 * Adds a Create MIB command to the context menu of a mounted component and runs it. The user picks
 * a local MIB file path and an SNMP version, the agent's createMib returns the text, and the user
 * may edit it and save it to that file. doMakeMenu inserts the command, CreateMipCommand runs the
 * dialogs, and Browse fills the file name field. The text field lives on the menu agent, so Browse
 * and the command share it, and each run replaces it with a new field. The chosen path is stored
 * in BSnmpAutoMibOptions, so the next run starts from it.
 */
package com.tridium.snmp.ui;

import com.tridium.snmp.BSnmpAgent;
import com.tridium.snmp.BSnmpNetwork;
import com.tridium.snmp.datatypes.BCreateMibParameters;
import com.tridium.snmp.datatypes.BSnmpVersions;
import com.tridium.snmp.util.SnmpUtil;
import com.tridium.ui.theme.Theme;
import com.tridium.workbench.fieldeditors.BFrozenEnumFE;
import com.tridium.workbench.nav.BComponentMenuAgent;

import java.io.PrintWriter;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BActionMenuItem;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.file.BFileChooser;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.util.Lexicon;

public class BSnmpLocalDeviceMenuAgent extends BComponentMenuAgent
{

  public Type getType() { return TYPE; }

  public static final BSnmpLocalDeviceMenuAgent INSTANCE = new BSnmpLocalDeviceMenuAgent();
  public static final Type TYPE = Sys.loadType(BSnmpLocalDeviceMenuAgent.class);
  public static BImage browseIcon = BImage.make("module://icons/x16/open.png");


  public BMenu doMakeMenu(BWidget owner, BObject object, Context cx)
  {
    BMenu menu = super.doMakeMenu(owner, object, cx);
    BComponent comp = (BComponent) object;

    // Unmounted components get only the base menu.
    if (!comp.isMounted()) return menu;

    if (comp.getComponentSpace() != null)
    {
      menu.add("CreateMib", new CreateMipCommand(this, owner, object));
      menu.add(null, new BSeparator());

      // After having added separator and new menu item, the new item is at the bottom of the menu.
      // We need to make sure that the new menu item is located where the first BCommand is within
      // the menu.  This block of code here repositions the new item to just before the first
      // action item.

      Property[] props = menu.getDynamicPropertiesArray();
      // Looks for the first action item only among the entries before the last three, which are
      // the ones moved below.
      int index = 0;
      boolean found = false;
      while ((index < (props.length - 3)) && !found)
      {
        if (props[index].getType().is(BActionMenuItem.TYPE))
          found = true;
        else
          index++;
      }
      if (found)
      {
        Property sep = props[props.length-3];
        Property item = props[props.length-2];
        Property hyper = props[props.length-1];

        // Shifts the block from the action item onward down by three and places the saved last
        // three in the gap. Example: with 8 entries and the first action at 2, entries 2 to 4 move
        // to 5 to 7, and the former entries 5 to 7 fill 2 to 4.
        System.arraycopy(props, index, props, index+3, props.length-index-3);
        props[index] = sep;
        props[index+1] = item;
        props[index+2] = hyper;
      }
      // Runs even when no action item was found, in which case the order is unchanged.
      menu.reorder(props);
    }
    return menu;
  }

   //Browse
  static class Browse extends Command
  {
    public boolean fileSetFromBrowser;
    private final BSnmpLocalDeviceMenuAgent agent;
  
    public Browse(BSnmpLocalDeviceMenuAgent agent, BWidget owner)
    {
      super(owner, "");
      this.agent = agent;
      fileSetFromBrowser = false;
    }
        
    public CommandArtifact doInvoke()
    {
        String fileName;
        BOrd ord;
        BFileChooser fc = BFileChooser.makeSave(getShell());
        
        String fnStr = agent.fileNameTF.getText();
        // A backslash after the first character is taken to mean the text holds a path, so the
        // chooser opens in that directory; otherwise it opens at its default location.
        if (fnStr.lastIndexOf('\\') > 0) fc.setCurrentDirectory(SnmpUtil.absolutePathToDirOrd(fnStr));
        ord = fc.show();
        // Cancelling the chooser leaves the text field unchanged.
        if (ord ==  null) return null;
        
        fileName = SnmpUtil.ordToAbsolutePath(ord);
        agent.fileNameTF.setText(fileName);
        fileSetFromBrowser = true;
        return null;
    }
        
    public BImage getIcon() { return browseIcon; }
  }
  
  public static class CreateMipCommand extends Command
  {

    public CreateMipCommand(BSnmpLocalDeviceMenuAgent agent, BWidget owner, BObject dev)
    {
      super(owner, BSnmpNetwork.TYPE.getModule().getLexicon(), "createMib");
      this.agent = agent;
      // This cast fails with ClassCastException while the menu is being built if the object is not
      // a BSnmpAgent.
      this.dev = (BSnmpAgent) dev;
    }

    public CommandArtifact doInvoke()
    {
        // The default options supply the last MIB file path and receive the new one once the check
        // passes.
        BSnmpAutoMibOptions options = BSnmpAutoMibOptions.getDefault();
        BSnmpVersions snmpVersion = BSnmpVersions.v1;

        try
        {
            agent.fileNameTF = new BTextField("", 60);
            agent.fileNameTF.setText(options.getLocalMibFile());
            
            Browse browse = new Browse(agent, getOwner());
            BButton browseButton = new BButton(browse);
            browseButton.setButtonStyle(BButtonStyle.toolBar);
            
            
            BGridPane pane = new BGridPane(2);
            pane.add(null, agent.fileNameTF);
            pane.add(null, browseButton);
            
            BSnmpVersions dv = BSnmpVersions.v1;
            BFrozenEnumFE fe = new BFrozenEnumFE();
            // The version editor always starts at v1, whatever was chosen on a previous run.
            fe.loadValue(dv);
            BGridPane fePane = new BGridPane(1);
            fePane.add(null, fe);
            
            BGridPane dialogPane = new BGridPane(2);
            dialogPane.add(null, new BLabel(lex.getText("createMib.mibFile")));
            dialogPane.add(null, pane);
            dialogPane.add(null, new BLabel(lex.getText("createMib.snmpVersion")));
            dialogPane.add(null, fePane);
            
            int retry = 0;
            boolean done = false;
            String mipName = "";
            BSnmpVersions ver = BSnmpVersions.v1;
            // Loops until the dialog is cancelled with result 2. A failed file check reopens the
            // dialog once with a directory error; a second failure shows a general error and ends
            // the command.
            while (BDialog.open(getOwner(), lex.getText("createMib.title"), dialogPane, 3) != 2)
            {
                mipName = agent.fileNameTF.getText();
                BListDropDown schemeList = (BListDropDown)fe.getContent();
                // The drop-down index is mapped through the enum range's ordinals, so index 0
                // gives the first ordinal in the range rather than assuming that index equals
                // ordinal.
                int ordinal = ver.getRange().getOrdinals()[schemeList.getSelectedIndex()];
                ver = BSnmpVersions.make(ordinal);
                snmpVersion = ver;
                
                // verifyFileExists also asks the file space to make the file, so a passing check
                // creates it before any MIB text is written.
                if (!agent.verifyFileExists(mipName)) 
                {
                    if (retry > 0)
                    {
                        BDialog.error(getOwner(), lex.getText("createMib.error"));
                        return null; 
                    }
                    else
                    {
                        BDialog.error(getOwner(), lex.getText("createMib.dirError"));
                        ++retry;
                        continue;
                    }
                }

                done = true;
                break;
            }
            if (!done) return null;
            options.setLocalMibFile(mipName);
            options.save();

            BCreateMibParameters p = new BCreateMibParameters();
            // Only the part after the last backslash goes to the agent; a path with no backslash
            // is sent whole, because lastIndexOf returns -1.
            p.setFileName(mipName.substring(mipName.lastIndexOf("\\") + 1));
            p.setVersion(snmpVersion);

            // The agent builds the MIB text, which is shown in an editable editor so the user can
            // change it before saving.
            String message = dev.createMib(p).getString();

            BTextEditor textEdit = new BTextEditor();
            textEdit.setEditable(true);
            textEdit.setText(message);
            BBorderPane bp1 = new BBorderPane(textEdit, BBorder.solid, BInsets.make(0, 0, 0, 0));
            bp1.setFill(Theme.widget().getWindowBackground());
            BBorderPane bp2 = new BBorderPane(bp1, BBorder.inset, BInsets.DEFAULT);
            BScrollPane sp = new BScrollPane(bp2);
            // Cancelling here discards the text, although the options have already stored the
            // path.
            if (BDialog.open(getOwner(), mipName, sp, 3) == 2)
            {
                return null;
            }

            saveToFile(mipName, textEdit.getText());
        }
        catch (Exception ex)
        {
            // Any exception from the dialogs, the options or createMib is printed and ends the
            // command.
            ex.printStackTrace();
        return null;
        }
    return null;
    }


    /**
     * Resolves the absolute path to a file and writes the text followed by a line separator. Any
     * failure, including a path that does not resolve to a file, is printed to standard output and
     * not reported to the user.
     */
    private void saveToFile(String fileName, String data)
    {
        try
        {
            BIFile f = (BIFile)SnmpUtil.absolutePathToOrd(fileName).resolve().get();
            PrintWriter pw = new PrintWriter(f.getOutputStream());
            pw.println(data);
            pw.close();
        }
        catch (Throwable e)
        {
            System.out.println(e);
            e.printStackTrace();
        }
    }
    BSnmpAgent dev;
    private final BSnmpLocalDeviceMenuAgent agent;
  }

  /**
   * Returns true if the directory of fileName resolves and the file can be
   * made in it, else false.
   */
  boolean verifyFileExists(String fileName)
  {
     try
     {
        // Resolves the directory part of the path. A directory that does not resolve, or any
        // failure while making the file, yields false rather than an exception.
        BDirectory d = (BDirectory)SnmpUtil.absolutePathToDirOrd(fileName).resolve().get();
        String file = fileName.substring(fileName.lastIndexOf('\\') + 1);
        // Rebuilds the path from the directory's file path body, a forward slash and the name
        // after the last backslash.
        FilePath fp = new FilePath(d.getFilePath().getBody() +  "/" + file);
        d.getFileSpace().makeFile(fp);
        return true;
     }
     catch(Throwable t)
     {
        return false;
     }
  }
  
  /**
   * Set by CreateMipCommand on each run and read and written by Browse; it stays null until the
   * command first runs.
   */
  BTextField fileNameTF;

  static private Lexicon lex = Lexicon.make("snmp");

}
