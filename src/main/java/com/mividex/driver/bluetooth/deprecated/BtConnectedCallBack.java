/*
 * Receives the link state 500 ms after a connect or loss.
 */
package com.mividex.driver.bluetooth.deprecated;

public interface BtConnectedCallBack
{
    void btCallBack(boolean connect);
}
