/*
 * Exposes the server's restart, stop, status and port checks to remote clients. Each RMI call is
 * forwarded unchanged to the ServerMain this object was built with, which binds it in its
 * registry.
 */
package pl.bralelix.upserv.server;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import pl.bralelix.upserv.shared.ServerControlInterface;

public class ServerControl extends UnicastRemoteObject implements ServerControlInterface {
    private final ServerMain serverMain;
    
    /**
     * Building a UnicastRemoteObject exports it at once, which is why the constructor can throw
     * RemoteException.
     */
    ServerControl(ServerMain serverMain) throws RemoteException {
        this.serverMain = serverMain;
    }
    
    @Override
    public void restartServer() throws RemoteException {
        serverMain.restartServer();
    }

    @Override
    public void stopServer() throws RemoteException {
        serverMain.stopServer();
    }

    @Override
    public boolean isRunning() throws RemoteException {
        return serverMain.isRunning();
    }
    
    @Override
    public boolean isPortBusy(int port) throws RemoteException {
        return serverMain.isPortBusy(port);
    }
}
