/*
 * Checks Utils helpers: MD5 hex text, minute:second durations, dp/px conversion at a set density,
 * and locale switching.
 */
package ru.solvevel.ar;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.solvevel.ar.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void md5IsLowercaseHexWithLeadingZeros() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Utils.md5(""));
        // The digest of "a" starts with 0, so leading zeros must be kept.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", Utils.md5("a"));
    }

    @Test
    public void durationIsMinutesAndPaddedSeconds() {
        assertEquals("2:05", Utils.getDuration(125));
        // 3700 s is 61 min 40 s, so minutes are not carried into hours; 125 s pads the 5 seconds
        // to 05.
        assertEquals("61:40", Utils.getDuration(3700));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void dpAndPxFollowDensity() {
        Context context = RuntimeEnvironment.getApplication();
        // At xhdpi the density is 2, so 300 px is 150 dp.
        assertEquals(150f, Utils.dpFromPx(context, 300), 0.001f);
        assertEquals(300f, Utils.pxFromDp(context, 150), 0.001f);
    }

    @Test
    public void setLocaleChangesTheResources() {
        Context context = RuntimeEnvironment.getApplication();
        Utils.setLocale(context, "en");
        assertEquals("en", context.getResources().getConfiguration().locale.getLanguage());
    }
}
