package com.tridium.ui.wizard.step;

import javax.baja.nre.util.Array;

/**
 * StepArtifactHistory is a bidirectional linked list containing artifacts
 * pertaining to WizardSteps.   This is particularly useful when managing
 * the forward and back navigation of a Wizard.  New entries are added in a
 * FIFO fashion.  Artifacts are added as wizard steps are initially visited.
 * However, when revisiting a previously generated wizard step, the artifact
 * is restored through the WizardStep restore methods.
 */
public final class StepArtifactHistory
{
    public StepArtifactHistory()
    {
        clear();
    }


    // Operators

    /**
     * Add the StepArtifact to the history.
     */
    public final void add(StepArtifact artifact)
    {
        if (artifact == null)
            throw new IllegalArgumentException("Cannot add null StepArtifact to StepArtifactHistory!");
        
        // Adding while entries lie ahead of current drops them, as a browser history does, and the
        // new entry follows current.
        if (isForward())
        {
            // if we are currently in a forward history, start anew
            Entry e = current;
            // Unlinks the discarded branch in both directions before the tail is moved back to
            // current.
            e.next.last = null;
            current.next = null;
            tail = e;
        }

        Entry e1 = new Entry(artifact);
        e1.last = tail;
        tail.next = e1;
        current = e1;
        tail = current;
    }


    /**
     * Move one StepArtifact forward.  If the current Artifact is at the
     * Tail, it returns null;
     */
    public final StepArtifact forward()
    {
        if (!isForward())
            return null;

        current = current.next;
        return current.artifact;
    }


    /**
     * Move one StepArtifact backward.  If the current StepArtifact is
     * at the Head, it returns null;
     */
    public final StepArtifact backward()
    {
        if (!isBackward())
            return null;

        current = current.last;
        return current.artifact;
    }

    /**
     * Remove all elements from the StepArtifactHistory.
     */
    public final void clear()
    {
        // Head is a sentinel with a null artifact; the list is empty exactly while head is also
        // the tail.
        tail = head = current = new Entry(null);
        // Head's last points to itself; no traversal reads past head because isBackward compares
        // against head.
        head.last = tail;
    }

    /**
     * Update the current Entry to the new stepArtifact.   No effects occur
     * if the stepArtifactHistory is empty.
     */
    public final void updateCurrent(StepArtifact stepArtifact)
    {
        if (stepArtifact == null)
            throw new IllegalArgumentException("Cannot update StepArtifact with null value to StepArtifactHistory!");

        // With only the sentinel present, updating would write into head, so the call is ignored.
        if (isEmpty())
            return;

        current.artifact = stepArtifact;
    }

    /**
     * Removes the current entry and all entries ahead of it.  Current
     * Entry will then be the Tail of the new StepArtifactHistory.  No
     * effects occur if stepArtifactHistory is empty.
     */
    public final void removeCurrent()
    {
        if (isEmpty())
            return;

        // Current is cut off together with everything after it; the entry before it becomes both
        // tail and current.
        tail = current.last;

        Entry e = current;
        e.last = null;
        // When current was the first real entry, tail becomes head again and the history is empty.
        tail.next = null;
        
        current = tail;
    }



    // Testers

    public final boolean isForward()
    {
        return current.next != null;
    }

    public final boolean isBackward()
    {
        // The first real entry cannot move back, since its predecessor is the sentinel.
        if (isEmpty())
            return false;
        
        return current.last != head;
    }

    public final boolean isEmpty()
    {
        return head == tail;
    }

    // Peekers

    public final StepArtifact peekForward()
    {
        if (!isForward())
            return null;
        else
            return current.next.artifact;
    }

    public final StepArtifact peekBackward()
    {
        if (!isBackward())
            return null;
        else
            return current.last.artifact;
    }

    /**
     * Returns null while the history is empty, because current is then the sentinel.
     */
    public final StepArtifact getCurrent() { return current.artifact; }

    /**
     * Artifacts from the first entry through current inclusive; entries ahead of current are left
     * out.
     */
    public final StepArtifact[] getCurrentStepArtifacts()
    {   
        Array result = new Array(stepArtifactClass);

        Entry e = head.next;

        while (e != null)
        {
            if (e.artifact == null)
                throw new IllegalStateException("StepArtifact is null in StepArtifactHistory!");

            result.add(e.artifact);

            if (e != current)
                e = e.next;
            else
                break;
        }

        return (StepArtifact[])result.trim();
    }

    /**
     * Return an array containing all of the StepArtifacts in 
     * the StepArtifactHistory.
     */
    public final StepArtifact[] getStepArtifacts()
    {    
        Array result = new Array(stepArtifactClass);

        Entry e = head.next;

        while (e != null)
        {
            if (e.artifact == null)
                throw new IllegalStateException("StepArtifact is null in StepArtifactHistory!");

            result.add(e.artifact);
            e = e.next;
        }

        return (StepArtifact[])result.trim();
    }


    /**
     * Look through the entire StepArtifactHistory for a StepArtifact who's
     * WizardStep equals() the WizardStep passed in.  The nearest match to
     * the Head of the StepArtifactHistory is returned, or null if none
     * are found.
     */
    public final StepArtifact searchForArtifact(WizardStep step)
    {
        StepArtifact artifact = null;

        for (Entry match = head.next; match != null; match = match.next)
        {
            if (match.artifact == null)
                throw new IllegalStateException("StepArtifact is null in StepArtifactHistory!");

            if (match.artifact.getStep().equals(step))
            {
                artifact = match.artifact;
                break;
            }
        }

        return artifact;
    }

    /**
     * Look through the entire StepArtifactHistory for a StepArtifact whose class is
     * assignable from the Class passed in.  The nearest match to
     * the Head of the StepArtifactHistory is returned, or null if none
     * are found.
     */
    public final StepArtifact searchForArtifact(Class c)
    {
        StepArtifact artifact = null;

        for (Entry match = head.next; match != null; match = match.next)
        {
            if (match.artifact == null)
                throw new IllegalStateException("StepArtifact is null in StepArtifactHistory!");

            // The test is whether the artifact's class is assignable from c, that is, c is the
            // artifact class or one of its subclasses.
            if (match.artifact.getClass().isAssignableFrom(c))
            {
                artifact = match.artifact;
                break;
            }
        }

        return artifact;
    }

    public final void dump()
    {
        StepArtifact[] artifacts = getStepArtifacts();

        System.out.println("Dumping Step Artifact History...");
        System.out.println("Current Step Artifact: " + getCurrent());

        for (int i = 0; i < artifacts.length; i++)
        {
            System.out.println("Step Artifact: " + artifacts[i]);
        }
    }

    /**
     * Entry Class
     */
    private static class Entry
    {
        private StepArtifact artifact;
        private Entry next;
        private Entry last;

        private Entry(StepArtifact artifact)
        {
            this.artifact = artifact;
        }
    }

    /**
     * Component type of StepArtifact[], used so that Array.trim returns a typed StepArtifact
     * array.
     */
    private static Class stepArtifactClass = classFor("[Lcom.tridium.ui.wizard.step.StepArtifact;", false);

    private Entry head;
    private Entry tail;
    private Entry current;

   
     static Class classFor(String typeSig, boolean isTypeClass) { try { Class c = Class.forName(typeSig);
        return isTypeClass ? c : c.getComponentType();
      }
      catch (ClassNotFoundException e)
      {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }
}
