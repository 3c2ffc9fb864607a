/*
 * Wraps a LoginActivity so that running this task, from any handler or thread, calls finish() on
 * that activity.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

/**
 * 로그인 수행 액티비를 종료한다.
 */
final class FinishRunnable implements Runnable {

    private final LoginActivity activity;

    public FinishRunnable(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.finish();
    }

}
