package com.quarotor.branded;

import com.quarotor.branded.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The app's start (./start [link] [docs folder]): Robolectric is the Android host here.
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The start.docs and start.link properties choose the folder and link; by default,
        // stubs/carbon/docs and no link.
        AppHost.carbon(System.getProperty("start.docs", "stubs/carbon/docs"));
        MainActivity activity = AppHost.launch(System.getProperty("start.link", ""));
        System.out.println(AppHost.screen(activity));
    }
}
