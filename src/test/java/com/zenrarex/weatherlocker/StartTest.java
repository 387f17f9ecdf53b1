package com.zenrarex.weatherlocker;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zenrarex.weatherlocker.ui.activity.SplashActivity;
import com.zenrarex.weatherlocker.ui.activity.WeathersActivity;

import org.junit.Test;

public class StartTest extends ServerBacked {

    @Test
    public void launcherOpensTheWeatherScreen() throws Exception {
        Activity splash = Host.launch();
        assertTrue(splash instanceof SplashActivity);

        assertTrue(Host.follow(splash, 30000) instanceof WeathersActivity);
    }
}
