/*
 * Shows only an edit button; pressing it opens a dialog that edits the strings held by the loaded
 * BVector. doLoadValue just keeps the vector, and doEditPressed copies its BString children into a
 * list model that the add, remove and edit commands change. When the dialog returns 1, the
 * vector's children are replaced by the model's items in order and the editor is marked modified;
 * any other result leaves the vector untouched. doSaveValue returns the same vector object,
 * changed in place.
 */
package com.tridium.alarm.ui;

import com.tridium.workbench.fieldeditors.BDialogFE;

import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.list.BList;
import javax.baja.ui.list.DefaultListModel;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;

/**
 * BStringListFE is the wizard field editor used to edit BVectors.
 * This field editor is generic.  This wizard is designed to work on BVector
 * objects which only contain a list of BStrings.
 *
 */
public class BStringListFE
  extends BDialogFE
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStringListFE.class);

  public BStringListFE()
  {
    BFlowPane p = new BFlowPane();
    p.add(null, getEditButton());
    setContent(p);
  }

  public void doEditPressed()
  {
    Command addCmd = new Command(this, lexicon.module, "commands.addMsg")
    {
      public CommandArtifact doInvoke()
      {
        // Prompt user for the string
        String s = BDialog.prompt(BStringListFE.this, "Add", "", 40);
        // A null result means the prompt was cancelled, so nothing is added.
        if (s != null)
          listModel.addItem(s);

        return null;
      }
    };
    
    Command removeCmd = new Command(this, lexicon.module, "commands.removeMsg")
    {
      public CommandArtifact doInvoke()
      {
        int sel = list.getSelection().getItem();
        // A selection index below zero means no item is chosen, so remove does nothing; edit
        // checks the same way.
        if (sel > -1)
          listModel.removeItem(sel);

        return null;
      }
    };

    Command editCmd = new Command(this, lexicon.module, "commands.editMsg")
    {
      public CommandArtifact doInvoke()
      {
        int whichItem = list.getSelection().getItem();
        if (whichItem > -1)
        {
          String otxt = listModel.getItem(whichItem).toString();
          String ntxt = BDialog.prompt(BStringListFE.this, "Edit", otxt, 40);
          if (ntxt != null)
            listModel.setItem(whichItem, null, ntxt);
        }
        return null;
      }
    };

    // Build our pane and display
    BEdgePane pane = new BEdgePane();

    // The model and list are rebuilt on every press, so each dialog starts from the vector's
    // current contents.
    listModel = new DefaultListModel();
    list = new BList(listModel);
    list.setMultipleSelection(false);

    BGridPane commands = new BGridPane(1);
    commands.setValign(BValign.top);
    commands.setColumnAlign(BHalign.fill);

    commands.add(null, new BButton(addCmd));
    commands.add(null, new BButton(removeCmd));
    // The empty label puts a gap between the add and remove buttons and the edit button.
    commands.add(null, new BLabel(""));
    commands.add(null, new BButton(editCmd));

    pane.setCenter(list);
    pane.setRight(new BBorderPane(commands));

    // Build a list with each of our BString
    BString[] ar = (BString[])vector.getChildren(BString.class);
    for(int i=0; i<ar.length; i++)
      listModel.addItem(ar[i].toString());

    int r = BDialog.open(this, "Edit", pane, 3);
    // Only a result of 1 writes the list back to the vector.
    if (r == 1)
    {
      // Process our stuff
      vector.removeAll();
      for(int i=0; i<listModel.getItemCount(); i++)
        vector.add(null, BString.make(listModel.getItem(i).toString()));

      setModified();
    }
  }

  public void doLoadValue(BObject value, Context cx)
  {
    vector = (BVector)value;
  }

  public BObject doSaveValue(BObject object, Context cx)
  {
    return vector;
  }

  DefaultListModel listModel;
  BList list;
  BVector vector;

  public static final UiLexicon lexicon = new UiLexicon(BStringListFE.class);
}
