/*
 * Workbench field editor for an ord that names a component inside the processed station bog file
 * of a tag's supervisor station. The text field holds that ord as a slot path, and doSaveValue
 * turns the text back into a BOrd, or BOrd.NULL when it is empty. doLoadValue must run before
 * either button command, because both commands find the export tag through the handleOrd facet
 * that it reads. The edit command resolves the tag, the supervisor station, the join profile and
 * the bog file in turn. It shows the decoded bog in a tree dialog and writes the chosen path back
 * into the field, and the link command opens the same bog file in the shell.
 */
package com.tridium.exporttags.ui;

import com.tridium.exporttags.BJoinProfile;
import com.tridium.exporttags.BNiagaraExportTag;
import com.tridium.exporttags.util.ExportTagUtil;
import com.tridium.nd.BNiagaraStation;
import com.tridium.ui.BOptionDialog;

import javax.baja.collection.BITable;
import javax.baja.file.BIFile;
import javax.baja.gx.BBrush;
import javax.baja.gx.BInsets;
import javax.baja.gx.BSize;
import javax.baja.io.BogDecoder;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BajaException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.text.BTextEditorOptions;
import javax.baja.ui.text.Segment;
import javax.baja.ui.text.TextParser;
import javax.baja.ui.text.TextRenderer;
import javax.baja.ui.tree.TreeNode;
import javax.baja.util.Lexicon;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.nav.tree.BNavTree;
import javax.baja.workbench.nav.tree.DefaultNavTreeModel;
import javax.baja.workbench.nav.tree.NavTreeController;
import javax.baja.workbench.nav.tree.NavTreeNode;

