/*
 * The version comparison fails on null, on a leading letter and on a version with fewer parts than
 * the minimum. Parts compare as numbers, so 1.10 meets 1.9 but not the reverse, and an equal
 * version passes.
 */
package com.veldemex.jawmsintegrations.integration;

import static com.veldemex.jawmsintegrations.integration.JawmsCompatibility.meetsMinimum;
import static org.junit.Assert.*;

import org.junit.Test;

public class JawmsCompatibilityTest {
    @Test
    public void meetsMinimumRules() {
        assertFalse(meetsMinimum(null, "1.2"));
        assertFalse(meetsMinimum("v1.2", "1.2"));
        assertFalse(meetsMinimum("1", "1.0"));
        assertTrue(meetsMinimum("1.10", "1.9"));
        assertFalse(meetsMinimum("1.9", "1.10"));
        assertTrue(meetsMinimum("1.4.1", "1.4.1"));
        assertFalse(meetsMinimum("1.4.0", "1.4.1"));
    }
}
