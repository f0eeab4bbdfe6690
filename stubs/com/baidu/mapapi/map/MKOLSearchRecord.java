// Stand-in for the Baidu map SDK's MKOLSearchRecord: one offline map package of the city list,
// cityType 0 for the country overview, 1 for a province (its cities in childCities), 2 for a city;
// size in bytes.
package com.baidu.mapapi.map;

import java.util.ArrayList;

public class MKOLSearchRecord {
    public int cityID;
    public String cityName;
    public int cityType;
    public int size;
    public ArrayList<MKOLSearchRecord> childCities = new ArrayList<MKOLSearchRecord>();
}
