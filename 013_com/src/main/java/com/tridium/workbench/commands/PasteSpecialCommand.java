/*
 * Pastes the clipboard's components into one container several times. doInvoke requires a copy
 * mark of components, none of which contains the target. It asks for a copy count and a
 * keep-all-links choice, then calls TransferUtil.insert once per copy. Each call uses one shared
 * params component whose origin shifts every time, and the artifacts are wrapped in a compound
 * artifact that refuses redo.
 */
package com.tridium.workbench.commands;

import com.tridium.sys.transfer.CompToComp;
import com.tridium.workbench.transfer.NTransferContext;
import com.tridium.workbench.transfer.TransferUtil;

import javax.baja.gx.BImage;
import javax.baja.space.Mark;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.SlotCursor;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.commands.CompoundCommand;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.transfer.Clipboard;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferEnvelope;
import javax.baja.ui.transfer.TransferFormat;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.BWsAnnotation;

/**
 * The PasteSpecialCommand class created a command to paste a
 * clipboard to the selected BComponent container several times
 *
 */
public class PasteSpecialCommand
  extends Command
{
  public PasteSpecialCommand(BTransferWidget owner, BComponent container)
  {
    super(owner, UiLexicon.bajaui().module, "commands.pasteSpecial");
    target = container;

    // The enabled state is read once, when the command is built.
    setEnabled(owner.isPasteSpecialEnabled());
  }

  public CommandArtifact doInvoke()
    throws Exception
  {
    BTransferWidget wid = (BTransferWidget)getOwner();
    UiLexicon lex = UiLexicon.bajaui();
    BImage     image = BImage.make("module://icons/x32/pasteSpecial.png");

    TransferEnvelope envelope = Clipboard.getDefault().getContents();
    if (envelope == null)
    {
      BDialog.error(wid, lex.getText("command.paste.emptyClipboard"));
      return null;
    }

    if (!envelope.supports(TransferFormat.mark))
    {
      BDialog.error(wid, lex.getText("command.paste.unsupportedFormat"));
      return null;
    }

    Mark mark = (Mark)envelope.getData(TransferFormat.mark);
    // A mark that holds anything other than components gets the same message as an unsupported
    // format.
    if (!mark.areAllValuesComponents())
    {
      BDialog.error(wid, lex.getText("command.paste.unsupportedFormat"));
      return null;
    }

    //special additional checks
    if (mark.isPendingMove())
    {
      BDialog.error(wid, lex.getText("pasteSpecial.copyOnly"));
      return null;
    }

    // Pasting a component into itself or into one of its descendants is refused.
    for(int i=0; i<mark.size(); i++)
      if (containsTarget((BComponent)mark.getValue(i), target))
      {
        BDialog.error(wid, lex.getText("pasteSpecial.selfPaste"));
        return null;
      }

    // user dialog
    BTextField numCopies = new BTextField("1", 3);
    BGridPane gridPane = new BGridPane(2);
    gridPane.setColumnGap(14);
    gridPane.add(null, new BLabel(lex.getText("pasteSpecial.numCopies")));
    gridPane.add(null, numCopies);
    BCheckBox keepAllLinks = new BCheckBox(lex.getText("pasteSpecial.keepAllLinks"));
    BGridPane mainPane = new BGridPane(1);
    mainPane.setRowGap(14);
    mainPane.add(null, gridPane);
    mainPane.add(null, keepAllLinks);

    BEdgePane dialogPane = new BEdgePane();
    dialogPane.setTop(new BWizardHeader(image, getLabel()));
    dialogPane.setCenter(new BBorderPane(mainPane));

    // Any result other than 1 ends the command with nothing pasted.
    if(BDialog.open(wid, getLabel(), dialogPane, 3) != 1)
      return null;

    // Text that is not an integer makes parseInt throw, and a count outside 1 to 100 also throws,
    // in both cases before any insert.
    int num = Integer.parseInt(numCopies.getText());
    if((num < 1) || (num > 100))
      throw new Exception("Invalid number of copies, 1-100 only");

    TransferContext ctx = wid.makeTransferContext(envelope);

    // When the context is an NTransferContext with params, that component is reused and receives
    // the added flags; otherwise a new one is built.
    BComponent params = null;
    if(ctx instanceof NTransferContext)  // flag for not prompting for name
      params = ((NTransferContext)ctx).params;
    if(params == null)
      params = new BComponent();
    params.add("promptForName", BBoolean.FALSE);
    params.add("keepAllLinks", BBoolean.make(keepAllLinks.isSelected()));

    // define initial offset position
    BWsAnnotation offset = (BWsAnnotation)params.get("origin");
    // Without an origin, the first copy starts one step past the marked values' computed origin on
    // both p and q; for example, (10, 20) becomes (11, 21).
    if(offset == null)
    {
      BWsAnnotation old = CompToComp.computeOrigin(mark.getValues(), mark.size());
      offset = BWsAnnotation.make(old.p + 1, old.q + 1);
      params.add("origin", offset);
    }

    // create all the commands
    CommandArtifact[] arts = new CommandArtifact[num];
    for(int i=0; i<num; i++)
    {
      arts[i] = TransferUtil.insert(wid, ctx, target, params);

      // nudge the offset so it looks real pretty
      offset = BWsAnnotation.make(offset.p + 1, offset.q + 1);
      params.set("origin", offset);
    }

    // Redo is overridden to always throw a localizable exception.
    return new CompoundCommand.Artifact(arts)
    {
      public void redo()
      {
        throw new LocalizableRuntimeException("bajaui", "pasteSpecial.redoUnsupported");
      }
    };
  }

  /**
   * Depth-first and compared by reference: returns true when comp is the target or any
   * component-valued property beneath it, at any depth, is the target.
   */
  private boolean containsTarget(BComponent comp, BComponent target)
  {
    if(comp == target)
      return true;

    SlotCursor kids = comp.getProperties();
    while(kids.nextComponent())
    {
      BComponent kid = (BComponent)kids.get();
      if(containsTarget(kid, target))
        return true;
    }

    return false;
  }

  BComponent target;
}
