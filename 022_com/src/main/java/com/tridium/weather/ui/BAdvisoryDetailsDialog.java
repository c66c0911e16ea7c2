/*
 * Modal-style detail view for one advisory that lists each non-hidden property as a bold name
 * beside its read-only value in a two-column grid, with a single close button underneath. The
 * whole layout is built in the two-argument constructor from the advisory's loaded slots, so the
 * dialog shows a snapshot and does not refresh later. Both the close button and closing the window
 * end in the same close() call.
 */
package com.tridium.weather.ui;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BBrush;
import javax.baja.naming.SlotPath;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.TextRenderer;
import javax.baja.ui.util.UiLexicon;
import javax.baja.weather.advisory.BAdvisory;

/**
 * This dialog displays details for an Advisory.
 */
public class BAdvisoryDetailsDialog
    extends BDialog
{

///////////////////////////////////////////////////////////////
// Constructors
///////////////////////////////////////////////////////////////

  /** 
   * Not supported; always throws IllegalStateException.
   */
  public BAdvisoryDetailsDialog()
  {
    // Every dialog needs an owner manager and an advisory to show, so building one without them
    // fails at once.
    throw new IllegalStateException();
  }

  /** 
   * Create a dialog showing the details of the given advisory.
   */
  public BAdvisoryDetailsDialog(BAdvisoryManager owner, BAdvisory advisory)
  {
    // The advisory's weather summary value becomes the dialog title, so the advisory must be
    // non-null and carry a summary.
    super(owner, advisory.getWeatherSummary().getValue(), true);

    this.closeCmd = new CloseCommand(this);
    BButton closeButton = new BButton(closeCmd, true, true);

    // Two columns put each property name and its value on one row; colored rows alternate so long
    // lists stay readable.
    BGridPane gridPane = new BGridPane(2);
    gridPane.setColorRows(true);
    gridPane.setColumnGap(9);
    gridPane.setRowAlign(BValign.top);
    
    // loadSlots() makes sure the advisory's slots are present before their properties are read
    // into the array.
    Property[] propertyList = advisory.loadSlots().getPropertiesArray();
    for (int i = 0; i < propertyList.length; i++)
    {
      Property property = propertyList[i];
      // Hidden properties are skipped, so the grid gets one row per visible property.
      if (!Flags.isHidden(advisory, property))
      {
        BLabel propertyLabel = new BLabel(advisory.getDisplayName(property, null), BHalign.left);
        propertyLabel.setFont(Theme.label().getBoldText());
        gridPane.add(null, propertyLabel, null);
        
        String value = null;
        // Formatting depends on the property type: absolute times use TIME_FACETS so seconds
        // appear, status values show only their inner value, and everything else uses plain
        // toString().
        if (property.getType().is(BAbsTime.TYPE))
        {
          value = ((BAbsTime) advisory.get(property)).toString(TIME_FACETS);
        }
        else if (property.getType().is(BStatusValue.TYPE))
        {
          value = ((BStatusValue) advisory.get(property.getName())).getValueValue().toString();
          // SlotPath.unescape turns escaped characters back into readable text, for example "$20"
          // into a space; time values skip this step.
          value = SlotPath.unescape(value);
        }
        else
        {
          value = advisory.get(property.getName()).toString();
          value = SlotPath.unescape(value);
        } 
        BTextEditor propertyValue = new BTextEditor(value, false);
        // transparent background so the grid's row colors show through
        propertyValue.setRenderer(new TextRenderer()
        {
          public final BBrush getBackground()
          {
            return BBrush.NULL;
          }
        });
        gridPane.add(null, propertyValue);
      }
    }

    BGridPane buttonPane = new BGridPane(1);
    buttonPane.setColumnAlign(BHalign.fill);
    buttonPane.setUniformColumnWidth(true);
    buttonPane.add("close", closeButton);
    
    BEdgePane content = new BEdgePane();
    // Center and bottom placement let the grid take the free space while the button row stays at
    // the bottom edge.
    content.setCenter(new BBorderPane(gridPane));
    content.setBottom(new BBorderPane(buttonPane));
    setContent(content);
  }


///////////////////////////////////////////////////////////////
// Actions
///////////////////////////////////////////////////////////////
  
  private class CloseCommand extends Command
  {
    public CloseCommand(BWidget widget)
    {
      super(widget, UiLexicon.bajaui, "commands.close");
    }

    public CommandArtifact doInvoke()
    {
      // Closes the enclosing dialog; returning null means the command leaves no artifact.
      BAdvisoryDetailsDialog.this.close();
      return null;
    }
  }
  
  /**
   * Closing the window goes through the same close() as the button, so both paths end the dialog
   * the same way.
   */
  public void windowClosing(BWindowEvent event)
  {
    close();
  }

///////////////////////////////////////////////////////////////
// Type Marker
///////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAdvisoryDetailsDialog.class);

///////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////

  public static final UiLexicon lex = new UiLexicon(BAdvisoryDetailsDialog.class);
  /**
   * Shared by every dialog so advisory times show their seconds.
   */
  public static final BFacets TIME_FACETS = BFacets.make("showSeconds", true);

  Command closeCmd;

}
