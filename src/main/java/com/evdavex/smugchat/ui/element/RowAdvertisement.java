/*
 * A chat list row showing a sponsored ad: an image icon, a body text, a sponsor label and an
 * install button. setAd fills these from an AdInfo and gives all four children the same click
 * behaviour. A tap sends the ad's click URL, with type and session token appended, to a WebView
 * that is never added to the layout, then opens the ad's own URL with an ACTION_VIEW intent.
 */
package com.evdavex.smugchat.ui.element;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.info.obj.AdInfo;

/** Row view showing a sponsored ad in chat. Tapping any part of it reports the click and opens the ad URL. **/
public class RowAdvertisement extends RelativeLayout {
	final LoadingImage icon;
	final TextView content;
	final TextView nameLabel;
	final Button click;
	/**
	 * Used to look up the application, build the hidden WebView and start the viewing activity.
	 */
	private Context mContext;
	public RowAdvertisement(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.elem_ad_row, this, true);

		icon = (LoadingImage)findViewById(R.id.rowAd_adicon);
		content = (TextView)findViewById(R.id.rowAd_adbody);
		nameLabel = (TextView)findViewById(R.id.rowAd_adname);
		click = (Button)findViewById(R.id.rowAd_adbutton);
		// Focusable children inside a ListView row stop the list from delivering row clicks, so
		// every child gives up focus.
		icon.setFocusable(false);
		content.setFocusable(false);
		nameLabel.setFocusable(false);
		click.setFocusable(false);
		
		//setting text for install button
		click.setText(getContext().getString(R.string.INSTALL_BUTTON));
	}
	
	//Setting the values for ads fetches in the Chat Page.
	public void setAd( final AdInfo ad) {
		// The icon fetches its image from the ad's image URL.
		icon.setImageUrl(ad.getimageUrl());
		content.setText(ad.getadMessage());
		content.setGravity(Gravity.FILL);
		// The label renders as the sponsor name in bold, two spaces, then the localized SPONSORED
		// string.
		nameLabel.setText(Html.fromHtml("<B>"+ ad.getadSponsor()+ "</B>" +"  "+ getContext().getString(R.string.SPONSORED)));
		
			nameLabel.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
				// The cast needs the application object to be a SmugApplication; the null check
				// only guards a missing application.
				SmugApplication smugFeatureProviderApplication = (SmugApplication) mContext.getApplicationContext();
				if (smugFeatureProviderApplication != null) {
				
				String token = smugFeatureProviderApplication.getSessionToken();
				
				WebView adClick = new WebView(mContext);
				// For a click URL "u" and token "t" the request becomes
				// "u?type=android&session_id=t"; the WebView is never attached, so nothing is
				// shown on screen.
				adClick.loadUrl(ad.getAdClick()+"?type=android&session_id="+token);				
				adClick.setVisibility(View.INVISIBLE);
    			
				// Opens the ad's own URL in whatever app handles ACTION_VIEW for it.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getadUrl()));
    			mContext.startActivity(intent);
				}
    		}			
			});
			
			// Same report-then-open behaviour as the sponsor label, so a tap on any part of the
			// row acts alike.
			click.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
				SmugApplication smugFeatureProviderApplication = (SmugApplication) mContext.getApplicationContext();
				if (smugFeatureProviderApplication != null) {
				String token = smugFeatureProviderApplication.getSessionToken();
				WebView adClick = new WebView(mContext);
				adClick.loadUrl(ad.getAdClick()+"?type=android&session_id="+token);				
				adClick.setVisibility(View.INVISIBLE);
    			
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getadUrl()));
    			mContext.startActivity(intent);
			}
    		}			
			});
			
			
			content.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View view) {
					SmugApplication smugFeatureProviderApplication = (SmugApplication) mContext.getApplicationContext();
					if (smugFeatureProviderApplication != null) {
					String token = smugFeatureProviderApplication.getSessionToken();
					WebView adClick = new WebView(mContext);
					adClick.loadUrl(ad.getAdClick()+"?type=android&session_id="+token);				
					adClick.setVisibility(View.INVISIBLE);
	    			
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getadUrl()));
	    			mContext.startActivity(intent);
					}
	    		}			
				});
			
			icon.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View view) {
					SmugApplication smugFeatureProviderApplication = (SmugApplication) mContext.getApplicationContext();
					if (smugFeatureProviderApplication != null) {
					String token = smugFeatureProviderApplication.getSessionToken();
					WebView adClick = new WebView(mContext);
					adClick.loadUrl(ad.getAdClick()+"?type=android&session_id="+token);				
					adClick.setVisibility(View.INVISIBLE);
	    			
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getadUrl()));
	    			mContext.startActivity(intent);
					}
	    		}			
				});
			
			//setting text for install button
			click.setText(getContext().getString(R.string.INSTALL_BUTTON));
			
			
		
	}
}
