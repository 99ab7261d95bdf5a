/*
 * Unit tests for DownloadPolicy: which combinations of five boolean flags permit a download, and
 * which Content-Range headers are accepted when resuming from a given byte offset.
 */
package ru.elnotor.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DownloadPolicyTest {
    @Test
    public void networkRules() {
        assertFalse(DownloadPolicy.allows(false, false, true, false, false));
        assertTrue(DownloadPolicy.allows(true, true, true, false, false));
        assertTrue(DownloadPolicy.allows(false, true, false, true, false));
        // Same flags as the line above except the first, which flips the result to refused.
        assertFalse(DownloadPolicy.allows(true, true, false, true, false));
        assertFalse(DownloadPolicy.allows(false, true, false, true, true));
        assertFalse(DownloadPolicy.allows(false, true, false, false, false));
    }

    @Test
    public void contentRangeRules() {
        assertTrue(DownloadPolicy.validRange("bytes 4000-9999/10000", 4000));
        assertTrue(DownloadPolicy.validRange("bytes 4000-9999/*", 4000));
        // The range must start exactly at the requested offset, here 4000.
        assertFalse(DownloadPolicy.validRange("bytes 0-9999/10000", 4000));
        assertFalse(DownloadPolicy.validRange("bytes 4000-3999/10000", 4000));
        // An end of 10000 with total 10000 lies past the last byte, 9999.
        assertFalse(DownloadPolicy.validRange("bytes 4000-10000/10000", 4000));
        assertFalse(DownloadPolicy.validRange("bytes */10000", 4000));
        assertFalse(DownloadPolicy.validRange(null, 0));
    }
}
