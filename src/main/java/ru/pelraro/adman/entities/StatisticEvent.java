/*
 * New events get id 0, no attempts and the current wall-clock time; the four-argument constructor
 * rebuilds an event from stored values.
 */
package ru.pelraro.adman.entities;

/**
 * A statistic URL waiting to be sent, with the time it was made and how often sending failed.
 */
public class StatisticEvent {
    /**
     * There is no setter, so an event keeps the id it was constructed with.
     */
    private int id;
    private final String url;
    private final long timeStamp;
    /**
     * Only incrementAttempts changes it after construction, by one per call, with no upper bound.
     */
    private int attemptCount;

    public StatisticEvent(String url) {
        this(0, url, System.currentTimeMillis(), 0);
    }

    public StatisticEvent(int id, String url, long timeStamp, int attemptCount) {
        this.id = id;
        this.url = url;
        this.timeStamp = timeStamp;
        this.attemptCount = attemptCount;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public int getAttemptCount() {
        return attemptCount;
    }

    public void incrementAttempts() {
        attemptCount++;
    }
}
