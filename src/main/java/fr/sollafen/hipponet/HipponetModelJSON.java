package fr.sollafen.hipponet;

/**
 * One race-meeting JSON file, read with Gson.
 */
public class HipponetModelJSON {

    private HipponetMeeting meeting;

    public HipponetMeeting getMeeting() {
        return meeting;
    }
}
