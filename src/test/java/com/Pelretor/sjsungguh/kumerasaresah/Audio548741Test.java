/*
 * Runs the inherited PlayerScreenJobs checks against Audio548741.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

public class Audio548741Test extends PlayerScreenJobs {
    public Audio548741Test() {
        super(Audio548741.class);
    }
}
