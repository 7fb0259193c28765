// Stand-in for the host suite's general I/O and parsing utility.
package rma.util;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.net.InetAddress;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JOptionPane;

public class RMAIO {
	private static final String[] DATE_FORMATS = {"ddMMMyyyy HHmm", "ddMMMyyyy HH:mm", "ddMMMyyyy"};
	private static final Pattern URL_HOST = Pattern.compile("(.*//)([^:/]+)(.*)");

	/** Integer value of s, or Integer.MIN_VALUE when s is not an integer. */
	public static int parseInt(String s) {
		return parseInt(s, Integer.MIN_VALUE);
	}

	public static int parseInt(String s, int def) {
		try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
	}

	public static long parseLong(String s, long def) {
		try { return Long.parseLong(s.trim()); } catch (Exception e) { return def; }
	}

	/** Parses "01Nov1998 0030" (also "01Nov1998 00:30", "01Nov1998") in the default time zone; Long.MAX_VALUE when it fails. */
	public static long parseDate(String s) {
		if (s == null) return Long.MAX_VALUE;
		s = s.trim();
		// "2400" is midnight at the end of the day
		boolean end = s.endsWith(" 2400") || s.endsWith(" 24:00");
		if (end) s = s.substring(0, s.length() - (s.endsWith(":00") ? 5 : 4)) + "0000";
		for (String f : DATE_FORMATS) {
			SimpleDateFormat sdf = new SimpleDateFormat(f, Locale.US);
			sdf.setLenient(false);
			ParsePosition pp = new ParsePosition(0);
			Date d = sdf.parse(s, pp);
			if (d != null && pp.getIndex() == s.length()) return d.getTime() + (end ? 86400000L : 0);
		}
		return Long.MAX_VALUE;
	}

	/** The URL with its host name replaced by the host's IP address ("//dbhost:1099/X" -> "//10.0.0.5:1099/X"). */
	public static String getIPUrl(String url) {
		if (url == null) return null;
		Matcher m = URL_HOST.matcher(url);
		if (!m.matches()) return url;
		try {
			return m.group(1) + InetAddress.getByName(m.group(2)).getHostAddress() + m.group(3);
		} catch (Exception e) {
			return url;
		}
	}

	/** The text before the first delimiter (trimmed), or the whole line when there is none. */
	public static String getType(String line, String delim) {
		if (line == null) return null;
		int i = line.indexOf(delim);
		return (i < 0 ? line : line.substring(0, i)).trim();
	}

	public static void postError(Component parent, String msg) {
		post(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}

	public static void postWarning(Component parent, String msg) {
		post(parent, msg, "Warning", JOptionPane.WARNING_MESSAGE);
	}

	private static void post(Component parent, String msg, String title, int type) {
		if (GraphicsEnvironment.isHeadless()) System.err.println(title + ": " + msg);
		else JOptionPane.showMessageDialog(parent, msg, title, type);
	}

	/** User name of a user id: drops a "DOMAIN\" prefix and an "@host" suffix. */
	public static String userNameFromUserId(String userId) {
		if (userId == null) return null;
		String s = userId.substring(Math.max(userId.lastIndexOf('\\'), userId.lastIndexOf('/')) + 1);
		int at = s.indexOf('@');
		return at < 0 ? s : s.substring(0, at);
	}

	/** Version stamp of this library build. */
	public static String getVersionStamp() {
		return "RMA-1.0";
	}
}
