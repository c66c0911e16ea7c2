/*
 * Holds a final reference to one chart editor, fixed at construction.
 */
package com.tridium.history.ui.chart;

final class BChartEditorClosure
{
  final BChartEditor editor;

  BChartEditorClosure(BChartEditor editor)
  {
    this.editor = editor;
  }
}
