/*
 * Checks that a new PinkfongID starts logged out. It also checks that once a refresh token, user
 * id and email are stored through PIDAuthStateShareProvider, a fresh instance initialized
 * afterwards is authorized and reports those values.
 */
package kr.co.sysavan.pinkfongid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.junit.Test;

public class SetupTest extends SdkHost {

    @Test
    public void initializeLoadsTheStoredSessionOrStaysLoggedOut() throws Exception {
        assertFalse(pid.isAuthorized());
        assertEquals(0, pid.getUserID());
        ContentValues values = new ContentValues();
        values.put("REFRESH_TOKEN", "rt-1");
        values.put("USERID", 7L);
        values.put("EMAIL", "seven@example.com");
        PIDAuthStateShareProvider.setSharedValue(host.unity, values, true);
        PinkfongID next = freshInstance();
        assertTrue(next.isAuthorized());
        assertEquals("rt-1", next.getRefreshToken());
        assertEquals(7, next.getUserID());
        assertEquals("seven@example.com", next.getUserEmail());
    }
}
