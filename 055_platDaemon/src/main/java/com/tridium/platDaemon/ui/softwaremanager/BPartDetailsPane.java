package com.tridium.platDaemon.ui.softwaremanager;

import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import com.tridium.install.part.BPart;
import com.tridium.platDaemon.ui.BDaemonSessionView;

import javax.baja.nre.util.Array;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;

/**
 * BPartDetailsPane shows the details of a part of the software table: its kind, the installed
 * and the installable versions, what it depends on and what depends on it.
 */
public class BPartDetailsPane
  extends BGridPane
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPartDetailsPane.class);

  public BPartDetailsPane()
  {
    super(2);
    setColumnAlign(BHalign.left);
  }

  public void loadValue(BPart current, BPart installable, String type, Array forwardDeps, Array dependentParts)
  {
    // Clears the previous part's rows, so loading again does not append to them.
    removeAll();
    // The name comes from the installed part, and from the installable when nothing is installed.
    BPart p = current != null ? current : installable;
    row("SoftwareManager.details.name", p == null ? "" : p.getPartName());
    row("SoftwareManager.details.type", type);
    row("SoftwareManager.details.installed", current == null ? "-" : BVersion.formatNameVersion(current, null));
    row("SoftwareManager.details.available", installable == null ? "-" : BVersion.formatNameVersion(installable, null));
    StringBuffer s = new StringBuffer();
    // A null list shows as an empty value rather than an error.
    for (int i=0; forwardDeps != null && i<forwardDeps.size(); ++i) s.append(i == 0 ? "" : ", ").append(((BDependency)forwardDeps.get(i)).toString());
    row("SoftwareManager.details.dependsOn", s.toString());
    s.setLength(0);
    // Dependents are names, shown in the map's order, which is not sorted.
    for (int i=0; dependentParts != null && i<dependentParts.size(); ++i) s.append(i == 0 ? "" : ", ").append(dependentParts.get(i));
    row("SoftwareManager.details.dependents", s.toString());
  }

  private void row(String key, String value)
  {
    // A null value shows as an empty label.
    add(null, new BLabel(lex.getText(key), BHalign.left));
    add(null, new BLabel(value == null ? "" : value, BHalign.left));
  }

  private static final Lexicon lex = BDaemonSessionView.lexicon;
}
