/*
 * Static helpers used across screens: dialogs, status bar height and unit conversion, device
 * identifiers, duration text, MD5 hex, locale switching, store links, and a Realm check on whether
 * a downloaded target file is still current. None of them keep state. Each method works only from
 * its arguments, the Android context and the default Realm.
 */
package ru.solvevel.ar.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;

import cn.easyar.Matrix44F;
import cn.easyar.TargetInstance;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import io.realm.Realm;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

import ru.solvevel.ar.camera.EasyARCameraActivity;
import ru.solvevel.ar.models.Targets;
import ru.solvevel.ar.models.TargetsEdited;

public class Utils {

    /**
     * Shows a light-themed dialog with a title, a body and one closing button. A null context
     * returns quietly, so a caller whose screen is gone does not crash.
     */
    public static void showModal(Context context, String title, String text)
    {
        if(context == null)
            return;

        new MaterialDialog.Builder(context)
                .title(title)
                .content(text)
                .positiveText("Закрыть")
                .theme(Theme.LIGHT)
                .show();
    }

    /**
     * Same dialog without a body: the single text is shown in the title slot.
     */
    public static void showModal(Context context, String text)
    {
        if(context == null)
            return;

        new MaterialDialog.Builder(context)
                .title(text)
                .positiveText("Закрыть")
                .theme(Theme.LIGHT)
                .show();
    }

    /**
     * Looks up the platform's own status_bar_height dimension by name. If the system does not
     * define it, the id is 0 and 0 is returned, the same result as for a null context.
     */
    public static int getStatusBarHeight(Context context) {
        if(context == null)
            return 0;

        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Reads the system ANDROID_ID setting. Unlike showModal, a null context throws here. The view
     * models send this value with almost every request.
     */
    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context)
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Builds a new random UUID on every call, so two calls give different values; a caller that
     * needs one id over time must store the first result.
     */
    public static String getDeviceId(Context context)
    {
        return UUID.randomUUID().toString();
    }

    /**
     * Formats seconds as minutes:seconds with the seconds zero-padded: 125 gives 2:05 and 59 gives
     * 0:59. Minutes are neither padded nor capped, so 3700 gives 61:40. A null duration throws on
     * unboxing.
     */
    public static String getDuration(Integer duration)
    {
        Integer seconds = duration % 60;
        return ((duration / 60) + ":" + (seconds < 10 ? "0":"") + seconds);
    }

    /**
     * Divides by the screen density; with density 2.0, 48 px gives 24 dp. pxFromDp below
     * multiplies instead, so the two undo each other.
     */
    public static float dpFromPx(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Hashes the string's bytes in the platform default charset. A successful result is 32
     * lowercase hex characters. If MD5 is unavailable, the trace is printed and an empty string is
     * returned.
     */
    public static final String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF maps a negative byte to 0..255, so byte -1 becomes ff instead
                // of ffffffff.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Pads one-digit values, so 0x0a becomes 0a and every byte takes exactly two
                // characters.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Replaces the locale in the current configuration of this context's resources and applies it.
     * Only strings read from these resources after the call use the new language.
     */
    public static void setLocale(Context context, String lang) {
        Locale myLocale = new Locale(lang);
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }

    /**
     * Returns true and opens the partner app's store page when the url uses the partnerapp scheme.
     * Otherwise it returns false and does nothing, leaving the url to the caller.
     */
    public static boolean checkLinkPartnerApp(Activity activity, String url) {
        if (url.startsWith("partnerapp://")){
            openAppInMarket(activity,"com.example.partnerapp");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tries the market: scheme first, which an installed store app handles. If no activity handles
     * it, the store's web page is opened instead. That fallback call is not wrapped, so it can
     * still throw.
     */
    public static void openAppInMarket(Activity context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * A local file is usable only if Realm holds a TargetsEdited row for the target's code, that
     * row's edited_at equals the target's current edited_at, and the file exists. If the server
     * edits the target, edited_at changes, the match fails and false is returned.
     */
    public static boolean isLocalFileExist(Context context, Targets target, File file)
    {
        TargetsEdited dbtarget = null;

        Realm instance = Realm.getDefaultInstance();
        try
        {
            dbtarget = instance.where(TargetsEdited.class).equalTo("target_code", target.getCode()).findFirst();
            if(dbtarget != null)
                dbtarget = instance.copyFromRealm(dbtarget);
        } finally {
            instance.close();
        }

        if(dbtarget != null && !dbtarget.getEdited_at().equals(target.getEdited_at()))
            dbtarget = null;

        return dbtarget != null && file.exists();
    }

    public static void renderBlack(EasyARCameraActivity view, Matrix44F pose, TargetInstance target, Targets target1)
    {
    }
}
