// Stand-in for the Baidu map SDK's MKSuggestionInfo: a suggested search, a place name (key) and
// its city.
package com.baidu.mapapi.search;

public class MKSuggestionInfo {
    public String key;
    public String city;
}
