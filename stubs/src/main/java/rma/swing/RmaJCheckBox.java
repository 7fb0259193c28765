// Stand-in for the host library's check box.
package rma.swing;

import javax.swing.JCheckBox;

public class RmaJCheckBox extends JCheckBox
{
	private static final long serialVersionUID = 1L;
}
