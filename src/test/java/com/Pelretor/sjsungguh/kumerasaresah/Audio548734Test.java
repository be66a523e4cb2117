/*
 * Runs the inherited PlayerScreenJobs checks against Audio548734.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

public class Audio548734Test extends PlayerScreenJobs {
    public Audio548734Test() {
        super(Audio548734.class);
    }
}
