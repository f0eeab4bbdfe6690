/*
 * Wraps a list of Route, caches their names as an array of titles, and keeps a selected index that
 * starts at 0.
 */
package com.zero.app.scenicmap.bean;

import java.util.List;

public class RouteResult {
    private List<Route> routes;
    private String[] routeTitles;
    private int checkedIdx;

    public RouteResult(List<Route> routes) {
        this.routes = routes;

        // With a null list, routeTitles stays null and size() returns 0. Titles are read only
        // here, so a later clear() leaves them as they were.
        if(routes != null) {
            int size = routes.size();
            routeTitles = new String[size];
            for (int i = 0; i < size; i++) {
                routeTitles[i] = routes.get(i).getName();
            }
        }
        checkedIdx = 0;
    }

    public List<Route> getRoutes() {
        return routes;
    }

    public int size() {
        return routes==null ? 0 : routes.size();
    }

    public void clear(){
        if(routes!= null) routes.clear();
    }

    public int getCheckedIndex(){
        return checkedIdx;
    }

    /**
     * The index is stored without being checked against size().
     */
    public void setCheckedIdx(int checkedIdx) {
        this.checkedIdx = checkedIdx;
    }

    public String[] getRouteTitles(){
        return routeTitles;
    }
}
