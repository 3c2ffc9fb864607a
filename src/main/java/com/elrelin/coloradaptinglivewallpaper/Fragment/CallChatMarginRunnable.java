/*
 * Posted to uiHandler so the sent-chat bubble's margin changes after the list's visibility has
 * been set; n is a bottom margin in pixels, and 0 resets it.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

/**
 * Holds the arguments so CallFragment.setChatTextMargin can run later when posted.
 */
final class CallChatMarginRunnable implements  Runnable {
	private final CallFragment fragment;
	private final  int n;

	public CallChatMarginRunnable( CallFragment f, int n ){
		this.fragment = f;
		this.n = n;
	}
	@Override
	public void run(){
		CallFragment.setChatTextMargin( fragment, n );
	}
}
