// Stand-in for the server program hosting the DBI, login server and DSS/file servers over RMI.
package standin;

import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import wcds.dbi.DbiProperties;
import wcds.lang.WcdsProperties;

/**
 * Creates an RMI registry on localhost:port and binds DbiHandler, DssServer, FileServer and
 * (through LoginServer.start) LoginServer. Settings: standin.rmi.port, standin.db.seed,
 * standin.dbi.authenticator.
 */
public class Server {
  private static Registry registry;
  private static Remote[] bound;

  public static synchronized Registry start(int port) throws Exception {
    if (System.getProperty("java.rmi.server.hostname") == null) System.setProperty("java.rmi.server.hostname", "localhost");
    registry = LocateRegistry.createRegistry(port);
    bound = new Remote[] {new Dbi(), new Dss.DssServerImpl(), new Dss.FileServerImpl()};
    String[] names = {"DbiHandler", "DssServer", "FileServer"};
    for (int i = 0; i < names.length; i++) registry.rebind(names[i], UnicastRemoteObject.exportObject(bound[i], port));
    LoginServer.start(registry);
    return registry;
  }

  /** Unexports everything start exported, so the port is free again. */
  public static synchronized void stop() {
    if (registry == null) return;
    LoginServer.stop();
    for (Remote r : bound) unexport(r);
    ((Dbi) bound[0]).shutdown();
    unexport(registry);
    registry = null;
  }

  private static void unexport(Remote r) {
    try { UnicastRemoteObject.unexportObject(r, true); } catch (Exception e) { /* not exported */ }
  }

  public static void main(String[] args) throws Exception {
    WcdsProperties.load();
    DbiProperties.load();
    int port = Integer.parseInt(System.getProperty("standin.rmi.port", "1099"));
    start(port);
    System.out.println("Stand-in server: rmi://localhost:" + port + "/DbiHandler (authenticator "
        + System.getProperty("standin.dbi.authenticator", "none") + ")");
  }
}
