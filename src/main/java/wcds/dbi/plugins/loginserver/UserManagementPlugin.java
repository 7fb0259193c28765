package wcds.dbi.plugins.loginserver;

import hec.csinterface.ControllableServer;
import hec.csinterface.ControllableServerEvent;
import hec.csinterface.ControllableServerListener;
import hec.csinterface.RmiLogin;
import hec.lang.UserManagementException;
import hec.security.AuthenticationType;
import hec.server.UserManagementAgent;
import hec.server.UserManagementEvent;
import hec.server.UserManagementListener;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import rma.util.RMAIO;

/**
 * User management plug in for database backed login servers.
 */
public final class UserManagementPlugin implements UserManagementListener, ControllableServerListener {
	
	/**
	 * Name of the property that carries the user's office id.
	 */
	private static final String USER_OFFICE_ID = "user.office.id";
	private static final Logger logger = Logger.getLogger(UserManagementPlugin.class.getName());
	/**
	 * Called by loginserver if this plugin is enabled.
	 * @param args loginserver object
	 */
	public static void main(Object[] args) {
		//check to see if this plugin is compatible with what login server must be
		if(args== null || args.length != 1 || !(args[0] instanceof UserManagementAgent)) {
			// Without exactly one UserManagementAgent argument the plugin does nothing.
			logger.warning("User Management Plugin unable to instantiate. Login server object was not provided to the plugin.");
			return;
		}
		
		UserManagementAgent agent = (UserManagementAgent)args[0];
		UserManagementPlugin plugin = new UserManagementPlugin();
	       // Initialize the plugin
		try{
			// Listen for changes in the user manager, except for Oracle or CAC authentication
			boolean skipPlugin = false;
			// Only RmiLogin agents expose their authentication type. Other agents always get the
			// listener.
			if ( agent instanceof RmiLogin ) {
			   RmiLogin rl = (RmiLogin)agent;
			   // Oracle and CAC logins have no local user list to track, so no user-management
			   // listener is added.
			   if ( rl.getAuthenticationServiceType() == AuthenticationType.OracleAuthentication ||
			        rl.getAuthenticationServiceType() == AuthenticationType.CACAuthentication	) {
				skipPlugin = true;	    
			   }

			}
			if ( !skipPlugin ) {
			  agent.addUserManagementListener( plugin );
			}

			//Is this a controllable server? if not then we won't be able to see events.
			if(agent instanceof ControllableServer) {
				try {
					((ControllableServer) agent).addControllableServerListener(plugin);
				} catch (RemoteException e) {
					// The stack trace is only logged at FINEST; otherwise a short warning is
					// enough.
					if(logger.isLoggable(Level.FINEST)){
						logger.log(Level.FINEST, "User Management Pluginn unable to register for controllable server events.", e);
					} else {
						logger.log(Level.WARNING, "User Management Pluginn unable to register for controllable server events.");
						
					}
					
				}
			}
	        } catch (Throwable t) {
	            // Catches everything so a plugin failure cannot stop the login server from
	            // starting.
	            t.printStackTrace();
	        }
 	}

	/* (non-Javadoc)
	 * @see hec.csinterface.ControllableServerListener#fireEvent(hec.csinterface.ControllableServerEvent)
	 */
	@Override
	public void fireEvent(ControllableServerEvent event) {
		
	}

	/* (non-Javadoc)
	 * @see hec.server.UserManagementListener#fireEvent(hec.server.UserManagementEvent, java.lang.String)
	 */
	@Override
	public void fireEvent(UserManagementEvent event, String userId) throws UserManagementException {
		
		RMAIO.userNameFromUserId(userId);
		
	}

	
	
	}
