package base.appservice.com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimezoneHookTest {
    private final TimeZone original = TimeZone.getDefault();

    @After
    public void restore() {
        TimeZone.setDefault(original);
    }

    @Test
    public void initAndRefreshSetDefaultZone() {
        TimezoneHook.init();
        assertTrue(TimezoneHook.initialized);
        assertEquals("America/New_York", TimeZone.getDefault().getID());
        TimezoneHook.setTimezone("Europe/Paris");
        TimezoneHook.refresh();
        assertEquals("Europe/Paris", TimeZone.getDefault().getID());
    }
}
