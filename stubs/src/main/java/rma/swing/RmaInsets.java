// Stand-in for the host library's Insets factory.
package rma.swing;

import java.awt.Insets;

public final class RmaInsets
{
	public static Insets insets(int top, int left, int bottom, int right) { return new Insets(top, left, bottom, right); }
}
