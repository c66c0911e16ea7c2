package com.tridium.provisioning.ui.job;

import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.BCommandDialog;
import com.tridium.platform.ui.util.DialogCommand;
import com.tridium.provisioning.BProvisioningService;

import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BFocusEvent;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.util.Lexicon;

/**
 * BStationList is the job builder's list of the stations that the job runs on: Add picks them
 * from the stations of the provisioning service's station network, Remove takes the selected
 * ones out.
 */
public class BStationList
  extends BList
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationList.class);

  /**
   * With no builder, list changes and focus gains reach no one.
   */
  public BStationList() { this(null); }

  BStationList(BProvisioningJobBuilder builder)
  {
    this.builder = builder;
    // Multiple selection lets Remove take several stations out in one go.
    setMultipleSelection(true);
    // Built once here; the list sits inside a scroll pane in it, so callers place getContainer
    // rather than the list itself.
    container = container(this, lex.getText("ProvisioningJobBuilder.stations"), new Command[] { new Add(this), new Remove(this) });
  }

  /** The list under its title with its buttons beside it. */
  static BWidget container(BList list, String title, Command[] commands)
  {
    BEdgePane pane = new BEdgePane();
    pane.setTop(new BLabel(title, BHalign.left));
    pane.setCenter(new BScrollPane(list));
    BButtonPane buttons = new BButtonPane(commands);
    pane.setRight(new BBorderPane(buttons, 0, 0, 0, 4));
    return pane;
  }

  public BWidget getContainer() { return container; }

  public void setTarget(BProvisioningService service) { this.service = service; }

  public void addStations(String[] names)
  {
    // Names already listed are skipped, so adding a station twice leaves one entry.
    for (int i=0; i<names.length; ++i)
      if (getModel().indexOfItem(names[i]) < 0) addItem(javax.baja.gx.BImage.make(BNiagaraStation.TYPE.getTypeInfo().getIcon(null)), names[i]);
    // Runs once after the whole batch, even when nothing was added.
    listUpdated();
  }

  public String[] getStationNames()
  {
    String[] names = new String[getModel().getItemCount()];
    for (int i=0; i<names.length; ++i) names[i] = (String)getModel().getItem(i);
    return names;
  }

  /** The names of the stations of the service's station network that the list does not hold. */
  String[] getAvailableStationNames()
  {
    // The network is looked up from the service given to setTarget, so setTarget must come first.
    BComponent network = (BComponent)BOrd.make("service:niagaraDriver:NiagaraNetwork").get(service);
    // Leased to depth 1 so the network's child stations are loaded before they are read.
    network.lease(1);
    BNiagaraStation[] stations = (BNiagaraStation[])network.getChildren(BNiagaraStation.class);
    Array acc = new Array(String.class);
    for (int i=0; i<stations.length; ++i)
      if (getModel().indexOfItem(stations[i].getStationName()) < 0) acc.add(stations[i].getStationName());
    // Sized to the names kept; empty when every station is already listed.
    return (String[])acc.trim();
  }

  void listUpdated()
  {
    if (builder != null) builder.listUpdated(this);
  }

  public void focusGained(BFocusEvent e)
  {
    super.focusGained(e);
    if (builder != null) builder.transferWidgetFocusGained(this);
  }

  private static class Add
    extends Command
  {
    Add(BStationList list)
    {
      super(list, lex, "ProvisioningJobBuilder.addStations");
      this.list = list;
    }

    public CommandArtifact doInvoke()
    {
      BList choices = new BList();
      choices.setMultipleSelection(true);
      String[] names = list.getAvailableStationNames();
      for (int i=0; i<names.length; ++i) choices.addItem(names[i]);
      BWidget pane = new BBorderPane(new BScrollPane(choices), 4, 10, 4, 10);
      // Only OK adds the selected stations; Cancel leaves the list as it was.
      if (BCommandDialog.open(list, lex.getText("ProvisioningJobBuilder.addStations.dlgTitle"), pane,
            new DialogCommand[] { DialogCommand.makeOk(list), DialogCommand.makeCancel(list) }) == javax.baja.ui.BDialog.OK)
      {
        Object[] chosen = choices.getSelectedItems();
        String[] add = new String[chosen.length];
        for (int i=0; i<chosen.length; ++i) add[i] = (String)chosen[i];
        list.addStations(add);
      }
      return null;
    }

    private final BStationList list;
  }

  static class Remove
    extends Command
  {
    Remove(BList list)
    {
      super(list, lex, "ProvisioningJobBuilder.remove");
      this.list = list;
    }

    public CommandArtifact doInvoke()
    {
      list.removeSelectedItems();
      // Remove is shared with BStepList: any list that is not a BStationList is cast to BStepList,
      // so it may only be given one of these two.
      if (list instanceof BStationList) ((BStationList)list).listUpdated();
      else ((BStepList)list).listUpdated();
      return null;
    }

    private final BList list;
  }

  private BProvisioningJobBuilder builder;
  private BWidget container;
  private BProvisioningService service;
  /**
   * Also supplies BStepList's title and command texts.
   */
  static final Lexicon lex = Lexicon.make("provisioning");
}
