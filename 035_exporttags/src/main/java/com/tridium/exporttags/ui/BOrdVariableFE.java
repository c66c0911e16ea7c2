/*
 * Edits an ord as text and colours each $(...) variable in its own segment. An optional button
 * next to it hyperlinks to the ord. Saving turns the text straight into a BOrd. The Context passed
 * to doLoadValue is kept, because the hyperlink command reads two of its facets: "showLink"
 * decides whether the button appears, and "ordVariables" supplies values to substitute before
 * navigating.
 */
package com.tridium.exporttags.ui;

import com.tridium.exporttags.util.OrdVariableProcessor;

import javax.baja.gx.BBrush;
import javax.baja.naming.BOrd;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BTextField;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.CommandEvent;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.text.BTextEditorOptions;
import javax.baja.ui.text.Segment;
import javax.baja.ui.text.TextParser;
import javax.baja.ui.text.TextRenderer;
import javax.baja.nre.util.TextUtil;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public final class BOrdVariableFE
  extends BWbFieldEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrdVariableFE.class);

  private void initFields()
  {
    field = new BTextField("", 60);
    linkButton = new BButton(new Hyperlink());
  }

  public BOrdVariableFE()
  {
    initFields();

    field.setRenderer(new Renderer());
    field.setParser(new Parser());

    BGridPane grid = new BGridPane(2);
    grid.setStretchColumn(0);
    grid.add(null, field);
    linkButton.setButtonStyle(BButtonStyle.toolBar);
    grid.add(null, linkButton);
    // The button starts hidden and is only shown by doLoadValue when the context carries showLink
    // = TRUE.
    linkButton.setVisible(false);

    linkTo(field, BTextField.textModified, setModified);
    setContent(grid);
  }

  protected void doSetReadonly(boolean readonly)
  {
    field.setEditable(!readonly);
  }

  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    field.setText(value.toString());
    // The check is an identity comparison, so only the BBoolean.TRUE instance shows the button.
    if (cx != null && cx.getFacet("showLink") == BBoolean.TRUE)
      linkButton.setVisible(true);
    // Kept for Hyperlink.doInvoke, which reads the ordVariables facet from it later.
    this.cx = cx;
  }

  protected BObject doSaveValue(BObject curValue, Context cx)
    throws CannotSaveException, Exception
  {
    return BOrd.make(field.getText());
  }

  /**
   * Renderer for handling all the colorizing.
   */
  private static class Renderer
    extends TextRenderer
  {
    public BBrush getForeground(Segment segment)
    {
      // Each segment's colour comes from the editor's colour coding, so variable segments (type 6)
      // and plain text (type 0) get different colours.
      return BTextEditorOptions.make().getColorCoding().getColor(segment).toBrush();
    }
  }

  /**
   * Parser that puts $(...) variables into their own segments.
   */
  private static class Parser
    extends TextParser
  {
    protected Segment nextSegment()
    {
      Segment seg = parseWhitespace();
      if (seg != null) return seg;

      // variable segment - start with $( and continue until closing paren
      if (current == '$' && (next == '(' || next == -1))
      {
        while(true)
        {
          // Text that ends before a closing paren still yields a variable segment, running to the
          // end.
          if (advance() == false) return newSegment(6);
          // The ')' is consumed, so it belongs to the variable segment. For example, "x$(a)y"
          // parses as "x", "$(a)", "y".
          if (current == ')') { advance(); return newSegment(6); }
        }
      }

      while(true)
      {
        if (advance() == false) return newSegment(0);
        // Plain text stops just before the next variable, so the variable can become its own
        // segment.
        if (current == '$' && (next == '(' || next == -1)) return newSegment(0);
      }
    }
  }

  private class Hyperlink extends Command
  {
    private Hyperlink()
    {
      super(BOrdVariableFE.this, BOrdVariableFE.this.getType().getModule(), "commands.hyperlink");
    }

    public CommandArtifact doInvoke(CommandEvent event) throws Exception
    {
      BOrd ord = BOrd.make(field.getText());

      // See if there are any values to substitute
      if (cx != null)
      {
        BString strValues = (BString) cx.getFacet("ordVariables");
        if (strValues != null)
        {
          String[] listValues = TextUtil.splitAndTrim(strValues.toString(), ';');
          // The facet must hold name;value pairs. An empty list or an odd number of entries skips
          // substitution entirely.
          if (listValues.length > 0 && listValues.length % 2 == 0)
          {
            // Split into variables and values
            int size = listValues.length / 2;
            String[] variables = new String[size];
            String[] values = new String[size];
            int count = 0;
            for (int i=0; i<listValues.length; ++i)
            {
              // Even indexes are variables and odd indexes are their values, so "a;1;b;2" gives
              // variables [a, b] and values [1, 2].
              if (i == 0 || i % 2 == 0)
                variables[count] = listValues[i];
              else
                values[count++] = listValues[i];
            }

            OrdVariableProcessor ovp = new OrdVariableProcessor(new OrdVariableProcessor.Replace(variables, values));
            ord = ovp.process(ord);
          }
        }
      }
      // An ord ending in .bog (any case) gets "|bog:|slot:/" appended before the shell hyperlinks
      // to it.
      if (ord.toString().toLowerCase().endsWith(".bog"))
        ord = BOrd.make(ord.toString() + "|bog:|slot:/");
      BOrdVariableFE.this.getWbShell().hyperlink(ord);
      return null;
    }
  }

  private Context cx;
  private BTextField field;
  private BButton linkButton;
}
