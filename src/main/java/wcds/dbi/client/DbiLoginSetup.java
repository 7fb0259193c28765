/*
 * Login setup table for DBI servers with five columns, where column 4 is a button that finds the
 * login servers for the selected row's DBI URL. The stored login server and DBI wrapper are passed
 * to DbiLoginUtils.lookupLoginServers for that search. A single result goes straight into column
 * 3. Several results open the modal SelectServer dialog, and the row the user ticks becomes the
 * value, while cancelling leaves the table unchanged.
 */
package wcds.dbi.client;

import hec.csinterface.RmiLogin;
import hec.login.gui.ClientLoginSetup;
import hec.login.gui.ColumnGetterSetter;
import hec.login.gui.LoginSetupColumnInfo;
import hec.login.gui.ServerInfoDelegate;
import hec.serversuite.data.ServerInfo;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import rma.swing.ButtonCmdPanel;
import rma.swing.ButtonCmdPanelListener;
import rma.swing.RmaJTable;

public class DbiLoginSetup extends ClientLoginSetup {
	protected RmiLogin _loginServer;
	protected RmiDbiWrapper _dbiWrapper;
    
    public DbiLoginSetup(Window parent, ServerInfoDelegate delegate, RmiLogin loginServer, RmiDbiWrapper dbiWrapper, String title) {
        super(parent, delegate, title, false);
        _loginServer = loginServer;
        _dbiWrapper = dbiWrapper;
    }
    

    protected void configureTableModel() {
        // Each width in the list belongs to the column with the same index, so the five widths
        // must stay aligned with the five columns below.
        _colWidthsList.clear();
        _colWidthsList.add(Integer.valueOf(140));
        _colWidthsList.add(Integer.valueOf(140));
        _colWidthsList.add(Integer.valueOf(80));
        _colWidthsList.add(Integer.valueOf(240));
        _colWidthsList.add(Integer.valueOf(100));
        
		_tableModel.clearColumnInfo();
		_tableModel.putColumnInfo(0, new LoginSetupColumnInfo("Display Name", String.class));
		_tableModel.putColumnInfo(1, new LoginSetupColumnInfo("DBI Host Address", String.class));
		_tableModel.putColumnInfo(2, new LoginSetupColumnInfo("DBI Port", Integer.class));
		_tableModel.putColumnInfo(3, new LoginSetupColumnInfo("Login Server", String.class));
        _tableModel.putColumnInfo(4, new LoginSetupColumnInfo("Get Login Servers", String.class));
		
        // Column 4 always shows the button label, and its setter ignores edits, so clicking it
        // never changes the ServerInfo.
        _tableModel.putColumnGetterSetter(4, new ColumnGetterSetter(){
            public Object getColumnValueAt(ServerInfo info, int column) {
                return "Get Server(s)";
            }
            public void setColumnValueAt(ServerInfo info, int column, Object value) {
                
            }
        });
        
    }
    
