/*
 * Shows a list of redeemed items, with a loading spinner and an empty-list message, inside a
 * FrameLayout. Tapping a row opens a dialog with the item's description and a Copy button. Copy
 * puts the item's redeem code on the clipboard, or its transaction value when there is no code.
 * When the tapped item's name is "Paypal" in any case, the tap also fetches redeem history. A
 * matching entry updates the item and refreshes the open dialog on the UI thread. setAdapter must
 * run before any tap, checkResult or stopLoading call, since each of them reads the adapter.
 */
package com.evdavex.smugchat.ui.element;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.info.InfoConsumer;
import com.evdavex.smugchat.info.obj.RedeemHistoryInfo;
import com.evdavex.smugchat.net.SmugApiConnector;
import com.evdavex.smugchat.ui.activity.HomeActivity;
import com.evdavex.smugchat.ui.adapter.RedeemHistoryAdapter;

public class RedeemHistoryView extends FrameLayout {
    
    private RedeemHistoryAdapter adapter;
    private final ProgressBar loading;
    private final ListView listView;
    private final TextView empty;
    private Context ctx ; 
    /**
     * Records the last dialog opened and the item it was opened for, so a late history reply can
     * tell whether that dialog still shows the same item.
     */
    private AlertDialog shownDialog;
    private RedeemHistoryObject shownItem;
    public RedeemHistoryView(final Context context) {
    	super(context, null);
    	this.ctx = context; 
    	LayoutInflater.from(context).inflate(R.layout.redeem_history_list, this);
    	
    	loading = (ProgressBar) findViewById(R.id.redeemhistory_loading);
    	listView = (ListView) findViewById(android.R.id.list);
    	
    	empty = (TextView) findViewById(R.id.redeemhistory_empty);
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
    		
    			// This only starts a request, so the dialog below first shows the current
    			// description and the reply patches it later.
    			updateTransactionId(position);
    			
    			shownItem = adapter.getItem(position);
    			shownDialog = new AlertDialog.Builder(context)
                .setTitle("Redeem Item Description")
                .setMessage(adapter.getItem(position).getRedeemDescription())
                .setCancelable(false)
                .setPositiveButton("Copy", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Copy the redeem code, or the transaction id when there is no code
                        	ClipboardManager clip = (ClipboardManager) ctx.getSystemService(ctx.CLIPBOARD_SERVICE); 
                        	// A null or empty code falls through to the transaction; e.g. code ""
                        	// and transaction "T1" copies "T1". If both are null or empty, the
                        	// clipboard is left as it was but the toast still appears.
                        	if(!(adapter.getItem(position).getRedeemCode() == null || adapter.getItem(position).getRedeemCode().isEmpty())) {
                        	
                        		clip.setText(adapter.getItem(position).getRedeemCode());
                        	}
                        	else if(!(adapter.getItem(position).getRedeemTransaction() == null || adapter.getItem(position).getRedeemTransaction().isEmpty())) {
                        		clip.setText(adapter.getItem(position).getRedeemTransaction());
                        	}
                        	// Only a HomeActivity host shows the copied message; any other context
                        	// gets no feedback.
                        	if(ctx instanceof HomeActivity) {
        	                	((HomeActivity)ctx).showToast(SmugApplication.getInstance().getString(R.string.REDEEM_CODE_COPIED));
        	                }
                            
                    }
                })
                .setNegativeButton(ctx.getString(R.string.CANCEL), null)
                .show();
    		}
    	});
    }
    
    /**
     * Refreshes description and transaction for the row at pos, only when the row's name equals
     * "Paypal" ignoring case. Each call builds a new connector and sends a new request. It expects
     * a set adapter and a non-null name.
     */
    public void updateTransactionId(final int pos) {
    	final RedeemHistoryObject obj = adapter.getItem(pos);
    	final String id = obj.getRedeemId();
    	final String type = obj.getRedeemName();
    	if(type.equalsIgnoreCase("Paypal")) {
    	
    		int time = 0;
    		time = time + 1;
    		Log.d("Calling getRedeemHistory in historyview:", Integer.toString(time));
	    	SmugApiConnector smugApiConnector = new SmugApiConnector(ctx, SmugApplication.getInstance().getNetworkSpool());
		    smugApiConnector.getRedeemHistory(new InfoConsumer<RedeemHistoryInfo>(){
		
		            public void consume(RedeemHistoryInfo history) {
		            	
		            	// Matching is an exact, case-sensitive id comparison; entries with other
		            	// ids are ignored.
		            	if((history.getId().equals(id)))
		            	{
							obj.setRedeemDescription(history.getDescription());
		            		obj.setTransaction(history.getTransaction());
		            		// The dialog was shown before this refresh came back.
		            		post(new Runnable() {
		            			public void run() {
		            				// Reference identity guards against a newer tap: if another
		            				// row's dialog is now shown, this reply does not overwrite it.
		            				// isShowing skips dialogs already closed.
		            				if (shownItem == obj && shownDialog.isShowing())
		            					shownDialog.setMessage(obj.getRedeemDescription());
		            			}
		            		});
		            		
		            	}
		                        
		            } }, new SmugApiConnector.EmptyHandler(){
		
		                    @Override
		                    public void informEmpty(Boolean empty) {
		                        // The request reported no data, so the item is left unchanged.
		                        if (empty) {
		                            Toast.makeText(ctx, "Empty Transaction Id!!!", Toast.LENGTH_SHORT).show();
		                        }
		                    }
		                });
    	}
    }

    /**
     * The list view and checkResult read this same adapter, so replacing it changes both.
     */
    public void setAdapter(RedeemHistoryAdapter newAdapter) {
        adapter = newAdapter;
        listView.setAdapter(adapter);
    }
    /**
     * Only the empty message is toggled; the spinner is left as it is.
     */
    public void checkResult() {
        if (adapter.getCount() == 0) {
            empty.setVisibility(View.VISIBLE);
        } else {
            empty.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the spinner first, then shows or hides the empty message by row count.
     */
    public void stopLoading() {
        loading.setVisibility(View.GONE);
        checkResult();
    }
    
    /**
     * Shows the empty message without consulting the adapter, so it works even before one is set.
     */
    public void setEmptyView() {
        loading.setVisibility(View.GONE);
        empty.setVisibility(View.VISIBLE);
    }
    
    /**
     * One redeem entry. Description and transaction can change after construction; the other
     * fields are fixed.
     */
    public static class RedeemHistoryObject {
    	
    	private String id =null;
    	private String name = null;
    	private String value = null;
    	private String code = null;
    	private String description = null;
    	private String transaction = null;
    	
    	
    	public RedeemHistoryObject(String rid, String rname, String rvalue, String rcode, String rDesc, String transaction) {
    		
    		id = rid;
    		name = rname;
    		value = rvalue;
    		code = rcode; 
    		description = rDesc;
    		this.transaction = transaction;
    	}
    	
    	
    	/**
    	 * Compares name, value, description and id ignoring case, and ignores code and
    	 * transaction. A description refresh can therefore change the result, and this object's
    	 * compared fields must be non-null.
    	 */
    	@Override
		public boolean equals(Object object) {
			return (object instanceof RedeemHistoryObject) 
			&& (name.equalsIgnoreCase(((RedeemHistoryObject)object).name)
			&& (value.equalsIgnoreCase(((RedeemHistoryObject)object).value)) 
			&& (description.equalsIgnoreCase(((RedeemHistoryObject)object).description))
			&& (id.equalsIgnoreCase(((RedeemHistoryObject)object).id)));
		}
    	
    	public void setTransaction(String transaction) {
    		
    		this.transaction = transaction;
    	}
    	
    	public String getRedeemId() {
    		return id;
    	}
    	public String getRedeemName() {
    		return name;
    	}
    	public String getRedeemValue() {
    		return value;
    	}
    	public String getRedeemCode() {
    		return code;
    	}
    	public String getRedeemDescription(){
    		return description;
    	}
    	public void setRedeemDescription(String desc) {
    		
    		description = desc;
    	}
    	
    	public String getRedeemTransaction () {
    		
    		return transaction;
    	}
    }
    	
}
