/*
 * Keeps a reference to the dashboard activity passed in at construction.
 */
package com.galsanor.tasks;

public class MainListHelper {

    private DashboardActivity activity;

    public MainListHelper(DashboardActivity activity) {
        super();
        this.activity = activity;
    }

}
