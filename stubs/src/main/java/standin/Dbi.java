// Stand-in for the DBI server: runs actions and extract/post against the database stand-in.
package standin;

import hec.callback.services.generic.CallbackHandle;
import hec.data.Units;
import hec.data.extractpost.ListStatisticsModel;
import hec.data.location.Location;
import hec.data.location.LocationTemplate;
import hec.data.tx.DataSetTx;
import hec.data.tx.DataSetTxTemplate;
import hec.data.tx.QualityTx;
import hec.io.StatusObject;
import hec.lang.ServerSecurityException;
import hec.msgsystem.ActionCallback;
import java.io.Serializable;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.security.PublicKey;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import usace.cwms.db.dao.util.connection.ConnectionInfo;
import usace.cwms.db.dao.util.connection.ConnectionLoginInfo;
import usace.cwms.db.dao.util.connection.ConnectionLoginInfoImpl;
import usace.cwms.db.dao.util.connection.EncryptedConnectionLoginInfoImpl;
import wcds.dbi.RmiDbiHandler;
import wcds.lang.Action;
import wcds.lang.DssAction;

/**
 * The DBI bound as DbiHandler. Actions run one at a time on a worker thread and return through the
 * client's callback. Settings: standin.dbi.authenticator (none, login, AclFile) and, for AclFile,
 * standin.dbi.acl (file of "host=user" lines: hosts that get that database user's login details).
 */
public class Dbi implements RmiDbiHandler {
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final AtomicLong handles = new AtomicLong(), taken = new AtomicLong(), done = new AtomicLong();
  private final Date started = new Date();

  void shutdown() { worker.shutdownNow(); }

  public boolean isAlive() { return !worker.isShutdown(); }

  public Serializable createActionCallbackHandle() {
    check();
    return new CallbackHandle(handles.incrementAndGet());
  }

  public int doAction(int priority, List<Serializable> list) {
    check();
    int n = 0;
    for (Serializable s : list) {
      if (!(s instanceof CallbackHandle) || ((CallbackHandle) s).getClient() == null) continue;
      ActionCallback cb = (ActionCallback) ((CallbackHandle) s).getClient();
      worker.execute(() -> run(cb));
      taken.incrementAndGet();
      n++;
    }
    return n;
  }

  // Reads the action from the client, runs it and hands it back.
  private void run(ActionCallback cb) {
    try {
      Object o = cb.getAction();
      if (o instanceof Action) execute((Action) o);
      cb.returnAction(o);
    } catch (Exception e) {
      System.out.println("DBI: action failed " + e);
    }
    done.incrementAndGet();
  }

  // Store of a DataSetTx, retrieve by DataSetTxTemplate, retrieve of a Location; -1 when nothing fits.
  void execute(Action a) {
    Database db = Database.get();
    Object d = a.getData();
    a.setReturnValue(-1);
    if (d instanceof DataSetTx && a.getActionType() == Action.STORE) {
      DataSetTx ts = (DataSetTx) d;
      db.storeTs(ts.getDescriptionTx().toString(), String.valueOf(ts.getUnits()), ts.getTimes(), ts.getValues(), ts.getQuality());
      a.setReturnValue(ts.getNumberValues());
    } else if (d instanceof DataSetTxTemplate) {
      DataSetTxTemplate t = (DataSetTxTemplate) d;
      Database.Series s = db.retrieveTs(t.getDescriptionTx().toString(), t.getStartTime(), t.getEndTime());
      if (s == null) return;
      a.setData(new DataSetTx(t.getDescriptionTx(), s.times, s.values, s.units == null ? t.getUnits() : new Units(s.units), new QualityTx(s.quality)));
      a.setReturnValue(s.times.length);
    } else if (d instanceof Location) {
      Database.Location l = db.location(((Location) d).getName());
      a.setData(null);
      if (l == null) return;
      Location loc = new Location(new LocationTemplate(l.name));
      loc.setDescription(l.description);
      loc.setLatitude(l.latitude);
      loc.setLongitude(l.longitude);
      loc.setElevation(l.elevation);
      a.setData(loc);
      a.setReturnValue(1);
    }
  }

  public StatusObject getStatusObject(int level) {
    check();
    return new StatusObject("DBI up since " + started + "; authenticator " + getAuthenticator()
        + "; actions taken " + taken + ", done " + done);
  }

  public String getOfficeId() {
    check();
    return Database.get().dbOffice();
  }

  public String getAuthenticator() { return System.getProperty("standin.dbi.authenticator", "none"); }

