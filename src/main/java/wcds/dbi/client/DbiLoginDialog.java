/*
 * Restricts the library login dialog to DBI use: setup is disabled, Enter does nothing, and only
 * the Cancel and Login buttons act. Login first checks that the selected server answers an RMI
 * lookup, then logUserIn authenticates under the application name "DBI". On success the dialog
 * hides and disposes itself and keeps the profile in _userProfile for its caller to read.
 * DbiClientSecurityImpl also calls logUserIn(true) directly for a silent attempt, where the quiet
 * flag suppresses error dialogs and console output.
 */
package wcds.dbi.client;

import hec.csinterface.RmiLogin;
import hec.lang.LoginException;
import hec.login.gui.ClientLoginDialog;
import hec.security.UserProfile;
import hec.serversuite.data.ServerInfo;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.rmi.Naming;
import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.swing.JOptionPane;

public class DbiLoginDialog extends ClientLoginDialog{

	public DbiLoginDialog() 
	{
		super();
		// No setup for WCDS at this point.
		jButtonLoginSetup.setEnabled(false);
	}
	
    protected void enterPressed() {
    	 // WCDS -- do not allow enter to be "cancel"
    }

    protected void actionPerformedCancel(ActionEvent e) {
        cancelDialog();
    }

    protected void actionPerformedSetup(ActionEvent e) {
    	// no login setup for WCDS
    }

    /**
     * Failure leaves the dialog open so the user can retry; only a non-null profile closes it.
     */
    protected void actionPerformedLogin(ActionEvent e) 
    {
        addStatus("Checking network server...");
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        ServerInfo serverInfo = getSelectedServer();
        String server = serverInfo.getUrl();
        if(!checkNetServer(server)) 
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            return;
        }
        try 
        {
            addStatus("Validating login...");
            this._userProfile = logUserIn();
        }
        finally 
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        if (this._userProfile == null ) {
            return;
        }

        setVisible(false);
        dispose();
    }

	 private UserProfile logUserIn() 
	  {
		  return logUserIn(false);
	  }

    /**
     * Returns null on any failure: no URL, lookup failure, bad credentials, LoginException or
     * RemoteException.
     */
    public UserProfile logUserIn(boolean quietly) 
    {
    	ServerInfo serverInfo = getSelectedServer();
        String url = serverInfo.getUrl();
        if(url == null) 
        {
            return null;
        }
        // The login server is looked up only once and then reused by every later call on this
        // dialog.
        if(this._loginServer == null) 
        {
            try 
            {

                this._loginServer = (RmiLogin)Naming.lookup(url);
                if(this._loginServer == null) 
                {
                	if( ! quietly)
                		displayMsgDialog("Can't locate login server: " + url, "Error", JOptionPane.ERROR_MESSAGE);
                    return null;
                }
            }
            catch(Exception e) 
            {
            	if( ! quietly)
            		displayMsgDialog("Can't locate login server: " + url, "Error", JOptionPane.ERROR_MESSAGE);
            	if( ! quietly)
            		System.out.println("Exception: " + e);
                return null;
            }
        }
        UserProfile userProfile = null;
        try 
        {
            this.jTextFieldUsername.getText();
            // log in as the DBI rather than as an application
            String appName = "DBI";
            // The application name "DBI" is passed to doLogin, so the login is made as the DBI
            // rather than as a client application.
            userProfile = doLogin(appName);
            if(userProfile == null) 
            {
            	if( ! quietly)
            		displayMsgDialog("The Login or Password is incorrect. Please reenter your Login and/or Password.\nLetters must be typed using the correct case. Make sure that Caps Lock is not accidentally on.", "Login Failed", JOptionPane.INFORMATION_MESSAGE);
            }
            else if(userProfile.getInvalidLoginAttempts() > 0) 
            {
            	displayMsgDialog("There have been " + userProfile.getInvalidLoginAttempts() + " unsuccessful login attempts since your last login", "Information", JOptionPane.INFORMATION_MESSAGE);
            }

        }
        catch(LoginException le) 
        {
        	if( ! quietly)
        	{
        		System.out.println("LoginException: " + le);
        		displayMsgDialog(le.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        	}
        }

        catch(RemoteException re) 
        {
        	if( ! quietly)
        	{
        		System.out.println("Caught RemoteException on logging in " + re);
        		displayMsgDialog("Error logging into login server" + url, "Error", JOptionPane.ERROR_MESSAGE);
        		return null;
        	}
        }
        return userProfile;
    }


    /**
     * Returns true only when Naming.lookup yields a non-null object; a null URL or any lookup
     * exception shows an error and returns false.
     */
    private boolean checkNetServer(String url) 
    {
        if (url == null) {
            displayMsgDialog("Network server: can not be empty in network mode.", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        try {
            Remote r = Naming.lookup(url);
            if(r != null) {
                return true;
            }
            displayMsgDialog("Can't locate network server: " + url, "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        } catch (Exception e) {
            displayMsgDialog("Can't locate network server: " + url, "Error", JOptionPane.ERROR_MESSAGE);
            System.out.println("Exception: " + e);
            System.out.println(e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

}
