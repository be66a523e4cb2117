/*
 * Runs the inherited ListScreenJobs checks against Audio548733.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

public class Audio548733Test extends ListScreenJobs {
    public Audio548733Test() {
        super(Audio548733.class);
    }
}
