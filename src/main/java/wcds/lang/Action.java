package wcds.lang;

import java.io.Serializable;

import rma.util.Timer;

/**
 * A request to the DBI (store or retrieve) that comes back with its result in the data and
 * return value.
 */
public class Action implements Serializable
{
    private static final long serialVersionUID = 1L;
    public static final int RETRIEVE = 1000;
    public static final int STORE = 2000;
    private Object _data;
    private final int _actionType;
    private final int _storeRule;
    private final String _to;
    private final String _from;
    private String _description;
    private int _returnValue;

    public Action(Object data, Object descriptor, int actionType, String to, String from)
    {
        this(data, descriptor, actionType, 0, to, from);
    }

    public Action(Object data, Object descriptor, int actionType, int storeRule, String to, String from)
    {
        _data = data;
        _actionType = actionType;
        _storeRule = storeRule;
        _to = to;
        _from = from;
        // descriptor: what the action is about, e.g. a DescriptionTx or LocationTemplate
        _description = String.valueOf(descriptor);
    }

    public Object getData()
    {
        return _data;
    }

    public void setData(Object data)
    {
        _data = data;
    }

    public int getActionType()
    {
        return _actionType;
    }

    public String getDescription()
    {
        return _description;
    }

    public void setDescription(String description)
    {
        _description = description;
    }

    public int getReturnValue()
    {
        return _returnValue;
    }

    public void setReturnValue(int returnValue)
    {
        _returnValue = returnValue;
    }

    // nothing reads the action's timer back (the callback keeps its own)
    public void setTimer(Timer timer)
    {
    }

    @Override
    public String toString()
    {
        return "Action " + _actionType + "/" + _storeRule + " " + _from + "->" + _to + " " + _description;
    }
}
