package com.dorrevik.antiaddiction.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The id number rules of the real-name dialog and the cipher that keeps the play time. */
@RunWith(RobolectricTestRunner.class)
public class IdAndCipherRulesTest {

    @Test
    public void idNumbersNeedRegionRealBirthDateAndCheckDigit() {
        assertTrue(IDCardUtil.isIDCard("110101199001011237"));
        assertTrue(IDCardUtil.isIDCard("110101201601011230"));
        assertFalse(IDCardUtil.isIDCard("110101199001011238"));
        assertFalse(IDCardUtil.isIDCard("990101199001011230"));
        assertFalse(IDCardUtil.isIDCard("110101199002301236"));
        assertFalse(IDCardUtil.isIDCard("110101299001011235"));
        assertTrue(IDCardUtil.isIDCard("110101900101123"));
        assertFalse(IDCardUtil.isIDCard("110101901301123"));
        assertFalse(IDCardUtil.isIDCard("11010119900101"));
    }

    @Test
    public void playTimeCipherRoundTripsAndFailsEmpty() {
        String sealed = ThreeDESUtil.encrypt("uid-1", "42");
        assertNotEquals("42", sealed);
        assertEquals("42", ThreeDESUtil.decrypt("uid-1", sealed));
        assertEquals("", ThreeDESUtil.decrypt("uid-2", sealed));
        assertEquals("", ThreeDESUtil.decrypt("uid-1", "not base64!"));
    }
}
