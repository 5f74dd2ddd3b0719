/*
 * Holds one app or offer listing for display and reward handling: text and point values kept as
 * strings, video tracking URLs, nag and tip dialog text, and per-network video ad switches.
 * setPrerollOrder parses a pipe-separated list of network codes into the ordered adNetworks list
 * and sets one boolean per recognised network. networkOn, hasNetworks and getAdNetworks then read
 * that state through the Advertisable interface. Most string fields start as "" so getters do not
 * return null, but the tip fields start null. The Parcel constructor must read in the exact order
 * writeToParcel writes, and any field neither of them handles returns to its initial value after a
 * round trip.
 */
package com.evdavex.smugchat.info.obj;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.evdavex.smugchat.info.Advertisable;
import com.evdavex.smugchat.lib.ARConstants;

import java.util.ArrayList;

public class AppInfo implements Parcelable, Advertisable
{
	private String name = "";
	private String description = "";
	private String price = "";
	private String clickUrl = "";
	private String thumbnailUrl = "";
	private String category = "";
	private String points = "";
	private String display_points = "";
	private String install_points = "";
	private String ad_points = "";
	private String installed = "";
	private String nameAlsoLiked = "";
	private Bitmap icon = null;
	/**
	 * Set only through setLoaded, and neither cleared nor parcelled, so it is false on a freshly
	 * built or unparcelled object.
	 */
	private boolean isLoaded;
	private String type = "";
	private String percentLikedApp = "";
	/**
	 * The only string fields with non-empty defaults: pending starts as "no" and pendingTime as
	 * "0".
	 */
	private String pending = "no";
	private String pendingTime = "0";
	private String avgRating = "";
	private String ratingCount = "";
	private String yourLastScore = "";
	private String yourRankInEngagement = "";
	private String completedEngagementsToday = "";
	private String engagementName = "";
	private String isDeal = "";
	private String videoUrl = "";
	private String videoProgressUrl = "";
	private String videoDoneUrl = "";
	private String videoAdDoneUrl = "";
	private String sponsored = "";
	private String min_items = "";
	private String watch_text = "";
	private String replay_text = "";
	private String get_text = "";
	private boolean android_nonincent = false;
	private boolean nag = false;
	private String nag_title = "";
	private String nag_message = "";
	/**
	 * Network codes in the order setPrerollOrder found them. A code that appears twice in the
	 * order string is stored twice.
	 */
	private ArrayList<Integer> adNetworks = new ArrayList<Integer>();
	
	/**
	 * These start null, unlike the string fields above, and clear leaves them untouched.
	 */
	private String tipNagTitle;
	private String tipNagMessage;
	private boolean tipWanted;
	private String tipNagPositiveButton;
	private String tipNagNegativeButton;
	
	/**
	 * One switch per video network, set by setPrerollOrder and read by networkOn.
	 */
	private boolean acVideoTurnedOn = false;
	private boolean brVideoTurnedOn = false;
	private boolean yumeVideoTurnedOn = false;
	private boolean tremorVideoTurnedOn = false;
	private boolean amVideoTurnedOn = false;
	
	public AppInfo()
	{}
	
	/**
	 * Resets the display strings, points, URLs and app_id and turns every network switch off. It
	 * leaves adNetworks alone, so hasNetworks can still be true while networkOn returns false for
	 * every code. It also leaves the nag, tip, rating, engagement, pending, type and icon fields
	 * as they were.
	 */
	public void clear()
	{
		this.get_text = "";
		this.replay_text = "";
		this.watch_text = "";
		this.min_items = "";
		this.sponsored = "";
		this.videoAdDoneUrl = "";
		this.videoDoneUrl = "";
		this.videoProgressUrl = "";
		this.videoUrl = "";
		this.nameAlsoLiked = "";
		this.installed = "";
		this.ad_points = "";
		this.install_points = "";
		this.display_points = "";
		this.points = "";
		this.category = "";
		this.thumbnailUrl = "";
		this.clickUrl = "";
		this.price = "";
		this.description = "";
		this.name = "";
		this.app_id = 0;
		this.acVideoTurnedOn = false;
		this.brVideoTurnedOn = false;
		this.yumeVideoTurnedOn = false;
		this.tremorVideoTurnedOn = false;
		this.amVideoTurnedOn = false;
	}
	
