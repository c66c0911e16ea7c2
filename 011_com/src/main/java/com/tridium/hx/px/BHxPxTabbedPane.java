/*
 * Switches the tabs of a BTabbedPane in the browser and passes the chosen tab back to the server.
 * write emits an init function that seeds a hidden "selectedTab" field with -1 and registers it
 * for polling. It also emits a showTab function that stores an index, starts a poll, and sets the
 * tab class, content display and label cursor of each BLabelPane child. update reads the posted
 * index, selects that child and lays out the pane, then writes each label's cursor style and an
 * onclick handler that calls showTab. Both methods build the same function suffix from the
 * absolute hash of the op's path, and element ids come from the paths of the child ops.
 */
package com.tridium.hx.px;

import javax.baja.hx.HxOp;
import javax.baja.hx.PropertiesCollection;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BLabelPane;
import javax.baja.ui.pane.BTabbedPane;

public class BHxPxTabbedPane
        extends BHxPxWidget {

  /**
   * Shared instance, used because the constructor is protected.
   */
  public static final BHxPxTabbedPane INSTANCE       = new BHxPxTabbedPane();

  static               Class            tabbedPaneClass;

  /**
   * The array class name resolves through classForName to BHxPxTabbedPane, which is cached in
   * tabbedPaneClass.
   */
  public final static                Type TYPE       = Sys.loadType((tabbedPaneClass == null) ? (tabbedPaneClass = classForName("[Lcom.tridium.hx.px.BHxPxTabbedPane;", false)) : tabbedPaneClass);

  public Type getType()
  {
    return TYPE;
  }

  protected BHxPxTabbedPane()
  {
  }

  /**
   * Write method for a tabbed pane, writes the script functions that
   * initialize the selected tab and switch between tabs.
   */
  public void write(int width, int height, HxOp op)
          throws Exception {

    HtmlWriter out = op.getHtmlWriter();

    // update computes this suffix the same way, so its onclick handlers call the showTab function
    // written here.
    final int opHashcode = Math.abs(op.getPath().hashCode());

    // Call init method onload
    op.addOnload("init" + opHashcode + "();");

    // function for init method -- sets selected index to default
    out.w("<script type='text/javascript'>");
    out.w("function init").w(opHashcode).w("() {");
    // -1 means no tab was chosen; update ignores it.
    out.w("hx.setFormValue('")
            .w(op.scope("selectedTab"))
            .w("', ")
            .w(-1)
            .w(");");
    out.w("hx.addFormElementToPoll('").w(op.scope("selectedTab")).w("');");
    out.w("}");
    out.w("function showTab").w(opHashcode).w("(tabIndex) {");
    // Starting a poll at once sends the new index to update without waiting for the next scheduled
    // poll.
    out.w("hx.setFormValue('").w(op.scope("selectedTab")).w("', tabIndex); hx.poll();");

    BTabbedPane tabPane = (BTabbedPane) op.get();
    BWidget[] children = tabPane.getChildWidgets();

    // i is the position in the full child array, not a count of label panes, which matches how
    // update indexes children.
    for ( int i = 0; i < children.length; i++ ) {
      if ( children[i] instanceof BLabelPane ) {
        BLabelPane currentChild = (BLabelPane) children[i];
        // The ops derived for the tab, its label and its content supply the paths used here as
        // element ids, with ".tab" added for the tab element.
        HxOp tabOp = op.make(new OrdTarget(op, currentChild));

        HxOp labelOp = tabOp.make(new OrdTarget(tabOp, currentChild.getLabel()));
        HxOp contentOp = tabOp.make(new OrdTarget(tabOp, currentChild.getContent()));

        out.w("if(tabIndex==").w(i).w(") {");
        out.w(new StringBuilder().append("document.getElementById('").append(tabOp.getPath()).append(".tab").append("').className='tabSelected';").toString());
        out.w(new StringBuilder().append("document.getElementById('").append(contentOp.getPath()).append("').style.display='block';").toString());
        out.w(new StringBuilder().append("document.getElementById('").append(labelOp.getPath()).append("').style.cursor='default';").toString());
        out.w("} else {");
        out.w(new StringBuilder().append("document.getElementById('").append(tabOp.getPath()).append(".tab").append("').className='tabUnselected';").toString());
        out.w(new StringBuilder().append("document.getElementById('").append(contentOp.getPath()).append("').style.display='none';").toString());
        out.w(new StringBuilder().append("document.getElementById('").append(labelOp.getPath()).append("').style.cursor='pointer';").toString());
        out.w("}");
      }
    }
    out.w("}");
    out.w("</script>");
  }

  /**
   * Update method for a tabbed pane, applies the tab selected on the client
   * and refreshes the cursor styles and click events of the tab labels.
   */
  public void update(int width, int height, boolean force, HxOp op)
          throws Exception
  {

    final int opHashcode = Math.abs(op.getPath().hashCode());
    BTabbedPane tabPane = (BTabbedPane) op.get();
    BWidget[] children = tabPane.getChildWidgets();

    // showTab only sends indexes of BLabelPane children, and update casts the child at that index
    // to BLabelPane.
    if ( op.isUpdate() && op.getFormValue("selectedTab") != null) {
      int selectedIndex = Integer.parseInt(op.getFormValue("selectedTab"));
      if(selectedIndex != -1) {
        tabPane.selectLabelPane((BLabelPane) children[selectedIndex]);
        // The preferred size is computed again before layout, after the selection changes.
        tabPane.computePreferredSize();
        tabPane.doLayout(tabPane.getChildWidgets());
      }
    }

    for ( int i = 0; i < children.length; i++ ) {
      if ( children[i] instanceof BLabelPane) {
        BLabelPane selectedChild = (BLabelPane) children[i];
        HxOp tabOp = op.make(new OrdTarget(op, selectedChild));
        HxOp labelOp = tabOp.make(new OrdTarget(tabOp, selectedChild.getLabel()));

        PropertiesCollection events = new PropertiesCollection.Events();
        PropertiesCollection styles = new PropertiesCollection.Styles();

        // Only enabled tabs that are not selected show a pointer cursor; the selected tab and
        // disabled tabs show the default cursor.
        if ( !tabPane.getSelectedLabelPane().equals(selectedChild) && selectedChild.getEnabled() ) {
          styles.add("cursor", "pointer");
        } else {
          styles.add("cursor", "default");
        }

        styles.write(labelOp);

        // Disabled tabs get no click handler, so they cannot be chosen from the browser.
        if(selectedChild.getEnabled()) {
          // For a suffix of 12345 and child index 2, this yields "showTab12345(2)".
          events.add("onclick", new StringBuilder().append("showTab").append(opHashcode).append('(').append(i).append(')').toString());
          events.write(labelOp);
        }
      }
    }
  }

  /**
   * Load the named class; return its component type unless asType is set.
   */
   static Class classForName(String name, boolean asType) {
    try {
      Class cls = Class.forName(name);
      return !asType ? cls.getComponentType() : cls;
    }
    catch(ClassNotFoundException e) {
      throw new  NoClassDefFoundError(e.getMessage());
    }
  }

}
