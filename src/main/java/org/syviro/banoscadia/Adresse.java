/*
 * Mutable bean for one address: three display lines and a latitude and longitude pair, filled one
 * field at a time through the setters and read back through the getters.
 */
package org.syviro.banoscadia;

/**
 * One address of a search result: its lines 4 to 6 (street, complement, postcode and town) and
 * its position.
 */
public class Adresse {

    private String ligne4 = "";
    private String ligne5 = "";
    private String ligne6 = "";
    private double latitude;
    private double longitude;

    public String getLigne4() {
        return ligne4;
    }

    public void setLigne4(String ligne4) {
        this.ligne4 = ligne4;
    }

    public String getLigne5() {
        return ligne5;
    }

    public void setLigne5(String ligne5) {
        this.ligne5 = ligne5;
    }

    public String getLigne6() {
        return ligne6;
    }

    public void setLigne6(String ligne6) {
        this.ligne6 = ligne6;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
