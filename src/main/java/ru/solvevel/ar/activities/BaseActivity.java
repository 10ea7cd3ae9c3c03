/*
 * Times how long the app was away: each pause stores the time in a static shared by every
 * subclass, and each resume puts the elapsed milliseconds into lastBackgroundTime.
 */
package ru.solvevel.ar.activities;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity
{
    public static long lastBackgroundTime;
    private static long onPauseTime;

    @Override
    protected void onPause()
    {
        super.onPause();

        onPauseTime = System.currentTimeMillis();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        lastBackgroundTime = System.currentTimeMillis() - onPauseTime;
    }
}
