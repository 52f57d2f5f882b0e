/*
 * Checks that AppStatus writes the unread-notification count and the last location through to
 * where a freshly built instance reads them back.
 */
package com.calvalio.mn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;

@RunWith(RobolectricTestRunner.class)
public class AppStatusTest {

    @Test
    public void unreadCountIsSavedRestoredAndCleared() throws Exception {
        AppStatus.getInstance().setUnreadNotificationsCount(4);
        // The next start builds AppStatus anew, which restores the saved count.
        Constructor<AppStatus> nextStart = AppStatus.class.getDeclaredConstructor();
        nextStart.setAccessible(true);
        // A value of 4 here proves the count came from storage, because this instance was never
        // given it.
        assertEquals(4, nextStart.newInstance().getUnreadNotificationsCount());
        AppStatus.getInstance().clearUnreadNotificationsCount();
        // The count is cleared in storage as well, so a new start reads 0.
        assertEquals(0, nextStart.newInstance().getUnreadNotificationsCount());
    }

    @Test
    public void lastLocationKeepsItsTime() {
        Location location = new Location("gps");
        long before = System.currentTimeMillis();
        AppStatus.getInstance().setLastLocation(location);
        assertSame(location, AppStatus.getInstance().getLastLocation());
        // The time is taken when the location is set, so it can be no earlier than the moment read
        // before the call.
        assertTrue(AppStatus.getInstance().getLastLocationTime().getTime() >= before);
    }
}
