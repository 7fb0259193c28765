// Stand-in for the listener of the host library's command-button panel.
package rma.swing;

import java.awt.event.ActionEvent;

public interface ButtonCmdPanelListener {
	/** event.getID() is the pressed button's flag (ButtonCmdPanel.OK_BUTTON etc.). */
	void buttonCmdActionPerformed(ActionEvent event);
}
