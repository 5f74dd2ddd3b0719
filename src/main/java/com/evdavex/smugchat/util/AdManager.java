/*
 * Tracks which video ad networks are ready, picks one to show for an item, and reports finished
 * views to the server. registerActivity must run first: it stores the activity that later show and
 * report calls use, starts the TremorVideo SDK, and begins a once-a-second Handler loop that calls
 * checkStatus. Showing goes from showAd to showTremorAd, which asks SmugApiConnector.startVideo
 * for a key, stores it on the app and then asks the SDK to play. reportPrerollWatched updates the
 * ready flags and calls finishVideo. Messages sent to the Handler this class adds to
 * app.adNetworkHandlers run the registered preroll callbacks.
 */
package com.evdavex.smugchat.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.info.Advertisable;
import com.evdavex.smugchat.lib.ARConstants;
import com.evdavex.smugchat.net.SmugApiConnector;
import com.tremorvideo.sdk.android.videoad.Settings;
import com.tremorvideo.sdk.android.videoad.TremorVideo;
import com.yume.android.sdk.YuMeSDKInterface;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AdManager {

    /**
     * Request codes for ad activities; TREMOR_ACTIVITY is the one showTremorAd passes to
     * TremorVideo.showAd.
     */
    public static final int TREMOR_ACTIVITY = 200;
    public static final int BRIGHTROLL_ACTIVITY = 300;
    public static final int YUME_ACTIVITY = 400;
    public static final int ADCOLONY_ACTIVITY = 500;
    public static final int ADMARVEL_ACTIVITY = 600;
    /**
     * Per-network ready flags are read by canShowAd. The didInit flags record which SDK setup
     * succeeded, and checkStatus polls only after tremorSDKdidInit is set.
     */
    private boolean yumeVideoReady;
    private SmugApplication app;
    private boolean brVideoReady;
    private YuMeSDKInterface yume = null;
    private boolean tremorVideoReady;
    private boolean adColonyVideoReady;
    private boolean adMarvelVideoReady;
    private boolean yumeSDKdidInit;
    private boolean tremorSDKdidInit;
    private boolean adcolSDKdidInit;
    private boolean admarSDKdidInit;
    private boolean brSDKdidInit;
    private SmugApiConnector api;

	private Context ctx;
	
	private Activity currentActivity = null;
	
	/**
	 * Listeners that run whenever one of the app's ad network handlers receives a message;
	 * registerPrerollStatusCallback keeps them free of duplicates.
	 */
	private ArrayList<Runnable> prerollStatusCallbacks = new ArrayList<Runnable>();
	
	public AdManager(final SmugApplication app){
        this.app = app;
		yumeVideoReady=false;
		brVideoReady=false;
		// The Tremor flag starts true, unlike the others, so canShowAd can pass for a
		// TREMOR-enabled item before any SDK setup.
		tremorVideoReady=true;
        yumeSDKdidInit=false;
        adColonyVideoReady=false;
        adMarvelVideoReady=false;
        tremorSDKdidInit=false;
        adcolSDKdidInit=false;
        admarSDKdidInit=false;
        brSDKdidInit=false;
        
        // The Handler is bound to the Looper of the constructing thread, so the constructor must
        // run on a thread that has one. Any message the app posts to it runs the preroll
        // callbacks.
        app.adNetworkHandlers.add(new Handler(){
        	 @Override
        	 public void handleMessage(Message m){
        		 runPrerollCallbacks();
        	 }
        });
    }
	
	public boolean isBrightrollReady() {
		return brVideoReady;
	}

	public boolean isYumeReady() {
		return yumeVideoReady;
	}

	public boolean isTremorReady() {
		return tremorVideoReady;
	}
	
	public boolean isAdColonyReady(){
		return adColonyVideoReady;
	}
	
	public boolean isAdMarvelReady(){
		return adMarvelVideoReady;
	}

	public void setBrightrollStatus(boolean status) {
		brVideoReady=status;
	}

	public void setYumeStatus(boolean status) {
		yumeVideoReady=status;
	}

	public void setTremorStatus(boolean status) {
		tremorVideoReady=status;
	}
	
	public void setAdcolonyStatus(boolean status){
		adColonyVideoReady= status;
	}
	
	public void setAdMarvelStatus(boolean status){
		adMarvelVideoReady=status;
	}


    /**
     * Must be called before any show or report call, because those calls use currentActivity. Each
     * call initializes and starts the TremorVideo SDK again, with a 65-second ad cap and portrait
     * orientation. A failure is logged and does not set tremorSDKdidInit, which keeps checkStatus
     * from touching the Tremor flag.
     */
    public void registerActivity(Activity act){
        this.currentActivity = act;

        try {
        	Log.e("tremor","initializing tremor!!");
            TremorVideo.initialize(act, "TREMOR_APP_ID");
            Settings settings = new Settings(); // Instance the settings
            settings.maxAdTimeSeconds = 65;
            settings.preferredOrientation =  Settings.PreferredOrientation.Portraite;
            TremorVideo.updateSettings(settings);
            TremorVideo.start();
            tremorSDKdidInit=true;
        } catch (Exception e1) {
            e1.printStackTrace();
            Log.e("SOMETHING",""+e1.getMessage());
        }

        try {
            if(!admarSDKdidInit){
                admarSDKdidInit=true;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        
        // poll the ad status once a second
        if(statusUpdateHandler==null){
	        statusUpdateHandler = new Handler();
	        statusUpdateHandler.postDelayed(new Runnable(){
	            @Override
	            public void run() {
	                checkStatus();
	                statusUpdateHandler.postDelayed(this, 1000);
	            }
	        }, 1000);
        }
    }

    private Handler statusUpdateHandler;
	
	/**
	 * contains compares with equals, so registering the same Runnable twice keeps one entry.
	 */
	public void registerPrerollStatusCallback(Runnable callback){
		if(!prerollStatusCallbacks.contains(callback))
			prerollStatusCallbacks.add(callback);
	}
	
	public void unregisterPrerollStatusCallback(Runnable callback){
		if(prerollStatusCallbacks.contains(callback))
			prerollStatusCallbacks.remove(callback);
	}
	
	protected void runPrerollCallbacks(){
		new Thread(new Runnable(){
			public void run() {
				for(Runnable r : prerollStatusCallbacks)
					r.run();
			};
		}).run();
	}
	
    public void updateAds() {
        checkStatus();
    }


    /**
     * Synchronized so the polling loop and updateAds callers don't interleave. Once the SDK has
     * initialized, each call sets the Tremor flag back to true, so a false from setTremorStatus
     * lasts at most until the next poll, about one second later.
     */
    public synchronized void checkStatus(){
    	if(tremorSDKdidInit){
    		boolean trStatus = true;
    		if(trStatus != isTremorReady())
    			setTremorStatus(trStatus);
    	}
    }

    public boolean showAd(Advertisable obj){
    	return showAd(obj.getAdNetworks());
    }
    
    /**
     * Networks are tried in iteration order, and the loop stops at the first that reports showing.
     * showTremorAd returns true once it has asked the server, so the loop stops at a Tremor entry.
     */
    protected boolean showAd(Iterable<Integer> adNetworks) {
    	for(Integer net : adNetworks)
    		if(showAd(net))
    			return true;
    	return false;
	}

	/**
	 * ADCOLONY and BRIGHTROLL are sent down the Tremor path as well. Any other type returns false
	 * without showing anything.
	 */
	public boolean showAd(int adType) {
        Log.e("ads","showing ad of type " + adType);
        boolean showing = false;
        switch (adType) {
            case ARConstants.ADCOLONY:
            case ARConstants.BRIGHTROLL:
            case ARConstants.TREMOR:
                showing = showTremorAd();
                break;
            default:
                showing = false;
                break;
        }
        return showing;
    }

    public boolean showTremorAd() {
        boolean ret = true;
        // A new connector is built for each request on currentActivity, so registerActivity must
        // have run first.
        final SmugApiConnector api = new SmugApiConnector(currentActivity, app.getNetworkSpool());
        api.startVideo(ARConstants.TREMOR, new SmugApiConnector.ApiConsumer() {
            @Override
            public void consume(JSONObject response) {
                try {
                    // The ad is shown only after the server returns a key. The key is stored on
                    // the app first and reset to an empty string when the SDK declines, so the app
                    // does not keep a key for an ad that never played. Responses without a key,
                    // and server errors, are ignored.
                    if (response.has("key")) {
                        app.setAdKey(response.getString("key"));
                        if (!TremorVideo.showAd(currentActivity, TREMOR_ACTIVITY))
                            app.setAdKey("");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void error(String code, String message) {
            }
        });
        return ret;
    }

    public void reportPrerollWatched(final int advertiser, final SmugApiConnector.ApiConsumer consumer) {
        // BRIGHTROLL and YUME are marked not ready until their setters are called again. The other
        // listed networks only refresh through checkStatus.
        switch (advertiser) {
            case ARConstants.VUNGLE:
                checkStatus();
                break;
            case ARConstants.BRIGHTROLL:
                setBrightrollStatus(false);
                break;
            case ARConstants.ADCOLONY:
            	checkStatus();
                break;
            case ARConstants.YUME:
                setYumeStatus(false);
                break;
            case ARConstants.TREMOR:
            	checkStatus();
                break;
            case ARConstants.ADMARVEL:
            	checkStatus();
                break;
            default:
                break;
        }

        // The server call runs on a new thread. consumer gets the response before the thank-you
        // check, so it must be non-null; on a server error it is not called at all.
        new Thread(new Runnable() {
            public void run() {
                final SmugApiConnector api = new SmugApiConnector(currentActivity, app.getNetworkSpool());
                api.finishVideo(advertiser, new SmugApiConnector.ApiConsumer() {
                    public void consume(JSONObject response) {
                        consumer.consume(response);
                        try {
                            if (response.has("sms_invite_video_complete")) {
                                final String thanks = response.getString("sms_invite_video_complete");
                                // Toasts must be made on the UI thread; this one sits at the top
                                // centre, 200 pixels down.
                                currentActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast t = Toast.makeText(currentActivity, thanks, Toast.LENGTH_LONG);
                                        t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
                                        t.show();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                        }
                    }

                    public void error(String code, String message) {

                    }
                });
            }
        }).start();
    }

    public void cleanup(){
    	TremorVideo.stop();
    }

    /**
     * True when at least one network is both ready here and switched on for the given item.
     */
    public boolean canShowAd(Advertisable info){
    	return ((isBrightrollReady() && info.networkOn(ARConstants.BRIGHTROLL)) ||
        		( isYumeReady() && info.networkOn(ARConstants.YUME)) ||
        		( isTremorReady() && info.networkOn(ARConstants.TREMOR)) ||
        		( isAdMarvelReady() && info.networkOn(ARConstants.ADMARVEL)) ||
        		( isAdColonyReady() && info.networkOn(ARConstants.ADCOLONY)));
    }
}
