/*
 * Declares three calls for every tab and call page: handleEvent takes an AppEvent with a map of
 * named values, and the pause and resume pair marks when a page is out of view and back in view.
 */
package com.elrelin.coloradaptinglivewallpaper.listener;

import com.elrelin.coloradaptinglivewallpaper.Others.AppEvent;

import java.util.HashMap;

/**
 * The page-event interface of every tab and call page: MainActivity.dispatchToFragment hands events
 * to the tabs, and the page listener pauses the page left and resumes the page shown.
 */
public interface TabEventListener {

    void handleEvent(AppEvent event, HashMap<String, Object> data);

    void pauseChat();

    void resumeChat();
}