	public void setLoaded(boolean isLoaded)
	{
		this.isLoaded = isLoaded;
	}

	public void setIcon(Bitmap b)
	{
		this.icon = b;
	}
	
	public boolean isLoaded()
	{
		return this.isLoaded;
	}
	
	private int app_id = 0;
	
	/**
	 * Returns the value just stored. The nag and nonincent setters below follow the same pattern.
	 */
	public int setAppId(int id)
	{
		return this.app_id = id;
	}
	
	public int getAppId()
	{ return this.app_id; }
	
	@Override
	public boolean networkOn(int network)
	{
		// Codes other than the five known networks give false. Unlike getAdNetworks, this reads
		// only the flags, so Tremor counts as on only if an order string or parcel turned it on.
		switch (network)
		{
		case ARConstants.ADCOLONY: return this.acVideoTurnedOn;
		case ARConstants.BRIGHTROLL: return this.brVideoTurnedOn;
		case ARConstants.YUME: return this.yumeVideoTurnedOn;
		case ARConstants.TREMOR: return this.tremorVideoTurnedOn;
		case ARConstants.ADMARVEL: return this.amVideoTurnedOn;
		default: return false;
		}
	}
	
	@Override
	public boolean hasNetworks()
	{
		// Checks only the parsed list. The Tremor code that getAdNetworks appends is not counted,
		// so an empty order makes this false.
		return this.adNetworks.size() > 0;
	}
	
	@Override
	public ArrayList<Integer> getAdNetworks()
	{
		// Works on a copy so the append does not grow the stored list on each call. Tremor is
		// always added last, even when already present: a stored list of [ADCOLONY, TREMOR] is
		// returned as [ADCOLONY, TREMOR, TREMOR].
		ArrayList<Integer> networks = new ArrayList<Integer>(adNetworks);
		networks.add(ARConstants.TREMOR);
		Log.v("ads", "networks in appInfo: "+networks.toString());
		//return the list
		return networks;
	}
	
	public Bitmap getIcon() { return this.icon; }
	public String getName(){ return this.name; }
	public String getClickUrl(){ return this.clickUrl; }
	public String getThumbnailUrl(){ return this.thumbnailUrl; }
	public String getDescription(){ return this.description; }
	public String getPrice(){ return this.price; }
	public String getCategory(){ return this.category; }
	public String getPoints(){ return this.points; }
	public String getInstallPoints(){ return this.install_points; }
	public String getAdPoints(){ return this.ad_points; }
	/**
	 * Only the exact, case-sensitive text "yes" counts, so the initial "" and any cleared value
	 * give false.
	 */
	public boolean isInstalled(){ return this.installed.equals("yes"); }
	public String getNameAlsoLiked(){return this.nameAlsoLiked; }
	
