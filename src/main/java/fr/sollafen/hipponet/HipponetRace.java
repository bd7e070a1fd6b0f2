/*
 * One race of a meeting as read from the JSON file: number, specialty, discipline, distance and
 * short name, with getters only.
 */
package fr.sollafen.hipponet;

public class HipponetRace {

    private int number;
    private String specialty;
    private String discipline;
    private int distance;
    private String shortName;

    public int getNumber() {
        return number;
    }

    public String getSpecialty() {
        return specialty;
    }

    public String getDiscipline() {
        return discipline;
    }

    public int getDistance() {
        return distance;
    }

    public String getShortName() {
        return shortName;
    }
}
