// Stand-in for the host library's whole-number field: digits only, value kept within min..max.
package rma.swing;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class RmaJLongField extends RmaJTextField
{
	private static final long serialVersionUID = 1L;
	private long min = Long.MIN_VALUE;
	private long max = Long.MAX_VALUE;

	public RmaJLongField()
	{
		// Refuses any text that is not digits (an empty field is allowed).
		((AbstractDocument)getDocument()).setDocumentFilter(new DocumentFilter()
		{
			@Override
			public void insertString(FilterBypass fb, int offs, String s, AttributeSet a) throws BadLocationException
			{
				replace(fb, offs, 0, s, a);
			}
			@Override
			public void replace(FilterBypass fb, int offs, int len, String s, AttributeSet a) throws BadLocationException
			{
				if (s == null || s.chars().allMatch(Character::isDigit)) fb.replace(offs, len, s, a);
			}
		});
		// Focus stays in the field while its value is out of range.
		setInputVerifier(new InputVerifier()
		{
			@Override
			public boolean verify(JComponent c) { return inRange(getText()); }
		});
	}

	public void setMinValue(long min) { this.min = min; }
	public void setMaxValue(long max) { this.max = max; }

	private boolean inRange(String text)
	{
		if (text.isEmpty()) return true;
		try
		{
			long v = Long.parseLong(text);
			return v >= min && v <= max;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}
}
