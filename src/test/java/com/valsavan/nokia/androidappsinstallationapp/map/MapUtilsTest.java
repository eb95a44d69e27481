/*
 * Pins MapUtils' angle helpers. normalizeAngle adds or subtracts 360 just once, so 600 becomes
 * 240, not -120. computeBearing gives degrees clockwise from north, with points to the west coming
 * out negative.
 */
package com.valsavan.nokia.androidappsinstallationapp.map;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

public class MapUtilsTest {

    @Test
    public void normalizeAngleShiftsOnceIntoHalfTurns() {
        assertEquals(-160f, MapUtils.normalizeAngle(200), 0f);
        assertEquals(170f, MapUtils.normalizeAngle(-190), 0f);
        // 180 stays 180, so the upper bound of the half-turn range is included.
        assertEquals(180f, MapUtils.normalizeAngle(180), 0f);
        assertEquals(240f, MapUtils.normalizeAngle(600), 0f);
    }

    @Test
    public void computeBearingIsClockwiseFromNorth() {
        LatLng origin = new LatLng(60.0, 25.0);
        assertEquals(0f, MapUtils.computeBearing(origin, new LatLng(60.1, 25.0)), 1e-3f);
        // Due south may come back as 180 or -180, so only the magnitude is checked.
        assertEquals(180f, Math.abs(MapUtils.computeBearing(origin, new LatLng(59.9, 25.0))), 1e-3f);
        // along a parallel the great circle starts a little north of due east or west
        assertEquals(89.9f, MapUtils.computeBearing(origin, new LatLng(60.0, 25.1)), 0.1f);
        assertEquals(-89.9f, MapUtils.computeBearing(origin, new LatLng(60.0, 24.9)), 0.1f);
    }
}