public class BStationCompSelFE
  extends BWbFieldEditor
{
  public static final Type TYPE = Sys.loadType(
    BStationCompSelFE.class);
  public Type getType() { return TYPE; }

  private static final Lexicon lex = Lexicon.make(BStationCompSelFE.class);

  /**
   * Command behind stationOrdButton. Whenever a lookup step finds nothing, it shows an error
   * dialog and returns null, and the field changes only when OK is pressed.
   */
  private class EditStationOrd
    extends Command
  {

    public EditStationOrd()
    {
      super(BStationCompSelFE.this, getType().getModule(), "commands.editStation");
    }

    public CommandArtifact doInvoke()
        throws Exception
    {
      // The tag's ord is built by appending the handleOrd string to the shell's active ord.
      BNiagaraExportTag tag = (BNiagaraExportTag) BOrd.make(
          getWbShell().getActiveOrd(),
          handleOrd.toString()).get();

      // The tag is leased so its supervisorStation slot is loaded before it is read. The station
      // and the join profile are leased below for the same reason.
      tag.lease();
      String[] stationNames = tag.getSupervisorStation().getNames();

      // An empty name list and a failed station lookup both show the same message.
      if (stationNames.length == 0)
      {
        BDialog.error(BStationCompSelFE.this, lex.getText("profileInfoFe.selectSupervisorStation"));
        return null;
      }

      BNiagaraStation station = findSupervisorStation(tag);
      if (station == null)
      {
        BDialog.error(BStationCompSelFE.this, lex.getText("profileInfoFe.selectSupervisorStation"));
        return null;
      }

      station.lease();
      // The join profile is a mix-in on the supervisor station, and its processed station file ord
      // points at the bog to browse.
      BJoinProfile joinExt = (BJoinProfile) station.getMixIn(BJoinProfile.TYPE);

      joinExt.lease();

      BOrd ord = joinExt.getProcessedStationFileOrd();
      if (ord.isNull())
      {
        BDialog.error(BStationCompSelFE.this, lex.getText("profileInfoFe.profileNoBogSelected"));
        return null;
      }

      // The file ord is resolved relative to the join profile, then decoded as a bog document
      // whose root holds the stations.
      BIFile biFile = (BIFile) ord.get(joinExt);

      BComponent stationBogComp =(BComponent) new BogDecoder(biFile).decodeDocument();
      BNiagaraStation[] stations = (BNiagaraStation[]) stationBogComp.getChildren(BNiagaraStation.class);
      if (stations.length == 0)
      {
        BDialog.error(BStationCompSelFE.this, lex.getText("profileInfoFe.bogNoNiagaraStation"));
        return null;
      }

      String ordStr = stationOrdField.getText();
      // An empty field means there is no previous choice, so the tree opens without a selection.
      BOrd cmpOrd = (ordStr.length() > 0 ? BOrd.make(ordStr) : BOrd.NULL);

      // The field's path is resolved against the first decoded station. A path that no longer
      // resolves leaves this null and gives the same tree as an empty field.
      BINavNode origNode = null;
      if (!cmpOrd.isNull())
      {
        try
        {
          origNode = (BINavNode) cmpOrd.get(stations[0]);
        }
        catch (Exception e)
        {
          origNode = null;
        }
      }

      // The tree is rooted at the whole decoded bog component, and TreeController lets a
      // double-click act as OK.
      BNavTree navTree = new BNavTree(new DefaultNavTreeModel(stationBogComp));
      navTree.setController(new TreeController());
      if (origNode != null)
      {
        NavTreeNode treeNode = findTreeNode((NavTreeNode) navTree.getModel().getRoot(0), origNode);
        if (treeNode != null)
        {
          navTree.scrollNodeToVisible(treeNode);
          navTree.getSelection().select(treeNode);
        }
      }
      else
      {
        // expand to the station's first child component so the user sees where to search
        NavTreeNode treeNode = findTreeNode((NavTreeNode) navTree.getModel().getRoot(0),
                                            (BINavNode) stations[0].getChildren(BComponent.class)[0]);
        if (treeNode != null)
        {
          navTree.scrollNodeToVisible(treeNode);
        }
      }

      // put the navTree in a scrollpane
      BScrollPane treeScrollPane = new BScrollPane(
              new BBorderPane(navTree, BBorder.inset, BInsets.make(0.0, 0.0, 0.0, 0.0)));
      BConstrainedPane treeConstrainedPane = new BConstrainedPane(treeScrollPane);
      treeConstrainedPane.setMinSize(BSize.make(300.0, 400.0));

      if (BDialog.open(BStationCompSelFE.this,                   // win
          lex.getText("profileInfoFe.selectParentTarget"),  // title
          treeConstrainedPane,                              // content
          3) == 1)                                          // ok and cancel buttons, ok pressed
      {
        // OK with no node selected clears the field, which doSaveValue then turns into BOrd.NULL.
        NavTreeNode selNode = (NavTreeNode) navTree.getSelection().getNode();
        if (selNode == null)
        {
          stationOrdField.setText("");
        }
        else
        {
          // The stored text is the selected component's slot path relative to stations[0], the
          // same form that is resolved against stations[0] when the dialog next opens.
          stationOrdField.setText(
                  ExportTagUtil.getRelativeSlotPath(stations[0], (BComponent) selNode.getNavNode()));
        }
      }

      return null;
    }
  }

  /**
   * Command behind linkToStationBogButton. It repeats the tag, station and join profile lookups of
   * EditStationOrd, but opens the bog in the shell instead of decoding it.
   */
  private class HyperlinkToStationBogFile
          extends Command
  {

    public HyperlinkToStationBogFile()
    {
      super(BStationCompSelFE.this, getType().getModule(), "commands.hyperlink");
    }

    public CommandArtifact doInvoke()
            throws Exception
    {
      BNiagaraExportTag tag = null;
      try
      {
        tag = (BNiagaraExportTag) BOrd.make(getWbShell().getActiveOrd(),
                handleOrd.toString()).get();
      }
      catch (Exception e)
      {
        // Unlike EditStationOrd, this command wraps a failed tag lookup in a BajaException and
        // keeps the cause.
        throw new BajaException("Cannot find Niagara Export Tag Parent Component!", e);
      }

      tag.lease();

      String[] stationNames = tag.getSupervisorStation().getNames();

      if (stationNames.length == 0)
      {
        BDialog.error(BStationCompSelFE.this, lex.getText("profileInfoFe.selectSupervisorStation"));
        return null;
      }

      BNiagaraStation station = findSupervisorStation(tag);
      if (station == null)
      {
        BDialog.error(BStationCompSelFE.this, lex.getText("profileInfoFe.selectSupervisorStation"));
        return null;
      }

      station.lease();

      BJoinProfile joinExt = (BJoinProfile) station.getMixIn(BJoinProfile.TYPE);
      joinExt.lease();

      // The join profile's component space is synced before the file ord is read from it.
      joinExt.getComponentSpace().sync();

      BOrd ord = joinExt.getProcessedStationFileOrd();
      if (ord.isNull())
      {
        BDialog.error(BStationCompSelFE.this, lex.getText("profileInfoFe.profileNoBogSelected"));
        return null;
      }

      // Appending bog: and slot:/ makes the shell open the file as a component tree at its root.
      // For example, file:^x.bog becomes file:^x.bog|bog:|slot:/.
      getWbShell().hyperlink(BOrd.make(ord.toString() + "|bog:|slot:/"));

      return null;
    }
  }
  private BTextField stationOrdField;
  private BButton stationOrdButton;
  private BButton linkToStationBogButton;
  /**
   * Ord string of the export tag, set from the context facet in doLoadValue; both commands
   * dereference it.
   */
  private BString handleOrd;

  private final void initFields()
  {
    stationOrdField = new BTextField("", 60);
    stationOrdButton = new BButton(new EditStationOrd());
    linkToStationBogButton = new BButton(new HyperlinkToStationBogFile());
  }

  public BStationCompSelFE()
  {
    initFields();
    // Three columns: the text field in the stretch column, then the two toolbar-style buttons in
    // that order.
    BGridPane g = new BGridPane(3);
    g.setStretchColumn(0);

    BTextField f1 = stationOrdField;

    f1.setRenderer(new Renderer());
    f1.setParser(new FormatParser());

    g.add(null, f1);
    // Each text edit marks the editor as modified so that the value can be saved.
    linkTo(f1, BTextField.textModified, setModified);

    BButton b1 = stationOrdButton;
    b1.setButtonStyle(BButtonStyle.toolBar);

    g.add(null, b1);

    b1 = linkToStationBogButton;
    b1.setButtonStyle(BButtonStyle.toolBar);

    g.add(null, b1);

    setContent(g);
  }


  protected void doSetReadonly(boolean b1)
  {
    stationOrdField.setEnabled(!b1);
    stationOrdButton.setEnabled(!b1);
    linkToStationBogButton.setEnabled(!b1);
  }


  protected void doLoadValue(BObject b1, Context c1)
    throws Exception
  {
    // Without a handleOrd facet the commands cannot find the tag, so both buttons are disabled. A
    // null context leaves handleOrd and the button states as they were.
    if (c1 != null)
    {
      handleOrd = (BString) c1.getFacet("handleOrd");
      if (handleOrd == null)
      {
        stationOrdButton.setEnabled(false);
        linkToStationBogButton.setEnabled(false);
      }
    }

    // The value's string form becomes the field text, which doSaveValue parses back into an ord.
    stationOrdField.setText(b1.toString());
    relayout();
  }


  protected BObject doSaveValue(BObject b1, Context c1)
    throws CannotSaveException, Exception
  {
    String s1 = stationOrdField.getText();
    return (s1.length() > 0 ? BOrd.make(s1) : BOrd.NULL);
  }

  /**
   * Depth-first, pre-order search that compares nav nodes with equals. It returns the first match,
   * or null when nothing in the subtree matches.
   */
  private final NavTreeNode findTreeNode(NavTreeNode treeNode, BINavNode navNode)
  {
    if (treeNode.getNavNode().equals(navNode))
    {
      return treeNode;
    }

    NavTreeNode[] children = treeNode.getChildren();
    for (int i = 0; i < children.length; i++)
    {
      NavTreeNode searchResult = findTreeNode(children[i], navNode);
      if (searchResult != null)
      {
        return searchResult;
      }
    }

    return null;
  }

  private class TreeController
          extends NavTreeController
  {
    /**
     * Acts only when the tree sits inside a BOptionDialog. A double-click then presses OK, so the
     * clicked node is taken as the selection.
     */
    public void nodeDoubleClicked(BMouseEvent e, TreeNode node)
    {
      BWidgetShell shell = getShell();
      if (shell == null || !(shell instanceof BOptionDialog))
        return;

      ((BOptionDialog)shell).getOkButton().invokeAction();
      stationOrdButton.mouseExited(new BMouseEvent());
    }
  }

  /**
   * Only the first supervisor station name is used. A BQL query on the network service, resolved
   * against the tag, returns the handleOrd of each station with that name. The first row's handle
   * is resolved against the tag, and the method returns null when there is no name, no row, or a
   * failed resolve.
   */
  private final BNiagaraStation findSupervisorStation(BNiagaraExportTag tag)
  {
    if (tag.getSupervisorStation().getNames().length == 0)
    {
      return null;
    }

    String q = "service:niagaraDriver:NiagaraNetwork" +
               "|bql:select handleOrd from niagaraDriver:NiagaraStation " +
               "stop where name='" + tag.getSupervisorStation().getNames()[0] + '\'';

    BITable t = (BITable) BOrd.make(q).get(tag);

    if (t.size() <= 0)
    {
      return null;
    }

    BNiagaraStation station=null;
    try {
      BOrd ord = BOrd.make(t.get(0, t.getColumns().get(0)).toString());
      station = (BNiagaraStation) ord.get(tag);
    } catch (Exception e) {}

    return station;
  }

  /**
   * Colors each segment with the default text editor options' color coding, which is keyed on the
   * segment type that FormatParser assigns.
   */
  private static class Renderer
    extends TextRenderer
  {

    public BBrush getForeground(Segment seg)
    {
      BTextEditorOptions ops = BTextEditorOptions.make();
      return ops.getColorCoding().getColor(seg).toBrush();
    }

    Renderer()
    {
    }
  }

  private static class FormatParser
    extends TextParser
  {

    /**
     * Runs of whitespace form their own segments. A % starts a span that runs through the next %
     * inclusive and gets type 6, or runs to the end of the text if no closing % comes. Any other
     * character is a one-character segment of type 0, so in a%b%c, a is 0, %b% is 6 and c is 0.
     */
    protected Segment nextSegment()
    {
      Segment seg = parseWhitespace();
      if (seg != null)
      {
        return seg;
      }
      if (current == '%')
      {
        do
        {
          if (!advance())
          {
            return newSegment(6);
          }
        } while (current != '%');
        advance();
        return newSegment(6);
      } else
      {
        advance();
        return newSegment(0);
      }
    }

    FormatParser()
    {
    }
  }
}
