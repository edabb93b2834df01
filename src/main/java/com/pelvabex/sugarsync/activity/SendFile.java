/*
 * Lets the user e-mail the record held by SugarSyncDataExchange to addresses typed or picked into
 * the To field, with an optional message. The send button or menu item checks the addresses
 * against the session user name, shows a spinner and starts a SendWorker on a new thread. The
 * worker gets a login seed, hashes the stored password with it and calls sendRequest. It reports
 * back through the SendWorkerListener methods, which switch to the UI thread, close the spinner
 * and show the result dialog. The worker survives configuration changes through
 * onRetainCustomNonConfigurationInstance and is re-attached in afterOnCreate, and subclasses
 * change the texts, the validation and sendRequest.
 */
package com.pelvabex.sugarsync.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.Contacts;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.pelvabex.app.NetworkConfig;
import com.pelvabex.app.android.SugarSyncDataExchange;
import com.pelvabex.app.android.util.AndroidMD5Util;
import com.pelvabex.app.android.util.MiscUtil;
import com.pelvabex.app.android.util.http.HTTPUtil;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.app.util.ShareUtil;
import com.pelvabex.log.Logger;
import com.pelvabex.net.Session;
import com.pelvabex.sugarsync.ContactsEngineFactory;
import com.pelvabex.sugarsync.GettingStartedGameStatus;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.service.ISugarSyncService;
import com.pelvabex.sugarsync.service.ServiceAccessor;
import com.pelvabex.util.AppData;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Activity that sends the currently selected record to a list of
 * e-mail recipients.
 */
public class SendFile extends SugarActivity implements SendWorkerListener
{
		
	// Projection array for ContactPicker
    private static final String[] PEOPLE_PROJECTION = new String[] {
        "_id",
        "primary_phone",
        "type",
        "number",
        "label",
        "name",
        "primary_email",
    };		
	
    /**
     * Static, so it is shared by every instance and by the static ContactListAdapter; setupToField
     * empties it on newer platforms and it stays empty for the rest of the process.
     */
    protected static String emailOnlySelect = "primary_email>0";
	
	/**
	 * Rebuilt on every getEmailsList call; sendRequest reads this field, so it holds whatever
	 * validateInput parsed just before the send started.
	 */
	protected Vector<String> emailsList = null;
	protected BBRecord rec;
	protected ProgressDialog pd;
	/**
	 * These three texts are set here and overwritten by subclasses after super.afterOnCreate
	 * returns.
	 */
	protected String sendingStatus;
	protected String sendSuccess;
	protected String sendFail;
	/**
	 * Assigned on the background thread in sendAction or restored after a configuration change,
	 * and cleared in handleSendStatus once a result is shown.
	 */
	protected SendWorker sendWorker = null;
	/**
	 * Each Flurry event name is sent at most once and then set to null.
	 */
	private String flurrySendSuccessEvent;
	private String flurrySendFailEvent;
	private String flurryPageViewEvent;
	
