package com.weltaria.common.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.weltaria.common.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class ExtraUtilsTest {

    @Test
    public void launcherDaysCountCalendarDaysAcrossYearEnds() {
        Application app = RuntimeEnvironment.getApplication();
        ZoneId beijing = ZoneId.of("Asia/Shanghai");
        ZonedDateTime firstPlay = ZonedDateTime.of(2023, 12, 31, 23, 30, 0, 0, beijing);
        SharedPreferencesUtil.getInstance().setInt(app, "user_firstPlayTime", (int) firstPlay.toEpochSecond());

        long days = ChronoUnit.DAYS.between(firstPlay.toLocalDate(), LocalDate.now(beijing));
        assertEquals(days + 1, ExtraUtils.getLauncherDays(app));

        long newYear = ZonedDateTime.of(2024, 1, 1, 0, 30, 0, 0, beijing).toInstant().toEpochMilli();
        assertEquals(1, ExtraUtils.getIntervalDay(firstPlay.toInstant().toEpochMilli(), newYear));
        long leapYearEnd = ZonedDateTime.of(2024, 12, 31, 12, 0, 0, 0, beijing).toInstant().toEpochMilli();
        assertEquals(366, ExtraUtils.getIntervalDay(leapYearEnd, firstPlay.toInstant().toEpochMilli()));
    }

    @Test
    public void conversionsKeepTheirDefaults() {
        assertEquals(7, ExtraUtils.ObjectToIntDef(null, 7));
        assertEquals(7, ExtraUtils.ObjectToIntDef("", 7));
        assertEquals(7, ExtraUtils.ObjectToIntDef("null", 7));
        assertEquals(7, ExtraUtils.ObjectToIntDef("3.5", 7));
        assertEquals(7, ExtraUtils.ObjectToIntDef("99999999999", 7));
        assertEquals(-2, ExtraUtils.ObjectToIntDef("-2", 7));
        assertEquals(3, ExtraUtils.ObjectToIntDef(3.9, 7));

        assertNull(ExtraUtils.ObjectToString(null));
        assertEquals("2024-02-29 13:05:09",
                ExtraUtils.ObjectToString(new GregorianCalendar(2024, 1, 29, 13, 5, 9).getTime()));
        assertEquals("12", ExtraUtils.ObjectToString(12));
    }

    @Test
    public void deviceIdAndInstallVersionStayOnceStored() {
        Application app = RuntimeEnvironment.getApplication();
        String deviceId = ExtraUtils.getDeviceId(app);
        assertEquals(deviceId, ExtraUtils.getDeviceId(app));
        assertEquals(deviceId, SharedPreferencesUtil.getInstance().getString(app, "NDS_DBT_DEVICE_ID", ""));

        SharedPreferencesUtil.getInstance().setString(app, "NDS_APP_INSTALL_VERSION", "1.0.9");
        assertEquals("1.0.9", ExtraUtils.getInstallVersionName(app));
    }
}
