/*
 * Holds one process-wide switch for when a connection counts as complete; as a plain static field,
 * a change applies to every device.
 */
package com.mividex.transmit.config;

public class EsTransmitterConfig {

    /**
     * When true, a device counts as connected once the driver link and the auth are up, without
     * the handshake with the key.
     */
    public static boolean onlyDriverConnect = false;
}
