// Stand-in for the host library's text field.
package rma.swing;

import javax.swing.JTextField;

public class RmaJTextField extends JTextField
{
	private static final long serialVersionUID = 1L;
}
