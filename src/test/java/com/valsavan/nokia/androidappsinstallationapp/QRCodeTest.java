/*
 * Robolectric tests for how QRCode splits a scanned text on backslashes into settings id, imsi,
 * udid and an optional NO-IDU marker, and which defaults remain when a part is missing or the code
 * is rejected.
 */
package com.valsavan.nokia.androidappsinstallationapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * QRCode's parsing rules, with the native stand-in judging the udids.
 */
@RunWith(RobolectricTestRunner.class)
public class QRCodeTest {

    @Test
    public void bareUdidGetsFmsoSettingsAndTunableUnitFlags() {
        // A lone udid gets the default settings id FMSO0001 and no imsi.
        QRCode code = new QRCode("U3NK00012345");
        assertEquals("U3NK00012345", code.getUdid());
        assertEquals("FMSO0001", code.getSettingsId());
        assertTrue(code.hasFmsoSettings());
        assertFalse(code.hasImsi());
        // Status code 3: the maker's tunable unit with a wall mount.
        assertFalse(code.isNonNokiaODU());
        assertTrue(code.isTunableAntenna());
        assertTrue(code.hasWallMount());
        assertFalse(code.isNonNokiaIDU());
    }

    @Test
    public void fullCodeReadsNoIduFlagAndStatusCodes() {
        // In Java source "\\" is one backslash, so this text has four fields: settings id, imsi,
        // udid and the IDU marker.
        QRCode fixed = new QRCode("SET1\\244141234567890\\U5NK00067890\\NO-IDU");
        assertEquals("SET1", fixed.getSettingsId());
        assertFalse(fixed.hasFmsoSettings());
        assertTrue(fixed.hasImsi());
        assertTrue(fixed.isNonNokiaIDU());
        // Status code 5: the maker's fixed unit, neither tunable nor wall mounted.
        assertFalse(fixed.isNonNokiaODU());
        assertFalse(fixed.isTunableAntenna());
        assertFalse(fixed.hasWallMount());

        // The lowercase marker leaves the IDU flag false, so the marker must match exactly in
        // uppercase.
        QRCode thirdParty = new QRCode("SET1\\244141234567890\\U7TP00000042\\no-idu");
        assertFalse(thirdParty.isNonNokiaIDU());
        assertTrue(thirdParty.isNonNokiaODU());
        assertFalse(thirdParty.isTunableAntenna());
    }

    @Test
    public void emptyFirstPartFallsBackToFmsoAndOneCharacterImsiIsAbsent() {
        // An empty first field falls back to FMSO0001, and a one-character imsi field counts as no
        // imsi.
        QRCode code = new QRCode("\\1\\U7TP00000042");
        assertEquals("FMSO0001", code.getSettingsId());
        assertEquals("U7TP00000042", code.getUdid());
        assertFalse(code.hasImsi());
    }

    @Test
    public void rejectedCodesKeepTheDefaults() {
        // The first text has an eight-character udid where accepted codes have twelve, and the
        // second has only two fields. Both end with no udid and an empty settings id rather than
        // the FMSO default.
        for (String text : new String[] {"SET1\\244141234567890\\U3NK0001", "SET1\\U3NK00012345"}) {
            QRCode code = new QRCode(text);
            assertFalse(text, code.hasUdid());
            assertEquals(text, "", code.getSettingsId());
            assertFalse(text, code.hasFmsoSettings());
        }
    }
}
