package com.synomex.model;

/**
 * One place suggestion from the place autocomplete service: its id and the two text lines
 * (main, such as the name, and secondary, such as the address).
 */
public class PlacePrediction {

    private final String secondaryText;
    private final String placeId;
    private final String mainText;

    public PlacePrediction(String secondaryText, String placeId, String mainText) {
        this.secondaryText = secondaryText;
        this.placeId = placeId;
        this.mainText = mainText;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getMainText() {
        return mainText;
    }

    public String getSecondaryText() {
        return secondaryText;
    }
}
