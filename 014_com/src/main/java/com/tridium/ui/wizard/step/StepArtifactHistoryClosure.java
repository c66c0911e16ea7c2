/*
 * Holds a fixed reference to one StepArtifactHistory, set when it is constructed.
 */
package com.tridium.ui.wizard.step;

final class StepArtifactHistoryClosure
{
    StepArtifactHistoryClosure(StepArtifactHistory history)
    {
        this.history = history;
    }

    final StepArtifactHistory history;
}
