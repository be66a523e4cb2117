/*
 * Runs the inherited PlayerScreenJobs checks against Audio548739.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

public class Audio548739Test extends PlayerScreenJobs {
    public Audio548739Test() {
        super(Audio548739.class);
    }
}
