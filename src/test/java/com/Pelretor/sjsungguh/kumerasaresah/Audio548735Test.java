/*
 * Runs the inherited ListScreenJobs checks against Audio548735.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

public class Audio548735Test extends ListScreenJobs {
    public Audio548735Test() {
        super(Audio548735.class);
    }
}
