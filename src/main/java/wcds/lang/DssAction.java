/*
 * Parses one message line into a map of trimmed keys and values, then derives from it the
 * direction, the time window and whether the request is complete. The parsed fields are fixed
 * after construction; the statistics and the fatal error are filled in later. Getters of string
 * keys return "" for a missing key. Each server is resolved to an RMI remote on first use and
 * cached; a failed lookup returns null.
 */
package wcds.lang;

import hec.data.extractpost.ListStatisticsModel;
import hec.msgsystem.Msg;

import java.io.Serializable;
import java.rmi.Naming;
import java.rmi.Remote;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * One extract or post request, parsed from a message line of ';'-separated KEY=value pairs:
 * Type=Extract|Post;DssServer=..;FileServer=..;File=..;Path=..;TsId=..;StartTime=..;EndTime=..;TZ=..
 * Times are ddMMMyyyy HHmm in TZ (default GMT). A server given without "/" is looked up as a name
 * in the registry of cwms.dbi.server. The DBI fills in the statistics or a fatal error.
 */
public class DssAction implements Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * A key that appears twice keeps its later value; pairs with no '=', or with '=' first, are
     * dropped.
     */
    private final Map<String, String> _keys = new HashMap<String, String>();
    private final Msg _msg;
    private boolean _set;
    private boolean _extract;
    private long _startTime;
    private long _endTime;
    private Remote _dssServerRemote;
    private Remote _fileServerRemote;
    private ListStatisticsModel _statistics;
    private Serializable _fatalError;

    public DssAction(Msg msg)
    {
        _msg = msg;
        StringTokenizer st = new StringTokenizer(msg.getText(), ";");
        while (st.hasMoreTokens())
        {
            String pair = st.nextToken();
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                _keys.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        String type = get("Type");
        // Any type other than Extract leaves this false, Post included; Post is checked only in
        // the completeness test below.
        _extract = "Extract".equalsIgnoreCase(type);
        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat("ddMMMyyyy HHmm", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone(_keys.getOrDefault("TZ", "GMT")));
            // A missing time parses "" and throws, which lands in the catch; for example
            // StartTime=01Jan2024 0600 with TZ unset gives 1704088800000.
            _startTime = sdf.parse(get("StartTime")).getTime();
            _endTime = sdf.parse(get("EndTime")).getTime();
            // Complete means a known type, a start no later than the end (equal is allowed) and
            // all five names non-empty.
            _set = (_extract || "Post".equalsIgnoreCase(type)) && _startTime <= _endTime
                    && get("DssServer").length() > 0 && get("FileServer").length() > 0 && get("File").length() > 0
                    && get("Path").length() > 0 && get("TsId").length() > 0;
        }
        catch (Exception e)
        {
            // A parse failure, such as an unreadable month, marks the request incomplete instead
            // of failing construction.
            _set = false;
        }
    }

    private String get(String key)
    {
        String value = _keys.get(key);
        return value == null ? "" : value;
    }

    /** True when the request line held every key with a valid value. */
    public boolean isSet()
    {
        return _set;
    }

    public boolean isExtract()
    {
        return _extract;
    }

    public String getDssServer()
    {
        return get("DssServer");
    }

    public String getFileServer()
    {
        return get("FileServer");
    }

    public String getFile()
    {
        return get("File");
    }

    public String getPath()
    {
        return get("Path");
    }

    public String getTsId()
    {
        return get("TsId");
    }

    public long getStartTime()
    {
        return _startTime;
    }

    public long getEndTime()
    {
        return _endTime;
    }

    public Remote getDssServerRemote()
    {
        if (_dssServerRemote == null)
        {
            // Only a non-null result is kept, so after a failed lookup the next call tries again.
            _dssServerRemote = lookup(getDssServer());
        }
        return _dssServerRemote;
    }

    public Remote getFileServerRemote()
    {
        if (_fileServerRemote == null)
        {
            _fileServerRemote = lookup(getFileServer());
        }
        return _fileServerRemote;
    }

    // A plain name is looked up in the registry that serves cwms.dbi.server.
    private static Remote lookup(String server)
    {
        String url = server;
        String dbi = System.getProperty("cwms.dbi.server");
        if (server.indexOf('/') < 0 && dbi != null)
        {
            url = dbi.substring(0, dbi.lastIndexOf('/') + 1) + server;
        }
        try
        {
            return Naming.lookup(url);
        }
        catch (Exception e)
        {
            // Every failure, whether a bad url, an unbound name or an unreachable registry, comes
            // back only as null.
            return null;
        }
    }

    public ListStatisticsModel getStatistics()
    {
        return _statistics;
    }

    public void setStatistics(ListStatisticsModel statistics)
    {
        _statistics = statistics;
    }

    public boolean fatalErrorOccurred()
    {
        return _fatalError != null;
    }

    public Serializable getFatalError()
    {
        return _fatalError;
    }

    public void setFatalError(Serializable fatalError)
    {
        _fatalError = fatalError;
    }

    @Override
    public String toString()
    {
        // Shows the message text as received, not the parsed keys.
        return _msg.getText();
    }
}
