/*
 * Holds a fixed reference to one BBoxAnalyzerView, set at construction.
 */
package com.tridium.box.analyzer.ui;

final class BBoxAnalyzerViewClosure
{
    final BBoxAnalyzerView view;

    BBoxAnalyzerViewClosure(BBoxAnalyzerView view)
    {
        this.view = view;
    }
}