	/**
	 * Handles one-time initialization of the Activity.
	 */
    @Override
    protected void afterOnCreate(Bundle savedInstanceState) 
    {
        setContentView(R.layout.sendfile);   
        
		// The record comes from the shared exchange singleton and must already be set there; the
		// title and all result texts are built from its name.
		rec = SugarSyncDataExchange.getInstance().getRecord();
		setTitle(rec.toString());        

		sendingStatus = getString(R.string.SendFile_sending);
		sendSuccess = MessageFormat.format(getString(R.string.SendFile_sent),
				rec.toString());
		sendFail = getString(R.string.SendFile_fail);

        setupToField();        
        
        Button goButton = (Button)findViewById(R.id.SendButton);
        goButton.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				sendAction();				
			}
        	
        });
        
        ImageView pickerView = (ImageView)findViewById(R.id.ContactPicker);
        // Only ACTION_DOWN opens the picker and returns true to consume the touch; request code 1
        // is the same one the menu uses.
        pickerView.setOnTouchListener(new View.OnTouchListener()
        {
			public boolean onTouch(View view, MotionEvent event) 
			{
				boolean result = false;
				int action = event.getAction();
				switch (action)
				{
					case MotionEvent.ACTION_DOWN:
						// If image is touched, start ContactsPicker
						Intent i = new Intent(SendFile.this, ContactsPicker.class);
						startActivityForResult(i, 1);
						result = true;
						break;
						
					default:
						break;
							
				}
				return result;
			}
        	
        });
        
        // After a rotation the previous instance's worker comes back here, or null if no send was
        // started.
        sendWorker = (SendWorker) getLastCustomNonConfigurationInstance();        
        
        if (sendWorker != null)
        {
			// A worker that is still running gets a new spinner. One that has finished has its
			// stored result delivered at once by registerListener, so no spinner is shown.
			if (!sendWorker.sendDone())
			{
				showProgressDialog();
			}
			sendWorker.registerListener(this);	        	
        }
        
		// Flurry
		setFlurrySendSuccessEvent("SendFile");
		setFlurrySendFailEvent("SendFileError");
		setFlurryPageViewEvent("SendFilePageView");
    }
    
    /**
     * Handles re-activation of this Activity;
     * sends a FlurryAgent page view if necessary.
     */
    @Override
    protected void onStart()
    {
    	super.onStart();
    	// Nulling the name means the page view is reported once per activity instance, not on
    	// every restart.
    	if(flurryPageViewEvent != null)
    	{
        	FlurryAgent.onEvent(flurryPageViewEvent);
        	flurryPageViewEvent = null;
    	}
    }
    
    /**
     * Sets the Flurry page view event to be sent.
     * @param event The event to send Flurry when the Activity is started.
     */
    protected final void setFlurryPageViewEvent(String event)
    {
    	flurryPageViewEvent = event;
    }

    /**
     * Sets the Flurry success event to be sent.
     * @param event The event to send Flurry on a successful send.
     */
    protected final void setFlurrySendSuccessEvent(String event)
    {
    	flurrySendSuccessEvent = event;
    }

    /**
     * Sets the Flurry failure event to be sent.
     * @param event The event to send Flurry on a failed send.
     */
    protected final void setFlurrySendFailEvent(String event)
    {
    	flurrySendFailEvent = event;
    }

    
    /**
     * Fills the To field's autocomplete from the People provider, sorted by name, using an adapter
     * that takes over the cursor.
     */
    private void setupToField()
    {
    	// Example: an SDK string of "7" parses to 7, which is at least 5, so the primary-email
    	// filter is dropped and every person is listed.
    	if (Integer.parseInt(Build.VERSION.SDK) >= 5) 
    	{
    		emailOnlySelect = "";	// No filter on Android 2.0+
    	}
    		    	
        ContentResolver content = getContentResolver();
        Cursor cursor = content.query(Contacts.People.CONTENT_URI, PEOPLE_PROJECTION, 
        		emailOnlySelect, null, "name ASC");
        
        ContactListAdapter adapter = new ContactListAdapter(this, cursor);       
        AutoCompleteTextView toField = 
            (AutoCompleteTextView)findViewById(R.id.ToField);
        toField.setAdapter(adapter);
    }
    
    
	/**
	 * Called to persist state during device configuration changes.
	 */    
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
        // The listener is removed so the worker never calls into the instance being torn down; the
        // new instance registers itself again in afterOnCreate.
        if (sendWorker != null)
        {
        	sendWorker.unregisterListener();
        }
        
        return sendWorker;
	}
	
	
	private void showProgressDialog()
	{
        // A new dialog replaces pd on each call; it cannot be cancelled, so it only goes away
        // through sendSuccess or sendFailure.
        pd = new ProgressDialog(this);
        String template = getString(R.string.SendFile_sending_progress);
        pd.setMessage(MessageFormat.format(template, sendingStatus, rec.toString()));
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.show();
	}
    

    /**
     * Binds the service first because validation needs the session user name; nothing is sent
     * unless validateInput returns true.
     */
    protected void sendAction()
    {	    	
		// Validate the input against the current user name from the service.
		ServiceAccessor.bindAndRun(new ServiceAccessor.ServiceAction() 
        {
			public void run(ISugarSyncService service) 
			{
				if(validateInput(service.getSessionManager().getSession().getUsername()))
				{
					showProgressDialog();
					
					// Create new SendWorker thread to send this request.
					Thread t = new Thread()
			        {
			        	public void run()
			        	{	        		
			        		// The worker is created and doSend is called on the new thread, and
			        		// the spinner is already showing before that thread starts.
			        		sendWorker = new SendWorker();
			        		sendWorker.registerListener(SendFile.this);
			        		sendWorker.doSend();
			        	}
			        };
			        t.start();
				}
			}
        });
        
    }
    
    
    /**
     * Validates the input message
     * 
     * Currently validation of the "to" e-mail addresses is done here, 
     * but in subclasses it can include more than just that
     */
    protected boolean validateInput(String userName)
    {
		// This call also refreshes the emailsList field that sendRequest later joins.
		Vector<String> emails = getEmailsList();
		if (emails.size() == 0)
		{
			MiscUtil.showSimpleOKAlertDialog(this, getString(R.string.SendFile_no_email));
			return false;
		}
		else
		{
			Iterator<String> iterator = emails.iterator();
			// Stops at the first address ShareUtil rejects and names it in the alert; the later
			// addresses are not checked.
			while (iterator.hasNext())
			{
				String email = iterator.next();
								
				if (!ShareUtil.emailMostlyValid(email))
				{				
					String template = getString(R.string.SendFile_invalid_email);
					MiscUtil.showSimpleOKAlertDialog(this, MessageFormat.format(template, email));
					return false;
				}
			}
			return true;
		}    	
    }
    
    /**
     * Gets the text for the message button
     * @return string for small send text 
     */
    protected String getSendActionText()
    {
    	// Label for options menu item 2; ShareAlbum and ShareFolder return a share label instead.
    	return getString(R.string.SendFile_send);
    }
    

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Item ids 1 and 2 are the ones onOptionsItemSelected switches on.
		menu.add(0, 1, 0, 
				R.string.menu_choose_contacts).setIcon(android.R.drawable.ic_menu_add);
		
		menu.add(0, 2, 0, 
				getSendActionText()).setIcon(android.R.drawable.ic_menu_send);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean result = false;
		Intent intent;
		
		int itemID = item.getItemId();
		switch (itemID)
		{
			case 1:
				// Add contacts
				intent = new Intent(SendFile.this, ContactsPicker.class);
				startActivityForResult(intent, 1);
				
				result = true;
				break;

			case 2:
				// Send
				sendAction();
				
				result = true;
				break;
			
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A picker closed without data leaves the field as it is; requestCode and resultCode are
		// not checked.
		if (data == null)
		{
			return;
		}
		
		TextView toView = (TextView)findViewById(R.id.ToField);
		String currentText = toView.getText().toString();		
		StringBuffer addEmails = new StringBuffer(currentText);
		
		if (currentText.trim().length() > 0 && !currentText.endsWith(","))
		{
			addEmails.append(",");
		}
		
		// The two lists are read as parallel by index, and a name may be null.
		ArrayList<String> selectedNames = 
			data.getStringArrayListExtra("com.sugarsync.sugarsync.intentparams.ContactsPicker.names");
		ArrayList<String> selectedAddresses = 
			data.getStringArrayListExtra("com.sugarsync.sugarsync.intentparams.ContactsPicker.addresses");
		
		for (int i = 0; i < selectedNames.size(); i++)
		{
			String name = selectedNames.get(i);
			String address = selectedAddresses.get(i);
			
			// Use "name<address>" when a name is known, else the bare address
			if (name != null)
			{
				addEmails.append(name).append("<").append(address).append(">");
			}
			else
			{
				addEmails.append(address);
			}
			addEmails.append(",");
		}
		
		((TextView)findViewById(R.id.ToField)).setText(addEmails);
	}
	
    protected Vector<String> getEmailsList()
    {    	
    	emailsList = new Vector<String>();
		String emails = ((TextView)findViewById(R.id.ToField)).getText().toString();
		StringTokenizer st = new StringTokenizer(emails, ",");
		while (st.hasMoreTokens())
		{
			String token = st.nextToken().trim();
			String oneEmail = token;
			int leftIdx = token.indexOf('<');
			int rightIdx = token.indexOf('>');
			if (leftIdx != -1 && rightIdx != -1)
			{
				oneEmail = token.substring(leftIdx + 1, rightIdx);
			}
			emailsList.add(oneEmail);
		}
		
		return emailsList;
    }
    
	/**
	 * Runs on the worker thread. It joins the non-empty addresses and posts them with the message,
	 * subject, file id, user id, password hash and login seed to the sendfile path on the
	 * configured web server.
	 */
	protected boolean sendRequest(String msg, String subject, 
			String fileID, long userID, String pwHash, String loginSeed)
	{
		boolean ret = true;
		StringBuffer emails = new StringBuffer();

		for (Iterator<String> it = emailsList.iterator(); it.hasNext();)
		{
			String email = it.next();
			if (email.length() != 0)
				emails.append(email).append(',');
		}
		emails.deleteCharAt(emails.length() - 1);
			

		List<NameValuePair> params = new ArrayList<NameValuePair>();  
		params.add(new BasicNameValuePair("iphone", "1"));  
		params.add(new BasicNameValuePair("sendTo", emails.toString()));  
		params.add(new BasicNameValuePair("message", msg));  
		params.add(new BasicNameValuePair("subject", subject));  
		params.add(new BasicNameValuePair("fileId", fileID + ""));  
		params.add(new BasicNameValuePair("u", userID + ""));  
		
		params.add(new BasicNameValuePair("p", pwHash));  
		params.add(new BasicNameValuePair("s", loginSeed));  
		
		String urlBase = "https://" + NetworkConfig.getWebServerName();
		String result = HTTPUtil.getStringFromPOST(urlBase + "/redirect/files/1.0/iphone/sendfile", params);
		
		// A null response or any body without "SUCCESS" in any letter case counts as a failure and
		// is logged.
		if (result == null || result.toUpperCase().indexOf("SUCCESS") == -1)
		{
			ret = false;
			Logger.getInstance().error("SendFile: failed with message " + result);
		}
		
		return ret;
	}
	
	/**
	 * Utility function that handles the status received from the server:
	 * displays a dialog indicating success or not based on the passed-in
	 * parameter.
	 * @param status true if the send succeeded, false if not
	 */
    protected void handleSendStatus(boolean status)
    {
    	// Clean up.
    	if (sendWorker != null)
    	{
    		// The worker is dropped before the dialog is shown, so a retry starts a fresh worker
    		// and a later rotation has nothing to replay.
    		sendWorker.unregisterListener();
    		sendWorker = null;
    	}
    	
		AlertDialog.Builder adb = new AlertDialog.Builder(SendFile.this);
		adb.setMessage(status ? sendSuccess : sendFail);
		// After a failure OK only closes the dialog and the screen stays open for another try.
		// After a success it binds the service, updates the Getting Started steps and finishes the
		// activity.
		adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				if(status == true)
				{					
					ServiceAccessor.bindAndRun(new ServiceAccessor.ServiceAction() 
			        {
						public void run(ISugarSyncService service) 
						{
							// If this share is due to Getting Started, make sure
							// the steps are updated accordingly.
							GettingStartedGameStatus gameStatus = 
								GettingStartedGameStatus.getInstance();
							// Index 0 is the send-document step and index 1 the send-picture step,
							// matched by comparing the record name with each step's file name;
							// both checks run independently.
							boolean [] active = gameStatus.activeStatus;
							if(active[0] == true 
									&& rec.toString().equals(
										GettingStartedGameStatus.getSendDocFilename(
												SendFile.this)))
							{
								gameStatus.completeStatus[0] = true;
								// Go Back to Getting Started
								Intent i = new Intent(
										SendFile.this, 
										GettingStartedGame.class);
								startActivity(i);
							}
							if(active[1] 
							         && rec.toString().equals(
										GettingStartedGameStatus.getSendPicFilename(
												SendFile.this)))
							{
								gameStatus.completeStatus[1] = true;
								// Go Back to Getting Started
								Intent i = new Intent(
										SendFile.this, 
										GettingStartedGame.class);
								startActivity(i);
							}
							
							// Bail on activity now.
							finish();												
						}
			        });
				}
			}	        	
		});
		adb.show();
    }
    
	public void sendFailure() 
	{
		// Worker callbacks arrive off the UI thread, so dialog work is posted to it; the spinner
		// is dismissed only if it exists and is showing.
		runOnUiThread( new Runnable()
		{
			public void run()
			{    			
				if (pd != null && pd.isShowing())
				{
					pd.dismiss();
				}
				handleSendStatus(false);
			}

        });
	}

	public void sendSuccess()
	{
		runOnUiThread( new Runnable()
        {
			public void run()
			{   
				if (pd != null && pd.isShowing())
				{
					pd.dismiss();
				}
				handleSendStatus(true);
			}
        });		
	}
	
    /**
     * Worker object that runs the actual send in a background thread
     */
    private class SendWorker
    {
    	/**
    	 * Null while the activity is between unregisterListener and registerListener; a result
    	 * that arrives then is kept in sendStatus and replayed. As an inner class the worker reads
    	 * the fields and views of the activity that created it.
    	 */
    	private SendWorkerListener listener = null;
    	/**
    	 * Three states: null while running, then TRUE or FALSE. This lets sendDone and
    	 * registerListener tell a running send from a failed one.
    	 */
    	private Boolean sendStatus = null;
    	
    	/**
    	 * Default constructor.
    	 */
    	public SendWorker()
    	{
    		;
    	}
    	
    	/**
    	 * Method to determine if the send is complete
    	 * @return true if the send is done, else false
    	 */
    	public boolean sendDone()
    	{
    		return sendStatus != null;
    	}
    	
    	/**
    	 * Utility function -- notifies the listener of success.
    	 */
    	private void fireSendSuccess()
    	{
    		if (listener != null)
    		{
    			listener.sendSuccess();
    		}
    		
        	// The Flurry event is sent even when no listener is attached, and only once because
        	// the name is cleared.
        	if(flurrySendSuccessEvent != null)
        	{
            	FlurryAgent.onEvent(flurrySendSuccessEvent);
            	flurrySendSuccessEvent = null;
        	}
    	}
    	
    	/**
    	 * Utility function -- notifies the listener of failure.
    	 */
    	private void fireSendFailure()
    	{
    		if (listener != null)
    		{
    			listener.sendFailure();
    		}

        	if(flurrySendFailEvent != null)
        	{
            	FlurryAgent.onEvent(flurrySendFailEvent);
            	flurrySendFailEvent = null;
        	}
    	}
    	
    	/**
    	 * Registers a listener to be used to notify of completion.
    	 * @param swl The listener to register.
    	 */
    	public void registerListener(SendWorkerListener swl)
    	{
    		listener = swl;
    		// Replays a finished result to the newly registered listener, so an activity recreated
    		// after the send ended still gets its dialog.
    		if (sendStatus != null)
    		{
    			if (sendStatus.booleanValue())
    			{
    				fireSendSuccess();
    			}
    			else
    			{
    				fireSendFailure();
    			}
    		}
    	}
    
        /**
         * Unregisters the listener used to notify of completion.
         */
    	public void unregisterListener()
    	{
    		listener = null;
    	}
    	
    	/**
    	 * Performs the actual send.
    	 */
    	public void doSend()
    	{
    		// sendStatus is always set before the matching fire call, so a listener that registers
    		// later still receives the same outcome.
    		ServiceAccessor.bindAndRun(new ServiceAccessor.ServiceAction() 
            {
				public void run(ISugarSyncService service) 
				{
					Session session = service.getSessionManager().getSession();
			    	String fileID = rec.getPath();
			    	long userID = session.getUserId();
			    	String username = session.getUsername();
		    		String subject = MessageFormat.format(
		    				getString(R.string.SendFile_subject), username);
		    		// An empty message is replaced by the default text formatted with the user
		    		// name.
		    		String msg = ((TextView)findViewById(R.id.MsgField)).
		    			getText().toString();
		    		if (msg.length() == 0)
		    		{
		    			msg = MessageFormat.format(getString(
		    					R.string.SendFile_msg), username);
		    		}
		    	
		    					    	
					// Get a login seed and send the request.
					// Replace '+' with '%2B' because the '+' may otherwise be 
					// interpreted as a space
					username = username.replace("+", "%2B");
					
	    			String loginSeed = HTTPUtil.getStringFromURL(
	    					"https://" + 
	    					NetworkConfig.getWebServerName() + "/auto-login?name=" 
	    					+ username);
	    			
	    			// A null login seed means the GET failed and the send ends as a failure.
	    			if (loginSeed == null)
	    			{
	    				sendStatus = Boolean.FALSE;
	    				fireSendFailure();
	    			}
	    			else
	    			{
	    				// Decode the stored password, then generate the hash.
	    				String password = AppData.getInstance().getProperty(
	    						"password");
	    				// The stored password is Base64-decoded and then hashed with the seed
	    				// bytes; a null result from either step ends as a failure without
	    				// contacting the send endpoint.
	    				byte [] pw = Base64.decodeBase64(password.getBytes());
	    				
	    				if (pw == null)
	    				{
	    					sendStatus = Boolean.FALSE;
	    					// This is an error - catch by sending failure
	    					fireSendFailure();
	    					
	    				}
	    				else
	    				{
	    					String pwHash = AndroidMD5Util.getInstance().getHash(
	    							loginSeed.getBytes(), pw);
	    					if (pwHash == null)
	    					{
	    						sendStatus = Boolean.FALSE;
    	    					// This is an error - catch by sending failure
	    	    				fireSendFailure();	    						
	    					}
	    					else
	    					{
	    						// The boolean from sendRequest is autoboxed into sendStatus, which
	    						// also marks the worker as done.
	    						sendStatus = sendRequest(msg, subject, 
	    								fileID, userID, pwHash, loginSeed);
	    						if (sendStatus.booleanValue())
	    						{
	    							fireSendSuccess();
	    						}
	    						else
	    						{
	    							fireSendFailure();
	    						}
	    					}
	    				}
	    			}
    			
	    		}
            });
    	}
    	
    }	// class SendWorker
    	
    
    /**
     * Supplies autocomplete rows showing each person's name in column 5. When a row is picked,
     * convertToString returns the whole field text with the chosen "name<email>" after the earlier
     * comma-separated entries, and each name's first address is cached in emailsMap.
     */
    public static class ContactListAdapter extends CursorAdapter implements Filterable 
    {
        private ContentResolver mContent;
        
        /**
         * Keyed by display name, so people who share a name share the first address found. A
         * lookup that finds no address is not cached and is repeated next time.
         */
        private HashMap<String, String> emailsMap = new HashMap<String, String>();
        private String currentString;

        public ContactListAdapter(Context context, Cursor c) 
        {
            super(context, c);
            mContent = context.getContentResolver();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) 
        {
            final LayoutInflater inflater = LayoutInflater.from(context);
            final TextView view = (TextView) inflater.inflate(
                    android.R.layout.simple_dropdown_item_1line, parent, false);
            // Index 5 is "name" in PEOPLE_PROJECTION.
            view.setText(cursor.getString(5));
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) 
        {
            ((TextView) view).setText(cursor.getString(5));
        }

        @Override
        public String convertToString(Cursor cursor) 
        {            
        	String peopleName = cursor.getString(5);
        	String priEmail = emailsMap.get(peopleName);
        	if(priEmail == null)
        	{
        		// Go and get the primary e-mail address.
        		int peopleID = cursor.getInt(0);
        		Vector<String> emails = ContactsEngineFactory.getEmailAddresses(
        				mContent, peopleID);
        		if(emails.size() > 0)
        		{
        			priEmail = emails.firstElement();
        			emailsMap.put(peopleName, priEmail);
        		}
        		else
        		{
        			priEmail = "";
        		}
        	}
        	
        	String displayStr = peopleName + "<" 
        		+ priEmail + ">";
        	
        	// currentString is set by runQueryOnBackgroundThread, so a filter query must have run
        	// before a row is converted.
        	if(currentString.length() == 0)
        	{        	
        		return displayStr;
        	}
        	else
        	{
        		return currentString + "," + displayStr;
        	}
        }

        private String getConstraint(CharSequence constraint)
        {
            if (constraint != null)
            {
                String s = constraint.toString();
                int index = s.lastIndexOf(',');
                if (index == -1) 
                {
                    return s;
                }
        		return s.substring(index + 1).trim();
    		}
    		return null;
        }
        
        private void setCurrentString(CharSequence constraint)
        {
        	currentString = "";
        	if (constraint != null)
            {
    			int index = constraint.toString().lastIndexOf(',');
    			if(index != -1)
    			{
        			currentString = constraint.toString().substring(0, index);        			
    			}
            }
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) 
        {
            setCurrentString(constraint);        	
            
        	Cursor cursor;
        	
            // A custom filter provider gets only the last entry being typed.
            if (getFilterQueryProvider() != null) 
            {
                cursor = getFilterQueryProvider().runQuery(
                		getConstraint(constraint));
            }
            else 
            {
                StringBuilder buffer = null;
                String[] args = null;
                // Builds "UPPER(name) GLOB ?", preceded by the email filter and AND when that
                // filter is not empty. The argument is the last entry in upper case plus '*', e.g.
                // "an" becomes "AN*", a case-insensitive prefix match. A null constraint uses
                // emailOnlySelect alone.
                if (constraint != null) 
                {
                    buffer = new StringBuilder();
                    if (emailOnlySelect.length() > 0)
                    {
                        buffer.append(emailOnlySelect + " AND ");
                    }
                    buffer.append("UPPER(");
                    buffer.append("name");
                    buffer.append(") GLOB ?");
                    
                
                    args = new String[] { getConstraint(constraint)
                            .toUpperCase() + "*" };
                }
                
                cursor = mContent.query(Contacts.People.CONTENT_URI, PEOPLE_PROJECTION, 
                		buffer == null ? emailOnlySelect : buffer.toString(), 
                		args, "name ASC");
            }
            
           return cursor;
        }
    }	// class ContactListAdapter
    
    
}	// class SendFile
