/*
 * Stand-in for the native engine's call-statistics callback (see ZangiWrapper): the engine reports
 * the media figures of a call to the listeners added with ZangiWrapper.addStatisticListener. Call
 * media is a device here, so the stand-in reports none.
 */
package com.zalrebex.zangi.core.wrapper;

public interface StatisticListener {
    void updateStatistic(int av, int tx, double n, double t, double r, int b, int i);

    void updateBCStatistic(int bc, int n, int m);

    void updateP2PStatistic(String param, boolean video);
}
