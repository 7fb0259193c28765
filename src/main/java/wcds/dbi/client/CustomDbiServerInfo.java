package wcds.dbi.client;

import hec.serversuite.data.ServerInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expands the HEC ServerInfo object to tie an RMI login server to a server.
 * The login server url is kept in extraColumn1.
 */
public class CustomDbiServerInfo extends ServerInfo
{
	// regular expression (REGEXP) fragments making up the parsing search string
	public final String parsingRegexp = "(.*);//(.*);(.*);(.*)";
	
	// serialization patterns
	public final Pattern parsingPattern = Pattern.compile(parsingRegexp);
	
	public CustomDbiServerInfo(){
	}

	/**
	 * Format is "name;//host;port;loginServerUrl", for example
	 * "Main;//dbhost;1099;//login:2000/Login".
	 */
	public CustomDbiServerInfo(String combinedString){	
		parseString(  combinedString);
	}	
	public void parseString(String combinedString)
	{
		String displayName, host, port, loginServerUrl;
		// Null, empty or non-matching input leaves every field unset.
		if(combinedString == null || combinedString.isEmpty()) return;
	
			Matcher m = parsingPattern.matcher(combinedString);
    		if(m.matches() && (m.groupCount() == 4))
    		{
    			// ensure order of parsing groups exactly matches above parsingRegexp
    			int i = 1; 
    			displayName = m.group(i++);
    			host = m.group(i++);
    			port = 	m.group(i++);
    			loginServerUrl = m.group(i++);

    			setDisplayName(displayName);
    			setHost(host);
    			setPort(port);   
    			setExtraColumn1(loginServerUrl);
    			setTooltip(super.getUrl());
    			
    		}

    }
	
	@Override
    public String  toSerializeString(){
    	StringBuilder sb = new StringBuilder();
    	sb.append(getDisplayName());
    	sb.append(";//");
    	sb.append(getHost());
    	sb.append(";");
    	sb.append(getPort());
    	sb.append(";");
    	sb.append(getExtraColumn1());
    	
        return sb.toString();
    }	
	
 	/**
 	 * Appends "/DbiHandler" to the base URL built by ServerInfo.
 	 */
 	public String getDbiUrl(){
    	String url = super.getUrl();
	    StringBuffer dbiUrl = new StringBuffer(url);
	    dbiUrl.append("/DbiHandler");
	    
	    return dbiUrl.toString();
    }

    public String getLoginServerUrl(){
    	return getExtraColumn1();    	
    }    	
    
 
    final public String portParsingRegexp = "//(.*):(.*)/(.*)";    
    final public Pattern portParsingPattern = Pattern.compile(portParsingRegexp);
    /**
     * For "//login:2000/Login" this returns 2000. A non-numeric port throws NumberFormatException,
     * and a null login server URL makes matcher throw NullPointerException.
     */
    public Integer getLoginServerPort() // return null if does not find valid port
    {
    	String loginServerUrl = getLoginServerUrl(); 
    	Matcher m = portParsingPattern.matcher(loginServerUrl);
		if(m.matches() && (m.groupCount() == 3))
		{
			// ensure order of parsing groups exactly matches above portParsingRegexp
			String port = null;
			int i = 1; 
			m.group(i++);
			port = 	m.group(i++);
			m.group(i++);
			if(port == null || port.isEmpty()) return null;			

			return Integer.parseInt(port);    			
		} 
		else
		{
			return null;
		}

    }

}
