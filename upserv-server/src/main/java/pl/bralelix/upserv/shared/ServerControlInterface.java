/*
 * Remote Java RMI contract for restarting, stopping and querying a server, including whether a
 * given port is busy.
 */
package pl.bralelix.upserv.shared;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ServerControlInterface extends Remote {
    
    public void restartServer()            throws RemoteException;
    public void stopServer()               throws RemoteException;
    public boolean isRunning()             throws RemoteException;
    public boolean isPortBusy(int port)    throws RemoteException;
    
}
