/*
 * Report administration screen: a split pane with the report tree on the left and a detail panel
 * on the right, plus a toolbar holding one delete button. Tree selection drives both the detail
 * panel and whether delete is enabled. Double-clicks open reports or reconciliation templates, and
 * right-clicks select the row and show a lazily created popup for the node type. Deletion of saved
 * reports goes through a session text command, and deletion of reconciliation reports goes through
 * the cost client. In both cases the tree model is pruned only after the delete method returns
 * true.
 */
package com.tridium.eas.ui.reports.admin;

import com.tridium.eas.api.ReportUtil;
import com.tridium.eas.cost.ui.EasCostClient;
import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.EasApplication;
import com.tridium.eas.ui.widgets.EasButton;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.baja.util.Lexicon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ReportAdmin extends EasApplication implements MouseListener, TreeSelectionListener
{
	static
	{
		// Disabled combo boxes use the same colours as enabled ones
		UIManager.getDefaults().put("ComboBox.disabledBackground" , UIManager.getColor("ComboBox.background"));
		UIManager.getDefaults().put("ComboBox.disabledForeground", UIManager.getColor("ComboBox.foreground"));
	}
	
	public String getName() { return BEasApplet.lex.getText("reportAdministration"); }
	public String getId()   { return "reportAdmin"; }

	/**
	 * Declared final with an empty body, so subclasses can add nothing at this point.
	 */
	public final void initApplication(boolean mac) {}

	protected JComponent getApplicationToolBar()
	{

		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);

		// Starts disabled; valueChanged turns it on only for deletable report or reconciliation
		// nodes.
		deleteButton = new EasButton(new ImageIcon(loadImage("/com/tridium/eas/ui/images/delete.png")));
		deleteButton.setEnabled(false);
		deleteButton.addActionListener(this);
		toolBar.add(deleteButton);

		return toolBar;
	}

	protected JComponent getApplicationContent()
	{
		split = new JSplitPane();

		reportTree = new JTree();
		reportTree.setCellRenderer(new ReportTreeCellRenderer(this));
		reportTree.setShowsRootHandles(true);
		reportTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		reportTree.addMouseListener(this);
		reportTree.addTreeSelectionListener(this);
		JScrollPane scroll = new JScrollPane(reportTree);
		split.setLeftComponent(scroll);
		
		detailPanel = new ReportDetailPanel(this);
		split.setRightComponent(detailPanel);

		return split;
	}
	
	protected void startApplication()
	{
		// Relies on reportTree and split already having been built by getApplicationContent, since
		// both are dereferenced here.
		treeModel = new ReportTreeModel(this);
		reportTree.setModel(treeModel);
		
		// The proportional form gives about 30 percent of the split width to the tree.
		split.setDividerLocation(0.3);
	}
	
	protected void buttonPressed(JButton button)
	{
		if (button == deleteButton)
		{
			TreePath current = reportTree.getSelectionPath();
			if (current == null)
				return;
			// Ordinary saved reports and reconciliation leaves use different delete paths. Any
			// other selected node type is ignored.
			ReportTreeNode node = (ReportTreeNode)current.getLastPathComponent();
			if (node instanceof ReportNode)
			{
				ReportNode report = (ReportNode)node;
				if (deleteReport(report.getId(), report.getName(), report.isPublic(), true))
					treeModel.remove(node);
			}
			else if (node instanceof ReconciliationNode)
			{
				if (deleteReconciliation((ReconciliationNode)node, true))
					treeModel.remove(node);
			}
		}
		else
		{
			super.buttonPressed(button);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Delete Operations
	////////////////////////////////////////////////////////////////////////////
	
	public boolean deleteReport(String reportId, String name, boolean isPublic, boolean confirm)
	{
		// Shows the confirmation first, then checks permission. A public report without admin
		// write therefore returns false after the user confirmed, with no message. Private reports
		// skip that check.
		Lexicon lex = BEasApplet.lex;
		
		if (confirm)
		{
			StringBuffer msg = new StringBuffer();
			msg.append(lex.getText("deleteWarning")).append("\n");
			msg.append("\"").append(name).append("\"?");
			if (JOptionPane.showConfirmDialog(this, msg.toString(), lex.getText("confirmDelete"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
				return false;
		}
		
		getSession().getUserName();
		if (isPublic && !getSession().hasAdminWrite())
			return false;
		
		// Builds a command such as "/eas/reportCommand/delete?reportId=7&reportName=<encoded
		// name>&public=true". The name goes through ReportUtil for URL use.
		StringBuffer command = new StringBuffer(128);
		command.append("/eas/reportCommand/delete");
		command.append("?reportId=").append(reportId);
		command.append("&reportName=").append(ReportUtil.reportNameToUrlParameter(name));
		command.append("&public=").append(isPublic);

		String ret = null;
		try {
			ret = getSession().getText(command.toString());
			// Success requires the reply to be exactly "OK". Any other text is shown to the user.
			// A null reply throws here and is handled by the catch branch.
			if (!ret.equals("OK"))
			{
				StringBuffer msg = new StringBuffer();
				msg.append(lex.getText("reportNotDeleted")).append(".\n");
				msg.append(ret);
				JOptionPane.showMessageDialog(this, msg.toString(), lex.getText("deleteSavedReport"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
			StringBuffer msg = new StringBuffer();
			msg.append(lex.getText("reportNotDeleted")).append(".");
			JOptionPane.showMessageDialog(this, msg.toString(), lex.getText("deleteSavedReport"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}
	
	/**
	 * Requires admin write for every reconciliation report. The meter number and bill cycle sent
	 * to the cost client are parsed from the node's report name. A false result and an exception
	 * both end in the same error dialog.
	 */
	public boolean deleteReconciliation(ReconciliationNode node, boolean confirm)
	{
		Lexicon lex = BEasApplet.lex;
		
		if (confirm)
		{
			StringBuffer msg = new StringBuffer();
			msg.append(lex.getText("deleteWarning")).append("\n");
			msg.append("\"").append(node.getName()).append("\"?");
			if (JOptionPane.showConfirmDialog(this, msg.toString(), lex.getText("confirmDelete"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
				return false;
		}
		
		if (!getSession().hasAdminWrite())
			return false;
		
		try {

			if (EasCostClient.deleteReconciliationReport(node.getSession(), node.getMeterId(), node.getBillCycle()))
				return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		StringBuffer msg = new StringBuffer();
		msg.append(lex.getText("reportNotDeleted")).append(".");
		JOptionPane.showMessageDialog(this, msg.toString(), lex.getText("deleteSavedReport"), JOptionPane.ERROR_MESSAGE);
		return false;
	}
	
	////////////////////////////////////////////////////////////////////////////
	// Tree Selection
	////////////////////////////////////////////////////////////////////////////

	public void valueChanged(TreeSelectionEvent e)
	{
		// Enables delete for private reports unconditionally and for public or reconciliation
		// reports only with admin write. Every other node type disables delete and clears the
		// details.
		TreePath selected = reportTree.getSelectionPath();
		if (selected == null)
		{
			detailPanel.clear();
		}
		else
		{
			ReportTreeNode node = (ReportTreeNode)selected.getLastPathComponent();
			if (node instanceof ReportNode)
			{
				ReportNode report = (ReportNode)node;
				deleteButton.setEnabled(report.isPublic() ? getSession().hasAdminWrite() : true);
				detailPanel.displayDetails(report.getId(), report.getName(), report.isPublic());
			}
			else if (node instanceof ReconciliationNode)
			{
				ReconciliationNode report = (ReconciliationNode)node;
				deleteButton.setEnabled(getSession().hasAdminWrite());
				detailPanel.displayDetails(report.getId(), report.getName(), report.getMeterName());
			}
			else
			{
				deleteButton.setEnabled(false);
				detailPanel.clear();
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Mouse Listener
	////////////////////////////////////////////////////////////////////////////

	public void mouseClicked(MouseEvent e) {}
	/**
	 * Only press and release events are acted on; the remaining listener methods are empty.
	 */
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}

	/**
	 * A plain double-click opens the selected report or reconciliation template. Afterwards,
	 * pressing outside any row clears the selection, and a right press selects the row under the
	 * pointer. That selection must exist before mouseReleased reads it to choose a popup.
	 */
	public void mousePressed(MouseEvent e)
	{
		int mask = e.getModifiers();
		boolean on = (mask & InputEvent.BUTTON3_MASK) != 0;

		if (e.getClickCount() == 2 && !on)
		{
			TreePath selected = reportTree.getSelectionPath();
			if (selected == null)
				return;
			TreeNode selectedNode = (TreeNode)selected.getLastPathComponent();
			if (selectedNode instanceof ReportNode)
			{
				ReportNode node = (ReportNode)selectedNode;
				node.go(this);
			}
			else if (selectedNode instanceof ReconciliationTemplateNode)
			{
				ReconciliationTemplateNode node = (ReconciliationTemplateNode)selectedNode;
				node.go(this);
			}
		}

		TreePath location = reportTree.getPathForLocation(e.getX(), e.getY());
		if (location == null)
		{
			reportTree.clearSelection();
			return;
		}
		else if (on)
			reportTree.setSelectionPath(location);
		
	}

	/**
	 * Popups are created on first use and reused, being re-armed with the current node each time.
	 * Template popups appear only for segregated templates, so a non-segregated template shows no
	 * menu.
	 */
	public void mouseReleased(MouseEvent e)
	{
		int mask = e.getModifiers();
		boolean on = (mask & InputEvent.BUTTON3_MASK) != 0;

		if (on)
		{
			TreePath selected = reportTree.getSelectionPath();
			if (selected == null)
				return;
			TreeNode selectedNode = (TreeNode)selected.getLastPathComponent();
			if (selectedNode instanceof ReportNode)
			{
				ReportNode node = (ReportNode)selectedNode;
				if (reportPopup == null)
					reportPopup = new ReportPopup(this, treeModel);
				reportPopup.arm(node);
				reportPopup.show(reportTree, e.getX(), e.getY());
			}
			else if (selectedNode instanceof ReportTemplateNode)
			{
				ReportTemplateNode node = (ReportTemplateNode)selectedNode;
				if (!node.isSegregated())
					return;
				if (templatePopup == null)
					templatePopup = new ReportTemplatePopup(this);
				templatePopup.arm(node);
				templatePopup.show(reportTree, e.getX(), e.getY());
			}
			else if (selectedNode instanceof ReconciliationNode)
			{
				ReconciliationNode node = (ReconciliationNode)selectedNode;
				if (reconciliationPopup == null)
					reconciliationPopup = new ReconciliationPopup(this, treeModel);
				reconciliationPopup.arm(node);
				reconciliationPopup.show(reportTree, e.getX(), e.getY());
			}
			else if (selectedNode instanceof ReconciliationTemplateNode)
			{
				ReconciliationTemplateNode node = (ReconciliationTemplateNode)selectedNode;
				if (!node.isSegregated())
					return;
				if (reconciliationTemplatePopup == null)
					reconciliationTemplatePopup = new ReconciliationTemplatePopup(this);
				reconciliationTemplatePopup.arm(node);
				reconciliationTemplatePopup.show(reportTree, e.getX(), e.getY());
			}
		}
	}

	////////////////////////////////////////////////////////////////
	// Fields
	////////////////////////////////////////////////////////////////

	private JTree                     reportTree;
	/**
	 * Null until startApplication runs; the reconciliation and report popups receive it so they
	 * can remove deleted nodes.
	 */
	private ReportTreeModel           treeModel;
	private JSplitPane                split;
	private ReportDetailPanel         detailPanel;
	/**
	 * Each popup field stays null until mouseReleased first needs that menu.
	 */
	private ReportPopup               reportPopup;
	private ReportTemplatePopup       templatePopup;
	private ReconciliationPopup       reconciliationPopup;
	private ReconciliationTemplatePopup reconciliationTemplatePopup;
	/**
	 * Created in getApplicationToolBar and compared by identity in buttonPressed to tell it apart
	 * from inherited buttons.
	 */
	private JButton deleteButton;
}
