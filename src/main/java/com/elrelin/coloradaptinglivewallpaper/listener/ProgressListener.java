/*
 * Declares one callback that carries a call number string and a list of required token code
 * strings to whoever implements it.
 */
package com.elrelin.coloradaptinglivewallpaper.listener;

import java.util.ArrayList;

/**
 * Told when a call page's match progress runs to its end without being cancelled: the match is
 * kept as a call, and the tokens its filters need are used.
 */
public interface ProgressListener {

    void onProgressDone(String userCallNumber, ArrayList<String> requiredTokenCodes);
}
