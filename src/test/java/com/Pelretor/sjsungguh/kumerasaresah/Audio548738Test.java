/*
 * Runs the inherited PlayerScreenJobs checks against Audio548738.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

public class Audio548738Test extends PlayerScreenJobs {
    public Audio548738Test() {
        super(Audio548738.class);
    }
}
