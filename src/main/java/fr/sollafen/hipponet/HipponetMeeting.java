/*
 * A race meeting as read from the JSON file: number, track name, start date-time and its races,
 * with getters only.
 */
package fr.sollafen.hipponet;

import java.util.List;

public class HipponetMeeting {

    private int number;
    private String trackName;
    /** Such as 2026-12-18T13:55:00Z. */
    private String dateTime;
    private List<HipponetRace> races;

    public int getNumber() {
        return number;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getDateTime() {
        return dateTime;
    }

    public List<HipponetRace> getRaces() {
        return races;
    }
}
