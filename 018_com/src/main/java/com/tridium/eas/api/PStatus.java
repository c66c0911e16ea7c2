/*
 * Holds four persistence flags: modified, inserted, removed and out of date. An object is current
 * only when all four are clear. Meter's Dp wrapper extends this class for each data point, and
 * Meter.mStatus ORs the wrappers together to decide whether any data point needs saving.
 */
package com.tridium.eas.api;

public class PStatus {
    public PStatus() {
        setCurrent();
    }

    public PStatus(PStatus st) {
        this.modified = st.modified;
        this.inserted = st.inserted;
        this.removed = st.removed;
        this.outofdate = st.outofdate;
    }

    /**
     * Only sets flags and never clears them. For example, a current status ORed with an inserted
     * one becomes inserted.
     */
    public void or(PStatus st) {
        if (st.modified)
            this.modified = st.modified;
        if (st.inserted)
            this.inserted = st.inserted;
        if (st.removed)
            this.removed = st.removed;
        if (st.outofdate)
           this.outofdate = st.outofdate;
    }

    public Object clone() { return new PStatus(this); }

    public boolean isCurrent() {
        return !(modified || inserted || removed || outofdate);
    }

    public boolean isModified() { return modified; }
    public boolean isInserted() { return inserted; }
    public boolean isRemoved() { return removed; }
    public boolean isOutofdate() { return outofdate; }

    public void setCurrent() {
        this.modified = false;
        this.inserted = false;
        this.removed = false;
        this.outofdate = false;
    }

    public void setModified(boolean value) {
        this.modified = value;
    }
    public void setInserted(boolean value) {
        this.inserted = value;
        // Inserting clears out-of-date, so there is nothing to reload. setInserted(false) marks
        // the entry out of date instead.
        this.outofdate = !value;
    }
    public void setRemoved(boolean value) {
        this.removed = value;
    }
    public void setOutofdate(boolean value) {
        this.outofdate = value;
    }

    public boolean modified, inserted;
    public boolean removed, outofdate;
}
