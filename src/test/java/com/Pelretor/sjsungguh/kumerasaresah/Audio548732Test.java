/*
 * Runs the inherited PlayerScreenJobs checks against Audio548732.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

public class Audio548732Test extends PlayerScreenJobs {
    public Audio548732Test() {
        super(Audio548732.class);
    }
}
