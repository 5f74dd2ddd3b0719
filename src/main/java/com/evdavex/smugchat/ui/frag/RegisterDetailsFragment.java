/*
 * Collects the registration details (first and last name, password, birth date and a profile
 * picture) and hands them to the host activity as a ProfileData. Fields can be filled from a
 * UserInfo argument, from a Facebook Graph "me" request, or from local broadcasts. Text watchers
 * keep per-field emptiness flags, which setDoneButtonActive reads together with the picker's
 * pending state to arm or disarm the done button. A picked picture goes from onActivityResult
 * through compressAndUpload on the application thread pool, is cropped and rotated, then
 * uploadBitmap posts it, and FileUploader reports back through updateProgress,
 * consumeUploadResponse or fileUploadError. The shared viewHolder is null after onDestroyView, so
 * background callbacks check it before touching views.
 */
package com.evdavex.smugchat.ui.frag;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.evdavex.smugchat.net.ConnectivityHelper;
import com.evdavex.smugchat.net.FileUploader;
import com.evdavex.smugchat.net.ProgressListener;
import com.evdavex.smugchat.ui.activity.MediaPreviewActivity;
import com.evdavex.smugchat.ui.activity.RegistrationActivity;
import com.evdavex.smugchat.ui.element.ImagePicker;
import com.evdavex.smugchat.util.GalleryImage;
import com.facebook.FacebookException;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterDetailsFragment extends Fragment implements FileUploader.UploadHandler, ImagePicker.OnRemoteImageLoadedListener, ProgressListener, DatePickerDialog.OnDateSetListener {

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreateView. SAVED_BIRTH_DATE
	 * also serves as the fragment tag of the date dialog.
	 */
	private static final String SAVED_NAME_FIELD = "first name";
	private static final String SAVED_LAST_FIELD = "last name";
	private static final String SAVED_BIRTH_DATE = "birth date";
    private static final String SAVED_PASSWORD = "password";
	private static final String SAVED_GENDER = "gender";
	public static final String SAVED_URL = "iconUrl";
	
	/**
	 * firstNameIsEmpty, lastNameIsEmpty and passwordIsEmpty are written by the text watchers and
	 * read by setDoneButtonActive. All start true, so the done button starts inactive until each
	 * field gets text.
	 */
	private boolean firstNameIsEmpty = true;
	private boolean lastNameIsEmpty = true;
	private boolean bdayIsEmpty = true;
	private boolean passwordIsEmpty = true;
	/**
	 * Chooses the male or female placeholder in the picker. It is saved with the instance state
	 * and changed by GenderReceiver.
	 */
	private boolean isMale = true; 
	/**
	 * Set only from saved state. populateFieldsFromUser keeps a restored picture instead of
	 * replacing it with the user's icon.
	 */
	private String chosenUrl = null;
	/**
	 * True while a submit is in progress, so that a second tap cannot send the data again.
	 */
	private boolean finishedClicked = false;
	
    /**
     * Request code for MediaPreviewActivity, matched in onActivityResult.
     */
    public static final int PICK_PHOTO_ACTIVITY = 676;
    
    private GenderReceiver genderReceiver;
    private FacebookReceiver receiver;
	private LocalBroadcastManager manager;
	private UiLifecycleHelper uiHelper;
	private ProgressBar pb;
	private ImageView pickerDefault;
	private DateDialogFragment ddf;
	
    /**
     * ARG_USER_INFO carries a parcelable UserInfo used to prefill fields. ARG_NO_PASS is a boolean
     * that hides the password box.
     */
    public static final String ARG_USER_INFO = "Arguments.user";
    public static final String ARG_NO_PASS = "Arguments.noPassword";
    /**
     * Set at the end of onCreateView and cleared in onDestroyView. Code on the thread pool and in
     * upload callbacks must null-check it.
     */
    private ViewHolder viewHolder;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The Facebook session helper must get every lifecycle call this fragment receives:
        // create, resume, pause, stop, destroy, save state and activity result. Its status
        // callback only logs the state.
        uiHelper = new UiLifecycleHelper(getActivity(), new Session.StatusCallback() {
  	  	  @Override
  	  	  public void call(Session session, SessionState state, Exception exception) {
 	  		  Log.i("UILifecycleHelper State:" , state.name());
  	  	  }
        });
        
        uiHelper.onCreate(savedInstanceState);   
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.registration_details, container, false);
        
        if (v != null) {
            ImagePicker picker = (ImagePicker) v.findViewById(R.id.photo_picker);
            
            // The placeholder image inside the picker, swapped between the male and female
            // drawables.
            pickerDefault = (ImageView) picker.findViewById(R.id.imagePicker_image);
            
            final EditText bday = (EditText) v.findViewById(R.id.details_birth_date);
            
            final EditText first = (EditText) v.findViewById(R.id.details_first_name);
            
            final EditText last = (EditText) v.findViewById(R.id.details_last_name);
            
            final EditText pass = (EditText) v.findViewById(R.id.details_password);
            
            pb = (ProgressBar) v.findViewById(R.id.sending_data);
            
            picker.setOnRemoteImageLoadedListener(this);
            
            // Each restore step runs only when the key exists. onSaveInstanceState leaves out
            // fields whose getter returned null, so empty fields stay empty.
            if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_NAME_FIELD)) {
            	first.setText(savedInstanceState.getString(SAVED_NAME_FIELD));
            }
            
            if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_LAST_FIELD)) {
            	last.setText(savedInstanceState.getString(SAVED_LAST_FIELD));
            }
            
            if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_PASSWORD)) {
            	pass.setText(savedInstanceState.getString(SAVED_PASSWORD));
            }
            
            // Restoring the URL also shows it in the picker and records it in chosenUrl for
            // populateFieldsFromUser.
            if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_URL)) {
            	chosenUrl = savedInstanceState.getString(SAVED_URL);
            	picker.chooseImage(chosenUrl);
            }
            
            
            if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_GENDER)) {
            	isMale = savedInstanceState.getBoolean(SAVED_GENDER);
            	
            	if (isMale) {
            		pickerDefault.setImageResource(R.drawable.male);
            		pickerDefault.invalidate();
            	}else{
            		pickerDefault.setImageResource(R.drawable.female);
            		pickerDefault.invalidate();
            	}
            }
                    
            // Both callbacks re-evaluate the done button. onTextChanged first updates the flag
            // from the raw text length.
            first.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() > 0) {
                        firstNameIsEmpty = false;
                    }else{
                    	firstNameIsEmpty = true;
                    }
                    setDoneButtonActive(v);
                }

                @Override
                public void afterTextChanged(Editable s) {
                	setDoneButtonActive(v);
                }
            });

            last.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() > 0) {
                        lastNameIsEmpty = false;
                    }else{
                    	lastNameIsEmpty = true;
                    }
                    setDoneButtonActive(v);
                }

                @Override
                public void afterTextChanged(Editable s) {
                	setDoneButtonActive(v);
                }
            });
            
            pass.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() > 0) {
                        passwordIsEmpty = false;
                    }else{
                    	passwordIsEmpty = true;
                    }
                    setDoneButtonActive(v);
                }

                @Override
                public void afterTextChanged(Editable s) {
                	setDoneButtonActive(v);
                }
            });

            // Stays null unless the arguments carry a UserInfo. Fields are filled later, after the
            // view holder exists, because populateFieldsFromUser reads it.
            UserInfo user = null;
            
            if (getArguments() != null) {
                Bundle args = getArguments();
                // Hides the password box when the caller asks for no password and clears the
                // password flag, so the done button does not wait for it.
                if(args.containsKey(ARG_NO_PASS) && args.getBoolean(ARG_NO_PASS, false)) {
                    pass.setVisibility(View.GONE);
                    passwordIsEmpty = false;
                }
                
                if (args.containsKey(ARG_USER_INFO)) {
                	user = args.getParcelable(ARG_USER_INFO);
                }
                
                
            }
            

            
            picker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	acquireAnImage();
                }
            });
            
            // The birth date is picked in the date dialog, which hands it to onDateSet.
            bday.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	ddf = new DateDialogFragment();
                	ddf.setTargetFragment(RegisterDetailsFragment.this, 0);
                	ddf.show(getFragmentManager(), SAVED_BIRTH_DATE);
                }
            });
            
            // Enables the Facebook SDK's logging of requests and access tokens each time the view
            // is created.
            Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
            Settings.addLoggingBehavior(LoggingBehavior.REQUESTS);
            
            // Captured so that the click listener can build an OpenRequest from this fragment,
            // which sends the login result to this fragment's onActivityResult.
            final Fragment fragment = this;
            
            // With a cached token (CREATED_TOKEN_LOADED), the session is opened and a "me" request
            // fills the fields at once. With a bare CREATED session, only the login is started,
            // and onActivityResult's default branch runs the request. Any other state throws.
            // Without a connection, only an alert is shown.
            v.findViewById(R.id.details_facebook_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ConnectivityHelper.checkConnection(getActivity())) {
                        Session session = new Session.Builder(view.getContext()).build();
                        if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState())) {
                            if (!session.isOpened()) {
                                openFacebookSession(fragment, session);
    	                       Request.newMeRequest(session, new Request.GraphUserCallback() {
    								
    								@Override
    								public void onCompleted(GraphUser user, Response response) {
    									
    									if (response.getError() != null) {



    									}
    									
    									setFacebookInfo(user);
    	                            }
    	                        }).executeAsync();
                            }         
    		            } else if (SessionState.CREATED.equals(session.getState())) {
                            openFacebookSession(fragment, session);
                        }else{
                        	throw new FacebookException();
                        }
                    }else{
                        ConnectivityHelper.showAlert(getActivity());
                    }
                }
            });           
                                                          
            // Must come before populateFieldsFromUser, which does nothing while viewHolder is
            // null.
            setViewHolder(new ViewHolder(first, last, pass, bday, picker));
            
            if (user != null) {
                Log.v("RegisterDetailsFragment", "Found user - populating fields");
                populateFieldsFromUser(user);
            }
            
            // Listens for local broadcasts with the Facebook-details and gender actions.
            // Registration happens here and in onResume; unregistration happens in onPause and
            // onDestroyView.
            receiver = new FacebookReceiver();
			manager = LocalBroadcastManager.getInstance(getActivity());
			manager.registerReceiver(receiver, new IntentFilter("com.evdavex.smugchat.FACEBOOK_DETAILS"));	
			
			genderReceiver = new GenderReceiver();
			manager.registerReceiver(genderReceiver, new IntentFilter("com.evdavex.smugchat.GENDER"));	
			
	
        }

        return v;
    }
    
    /**
     * Offers two choices. Item 0 opens MediaPreviewActivity for a still picture and item 1 opens
     * it for the camera, both limited to a single image. The result returns under
     * PICK_PHOTO_ACTIVITY.
     */
    public void acquireAnImage(){
        final CharSequence[] items = {
    			getString(R.string.CHOOSE_PICS),
    			getString(R.string.CAMERA_SINGLE)
    	};
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                Intent pickerIntent = new Intent(getActivity(), MediaPreviewActivity.class);
                switch(item){
                case 0:
                    pickerIntent.putExtra(MediaPreviewActivity.ARG_PREVIEW_TYPE, MediaPreviewActivity.TYPE_STILL);
                    pickerIntent.putExtra(MediaPreviewActivity.ARG_PURPOSE, MediaPreviewActivity.ACT_SINGLE_IMAGE);
                    break;
                case 1:
                    pickerIntent.putExtra(MediaPreviewActivity.ARG_PREVIEW_TYPE, MediaPreviewActivity.TYPE_CAMERA);
                    pickerIntent.putExtra(MediaPreviewActivity.ARG_PURPOSE, MediaPreviewActivity.ACT_SINGLE_IMAGE);
                    break;
                }
                
                // Both choices also carry the "profileview" extra set to "1".
                pickerIntent.putExtra("profileview", "1");
                startActivityForResult(pickerIntent, PICK_PHOTO_ACTIVITY);
            }
        });
        
        builder.show();
    }
    /**
     * Gender is always saved. Each text value and the icon URL are saved only when the getter
     * returns non-null, so a blank field leaves no key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	uiHelper.onSaveInstanceState(outState);
    	
    	outState.putBoolean(SAVED_GENDER, isMale);
    	
    	String out = getFirstName();
        if (out != null) {
        	outState.putString(SAVED_NAME_FIELD, out);
        }
        out = getLastName();
        if (out != null) {
        	outState.putString(SAVED_LAST_FIELD, out);
        }
        out = getBirthDate();
        if (out != null) {
        	outState.putString(SAVED_BIRTH_DATE, out);
        }
        out = getPassword();
        if (out != null) {
        	outState.putString(SAVED_PASSWORD, out);
        }
        out = getIconUrl();
        if (out != null) {
        	outState.putString(SAVED_URL, out);
        }
        super.onSaveInstanceState(outState);
    }
    /**
     * Pairs with onPause, which unregisters the same two receivers.
     */
    @Override
    public void onResume() {
    	super.onResume();
    	uiHelper.onResume();
    	manager.registerReceiver(receiver, new IntentFilter("com.evdavex.smugchat.FACEBOOK_DETAILS"));
    	manager.registerReceiver(genderReceiver, new IntentFilter("com.evdavex.smugchat.GENDER"));
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	uiHelper.onPause();
    	manager.unregisterReceiver(receiver);
    	manager.unregisterReceiver(genderReceiver);
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	uiHelper.onStop();
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        setViewHolder(null);
        manager.unregisterReceiver(receiver);
        manager.unregisterReceiver(genderReceiver);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	uiHelper.onDestroy();
    }
    
    
    /**
     * Passes the result to the Facebook helper first, so that a login result reaches the session
     * before the switch runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    	uiHelper.onActivityResult(requestCode, resultCode, data);
    	switch (requestCode) {
	    	case PICK_PHOTO_ACTIVITY:
	            // Only the first path in MediaList is used. A cancelled or empty result resets the
	            // picker instead.
	            if (resultCode == Activity.RESULT_OK && data != null) {
	            	File f = null;
	            	if(data.hasExtra("MediaList") && data.hasExtra("PreviewType")){
	            		ArrayList<String> mediaPaths = data.getStringArrayListExtra("MediaList");
	            		
	            		if(mediaPaths != null){
	                		f= new File(mediaPaths.get(0));
	                	}
	            	}
	
            		compressAndUpload(Uri.fromFile(f));
	
	            }else{	              
	              if(viewHolder.imagePicker != null)
	    				viewHolder.imagePicker.resetImage();
	            }
	            break;
	       // Request code 0 only redraws the placeholder for the current gender.
	       case 0 :
	    	   if(isMale){
	    		  	pickerDefault.setImageResource(R.drawable.male);
		    		pickerDefault.invalidate();
	    		}else{
	    			pickerDefault.setImageResource(R.drawable.female);
	    			pickerDefault.invalidate();
	    		}
	    	   break;
	       // Any other request code is treated as a Facebook login result. The "me" request runs
	       // only once the active session is open.
	       default : 
	    	 // pass facebook response to fb request
	    	   
                final Session session = Session.getActiveSession();
                if(session.isOpened()) {
                    // get relevant data from session   
                    Request.newMeRequest(session, new Request.GraphUserCallback() {		
                    	@Override
            			public void onCompleted(GraphUser user, Response response) {
                    		
                    		if (response.getError() != null) {
                    			
                    			Log.e("Facebook Graph User Response Error", response.getError().getErrorMessage());
                    			Log.e("Facebook Response Error Type", response.getError().getErrorType());
                    		
                    		}
                    		
                    		setFacebookInfo(user);
            		              
                    	}
            			
    		          }).executeAsync();
                }
                
                
                break;    
    	}
    }

    /**
     * This overload is left empty here. Only the single-argument form below handles the register
     * upload.
     */
    @Override
    public void consumeUploadResponse(InputStream response, String bm, String messageid){};

    /**
     * Sets the progress to full on the picker's thread, then reads the whole body into one string
     * and parses it as JSON. If it has a "url" field, the picker is pointed at that URL on the UI
     * thread, so getIconUrl then returns the server's copy. IO and JSON errors are only printed,
     * and the picker keeps its state.
     */
    @Override
    public void consumeUploadResponse(InputStream response) {
        Log.v("RegisterDetailsFragment", "Finished uploading file!");
    	final ImagePicker picker = viewHolder != null ? viewHolder.imagePicker : null;
    	if(picker != null){
    		picker.post(new Runnable() {
    			public void run() {
    				picker.setProgress(1.0);
    			}
    		});
    	}
        StringBuilder s = new StringBuilder();
        BufferedReader read = new BufferedReader(new InputStreamReader(response));
        try {
            String line;
            while ((line = read.readLine()) != null) {
                s.append(line);
            }
            JSONObject result = new JSONObject(s.toString());
            if (result.has("url") && viewHolder != null) {
                final String urlString = result.getString("url");
                Activity act = getActivity();
                if (act != null) act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	if (viewHolder != null) viewHolder.imagePicker.chooseImage(urlString);
                    }
                });
                
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the upload-error toast and resets the picker on the UI thread. If the fragment is no
     * longer attached, it returns without doing anything.
     */
    @Override
    public void fileUploadError() {
        final Activity act = getActivity();
        if (act == null) return;
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(act, act.getString(R.string.FILE_UPLOAD_ERROR), Toast.LENGTH_SHORT);
                    toast.setGravity(49, 0, 200);
                    toast.show();
                    if (viewHolder != null && viewHolder.imagePicker != null) {
                        viewHolder.imagePicker.resetImage();
                    }
            }
        });

    }
    /**
     * The progress fraction is progress divided by total as a double. For example, 512 of 2048
     * bytes gives 0.25. It is posted to the picker's own thread.
     */
    @Override
    public void updateProgress(long total, long progress) {
    	final ImagePicker picker = viewHolder != null ? viewHolder.imagePicker : null;
        if (picker != null) {
            Log.v("RegisterDetailsFragment", "Progress: " + (double)progress / total);
            picker.post(new Runnable() {
                @Override
                public void run() {
                	picker.setProgress((double) progress / total);
                }
            });
        }
    }

    /**
     * True for any non-empty string. The getters call it after trimming, so text that is only
     * spaces counts as absent.
     */
    private boolean formatNames(String s) {
        return s.length() > 0;
    }

    /**
     * Returns the trimmed text, or null when the holder, view or text is missing or the trimmed
     * text is empty. For example, "  Ann " gives "Ann" and "   " gives null.
     */
    public String getFirstName() {
    	String out = null;
        if (viewHolder != null) {
            EditText entry = viewHolder.firstNameBox;
            if (entry != null) {
                Editable contents = entry.getText();
                if (contents != null) {
                    String s = contents.toString().trim();
                    if (formatNames(s)) {
                    	out = s;
                    }
                }
            }
        }
        return out;
    }

    public String getLastName() {
    	String out = null;
        if (viewHolder != null) {
            EditText entry = viewHolder.lastNameBox;
            if (entry != null) {
                Editable contents = entry.getText();
                if (contents != null) {
                    String s = contents.toString().trim();
                    if (formatNames(s)) {
                    	out = s;
                    }
                }
            }
        }
        return out;
    }
    
    /**
     * Uses the same rules as the name getters, so surrounding spaces are cut from the password
     * too.
     */
    public String getPassword() {
    	String out = null;
        if (viewHolder != null) {
            EditText entry = viewHolder.passwordBox;
            if (entry != null) {
                Editable contents = entry.getText();
                if (contents != null) {
                    String s = contents.toString().trim();
                    if (formatNames(s)) {
                    	out = s;
                    }
                }
            }
        }
        return out;
    }

    /**
     * Unlike the other getters, it has no emptiness check. An empty box gives "" rather than null,
     * as long as the view exists.
     */
    public String getBirthDate() {
    	String out = null;
        if (viewHolder != null) {
            EditText entry = viewHolder.birthdateBox;
            if (entry != null) {
                Editable contents = entry.getText();
                if (contents != null) {
                    String s = contents.toString().trim();
                    
                    
                    	out = s;
                    
                }
            }
        }
        return out;
    }

    /**
     * Returns whatever URL the picker has selected. This is the upload server's URL once
     * consumeUploadResponse has run.
     */
    public String getIconUrl() {
        String out = null;
        if (viewHolder != null) {
            out = viewHolder.imagePicker.getSelectedUrl();
        }
        return out;
    }

    private void setViewHolder(ViewHolder holder) {
        viewHolder = holder;
    }

	/**
	 * Runs on the UI thread. When all three text flags are clear, the picker is not pending and no
	 * submit is running, the button turns green and gets a click listener. Otherwise it turns
	 * grey, finishedClicked is cleared and the progress bar is hidden.
	 */
	private void setDoneButtonActive(View v) {
		if(isAdded()){
			final Button doneButton = (Button) v.findViewById(R.id.details_done_button);
	        getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if ((!firstNameIsEmpty && !lastNameIsEmpty && !passwordIsEmpty) && (!viewHolder.imagePicker.isPending()) && !finishedClicked) {
					        doneButton.setTextColor(getResources().getColor(R.color.smug_green));
							doneButton.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View v) {
									doneButton.setTextColor(getResources().getColor(R.color.meta_text));
									Activity act = getActivity();
									// The listener stays attached after the button turns grey, so
									// the click repeats the check. Without this, a grey button
									// could still submit.
									if (!firstNameIsEmpty && !lastNameIsEmpty && !passwordIsEmpty && !viewHolder.imagePicker.isPending() && !finishedClicked) {
									    // Keeps the button inactive after submit until the submit
									    // ends on this page or the conditions fail; either resets the flag.
									    finishedClicked = true;
										pb.setVisibility(View.VISIBLE);
										// getProfileData may be null, and the host gets that null
										// as is. A host that does not implement the interface gets
										// nothing, but the spinner and flag are still set.
										if (act instanceof RegisterDetailsActivity) {
										    RegisterDetailsActivity regAct = (RegisterDetailsActivity) act;
										    regAct.consumeDetailsData(getProfileData(), RegisterDetailsFragment.this);
										}
									}
								}
					        });
						}else{
							doneButton.setTextColor(getResources().getColor(R.color.meta_text));
							finishedClicked = false;
					        pb.setVisibility(View.GONE);
						}
					}
				}
	        );
		}
    }
	
	
	/**
	 * Registers the session as the active one so that onActivityResult can fetch it with
	 * getActiveSession. It asks for the birthday read permission, and its callback only logs
	 * errors.
	 */
	private void openFacebookSession(Fragment frag, Session session) {
		Session.setActiveSession(session);
		session.openForRead(new Session.OpenRequest(frag)
				.setPermissions("user_birthday")
				.setCallback(new Session.StatusCallback() {
                     @Override
                     public void call(Session session, SessionState state, Exception exception) {
                         if (exception != null) {
                             
                        	 Log.e("Facebook Session Callback Error", exception.getMessage());
                             exception.printStackTrace();
                         }
                     }
                 })
         );
	}
	
	/**
	 * Lets the host show or hide the spinner from any thread. The change is applied on the UI
	 * thread.
	 */
	public void setProgressVisibility(final int v) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				pb.setVisibility(v);
				// A submit that ends without leaving the page may be made again.
				if (v == View.GONE) finishedClicked = false;
			}
		});
	}
        
    /**
     * Groups the views found in onCreateView. Its fields are final, so a new holder is built for
     * each view.
     */
    private static class ViewHolder {
        final EditText firstNameBox;
        final EditText lastNameBox;
        final EditText passwordBox;
        final EditText birthdateBox;
        final ImagePicker imagePicker;

        ViewHolder(EditText firstNameBox, EditText lastNameBox, EditText passwordBox, EditText birthdateBox, ImagePicker imagePicker) {
            this.firstNameBox = firstNameBox;
            this.lastNameBox = lastNameBox;
            this.passwordBox = passwordBox;
            this.birthdateBox = birthdateBox;
            this.imagePicker = imagePicker;
        }
    }
    
    /**
     * Contract a host activity implements to receive the submitted details. The fragment passes
     * itself along so the host can call setProgressVisibility when the submit ends.
     */
    public interface RegisterDetailsActivity {
        public void consumeDetailsData(ProfileData profile, RegisterDetailsFragment frag);
        public void setFacebookGender(String gender);
	}
    
    /**
     * Immutable snapshot of one submit. As an inner class, each instance is tied to the fragment
     * that built it.
     */
    public class ProfileData {
        public final String firstName;
        public final String lastName;
        public final String password;
        public final String birthday;
        public final String iconUrl;

        public ProfileData(String firstName, String lastName, String password, String birthday, String iconUrl){
            this.firstName = firstName;
            this.lastName = lastName;
            this.password = password;
            this.birthday = birthday;
            this.iconUrl = iconUrl;
        }
    }
    
    /**
     * Copies only the Graph fields that are non-null. The picture is chosen from the Graph picture
     * address built with the username. The gender goes to the host only when it is "male" or
     * "female" in any case and the host is a RegistrationActivity.
     */
    private void setFacebookInfo(GraphUser user) {
    	
    	if (viewHolder != null && user != null ) {
    		
    	
    		if (user.getFirstName() != null) {
    			viewHolder.firstNameBox.setText(user.getFirstName());
    		}
            
        	if (user.getLastName() != null) {
       			viewHolder.lastNameBox.setText(user.getLastName());
        	}
       	
			if (user.getBirthday() != null) {
				viewHolder.birthdateBox.setText(user.getBirthday());
			}
			
            if (user.getUsername() != null) {
                String pictureURL = "https://graph.facebook.com/"+user.getUsername()+"/picture";
                viewHolder.imagePicker.chooseImage(pictureURL);
            }
           
            String gender = (String) user.getProperty("gender");
            if (gender != null &&
                    getActivity() instanceof RegistrationActivity &&
                    (gender.equalsIgnoreCase("male") || gender.equalsIgnoreCase("female"))) {
                ((RegistrationActivity) getActivity()).setFacebookGender(gender);
            }
            
    	}
    }
    
    /**
     * Runs on the UI thread. The user's icon is shown only when no picture was restored, so a
     * picture picked before a rotation survives.
     */
    public void populateFieldsFromUser(final UserInfo user) {
        final ViewHolder vh = viewHolder;
        if (vh != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                	if (chosenUrl == null || chosenUrl.length() == 0) {
                		vh.imagePicker.chooseImage(user.getIconUrl());
                	}
                	vh.firstNameBox.setText(user.getFirstName());
                	vh.lastNameBox.setText(user.getLastName());
                }
            });
        }
    }
    
    /**
     * First marks the picker pending on the UI thread, which keeps the done button off. Then, on
     * the thread pool, it copies the content into a temp file in chunks of 1024 bytes. If nothing
     * was copied, it falls back to uploadFromUri; otherwise it calls uploadFile with the temp
     * file.
     */
    private void compressAndUpload(final Uri uri){

        Log.v("RegisterDetailsFragment", "Compress and Upload from uri: " + uri.toString());
        
    	ScheduledThreadPoolExecutor threadPool = SmugApplication.getInstance().getThreadPool();
    	
    	getActivity().runOnUiThread(new Runnable() {
			public void run() {
		     	if(viewHolder.imagePicker != null)	
		    		viewHolder.imagePicker.setProgressPending();
			}
		});
    	
    	threadPool.submit(new Runnable() {
    		public void run() {
    			try{
    				ContentResolver cr = getActivity().getContentResolver();
    				InputStream is = cr.openInputStream(uri);
    				String type = cr.getType(uri);
    				String filename = "user_tempicon_icon";
    				// The extension comes from the MIME type. For "image/jpeg" this gives "jpg",
    				// so the upload name below becomes "user_tempicon_icon.jpg". The temp file
    				// gets "jpg" as its suffix without a dot.
    				String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
    				
    				File temp = File.createTempFile(filename, ext);
    				BufferedInputStream bis = new BufferedInputStream(is);
    				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(temp));
    				byte buffer[] = new byte[1024];
    				// Counts chunks, not exact kilobytes. For example, a 2500-byte stream gives 3.
    				int kb = 0;
    				int read;
    				while ((read = bis.read(buffer)) != -1) {
    				    bos.write(buffer, 0, read);
    				    kb++;
    				    Log.v("ProfileActivity", "Written " + kb + "kb");
    				}
    				bis.close();
    				bos.close();
    				if (kb == 0) uploadFromUri(uri);
    				else{
                        Log.v("RegisterDetailsFragment", "Written " + kb + "kb");
    					uploadFile(filename + "." + ext, temp.getCanonicalPath());
    				}
    			
    			} catch (FileNotFoundException e) {
    			e.printStackTrace();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		    
    		}
    	});
    }
    
    /**
     * Resolves the content to a path with GalleryImage. A path starting with "http" is loaded
     * remotely through the picker and uploaded without cropping or rotating. A local file is
     * decoded, cropped, previewed, rotated from EXIF, previewed again and uploaded. Any exception,
     * including a path shorter than four characters, is only printed.
     */
    void uploadFromUri(final Uri uri){
    	Log.v("RegisterDetailsFragment", "Running the worker thread for reencoding the bitmap");
    	
       	
		try {
			GalleryImage im = new GalleryImage(uri);
			
	    	String path = im.getPath(getActivity().getContentResolver());
	    	if(path.substring(0,4).equals("http")){
	    		final String filename = path.substring(path.lastIndexOf('/')+1);
	    		
    			// This replaces the picker's listener, which was this fragment. After it, remote
    			// loads upload the image instead of reaching onRemoteImageLoaded below.
    			viewHolder.imagePicker.setOnRemoteImageLoadedListener(new ImagePicker.OnRemoteImageLoadedListener() {
    		    	
					@Override
					public void onRemoteImageLoaded(final Bitmap loadedImage) {
						SmugApplication.getInstance().getThreadPool().submit(new Runnable(){
							public void run(){
				    			uploadBitmap(loadedImage, filename);

				    			getActivity().runOnUiThread(new Runnable() {
									public void run() {
								     	if(viewHolder != null && viewHolder.imagePicker != null){
								     		viewHolder.imagePicker.previewImage(loadedImage);
								     		viewHolder.imagePicker.setProgressPending();
								     	}
									}
								});
							}
						});
					}
		    	});
				viewHolder.imagePicker.loadRemoteImage(path);
	    	}else{
		    	File file = new File(path);
		    	final String filename = file.getName();
		    	ExifInterface exif = new ExifInterface(file.getCanonicalPath());
		    	
		    	// GalleryImage decodes the file here with the argument 600.
		    	Bitmap bmp = im.getBitmap(file, 600);
		    	
		    	final Bitmap cropped = cropImage(bmp);
		    	getActivity().runOnUiThread(new Runnable() {
					public void run() {
				     	if(viewHolder != null && viewHolder.imagePicker != null){
				     		viewHolder.imagePicker.previewImage(cropped);
				     		viewHolder.imagePicker.setProgressPending();
				     	}
					}
				});    		    
		    	
		    	final Bitmap transformed = rotateImageFromExif(cropped, exif);
		    	getActivity().runOnUiThread(new Runnable() {
		    		public void run() {
		    			if(viewHolder != null && viewHolder.imagePicker != null){
		    				viewHolder.imagePicker.previewImage(transformed);
		    				viewHolder.imagePicker.setProgressPending();
		    			}
		    		}
		    	});    		    
		    			    	
		    	uploadBitmap(transformed, filename);
	    	}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Reads the EXIF data from the path before decoding, then crops to the square and previews.
     * Then it rotates and previews again, so the user sees the crop before the rotation ends, and
     * finally uploads. Errors are only printed.
     */
    void uploadFile(String fileName, String path){
    	Log.v("ProfileActivity", "Upload file " + fileName + " at path " + path);
    	
    	
    	
    	try {
			ExifInterface exif = new ExifInterface(path);
			Bitmap bmp =  BitmapFactory.decodeFile(path);
	    	
	    	final Bitmap cropped = cropImage(bmp);
	    	getActivity().runOnUiThread(new Runnable() {
				public void run() {
			     	if(viewHolder != null && viewHolder.imagePicker != null)	{
			     		Log.d("ProfileActivity", "Using bmp");
						viewHolder.imagePicker.previewImage(cropped);
						viewHolder.imagePicker.setProgressPending();
					}
				}
			});    		    
	    	
	    	final Bitmap transformed = rotateImageFromExif(cropped, exif);
	    	getActivity().runOnUiThread(new Runnable() {
				public void run() {
			     	if(viewHolder != null && viewHolder.imagePicker != null)	{
			     		Log.d("ProfileActivity", "Using transformed");
						viewHolder.imagePicker.previewImage(transformed);
						viewHolder.imagePicker.setProgressPending();
			     	}
				}
			});    
	    	
	    		    	
	    	uploadBitmap(transformed, fileName);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	
    	
    }
    
    /**
     * Pictures over 10000 pixels are scaled to 100x100, and smaller ones are copied at their own
     * size. For example, a 200x200 crop has 40000 pixels and becomes 100x100. Non-square remote
     * pictures are squeezed to 100x100 as well.
     */
    void uploadBitmap(final Bitmap transformed, String filename){
    	ByteArrayOutputStream bao = new ByteArrayOutputStream();

		Bitmap transformed_after;
		if(transformed.getWidth()*transformed.getHeight() > 10000){
			transformed_after = Bitmap.createScaledBitmap(transformed, 100, 100, false);
		}else{
			transformed_after = Bitmap.createScaledBitmap(transformed, transformed.getWidth(), transformed.getHeight(), false);
		}
    	MultipartEntityBuilder up;
    	// A bitmap with alpha is sent as PNG at quality 100, and any other as JPEG at quality 95.
    	// The form field is named "file".
    	if(transformed_after.hasAlpha()){
    		transformed_after.compress(Bitmap.CompressFormat.PNG, 100, bao);
    		up = MultipartEntityBuilder.create()
    				.addBinaryBody("file", bao.toByteArray(), ContentType.create("image/png"), filename);
    	}else{
    		transformed_after.compress(Bitmap.CompressFormat.JPEG, 95, bao);
    		up = MultipartEntityBuilder.create()
        			.addBinaryBody("file", bao.toByteArray(), ContentType.create("image/jpeg"), filename);
    	}
		Log.v("RegisterDetailFragment", "Sending...");
    	FileUploader uploader = new FileUploader();
    	// This fragment is the upload handler, so progress, result and error all come back to the
    	// methods above.
    	uploader.uploadFile("https://images.example/image/register", up, RegisterDetailsFragment.this);
    	
    }
    
    /**
     * Builds a matrix from the EXIF orientation and returns a transformed copy, or the same bitmap
     * when the orientation is normal or unknown. Unknown values match no case, so didChange stays
     * false.
     */
    private Bitmap rotateImageFromExif (Bitmap bmp, ExifInterface exif) {
    	Matrix transform = new Matrix();
    	int width = bmp.getWidth();
		int height = bmp.getHeight();
		Boolean didChange = false;
		
		int rotateWidth;
		int rotateHeight;
		// Width and height size the source region for createBitmap in the quarter-turn cases. For
		// example, 300x400 gives 300 by 300*300/400 = 225 with integer division. A 200x200 crop
		// gives 200x200, so the whole square is used.
		if (height > width) {
			rotateWidth = width;
			rotateHeight = width*width/height;
		}else{
			rotateHeight = height;
			rotateWidth = height*height/width;
		}
		
    	
    	switch(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL))
		{
			case ExifInterface.ORIENTATION_ROTATE_90:
				transform.postRotate(90);
				height = rotateHeight;
				width = rotateWidth;
				didChange = true;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				transform.postRotate(180);
				didChange = true;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				transform.postRotate(270);
				height = rotateHeight;
				width = rotateWidth;
				didChange = true;
				break;
			// Flips and the two diagonal cases combine a scale of -1 with a quarter turn, with no
			// rotation alone. Note the pre and post order of the matrix calls.
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				transform.preScale(1, -1);
				didChange = true;
				break;
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				transform.preScale(-1, 1);
				didChange = true;
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				transform.preRotate(90);
				transform.postScale(-1, 1);
				height = rotateHeight;
				width = rotateWidth;
				didChange = true;
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				transform.preRotate(90);
				transform.postScale(1, -1);
				height = rotateHeight;
				width = rotateWidth;
				didChange = true;
				break;
			case ExifInterface.ORIENTATION_NORMAL:
				break;
		}
    	
    	if(didChange)
    		return Bitmap.createBitmap(bmp, 0, 0, width, height, transform, true);
    	
    	return bmp;
    }
    
    /**
     * Cuts the centred square and scales it to 200x200 without filtering. For example, an 800x600
     * source is cut at x = (800-600)/2 = 100 to a 600x600 square, which then becomes 200x200.
     */
    private Bitmap cropImage(Bitmap source){
    	Bitmap source2;
    	if(source.getWidth() > source.getHeight()){
    		source2 = Bitmap.createBitmap(source, (source.getWidth()-source.getHeight())/2, 0, source.getHeight(), source.getHeight());
    		source2 = Bitmap.createScaledBitmap(source2, 200, 200, false);
    	}else if (source.getHeight() > source.getWidth()){
    		source2 = Bitmap.createBitmap(source, 0, (source.getHeight()-source.getWidth())/2, source.getWidth(), source.getWidth());
    		source2 = Bitmap.createScaledBitmap(source2, 200, 200, false);
    	}else{
    		source2 = Bitmap.createScaledBitmap(source, 200, 200, false);
    	}
    	return source2;
    }
    
    /**
     * Builds ProfileData only when the four text values are non-null. Unlike getProfileData, it
     * passes the URL through even when it is null.
     */
    public ProfileData setProfileData(String first, String last, String pass, String bday, String url) {
    	ProfileData out = null;
    	if (first != null && last != null && pass != null && bday!= null) {
				out = new ProfileData(first, last, pass, bday, url);
 		}
    	return out;
    }
    
    /**
     * Returns null when the first name, last name or password getter gives null. The birth date is
     * non-null whenever the view exists, and a missing icon URL becomes "".
     */
    public ProfileData getProfileData() {
    	String first =  getFirstName();
    	String last = getLastName();
    	String pass = getPassword();
    	String bday = getBirthDate();
		String url  = (getIconUrl() == null) ? "" : getIconUrl();
    	ProfileData out = null;
    	if (first != null && last != null && pass != null && bday!= null) {
			out = new ProfileData(first, last, pass, bday, url);
    	}
    	return out;
    }
        
	/**
	 * Writes the picked date as month/day/year, the form registerUser splits.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		if (viewHolder != null) {
			// DatePicker months start at zero, hence the plus one. The month and day get two
			// digits and the year four, and Locale.US keeps the digits in ASCII.
			viewHolder.birthdateBox.setText(String.format(Locale.US, "%02d/%02d/%04d", monthOfYear + 1, dayOfMonth, year));
		}
	}
	
	/**
	 * The picker has finished a remote load, so its pending state may have changed. The button is
	 * checked again.
	 */
	@Override
	public void onRemoteImageLoaded(Bitmap loadedImage) {
		setDoneButtonActive(getView());
	}	
    
    /**
     * Each of the "first", "last" and "icon" extras is optional, and only the ones present are
     * applied.
     */
    private class FacebookReceiver extends BroadcastReceiver {
    	@Override
        public void onReceive(Context context, Intent intent) {
    		
    		if (intent != null) {
    			Bundle extra = intent.getExtras();
    			if (extra != null) {
	    			if (extra.containsKey("first")) {
	    				viewHolder.firstNameBox.setText(extra.getString("first"));
	    			}
    				
	    			if (extra.containsKey("last")) {
	    				viewHolder.lastNameBox.setText(extra.getString("last"));
	    			}
	    			
	    			if (extra.containsKey("icon")) {
	    				viewHolder.imagePicker.chooseImage(extra.getString("icon"));
	    			}
    			}
	    	}
    	}
    }
    
    /**
     * The boolean "gender" extra is true for male. The local isMale shadows the field, so the
     * field is set through RegisterDetailsFragment.this and is then saved with the instance state.
     */
    private class GenderReceiver extends BroadcastReceiver {
    	@Override
        public void onReceive(Context context, Intent intent) {
    		
    		boolean isMale;
    		
    		if (intent != null) {
    			Bundle extra = intent.getExtras();
    			if (extra != null) {
	    			if (extra.containsKey("gender")) {
	    				isMale = extra.getBoolean("gender");
	    	            if (!isMale) {
	    	            	ImageView defaultIcon = (ImageView) viewHolder.imagePicker.findViewById(R.id.imagePicker_image);
	    	            	defaultIcon.setImageResource(R.drawable.female);
	    	            	defaultIcon.invalidate();
	    	            	RegisterDetailsFragment.this.isMale = false;
	    	            }else{
	    	            	ImageView defaultIcon = (ImageView) viewHolder.imagePicker.findViewById(R.id.imagePicker_image);
	    	            	defaultIcon.setImageResource(R.drawable.male);
	    	            	defaultIcon.invalidate();
	    	            	RegisterDetailsFragment.this.isMale = true;
	    	            }
	    			}
    			}
	    	}
    	}
    }
}
