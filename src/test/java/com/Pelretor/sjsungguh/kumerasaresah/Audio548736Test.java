/*
 * Runs the inherited PlayerScreenJobs checks against Audio548736.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

public class Audio548736Test extends PlayerScreenJobs {
    public Audio548736Test() {
        super(Audio548736.class);
    }
}
