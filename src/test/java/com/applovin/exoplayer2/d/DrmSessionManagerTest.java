/*
 * Asserts that h.b.a returns 1 for a v built with an e wrapping one e.a (a random UUID,
 * "video/mp4" and a one-byte array), and that h.b.b then returns an f whose c() is 1 and whose
 * e().a is 6001. A v built with no e gives 0 and null instead.
 */
package com.applovin.exoplayer2.d;

import static org.junit.Assert.*;

import com.applovin.exoplayer2.v;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DrmSessionManagerTest {
    @Test
    public void formatsWithDrmDataGetAnAlreadyFailedSession() {
        v drmFormat = new v.a().a(new e(new e.a(UUID.randomUUID(), "video/mp4", new byte[]{1}))).a();
        assertEquals(1, h.b.a(drmFormat));
        f session = h.b.b(null, null, drmFormat);
        assertEquals(1, session.c());
        assertEquals(6001, session.e().a);

        v plainFormat = new v.a().a();
        assertEquals(0, h.b.a(plainFormat));
        assertNull(h.b.b(null, null, plainFormat));
    }
}
