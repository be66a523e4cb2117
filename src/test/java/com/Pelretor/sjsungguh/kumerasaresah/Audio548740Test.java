/*
 * Runs the inherited PlayerScreenJobs checks against Audio548740.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

public class Audio548740Test extends PlayerScreenJobs {
    public Audio548740Test() {
        super(Audio548740.class);
    }
}
