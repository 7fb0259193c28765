/*
 * Swing login dialog that checks the selected server's network server, reconnects the DBI wrapper
 * to that server's DBI URL, and authenticates against an RMI login server. The login server stub
 * is looked up once and cached in _loginServer for later logins. A successful interactive login
 * installs the profile's permissions in the HecSecurityManager and closes the dialog. Opening
 * server setup marks the server list as changed so the caller saves it.
 */
package wcds.dbi.client;

import hec.csinterface.RmiLogin;
import hec.lang.LoginException;
import hec.login.gui.ClientLoginDialog;
import hec.rmi.Naming;
import hec.security.HecSecurityManager;
import hec.security.UserProfile;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.swing.JOptionPane;

public class CustomDbiLoginDialog extends ClientLoginDialog {
	private static final long serialVersionUID = -23511470919579596L;
	private RmiDbiWrapper _dbiWrapper;
	
	
    protected DbiLoginSetup	_loginSetup = null;
    protected String 		_defaultDbi = null;
    protected boolean		_setupChanged = false;
    
    
	public CustomDbiLoginDialog() {
		super();
		setLabel("DBI Login");
			jButtonLoginSetup.setText("Server Setup");
		
	}	
	

	public void setDbiWrapper(RmiDbiWrapper dbiWrapper) {
		_dbiWrapper = dbiWrapper;
	}	
	
    public boolean serversChanged(){
    	return _setupChanged;
    }
    
    
	/**
	 * Enter no longer triggers a login; only the login button does.
	 */
	protected void enterPressed() {
		// Do nothing, just override
	}

    protected void actionPerformedCancel(ActionEvent e)
    {
    	cancelDialog();
    }
	   
    protected void actionPerformedSetup(ActionEvent event)
    {
    	// The flag is set whenever the setup dialog is opened, even if no server is edited.
    	_setupChanged = true;
    	// One setup dialog is created and reused, refilled from the current server list each time
    	// it is shown.
    	if (_loginSetup == null) {
    		_loginSetup = new DbiLoginSetup(this, this, _loginServer, _dbiWrapper, "Server Setup");
    		_loginSetup.fillForm(_serverInfoList, CustomDbiServerInfo.class);
    		// _errorDialogOpen stays true only while the setup dialog is visible.
    		this._errorDialogOpen = true;
    		_loginSetup.setVisible(true);
    		this._errorDialogOpen = false;
    	}
    	else {
    		_loginSetup.fillForm(_serverInfoList, CustomDbiServerInfo.class);
    		this._errorDialogOpen = true;
    		_loginSetup.setVisible(true);
    		_loginSetup.toFront();
    		this._errorDialogOpen = false;
    	}
    }
	

    protected void actionPerformedLogin(ActionEvent e)
    {
		addStatus("Checking network server...");
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));			    	
		
		final CustomDbiServerInfo selectedServer = (CustomDbiServerInfo)getSelectedServer();
		String loginServerUrl = selectedServer.getLoginServerUrl();		

		// If the network server cannot be reached, login stops before the DBI wrapper is
		// reconnected.
		if(!checkNetServer(loginServerUrl))
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			return;
		}

		try
		{
			String dbiUrl = selectedServer.getDbiUrl();
    		DbiLoginUtils.reconnectToDbi(this, _loginServer, _dbiWrapper, dbiUrl);
    		addStatus("Validating login...");
    		_userProfile = logUserIn();
		}
		finally
		{
			// The wait cursor is reset even when reconnecting or logging in throws.
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		
		if(_userProfile == null)
		{
			return;
		}
		
		// Permissions go into the existing security manager, or a new one is built from them when
		// none exists.
		HecSecurityManager hsm = HecSecurityManager.getSecurityManager();
		if(hsm == null)
		{
			hsm = new HecSecurityManager(_userProfile.getPermissions());
		}
		else
		{
			hsm.setPermissions(_userProfile.getPermissions());
		}
		
		// Only a successful login hides and disposes the dialog; failures leave it open for
		// another try.
		setVisible(false);
		dispose();
    }
	
    private UserProfile logUserIn()
    {
    	return logUserIn(false);
    }
    /**
     * Log into the database with the access key obtained from the login server
     */
    public UserProfile logUserIn(boolean quietly)
    {
		final CustomDbiServerInfo selectedServer = (CustomDbiServerInfo)getSelectedServer();
		String loginServerUrl = selectedServer.getLoginServerUrl();    	
    	
		if (loginServerUrl == null)
			return null;

		// Once found, the cached login server is reused on later calls whichever server is then
		// selected.
		if (_loginServer == null)
		{
			try 
			{
				_loginServer = (RmiLogin) Naming.lookup(loginServerUrl);
				if (_loginServer == null)
				{
					if(!quietly)
					{
						displayMsgDialog("Can't locate login server: " + loginServerUrl, "Error", JOptionPane.ERROR_MESSAGE);
					}
					return null;
				}
			}
			catch (Exception e)
			{
				if(!quietly)
				{
					displayMsgDialog("Can't locate login server: " + loginServerUrl, "Error", JOptionPane.ERROR_MESSAGE);
				}
				return null;
			}
		}
		
		UserProfile userProfile = null;

		try 
		{
			jTextFieldUsername.getText();
			String appName = "DBI"; 
			userProfile = doLogin(appName);

			if(userProfile == null)
			{
				if(!quietly)
				{
					displayMsgDialog("The Login or Password is incorrect. " +
						"Please reenter your Login and/or Password.\n" +
						"Letters must be typed using the correct case. " +
						"Make sure that Caps Lock is not accidentally on.", "Login Failed", JOptionPane.INFORMATION_MESSAGE);
				}
			}
			else if (userProfile.getInvalidLoginAttempts() > 0)
			{
				// The failed-attempts notice is shown even in quiet mode.
				displayMsgDialog("There have been " +
					userProfile.getInvalidLoginAttempts() +
					" unsuccessful login attempts since your last login", 
					"Information", JOptionPane.INFORMATION_MESSAGE);
			}
		}
		catch(LoginException le)
		{
			if(!quietly)
			{
				System.out.println("LoginException: " + le);
				displayMsgDialog(le.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		} 
		catch (RemoteException re)
		{
			// In quiet mode a RemoteException or LoginException is swallowed and the null profile
			// is returned.
			if(!quietly)
			{
				System.out.println("Caught RemoteException on logging in " + re);
				displayMsgDialog("Error logging into login server: " + 
					loginServerUrl + "\n" +
					re.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				return null;
			}
		}

		return userProfile;
	}
    /**
     * Checks to see if the NetServer component of the login/network server is alive.
     * @return true if server is alive and working
     */
    private boolean checkNetServer(String url)
    {
		if (url == null)
		{
			displayMsgDialog("Network server: can not be empty in network mode.",
				"Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		try 
		{
			// The server counts as alive only if the RMI lookup returns a non-null object; any
			// lookup exception is reported and treated as down.
			Remote r = Naming.lookup(url);
			if (r == null)
			{
				displayMsgDialog("Can't locate network server: " + url, "Error",
					JOptionPane.ERROR_MESSAGE);
				return false;
			}
		} 
		catch (Exception e) 
		{
			displayMsgDialog("Can't locate network server: " + url, "Error",
				JOptionPane.ERROR_MESSAGE);
			System.out.println("Exception: " + e);
			System.out.println(e.getMessage());
			e.printStackTrace();
			return false;
		}

		return true;
	}

}
