/*
 * Runs the update server on its own thread. It creates an RMI registry, binds the database service
 * and the control object, then calls serverThread repeatedly. Each pass prepares the database and
 * accepts device sockets, handing each one to a new DeviceHandler thread. Three volatile flags,
 * shared with RMI threads, steer the loop. isRunning ends accepting, isRestarting makes run start
 * another pass, and isStopped holds a pass idle. stopServer and restartServer close the listening
 * socket to wake a blocked accept.
 */
package pl.bralelix.upserv.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.NoSuchObjectException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.bralelix.upserv.server.db.DatabaseRmiService;
import pl.bralelix.upserv.server.db.DbUpdater;
import pl.bralelix.upserv.server.db.FirmwareDatabase;
import pl.bralelix.upserv.shared.ServerControlInterface;
import pl.bralelix.upserv.shared.tables.KnownDevice;
import pl.bralelix.upserv.shared.tables.ServerConf;

public class ServerMain extends Thread implements ServerControlInterface {

    private final static Logger logger = LoggerFactory.getLogger(ServerMain.class);

    private final boolean isGlobalServer;
    private final int rmiPort;
    private ServerSocket hSocket = null;
    private DatabaseRmiService dbRmi = null;

    private ServerConf serverConf = null;

    private ServerControl controlRmi = null;

    private volatile boolean isRunning;
    private volatile boolean isRestarting;
    private volatile boolean isStopped;

    public ServerMain(boolean isGlobal, int rmiPort) {
        this.isGlobalServer = isGlobal;
        this.rmiPort = rmiPort;
        isRunning = true;
        // isRestarting starts true so that run enters serverThread at least once.
        isRestarting = true;
        isStopped = false;
    }

    @Override
    public void run() {

        try {
            logger.info("Starting database connection{}...", (isGlobalServer ? " (global)" : ""));
            dbRmi = new DatabaseRmiService();
            logger.info("OK");
            logger.info("Starting remote administration (port {})...", rmiPort);
            controlRmi = new ServerControl(this);
            
            // The registry is created inside this process on rmiPort. Any failure up to the binds
            // exits the process.
            Registry registry = LocateRegistry.createRegistry(rmiPort); 
            
            registry.bind("OnlineUpdateDbServer", dbRmi);
            registry.bind("OnlineUpdateServerControl", controlRmi);
            
            logger.info("OK");
        } 
        catch (Exception ex) { 
            logger.error("FAIL - "+ ex.getMessage(), ex);
            System.exit(0);
        } 

        try {
            // serverThread clears isRestarting when it starts. The loop repeats only if stopServer
            // or restartServer set it again meanwhile, and isRunning is reset so the next pass
            // accepts again.
            while (isRestarting) {
                serverThread();
                isRunning = true;
            }
        } catch (InterruptedException ex) {
            logger.error(ex.getMessage(), ex);
        }

        // Once no further pass is wanted, the database service is unexported; force true drops it
        // even with remote calls in progress.
        try { UnicastRemoteObject.unexportObject(dbRmi, true); } catch (NoSuchObjectException ex) { logger.error(ex.getMessage(), ex); }
    }

    private void serverThread() throws InterruptedException {
        isRestarting = false;

        try {
            FirmwareDatabase database = FirmwareDatabase.getInstance();
            serverConf = database.getConfiguration();
            
            // First start with no stored configuration: a default ServerConf is created and saved
            // before it is used.
            if (serverConf == null) {
                serverConf = new ServerConf();
                database.setConfiguration(serverConf);
            }

            // Brings the schema up to date first, then sets connection_status to DIS for every
            // known device before any new connection is accepted.
            DbUpdater updater = new DbUpdater(serverConf.getDbVersion(), database.getDbConnection());
            updater.update();

            for(KnownDevice knownDevice : database.getKnownDevices()) {
                database.updateKnownDeviceColumn(knownDevice.getId(), "connection_status", "DIS");
            }
            
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        
        logger.info("Server version: {}", Info.getVersion() + " " + Info.getBuildDate());
        logger.info("Listen port: {}", serverConf.getListenPort());
        logger.info("Create socket...");
        
        // stopServer and restartServer null hSocket from another thread, so the loop keeps its own reference
        ServerSocket listenSocket = null;
        try {
            // After stopServer, this pass waits here, polling every 200 ms, until restartServer
            // clears isStopped. It then returns without opening a socket. run starts a fresh pass
            // because restartServer also set isRestarting.
            boolean wasStopped = isStopped;
            while(isStopped) {
                Thread.sleep(200);
            }
            
            if (wasStopped)
                return;
            
            hSocket = listenSocket = new ServerSocket(serverConf.getListenPort());
            
        } catch (IOException ex) {
            logger.error("FAIL - "+ ex.getMessage(), ex);
            System.exit(0);
        } 
        logger.info("OK");
        
        while (isRunning) {
            try {
                Socket socket;
                
                // isRunning is read again just before accept, so a stop that arrives between
                // iterations skips accepting instead of blocking.
                synchronized(listenSocket) {
                    socket = (isRunning ? listenSocket.accept() : null);
                }
                
                if (socket == null) {
                    continue;
                }
                
                logger.info("Accepted connection from host: {}", socket.getInetAddress().getHostAddress());

                // The handler receives the inverse of the -g flag, so it gets true for a
                // local-only server.
                DeviceHandler deviceHandler = new DeviceHandler(socket, !isGlobalServer);
                deviceHandler.start();
            } catch (IOException ex) {
                logger.error(ex.getMessage(), ex);
            }
            
        } 

        logger.info("Server stopped");
    }

    @Override
    public synchronized void restartServer() {
        // The flags are set before the socket is closed. The accept loop, woken by the close, then
        // sees isRunning false, and run sees isRestarting true.
        isRestarting = true;
        isRunning = false;
        isStopped = false;
        
        if (hSocket != null) {
            try {
                hSocket.close();
                hSocket = null;
            } catch (IOException ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
    }

    @Override
    public synchronized void stopServer() {        
        // Same steps as restartServer, but isStopped is also set, so the next pass waits instead
        // of listening.
        isRestarting = true;
        isRunning = false;
        isStopped = true;
        
        if (hSocket != null) {
            try {
                hSocket.close();
                hSocket = null;
            } catch (IOException ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
    }
    
    @Override
    public boolean isRunning() {
        // Depends on isStopped alone. It is true from construction until stopServer, and true
        // again after restartServer.
        return !isStopped;
    }

    @Override
    public boolean isPortBusy(int port) {
        // Probes the port by binding a socket and closing it right away. Any IOException, such as
        // the port already being in use, counts as busy.
        try {
            final ServerSocket checkSocket = new ServerSocket(port);
            checkSocket.close();
        }
        catch (IOException ex) {
            return true;
        }
        
        return false;
    }
}
