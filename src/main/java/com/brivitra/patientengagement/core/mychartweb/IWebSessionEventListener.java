/*
 * Lets a caller learn whether the queued web session events succeeded.
 */
package com.brivitra.patientengagement.core.mychartweb;

public interface IWebSessionEventListener {
    /**
     * Called once the queued web session events have run.
     */
    void onWebSessionEventsComplete(boolean success);
}
