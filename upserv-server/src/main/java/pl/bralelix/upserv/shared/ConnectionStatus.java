/*
 * Two connection states for shared use, with short constant names.
 */
package pl.bralelix.upserv.shared;

public enum ConnectionStatus {

    CON,
    DIS,
    
}