  public List<String> getLoginServerUrlsRegisteredWith() { return new ArrayList<>(Arrays.asList(LoginServer.urls())); }

  public ConnectionInfo getConnectionInfo() {
    check();
    String url = url();
    return () -> url;
  }

  private static String url() {
    String url = Database.get().url();
    return url == null ? "jdbc:standin:database" : url;
  }

  /** For a host of the ACL file: that user's login details, encrypted with the caller's key. */
  public ConnectionLoginInfo getConnectionLoginInfo(PublicKey publicKey) throws RemoteException {
    String host = LoginServer.clientHost();
    if (!"AclFile".equals(getAuthenticator())) throw refused("DBI does not authenticate through an ACL file", host);
    Database.User u = Database.get().user(aclUser(host));
    if (u == null) throw refused("Host " + host + " has no ACL entry", host);
    try {
      return new EncryptedConnectionLoginInfoImpl(new ConnectionLoginInfoImpl(url(), u.id, u.password, u.office), publicKey);
    } catch (Exception e) {
      throw new RemoteException("Cannot encrypt login details", e);
    }
  }

  // The user of the first ACL line whose host resolves to the caller's address.
  private static String aclUser(String host) throws RemoteException {
    String file = System.getProperty("standin.dbi.acl");
    if (file == null) return null;
    try {
      for (String line : Files.readAllLines(Paths.get(file))) {
        int eq = line.indexOf('=');
        if (eq > 0 && !line.startsWith("#") && InetAddress.getByName(line.substring(0, eq).trim()).getHostAddress().equals(host))
          return line.substring(eq + 1).trim();
      }
    } catch (Exception e) {
      throw new RemoteException("Cannot read ACL file " + file, e);
    }
    return null;
  }

  public List<DssAction> doExtractPost(List<DssAction> actions) {
    check();
    List<DssAction> out = new ArrayList<>();
    for (DssAction d : actions) {
      try {
        extractPost(d);
      } catch (Exception e) {
        d.setFatalError("Extract/Post: FATAL ERROR in '" + d + "': " + e.getMessage());
      }
      out.add(d);
    }
    return out;
  }

  // Extract: store -> DSS record; post: DSS record (values in the window) -> store.
  private static void extractPost(DssAction d) throws Exception {
    if (!d.isSet()) throw new IllegalArgumentException("invalid request");
    Dss.DssServer dss = (Dss.DssServer) d.getDssServerRemote();
    Dss.FileServer files = (Dss.FileServer) d.getFileServerRemote();
    if (dss == null || files == null) throw new IllegalArgumentException("unknown DSS server " + d.getDssServer() + " or file server " + d.getFileServer());
    Database db = Database.get();
    if (d.isExtract()) {
      Database.Series s = db.retrieveTs(d.getTsId(), d.getStartTime(), d.getEndTime());
      if (s == null) throw new IllegalArgumentException("no time series " + d.getTsId());
      dss.write(d.getFile(), new Dss.Record(d.getPath(), s.times, s.values));
      d.setStatistics(new ListStatisticsModel("Extract " + d.getPath(), s.values));
      return;
    }
    if (!files.exists(d.getFile())) throw new IllegalArgumentException("no file " + d.getFile());
    Dss.Record r = dss.read(d.getFile(), d.getPath());
    if (r == null) throw new IllegalArgumentException("no record " + d.getPath());
    int n = 0;
    long[] t = new long[r.times.length];
    double[] v = new double[t.length];
    for (int i = 0; i < t.length; i++) {
      if (r.times[i] < d.getStartTime() || r.times[i] > d.getEndTime()) continue;
      t[n] = r.times[i];
      v[n++] = r.values[i];
    }
    db.storeTs(d.getTsId(), null, Arrays.copyOf(t, n), Arrays.copyOf(v, n), null);
    d.setStatistics(new ListStatisticsModel("Post " + d.getTsId(), Arrays.copyOf(v, n)));
  }

  private static ServerSecurityException refused(String msg, String host) {
    ServerSecurityException e = new ServerSecurityException(msg);
    e.setHostIpAddress(host);
    e.setLoginServerUrls(new ArrayList<>(Arrays.asList(LoginServer.urls())));
    return e;
  }

  // With the login authenticator, a caller's host needs a login-server session.
  private void check() {
    String host = LoginServer.clientHost();
    if ("login".equals(getAuthenticator()) && !LoginServer.hasSession(host)) throw refused("Host " + host + " has no login session; log in to a login server", host);
  }
}
