/*
 * Plain mutable holder that JobScheduleService reads and updates. constraints is a list of named
 * values, each with its own satisfied flag, and isNetSatisfied tests a network constraint value
 * against the network status bits.
 */
package com.obdalio.headuckblocker;

import java.util.ArrayList;
import java.util.List;

/**
 * The scheduling state of one background job (see JobScheduleService): what to start, its
 * configured window and retry rules, its constraints and where it is in its cycle.
 */
public class JobState {
    public String name;
    public String action;
    public Class serviceClass;

    /** A fresh job runs once at its next window before it follows its period. */
    public boolean runOnce = true;
    public boolean passive = false;
    public boolean running = false;
    public boolean alarmScheduled = false;
    public boolean maybeReady = false;
    /**
     * retries starts at 0 for a fresh job.
     */
    public int retries = 0;
    /**
     * -1 marks the expiry and alarm bounds as not set yet.
     */
    public long expireTimeMillis = -1;
    public long alarmStart = -1;
    public long alarmEnd = -1;
    public List<Constraint> constraints = new ArrayList<>();
    public Config config = null;

    public JobState(String name) {
        this.name = name;
    }

    public void addConstraint(Constraint constraint) {
        constraints.add(constraint);
    }

    /**
     * netType holds the NetworkStatus.getNetworkType bits: 1 connected, 2 unmetered, 4 roaming.
     */
    public static boolean isNetSatisfied(int netType, String value) {
        // Without the connected bit every network value fails.
        if ((netType & 1) == 0) {
            return false;
        }
        // Example: netType 3, connected and unmetered, passes "unmetered"; netType 5, connected
        // and roaming, fails "nonroam".
        if ("unmetered".equals(value)) {
            return (netType & 2) != 0;
        }
        if ("nonroam".equals(value)) {
            return (netType & 4) == 0;
        }
        // Any other value, null included, needs only a connection.
        return true;
    }

    public static class Constraint {
        public String name;
        public String value;
        public boolean satisfied;
    }

    /**
     * dailyPeriod: more than 0 runs every that many days at hour:minute, less than 0 runs in a
     * day timespan (JobWindowCalculator.getDayTimespan), 0 has no regular window.
     */
    public static class Config {
        public long retryDelay;
        public long maxRetryDelay;
        public long expiryDuration;
        public int dailyPeriod;
        public int hour;
        public int minute;
        public boolean passiveRetry;
    }
}
