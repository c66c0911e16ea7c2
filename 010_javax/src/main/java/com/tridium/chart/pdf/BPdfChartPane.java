package com.tridium.chart.pdf;

import com.tridium.pdf.BIPdfWidget;

import javax.baja.chart.BChart;
import javax.baja.chart.BChartPane;
import javax.baja.chart.ChartModel;
import javax.baja.chart.binding.BoundChartModel;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;
import javax.baja.ui.BWidget;

/**
 * BPdfChartPane is an BIPdfWidget implementation used to support
 * generation of PDF documents. BPdfChartPane assists the BWidgetToPdf
 * implementation during the document generation process.
 */
public class BPdfChartPane
  extends BChartPane
  implements BIPdfWidget
{


////////////////////////////////////////////////////////////////
// BIPdfWidget
////////////////////////////////////////////////////////////////

  /**
   * This is an implementation of the BIPdfWidget interface.
   * see: com/tridium/pdf/BIPdfWidget.java
   * @param widget the widget which is being rendered.
   * @param pdf the PdfOp which is managing the generation of the document
   */
  public void fromWidget(BWidget widget, PdfOp pdf)
  {
    // Every property of the source widget is copied onto this pane, adding slots that do not exist
    // yet and overwriting those that do.
    SlotCursor slots = widget.getProperties();
    while(slots.next())
    {
      Property p = slots.property();
      String name = p.getName();
      BValue v = widget.get(p).newCopy();

      if(get(name) == null)
        add(name, v);
      else
        set(name, v);

	  // A chart copy alone would not render live data, so its model and bindings are carried over
	  // from the source chart.
	  if(v instanceof BChart)
	  {
	    BChart newChart = (BChart)widget.get(p);
	    BChart myChart = (BChart)v;

	    // move the model to the copy, leaving an empty one behind

	    ChartModel model = newChart.getModel();
	    // The source chart is left with a fresh empty BoundChartModel, so it no longer holds the
	    // data model after this call.
	    newChart.setModel(new BoundChartModel());
	    myChart.setModel(model);

	    // copy the bindings

	    BBinding[] bindings = newChart.getBindings();
	    BBinding binding = null;
	    for(int i=0; i<bindings.length; i++)
	    {
	      // Each binding is copied and pointed at the source binding's target before being added
	      // to the copied chart.
	      binding = (BBinding)bindings[i].newCopy();
          binding.fw(303, bindings[i].getTarget(), null, null, null);
  	      myChart.add(null, binding);
	    }
	  }
    }

    // The pane must be prepared before build; tracing is turned off in between.
    prepare();
    getController().setTraceOn(false);
    build();
  }

  /**
   * Always returns null.
   */
  public BWidget getToFit(double pageWidth)
  {
    return null;
  }


  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  /**
   * public static final Type for BPdfChartPane
   *
   * @see com.tridium.chart.pdf.BPdfChartPane
   */
  public static final Type TYPE;

  /**
   * public Type getType() method.
   */
  public Type getType() { return TYPE; }

  static
  {
    TYPE = Sys.loadType(BPdfChartPane.class);
  }

}
