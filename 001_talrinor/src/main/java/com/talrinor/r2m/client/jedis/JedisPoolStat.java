/*
 * Holds one snapshot of a connection pool's counters, timings and current sizes for the address in
 * hnp. The values are filled through the setters and printed by toString as a JSON object. No
 * field is computed here; each number is whatever the caller set, and zero if it was never set.
 */
package com.talrinor.r2m.client.jedis;

import java.text.SimpleDateFormat;
import java.util.Date;

public class JedisPoolStat {
    /**
     * The pool's address as text; toString writes it quoted, without escaping.
     */
    private String hnp;
    /**
     * Fixed when the object is built, so the printed "ts" is the snapshot's creation time, not the
     * time of printing.
     */
    private final Date current = new Date();
    private long borrowedCnt;
    private long returnedCnt;
    private long createdCnt;
    private long destroyedCnt;
    private long destroyedByEvictorCnt;
    private long destroyedByBorrowValidationCnt;

    /**
     * active, idle and waiters are ints and the counters are longs, matching the setter types; all
     * default to zero.
     */
    private int active;
    private int idle;
    private int waiters;

    /**
     * The time values are printed as plain numbers with no unit attached, so readers must know the
     * unit the caller used.
     */
    private long meanBorrowWaitTime;
    private long meanActiveTime;
    private long meanIdleTime;
    private long maxBorrowWaitTime;

    public JedisPoolStat(String hnp) {
        this.hnp = hnp;
    }

    @Override
    public String toString() {
        // Built per call because SimpleDateFormat is not thread-safe; it uses the JVM's default
        // time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        final StringBuffer sb = new StringBuffer("{");
        // Each value is appended as a quoted string or bare number, so the output parses as JSON
        // as long as hnp contains no quote or backslash.
        sb.append("\"hnp\":\"").append(hnp).append("\"");
        sb.append(", \"active\":").append(active);
        sb.append(", \"waiters\":").append(waiters);
        sb.append(", \"idle\":").append(idle);
        sb.append(", \"borrowedCnt\":").append(borrowedCnt);
        sb.append(", \"createdCnt\":").append(createdCnt);
        sb.append(", \"returnedCnt\":").append(returnedCnt);
        sb.append(", \"destroyedCnt\":").append(destroyedCnt);
        sb.append(", \"destroyedByBorrowValidationCnt\":").append(destroyedByBorrowValidationCnt);
        sb.append(", \"destroyedByEvictorCnt\":").append(destroyedByEvictorCnt);
        sb.append(", \"meanActiveTime\":").append(meanActiveTime);
        sb.append(", \"meanBorrowWaitTime\":").append(meanBorrowWaitTime);
        sb.append(", \"meanIdleTime\":").append(meanIdleTime);
        sb.append(", \"maxBorrowWaitTime\":").append(maxBorrowWaitTime);
        sb.append(", \"ts\":\"").append(df.format(current)).append("\"");
        sb.append('}');
        return sb.toString();
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public long getBorrowedCnt() {
        return borrowedCnt;
    }

    public void setBorrowedCnt(long borrowedCnt) {
        this.borrowedCnt = borrowedCnt;
    }

    public long getCreatedCnt() {
        return createdCnt;
    }

    public void setCreatedCnt(long createdCnt) {
        this.createdCnt = createdCnt;
    }

    public long getDestroyedByBorrowValidationCnt() {
        return destroyedByBorrowValidationCnt;
    }

    public void setDestroyedByBorrowValidationCnt(long destroyedByBorrowValidationCnt) {
        this.destroyedByBorrowValidationCnt = destroyedByBorrowValidationCnt;
    }

    public long getDestroyedByEvictorCnt() {
        return destroyedByEvictorCnt;
    }

    public void setDestroyedByEvictorCnt(long destroyedByEvictorCnt) {
        this.destroyedByEvictorCnt = destroyedByEvictorCnt;
    }

    public long getDestroyedCnt() {
        return destroyedCnt;
    }

    public void setDestroyedCnt(long destroyedCnt) {
        this.destroyedCnt = destroyedCnt;
    }

    public int getIdle() {
        return idle;
    }

    public void setIdle(int idle) {
        this.idle = idle;
    }

    public long getMaxBorrowWaitTime() {
        return maxBorrowWaitTime;
    }

    public void setMaxBorrowWaitTime(long maxBorrowWaitTime) {
        this.maxBorrowWaitTime = maxBorrowWaitTime;
    }

    public long getMeanActiveTime() {
        return meanActiveTime;
    }

    public void setMeanActiveTime(long meanActiveTime) {
        this.meanActiveTime = meanActiveTime;
    }

    public long getMeanBorrowWaitTime() {
        return meanBorrowWaitTime;
    }

    public void setMeanBorrowWaitTime(long meanBorrowWaitTime) {
        this.meanBorrowWaitTime = meanBorrowWaitTime;
    }

    public long getMeanIdleTime() {
        return meanIdleTime;
    }

    public void setMeanIdleTime(long meanIdleTime) {
        this.meanIdleTime = meanIdleTime;
    }

    public long getReturnedCnt() {
        return returnedCnt;
    }

    public void setReturnedCnt(long returnedCnt) {
        this.returnedCnt = returnedCnt;
    }

    public int getWaiters() {
        return waiters;
    }

    public void setWaiters(int waiters) {
        this.waiters = waiters;
    }
}
