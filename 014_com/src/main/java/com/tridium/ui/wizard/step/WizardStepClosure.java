/*
 * Declares an empty package-private class that has no members or behavior.
 */
package com.tridium.ui.wizard.step;

final class WizardStepClosure
{
}