    protected void configureTableRendering() {
    	// The button editor on column 4 runs lookupLoginServers for the row being edited.
    	JButton b = _table.setButtonCellEditor(4);
        b.setText("Get Server(s)");
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                lookupLoginServers();
            }
        });
        _table.setColumnEnabled(false, 4);
    }
    
    protected void lookupLoginServers() {
        String dbiUrl = getDbiUrl();
        if (dbiUrl == null) {
            return;    //no server selected
        }
        String[] urls = DbiLoginUtils.lookupLoginServers(this, _loginServer, _dbiWrapper, dbiUrl);
        // A null or empty result leaves the table untouched.
        if (urls != null && urls.length > 0) {
            String selection = "";
            // For example, with {"x","y"} the dialog opens, and ticking the second row gives item
            // 1 and the value "y".
            if (urls.length == 1) {
                selection = urls[0];
            } else {
                SelectServer ss = new SelectServer(this, urls);
                int item = ss.getSelection();
                // A negative index means the chooser was cancelled.
                if (item < 0) {
                    return;
                }
                selection = urls[item];
            }
            int selected = _table.getSelectedRow();
            // The chosen URL goes into column 3 of the selected row, and the update event makes
            // the table repaint that cell.
            _tableModel.setValueAt(selection, selected, 3);
            _tableModel.fireTableCellUpdated(selected, 3);
        }
    }
    
    private String getDbiUrl() {
        int selected = _table.getSelectedRow();
        // Assumes every row holds a CustomDbiServerInfo; a missing entry gives null, which stops
        // the lookup.
        CustomDbiServerInfo serverInfo = (CustomDbiServerInfo) getServerInfo(selected);
        if (serverInfo == null) {
            return null;
        }
        return serverInfo.getDbiUrl();
    }
    
    /**
     * Modal chooser; the constructor's setVisible(true) blocks until the dialog is hidden, so
     * getSelection already holds the result when the constructor returns.
     */
    protected class SelectServer extends JDialog {
        /**
         * The index of the ticked row, or -1 for cancel or no choice.
         */
        int selection = -1;
        RmaJTable selectionTable;
        JDialog _parent;
        
        public SelectServer(JDialog parent, String[] urls) {
            super(parent,"Select the Login Server for this DBI",true);
            _parent = parent;
            build(urls);
            setLocation(100,100);
            setSize(400,300);
            setVisible(true);
        }
        
        protected void build(String[] urls) {
            GridBagLayout gridBagLayout = new GridBagLayout();
            GridBagConstraints gbc;
            getContentPane().setLayout(gridBagLayout);
            // Column 0 holds a checkbox per row and column 1 holds the URL, one row per entry of
            // urls.
            selectionTable = new RmaJTable(this,new String[]{"Select","URL"});
            selectionTable.setCheckBoxCellEditor(0);
            selectionTable.setAddRemoveEnabled(false);
            selectionTable.setColumnEnabled(false,1);
            selectionTable.setRowHeight(20);
            selectionTable.setColumnWidths(new int[]{100,300});
            selectionTable.setPopupMenuEnabled(false);
            selectionTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            JScrollPane scrollPane = new JScrollPane(selectionTable);
            gbc = new GridBagConstraints();
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.fill = GridBagConstraints.BOTH;
            ((GridBagLayout)getContentPane().getLayout()).setConstraints(scrollPane,gbc);
            getContentPane().add(scrollPane);
            // 12: OK and Cancel buttons
            ButtonCmdPanel cmdPanel = new ButtonCmdPanel(12);
            cmdPanel.setApplyAlwaysOn(true);
            gbc = new GridBagConstraints();
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(2, 2, 2, 2);
            ((GridBagLayout)getContentPane().getLayout()).setConstraints(cmdPanel,gbc);
            getContentPane().add(cmdPanel);
            cmdPanel.addCmdPanelListener(new ButtonCmdPanelListener() {
                public void buttonCmdActionPerformed(ActionEvent event) {
                    // The event ID tells which button of the command panel was pressed.
                    switch (event.getID()) {
                        case ButtonCmdPanel.CANCEL_BUTTON: // cancel
                            cancelPressed();
                            break;
                        case ButtonCmdPanel.OK_BUTTON: // ok
                            okPressed();
                    }
                }
            });
            for (int i=0; i<urls.length; ++i) {
                selectionTable.setCell(urls[i],i,1);
            }
            selectionTable.revalidate();
        }
        
        public int getSelection() {
            return selection;
        }
        
        protected void okPressed() {
            // Reset first so an earlier value cannot survive. When several rows are ticked, the
            // lowest row wins.
            selection = -1;
            for (int i=0; i<selectionTable.getRowCount(); ++i) {
                if (selectionTable.getValueAt(i,0).equals(Boolean.TRUE)) {
                    selection = i; break;
                }
            }
            // With nothing ticked, an error is shown and the dialog stays open.
            if (selection == -1) {
                JOptionPane.showMessageDialog(_parent, "No URL selection\nYou must select one URL", "Invalid Selection", JOptionPane.ERROR_MESSAGE);
            } else {
                setVisible(false);
            }
        }
        
        protected void cancelPressed() {
            // Hiding the dialog with -1 makes lookupLoginServers return without changing the
            // table.
            selection = -1;
            setVisible(false);
        }
    }
}
