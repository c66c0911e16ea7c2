/*
 * Renders rates, rate components and rate schedules as a name plus a type icon. The superclass
 * sets colours, border and text first. XmlSupport values then show their own name, and an
 * instanceof chain picks one of twelve icons loaded once in the constructor. Choice component
 * children are drawn by rendering their wrapped component and indenting it by nesting depth.
 */
package com.tridium.eas.cost.ui;

import com.tridium.eas.cost.datatypes.CompositeRateSchedule;
import com.tridium.eas.cost.datatypes.IntersectionCompositeRateSchedule;
import com.tridium.eas.cost.datatypes.RateSchedule;
import com.tridium.eas.cost.datatypes.UnionCompositeRateSchedule;
import com.tridium.eas.cost.rate.Rate;
import com.tridium.eas.cost.rate.RateLink;
import com.tridium.eas.cost.rate.components.ChoiceComponent;
import com.tridium.eas.cost.rate.components.ChoiceComponentChild;
import com.tridium.eas.cost.rate.components.CombinationPercentageFee;
import com.tridium.eas.cost.rate.components.DemandCharge;
import com.tridium.eas.cost.rate.components.FixedFee;
import com.tridium.eas.cost.rate.components.FlatFeePerUnit;
import com.tridium.eas.cost.rate.components.HistoricalRatchet;
import com.tridium.eas.cost.rate.components.Ratchet;
import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.xml.XmlSupport;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;

/** 
 * A custom list cell renderer that paints each rate object line with its icon.
 *  
 */
public class RateListCellRenderer
    extends DefaultListCellRenderer
{
    private Icon comboFeeIcon = null;
    private Icon demandChargeIcon = null;
    private Icon flatFeeIcon = null;
    private Icon flatFeePerUnitIcon = null;
    private Icon historicalRatchetIcon = null;
    private Icon ratchetIcon = null;
    private Icon choiceIcon = null;
    private Icon rateIcon = null;
    private Icon rateScheduleIcon = null;
    private Icon compositeRateScheduleIcon = null;
    private Icon intersectionRateScheduleIcon = null;
    private Icon unionRateScheduleIcon = null;

    /**
     * Each icon image is fetched once by its resource id and reused for every cell this renderer
     * paints.
     */
    public RateListCellRenderer(ResourceManager resMgr)
    {
        super();
        comboFeeIcon = new ImageIcon(resMgr.getIconImage(301));
        demandChargeIcon = new ImageIcon(resMgr.getIconImage(302));
        flatFeeIcon = new ImageIcon(resMgr.getIconImage(303));
        flatFeePerUnitIcon = new ImageIcon(resMgr.getIconImage(304));
        historicalRatchetIcon = new ImageIcon(resMgr.getIconImage(316));
        ratchetIcon = new ImageIcon(resMgr.getIconImage(305));
        choiceIcon = new ImageIcon(resMgr.getIconImage(19));
        rateIcon = new ImageIcon(resMgr.getIconImage(306));
        rateScheduleIcon = new ImageIcon(resMgr.getIconImage(307));
        compositeRateScheduleIcon = new ImageIcon(resMgr.getIconImage(308));
        intersectionRateScheduleIcon = new ImageIcon(resMgr.getIconImage(309));
        unionRateScheduleIcon = new ImageIcon(resMgr.getIconImage(310));
    }

    public Component getListCellRendererComponent(
        JList list,
        Object value,
        int index,
        boolean isSelected,
        boolean cellHasFocus)
    {
        // DefaultListCellRenderer returns itself, so this is one shared label reused for every
        // cell. The superclass clears the icon for values that are not Icons, so each branch below
        // sets the icon it needs.
        JLabel label = (JLabel)super.getListCellRendererComponent(
            list,
            value,
            index,
            isSelected,
            cellHasFocus);

        // show the object's name as the label text
        if (value instanceof XmlSupport)
        {
            label.setText(((XmlSupport)value).getName());
        }
        
        // Tests run in order and the first match wins, so a value that is an instance of several
        // listed types gets the earliest type's icon. Put more specific types above their
        // supertypes when adding branches.
        if (value instanceof Rate || value instanceof RateLink)
        {
            label.setIcon(rateIcon);
        }
        else if (value instanceof CombinationPercentageFee)
        {
            label.setIcon(comboFeeIcon);    
        }
        else if (value instanceof DemandCharge)
        {
            label.setIcon(demandChargeIcon);    
        }
        else if (value instanceof HistoricalRatchet)
        {
            label.setIcon(historicalRatchetIcon);
        }
        else if (value instanceof Ratchet)
        {
            label.setIcon(ratchetIcon);    
        }
        else if (value instanceof FlatFeePerUnit)
        {
            label.setIcon(flatFeePerUnitIcon);    
        }
        else if (value instanceof FixedFee)
        {
            label.setIcon(flatFeeIcon);    
        }
        else if (value instanceof ChoiceComponent)
        {
            label.setIcon(choiceIcon);
        }
        else if (value instanceof ChoiceComponentChild)
        {
            // The wrapped component goes back through this method, which sets text and icon on the
            // same shared label. The left border then indents it by 20 times indent plus one:
            // indent 0 gives 20 and indent 2 gives 60. This empty border replaces the focus border
            // the superclass set.
            label = (JLabel)getListCellRendererComponent(
                list, 
                ((ChoiceComponentChild)value).getRateComponent(),
                index,
                isSelected,
                cellHasFocus);

            label.setBorder(BorderFactory.createEmptyBorder(0, 20 * (((ChoiceComponentChild)value).getIndent() + 1), 0, 0));
        }
        else if (value instanceof RateSchedule)
        {
            // Intersection and union composites are tested before the general composite type. The
            // plain schedule icon is the fallback for any other RateSchedule.
            if (value instanceof IntersectionCompositeRateSchedule)
            {
                label.setIcon(intersectionRateScheduleIcon);
            }
            else if (value instanceof UnionCompositeRateSchedule)
            {
                label.setIcon(unionRateScheduleIcon);
            }
            else if (value instanceof CompositeRateSchedule)
            {
                label.setIcon(compositeRateScheduleIcon);
            }
            else
            {
                label.setIcon(rateScheduleIcon);
            }
        }

        // A value matching no branch keeps the superclass result with no icon, and its text is its
        // name for XmlSupport or its toString otherwise.
        return label;
    }
}
