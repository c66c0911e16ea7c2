package com.tridium.eas.ui.widgets;

import com.tridium.eas.api.RcSubtype;
import com.tridium.eas.api.RcType;

import javax.baja.util.Lexicon;
import javax.swing.DefaultComboBoxModel;

/**
 * Extends JComboBox to provide specialized handling of RcSubtypes.
 * The main reason for this is to enforce the constraint that the
 * selected RcSubtype must be valid for the current RcType.
 */
public class RcSubtypeComboBox extends EasComboBox {

    /** Constructs with no type constraints. */
    public RcSubtypeComboBox() {
        this(false);
    }

    /** Constructs with no type constraints but allows you to semi-arbitrarily exclude Others. */
    public RcSubtypeComboBox(boolean excludeOthers) {
        this.excludeOther = excludeOthers;
    }

    /** Constructs with no type constraints. Include rc translation. */
    public RcSubtypeComboBox(boolean excludeOthers, Lexicon lexicon) {
        this.excludeOther = excludeOthers;
        lex = lexicon;
        setRenderer(new EasComboBoxRenderer(getRenderer(), lex));
        
    }

    /** Constructs which only allows subtypes of the specified type. */
    public RcSubtypeComboBox(RcType type) {
        this();
        setRcType(type);
    }

    /** Constructs which only allows subtypes of the type specified by the code. */
    public RcSubtypeComboBox(int typeCode) {
        this();
        setRcType(typeCode);
    }

    /** Constructs with the only selectable objects being those in the specified list. */
    public RcSubtypeComboBox(RcSubtype[] subtypes) {
        this();
        setRcSubtypes(subtypes);
    }

    /** Limits the possible selections to the subtypes of the type specified by the code. */
    public void setRcType(int typeCode) {
        setRcType(RcType.getByCode(typeCode));
    }

    /**
      * Limits the possible selections to the RcSubtypes which are
      * valid for the specified RcType.
      */
    public void setRcType(RcType type) {
        // The list is rebuilt only when the type changes or the list is empty. A null type throws
        // at getValidSubtypes below.
        if(type == null ||
           !type.equals(this.type)||
           getItemCount() == 0) {
            this.type = type;
            RcSubtype[] subtypes = this.type.getValidSubtypes();
            DefaultComboBoxModel model = (DefaultComboBoxModel)getModel();
            model.removeAllElements();
            for(int i = 0; i < subtypes.length; i++) {
                // OTHER is left out only when it is not the sole subtype, so the list never ends
                // up empty this way.
                if(excludeOther && subtypes[i] == RcSubtype.OTHER && subtypes.length > 1) {
                    // We don't want other right now.  Good thing we check.
                }
                else {
                    model.addElement(subtypes[i]);
                }
            }
        }
    }


    /** Returns the selected RcType. */
    public RcType getRcType() {
        // With no type set, OTHER is reported.
        return (type == null) ? RcType.OTHER : type;
    }

    /**	Set the RcSubtypes that we allow the combo box to hold.  */
    public void setRcSubtypes(RcSubtype[] subtypes) {
        DefaultComboBoxModel model = (DefaultComboBoxModel)getModel();
        model.removeAllElements();
        for(int i = 0; i < subtypes.length; i++) {
            model.addElement(subtypes[i]);
        }
    }

    /** Sets the specified subtype as the selected subtype. */
    public void setSelectedSubtype(RcSubtype subtype)	{
        super.setSelectedItem(subtype);
    }

    /**
     * Every selection goes through the subtype path, so a non-RcSubtype item throws
     * ClassCastException.
     */
    public void setSelectedItem(Object o) {
        setSelectedSubtype((RcSubtype)o);
    }

    /** Returns the selected subtype. */
    public RcSubtype getSelectedRcSubtype()	{
        // No selection reads as OTHER.
        return (getSelectedItem() == null) ? RcSubtype.OTHER : (RcSubtype)getSelectedItem();
    }


    /** Returns integer code for the selected subtype. */
    public int getSelectedRcSubtypeCode() {
        return getSelectedRcSubtype().getCode();
    }

    private RcType type = null;
    private boolean excludeOther;
}
