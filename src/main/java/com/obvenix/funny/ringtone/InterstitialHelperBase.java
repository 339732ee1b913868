package com.obvenix.funny.ringtone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * The static fields are shared by every interstitial type, so one receiver serves them all.
 */
public abstract class InterstitialHelperBase {
	
	// statics used by all interstitial types

	static boolean awaitingItem;
	static AudioItem currentItem;

    static boolean autoClosePending;
	
	static Context appContext;
	
	private static AudioServiceReceiver stateReceiver;

    static void registerStateReceiver(Context context) {
    	// Registers at most once; a second call while a receiver is registered does nothing.
    	if (stateReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.obvenix.funny.ringtone.broadcast.STATE_CHANGED");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        stateReceiver = new AudioServiceReceiver();
	        context.registerReceiver(stateReceiver, filter);
    	}
    }
    
	static void unregisterStateReceiver(Context context) {
		if (stateReceiver != null) {
			try {
				context.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException e) {
				new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
				e.printStackTrace();
			}
			// Cleared even when unregistering threw, so the next register call creates a fresh
			// receiver.
			stateReceiver = null;
		}
	}
    
    public static class AudioServiceReceiver extends BroadcastReceiver {
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		
    		if (intent != null && "com.obvenix.funny.ringtone.broadcast.STATE_CHANGED".equals(intent.getAction())) {
    			
    			String stateString = intent.getStringExtra("com.obvenix.funny.ringtone.extra.STATE");
    			// valueOf throws if the STATE extra is missing or names no State constant.
    			switch (AudioService.PlaybackState.valueOf(stateString)) {
    			
    			case Paused:
    				// Only the first Paused broadcast after awaitingItem is set captures the item;
    				// later ones leave currentItem unchanged.
    				if (awaitingItem) {
    					currentItem = intent.getParcelableExtra("com.obvenix.funny.ringtone.extra.CURRENT_ITEM");
    					awaitingItem = false;
    				}
    				break;
    			default:
    				break;
    			}
    		}
    	}
    }
	
	
	private Runnable pendingAction;
	boolean active = true;
	
	protected abstract int getState(); 
	
	protected abstract boolean checkReady(Activity activity);
	
	/** 
	 * Takes an action - saves it so it can be run when the ad closes.
	 * 
	 * @param action run when the ad is done
	 * @return true if ad is ready
	 */
	public final boolean showInterstitial(Activity activity, Runnable action) {

		// Stored before any state check so every exit path below can run it.
		this.pendingAction = action;
		
		// When idle, the action runs before displayAd is tried, so it is not held for the ad's
		// close.
		if (this.getState() == AdState.IDLE) {
			// run it immediately
			runPendingAction();
			AdHelper.prepareNextInterstitial();
		}	
		
		// show it
		boolean ready =  displayAd(activity);
		
		// Runs the action now if the ad could not be displayed; runPendingAction clears it, so an
		// action already run is never repeated.
		if (!ready || this.getState() == AdState.NOT_READY) {
			// not ready to display
			runPendingAction();
			AdHelper.prepareNextInterstitial();
		}

		return ready;
	}
	
	/**
	 * Checks if an ad has loaded (doesn't preload or wait)
	 */
	protected abstract boolean isAdLoaded();
	
	protected abstract boolean displayAd(Activity activity);
	
	protected final void onAdFinished() {
		
		// The action runs only if an ad was ready or showing; AdHelper.prepareNextInterstitial is called either way.
		if (this.getState() == AdState.READY || this.getState() == AdState.SHOWING) {
			runPendingAction();
		}
		
		AdHelper.prepareNextInterstitial();
	}
	
	protected void onAdPrepared(Activity activity) {
		// optional hook for subclasses
	}
	
	protected final void onAdFailed() {
		
		// A failure only runs the action if the ad was already showing; otherwise it stays
		// pending.
		if (this.getState() == AdState.SHOWING) {
			runPendingAction();
		}

		AdHelper.prepareNextInterstitial();
	}
	
	private void runPendingAction() {
		if (this.pendingAction != null) {
			//run the pending action
			this.pendingAction.run();
			// Cleared after running so a later finish or failure callback cannot run it twice.
			this.pendingAction = null;
		}
	}
}
