// Stand-in for the host library's row of command buttons (OK, Cancel, Apply, Close).
package rma.swing;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

public class ButtonCmdPanel extends JPanel {
	public static final int CANCEL_BUTTON = 4, OK_BUTTON = 8;
	private final List<ButtonCmdPanelListener> listeners = new ArrayList<>();

	/** buttons: sum of the button flags to show (the callers here use OK and Cancel only). */
	public ButtonCmdPanel(int buttons) {
		super(new FlowLayout(FlowLayout.RIGHT));
		add(buttons, OK_BUTTON, "OK");
		add(buttons, CANCEL_BUTTON, "Cancel");
	}

	private void add(int buttons, int flag, String text) {
		if ((buttons & flag) == 0) {
			return;
		}
		JButton b = new JButton(text);
		b.addActionListener(e -> {
			ActionEvent ev = new ActionEvent(this, flag, text);
			for (ButtonCmdPanelListener l : new ArrayList<>(listeners)) {
				l.buttonCmdActionPerformed(ev);
			}
		});
		add(b);
	}

	public void addCmdPanelListener(ButtonCmdPanelListener l) { listeners.add(l); }

	/** Keeps Apply enabled; this panel shows no Apply button. */
	public void setApplyAlwaysOn(boolean on) {
	}
}