	public void setName(String name){ this.name = name; }
	public boolean setNag(boolean nag){ return this.nag = nag; }
	public String setNagMessage(String msg){ return this.nag_message = msg; }
	public String setNagTitle(String msg){ return this.nag_title = msg; }
	public void setDescription(String description){ this.description = description; }
	public void setPrice(String price){ this.price = price; }
	public void setClickUrl(String url){ this.clickUrl = url; }
	public void setThumbnailUrl(String url){ this.thumbnailUrl = url; }
	public void setPoints(String points){ this.points = points; }
	public void setInstallPoints(String points){ this.install_points = points; }
	public void setAdPoints(String adPoints){ this.ad_points = adPoints; }
	public void setCategory(String category){ this.category = category; }
	public void setInstalled(String installed){ this.installed = installed; }
	public void setNameAlsoLiked(String nameAlsoLiked){this.nameAlsoLiked = nameAlsoLiked; }
	/**
	 * Rebuilds the list from the order string but never turns a switch off, so a network enabled
	 * by an earlier call still answers true in networkOn after a later order leaves it out. Codes
	 * matching none of the five constants are dropped, and a null order throws
	 * NullPointerException.
	 */
	public void setPrerollOrder(String order)
	{	
		// The pipe is escaped because split takes a regex. Trailing empty entries are discarded,
		// so "5|" yields just "5".
		String[] networks = order.split("\\|");
		this.adNetworks.clear();
		for (String strNetwork : networks)
		{
			// A non-numeric entry, like the single empty entry an empty order string splits
			// into, is skipped like an unknown code.
			int network;
			try {
				network = Integer.parseInt(strNetwork);
			} catch (NumberFormatException e) {
				continue;
			}
			switch (network)
			{
			case ARConstants.ADCOLONY: 
				this.adNetworks.add(network);
				this.acVideoTurnedOn = true;
				break;
			case ARConstants.BRIGHTROLL: 
				this.adNetworks.add(network);
				this.brVideoTurnedOn = true;
				break;
			case ARConstants.YUME: 
				this.adNetworks.add(network);
				this.yumeVideoTurnedOn = true;
				break;
			case ARConstants.TREMOR: 
				this.adNetworks.add(network);
				this.tremorVideoTurnedOn = true;
				break;
			case ARConstants.ADMARVEL: 
				this.adNetworks.add(network);
				this.amVideoTurnedOn = true;
				break;
			}
		}
	}
	
	//implementation of Parcelable interface
	@Override
	public int describeContents() 
	{
		return 0;
	}
	
	public boolean getNag()
	{
		return this.nag;
	}
	
	public String getNagTitle()
	{
		return this.nag_title;
	}
	
	public String getNagMessage()
	{
		return this.nag_message;
	}
	
	public String getMinItems()
	{
		return this.min_items;
	}
	
	public void setMinItems(String min)
	{
		this.min_items = min;
	}

	public String getWatchText()
	{
		return this.watch_text;
	}
	
	public void setWatchText(String watch)
	{
		this.watch_text = watch;
	}
	
	public String getReplayText()
	{
		return this.replay_text;
	}
	

	public void setReplayText(String replay)
	{
		this.replay_text = replay;
	}
	
	public String getGetText()
	{
		return this.get_text;
	}
	
	public void setGetText(String get)
	{
		this.get_text = get;
	}

	public String getDisplayPoints()
	{
		return this.display_points;
	}
	
	public void setDisplayPoints(String points)
	{
		this.display_points = points;
	}
	
	/**
	 * Mirrors writeToParcel field for field. The booleans come back as bytes in the order
	 * nonincent, br, yume, tremor, ac, am and nag, which differs from the declaration order, so
	 * both methods must change together.
	 */
	private AppInfo(Parcel in)
	{
		this.name = in.readString();
		this.description = in.readString();
		this.category = in.readString();
		this.clickUrl = in.readString();
		this.thumbnailUrl = in.readString();
		this.price = in.readString();
		this.points = in.readString();
		this.install_points = in.readString();
		this.ad_points = in.readString();
		this.avgRating = in.readString();
		this.ratingCount = in.readString();
		this.type = in.readString();
		this.installed = in.readString();
		this.videoUrl = in.readString();
		this.videoProgressUrl = in.readString();
		this.videoDoneUrl = in.readString();
		this.videoAdDoneUrl = in.readString();
		this.sponsored = in.readString();
		this.min_items = in.readString();
		this.watch_text = in.readString();
		this.replay_text = in.readString();
		this.get_text = in.readString();
		this.display_points = in.readString();
		this.nag_title = in.readString();
		this.nag_message = in.readString();
		this.android_nonincent = in.readByte() == 1;
		this.brVideoTurnedOn = in.readByte() == 1;
		this.yumeVideoTurnedOn = in.readByte() == 1;
		this.tremorVideoTurnedOn = in.readByte() == 1;
		this.acVideoTurnedOn = in.readByte() == 1;
		this.amVideoTurnedOn = in.readByte() == 1;
		this.nag = in.readByte() == 1;
		
		this.tipNagTitle = in.readString();
		this.tipNagMessage = in.readString();
		this.tipWanted = in.readByte() == 1;
		this.tipNagPositiveButton = in.readString();
		this.tipNagNegativeButton = in.readString();
		this.app_id = in.readInt();
		// Replaces the initial list with the deserialized one. The unchecked cast relies on
		// writeToParcel having written this ArrayList.
		this.adNetworks = (ArrayList<Integer>)in.readSerializable();
	}
	
