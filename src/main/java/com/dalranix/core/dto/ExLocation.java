/*
 * Plain holder for a user's geographic location: latitude and longitude plus address parts from
 * country down to street number and postal code, and a full formatted address line.
 */
package com.dalranix.core.dto;

/**
 * 用户地理位置信息
 */
public class ExLocation {

    public double lat;
    public double lng;
    public String country;
    public String countryCode;
    public String region;
    public String streetNumber;
    public String postalCode;
    public String city;
    public String area;
    public String street;
    public String formatAddress;

    @Override
    public String toString() {
        // Every field is printed, and each string appears in single quotes, so an unset field
        // shows as 'null'.
        return "ExLocation{" +
                "lat=" + lat +
                ", lng=" + lng +
                ", country='" + country + '\'' +
                ", countryCode='" + countryCode + '\'' +
                ", region='" + region + '\'' +
                ", streetNumber='" + streetNumber + '\'' +
                ", postalCode='" + postalCode + '\'' +
                ", city='" + city + '\'' +
                ", area='" + area + '\'' +
                ", street='" + street + '\'' +
                ", formatAddress='" + formatAddress + '\'' +
                '}';
    }
}