	public static final Parcelable.Creator<AppInfo> CREATOR = new Parcelable.Creator<AppInfo>()
	{
		@Override
		public AppInfo createFromParcel(Parcel in)
		{
			return new AppInfo(in);
		}

		@Override
		public AppInfo[] newArray(int size) {
			return new AppInfo[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(category);
		dest.writeString(clickUrl);
		dest.writeString(thumbnailUrl);
		dest.writeString(price);
		dest.writeString(points);
		dest.writeString(install_points);
		dest.writeString(ad_points);
		dest.writeString(avgRating);
		dest.writeString(ratingCount);
		dest.writeString(type);
		dest.writeString(installed);
		dest.writeString(videoUrl);
		dest.writeString(videoProgressUrl);
		dest.writeString(videoDoneUrl);
		dest.writeString(videoAdDoneUrl);
		dest.writeString(sponsored);
		dest.writeString(min_items);
		dest.writeString(watch_text);
		dest.writeString(replay_text);
		dest.writeString(get_text);
		dest.writeString(display_points);
		dest.writeString(nag_title);
		dest.writeString(nag_message);
		// Each boolean is written as a single byte, 1 for true and 0 for false, and read back by
		// comparing with 1.
		dest.writeByte((byte)(android_nonincent ? 1 : 0));
		dest.writeByte((byte)(brVideoTurnedOn ? 1 : 0));
		dest.writeByte((byte)(yumeVideoTurnedOn ? 1 : 0));
		dest.writeByte((byte)(tremorVideoTurnedOn ? 1 : 0));
		dest.writeByte((byte)(acVideoTurnedOn ? 1 : 0));
		dest.writeByte((byte)(amVideoTurnedOn ? 1 : 0));
		dest.writeByte((byte)(nag ? 1 : 0));
		
		dest.writeString(tipNagTitle);
		dest.writeString(tipNagMessage);
		dest.writeByte((byte)(tipWanted ? 1 : 0));
		dest.writeString(tipNagPositiveButton);
		dest.writeString(tipNagNegativeButton);
		dest.writeInt(app_id);
		// The list goes in as a Serializable because Parcel has no direct writer for a list of
		// Integer.
		dest.writeSerializable(adNetworks);
		
	}
	
	public void setType(String type)
	{
		this.type = type;
	}
	
	public String getType()
	{
		return this.type;
	}
	
	public void setPercentLikedApp(String percentLikedApp)
	{
		this.percentLikedApp = percentLikedApp;
	}
	
	public String getPercentLikedApp()
	{
		return this.percentLikedApp;
	}
	
	public void setPending(String pending)
	{
		this.pending = pending;
	}
	
	public String getPending()
	{
		return this.pending;
	}
	
	public void setPendingTime(String pendingTime)
	{
		this.pendingTime = pendingTime;
	}
	
	public String getPendingTime()
	{
		return this.pendingTime;
	}
	
	public void setAvgRating(String avgRating)
	{
		this.avgRating = avgRating;
	}
	
	public String getAvgRating()
	{
		return this.avgRating;
	}
	
	public void setRatingCount(String ratingCount)
	{
		this.ratingCount = ratingCount;
	}
	
	public String getRatingCount()
	{
		return this.ratingCount;
	}
	
	public void setCompletedEngagementsToday(String completedEngagementsToday)
	{
		this.completedEngagementsToday = completedEngagementsToday;
	}
	
	public String getCompletedEngagementsToday()
	{
		return this.completedEngagementsToday;
	}
	
	public void setYourRankInEngagement(String yourRankInEngagement)
	{
		this.yourRankInEngagement = yourRankInEngagement;
	}
	
	public String getYourRankInEngagement()
	{
		return this.yourRankInEngagement;
	}
	
	public void setYourLastScore(String yourLastScore)
	{
		this.yourLastScore = yourLastScore;
	}
	
	public String getYourLastScore()
	{
		return this.yourLastScore;
	}
	
	public void setEngagementName(String engagementName)
	{
		this.engagementName = engagementName;
	}
	
	public String getEngagementName()
	{
		return this.engagementName;
	}
	
	public void setIsDeal(String isDeal)
	{
		this.isDeal = isDeal;
	}
	
	public String getIsDeal()
	{
		return this.isDeal;
	}
	
	public void setVideoUrl(String videoUrl)
	{
		this.videoUrl = videoUrl;
	}
	
	public String getVideoUrl()
	{
		return this.videoUrl;
	}
	
	public void setVideoProgressUrl(String videoProgressUrl)
	{
		this.videoProgressUrl = videoProgressUrl;
	}
	
	public String getVideoProgressUrl()
	{
		return this.videoProgressUrl;
	}
	
	public void setVideoDoneUrl(String videoDoneUrl)
	{
		this.videoDoneUrl = videoDoneUrl;
	}
	
	public String getVideoDoneUrl()
	{
		return this.videoDoneUrl;
	}
	
	public void setVideoAdDoneUrl(String videoAdDoneUrl)
	{
		this.videoAdDoneUrl = videoAdDoneUrl;
	}
	
	@Override
	public String getVideoAdDoneUrl()
	{
		return this.videoAdDoneUrl;
	}
	
	public void setSponsored(String sponsored)
	{
		// Trims surrounding whitespace, so " 1 " makes isSponsored true. A null argument throws
		// NullPointerException.
		this.sponsored = sponsored.trim();
	}
	
	public String getSponsored()
	{
		return this.sponsored;
	}
	
	public boolean isSponsored()
	{
		// Only the exact text "1" counts as sponsored, so "true" or "yes" do not.
		return this.sponsored.equals("1");
	}
	
	public boolean setAndroidNonincent(boolean js)
	{
		return this.android_nonincent = js;
	}
	
	public boolean isNonincent()
	{
		return this.android_nonincent;
	}
	
	/**
	 * "0", "", "abc" and "-0" give true, and "25" gives false. A digit string beyond int range,
	 * such as "99999999999", passes the regex but makes parseInt throw NumberFormatException.
	 */
	public boolean isVideoNonincent()
	{
		//if the points aren't numeric or the points are 0, return true
		return !this.points.matches("-?\\d+") || Integer.parseInt(this.points) == 0;
	}

	public void setTipNagTitle(String msg)
	{
		this.tipNagTitle = msg;
	}
	
	public void setTipNagMessage(String msg)
	{
		this.tipNagMessage = msg;
	}
	
	public void setTipNagPositiveButton(String msg)
	{
		this.tipNagPositiveButton = msg;
	}
	
	public void setTipNagNegativeButton(String msg)
	{
		this.tipNagNegativeButton = msg;
	}
	
	public void setTipWanted(boolean wanted)
	{
		this.tipWanted = wanted;
	}
	
	public boolean getTipWanted()
	{
		return this.tipWanted;
	}
	
	public String getTipNagTitle()
	{
		return this.tipNagTitle;
	}
	
	public String getTipNagMessage()
	{
		return this.tipNagMessage;
	}
	
	public String getTipNagPositiveButton()
	{
		return this.tipNagPositiveButton;
	}
	
	public String getTipNagNegativeButton()
	{
		return this.tipNagNegativeButton;
	}
}
