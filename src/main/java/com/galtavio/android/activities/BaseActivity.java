/*
 * Base activity that hosts fragments on a back stack. Each entry's back-stack name and fragment
 * tag are both the fragment's simple class name, which is how getTopFragment,
 * getLastFragmentOfType and the duplicate check in addFragmentNew find fragments. addFragmentNew
 * passes data as string arguments and tells the old top fragment it is losing focus;
 * onBackStackChanged then gives the new top gainingFocus after every push or pop. While resumed,
 * the activity is the global remote-call error handler: it shows a retry dialog whose buttons wake
 * the waiting call through the RemoteCallHolder's monitor. Menu items are cached by id for later
 * visibility and title changes, and a back press at the stack root becomes onExitClick.
 */
package com.galtavio.android.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.bridanex.ads.util.UtilFunctions;
import com.bridanex.ads.util.UtilSettings;
import com.galtavio.android.IGameApp;
import com.galtavio.android.R;
import com.galtavio.android.dataholders.BaseDataHolder;
import com.galtavio.android.dataholders.Const;
import com.galtavio.android.fragments.AppUserNoticeFragment;
import com.galtavio.android.fragments.AppUserProfileFragment;
import com.galtavio.android.fragments.BaseFragment;
import com.galtavio.android.fragments.ItemAddFragment;
import com.galtavio.android.fragments.ItemDetailFragment;
import com.galtavio.android.remoting.CallExecutor;
import com.galtavio.android.remoting.Communicator;
import com.galtavio.android.remoting.IGlobalErrorHandler;
import com.galtavio.android.remoting.RemoteCallHolder;
import com.galtavio.android.util.EncrypterWrapper;
import com.util.errorHandling.Reporter;
import com.util.img.MemoryImageView;

import java.util.ArrayList;
import java.util.Hashtable;

public class BaseActivity extends SherlockFragmentActivity implements FragmentManager.OnBackStackChangedListener, IGlobalErrorHandler
{	
	/**
	 * Set by popBackStackUntilRoot(data, ...) and handed out once by getAndClearBackstackBundle.
	 */
	private Bundle backstackBundle;
	/**
	 * Number of extra back-stack entries still treated as the root by onKeyDown/onKeyUp. With the
	 * default 0, a back press at one entry or fewer means exit.
	 */
	protected int backStackCountModifier;
	public static String appInstallUrl;
	public static String appContactUsEmail = "dev@mail.example";
	
	/**
	 * Set to true by onExitClick just before finish().
	 */
	protected boolean _exiting;
	/**
	 * True between a root back-key press consumed in onKeyDown and its release in onKeyUp.
	 */
	private boolean _keyDown;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The Application class must implement IGameApp, or this cast throws ClassCastException on
		// every screen.
		IGameApp app = ((IGameApp)getApplication());
        app.initializeAppIfNeeded(this);
        
        // Screens shorter than 640 pixels get a fullscreen window, which hides the status bar.
        if(UtilFunctions.getScreenSize(this).heightPixels < 640)
    	{
	    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	      	          WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}
        // Bounds the decoding of picked images (MemoryImageView.setImageURI) before they are laid out.
        MemoryImageView.mScreenWidth = UtilFunctions.screenWidth;

        setTitle("");      
        
        // Registration makes onBackStackChanged run after each push and pop, which is what
        // delivers gainingFocus.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Calls that fail while this screen is in front ask it whether to retry.
		CallExecutor.errorHandler = this;
	}
	
	/**
	 * Stores first-run defaults: fast navigation on, encrypted auto-login on, and the account
	 * email as the encrypted user name.
	 */
	protected void firstTimeOnlyInitialization()
	{
		UtilSettings.saveSettingsBoolean(this, "KEY_PREF_FAST_NAVIGATE", true);
		EncrypterWrapper.inst.saveBoolean(this, "KEY_USR_AUTO_LOGIN", true);
		// The account email is stored only from API level 5 (Eclair) on.
		if(UtilFunctions.androidMinimum(Build.VERSION_CODES.ECLAIR))
		{
			EncrypterWrapper.inst.saveString(this, "KEY_USR_NAME", UtilFunctions.getAccountEmail(this));
		}
	}
	
	/**
	 * The caller is expected to wait on rch. Each button sets retryCall and then calls notify
	 * inside synchronized (rch), because notify must hold that object's monitor and the waiter
	 * reads retryCall after it wakes.
	 */
	@Override
	public void errorOccurred(final RemoteCallHolder rch, final Exception ex)
	{   
		// The dialog has to be built on the UI thread, since this callback can arrive from the
		// thread running the remote call.
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{   
					AlertDialog adError = new AlertDialog.Builder(BaseActivity.this).create();     
					adError.setTitle("Cannot reach Server");
					adError.setMessage("Application could not establish connection to the server, " +
							"please verify that your Internet connection is working. Do you wish to retry?");
					// Not cancelable, so back or an outside touch cannot close it without a button
					// waking the waiting call.
					adError.setCancelable(false);
					adError.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{ 
							// Set before notify so the woken thread sees the retry request.
							rch.retryCall = true;
							synchronized (rch)
							{
								rch.notify();
							}							
						}
					});
					// The report button is offered only when Communicator.DEBUG is set.
					if(Communicator.DEBUG)
					{
						adError.setButton(AlertDialog.BUTTON_NEUTRAL, "Send Report", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{ 
								Reporter.addToLog("Request:");
								Reporter.addToLog(rch.debugRequest);
								Reporter.addToLog("Response:");
								Reporter.addToLog(rch.debugResponse);
								Reporter.reportError(ex);
								// The dialog is closed: the waiting call ends with retryCall false.
								synchronized (rch)
								{
									rch.notify();
								}
							}
						});
					}
					adError.setButton(AlertDialog.BUTTON_NEGATIVE, "No, logout", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The waiting call is released with no retry.
							rch.retryCall = false;
							synchronized (rch)
							{
								rch.notify();
							}
							// After releasing the call, this screen closes.
							finish();
						}
					});
					adError.show();
			}
		});	
	}
	
	@Override
	public void onBackStackChanged()
	{
		// After a pop, this refocuses the fragment that is revealed. An empty stack gives null and
		// nothing happens.
		BaseFragment bf =  getTopFragment();
		if(bf != null)
		{	
			bf.gainingFocus(this);
			
			// The class must match exactly; a subclass of ItemDetailFragment counts as false.
			if(bf.getClass().equals(ItemDetailFragment.class))
			{
				navigationLayoutRequired(true);
	
			}
			else
			{
				navigationLayoutRequired(false);
			}
			
		}
	}
	
	/**
	 * Hook that does nothing here; subclasses can override it to show or hide navigation.
	 */
	public void navigationLayoutRequired(boolean on)
	{	
	}
	
	public void addFragmentNew(BaseFragment fragment, BaseDataHolder data, Object... keysAndParams)
	{
		addFragmentNew(R.id.mainRoot, fragment, data, keysAndParams);
	}
	
	/**
	 * The fragment gets the data object directly and also as JSON in its arguments. If the top
	 * fragment has the same simple class name, the new fragment is not added: the existing one
	 * gets refocused and keeps its old arguments.
	 */
	public void addFragmentNew(int hostResId, BaseFragment fragment, BaseDataHolder data, Object... keysAndParams)
	{
		FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if(data != null)
        {
        	// setBaseData runs only for non-null data, while generateBundle skips mData on null,
        	// so both stay consistent.
        	fragment.setBaseData(data);
        }
        Bundle bundle =generateBundle(data, keysAndParams);       
            
        fragment.setArguments(bundle);
        
        //notify that a fragment is losing focus
        String fragmentName = fragment.getClass().getSimpleName();
        BaseFragment bf =  getTopFragment();
        // Compared by simple name, which matches the tag and back-stack name used below.
        if(bf != null && bf.getClass().getSimpleName().equals(fragmentName))
        {
        	Log.d("BaseActivity", "Fragment " + fragmentName + " already on top of the stack!");
        	bf.refocused(this);
        }
        else
        {
        	if(bf != null)
        	{
        		bf.losingFocus(this);        		
        	}
                
	        // The same name is used as tag and back-stack entry name, so getTopFragment can find
	        // the fragment from the entry.
	        fragmentTransaction.add(hostResId, fragment, fragmentName);
	        fragmentTransaction.addToBackStack(fragmentName);
	        fragmentTransaction.commitAllowingStateLoss();    
	        // Added and focused now: a fragment may have sent its request in setArguments, and a
	        // reply handed over before its view and focus exist would be lost.
	        fragmentManager.executePendingTransactions();
        }
	}

	/**
	 * keysAndParams alternates key and value, and both are turned into strings. For example,
	 * ("itemId", 42) stores "itemId" -> "42", so readers must parse numbers back. A pair whose
	 * value is null is skipped.
	 */
	public Bundle generateBundle(BaseDataHolder data,
			Object... keysAndParams) 
	{
		Bundle bundle = new Bundle();
        if(data != null)
        {
        	bundle.putString("mData", data.toJson());  
        }
        // An odd number of arguments makes keysAndParams[i+1] run past the end and throw
        // ArrayIndexOutOfBoundsException.
        for(int i=0;i<keysAndParams.length; i+=2)
        {
        	if(keysAndParams[i+1] == null)
        	{
        		continue;
        	}
        	// The ""+ prefix turns a null key into the key "null".
        	bundle.putString(""+keysAndParams[i], ""+keysAndParams[i+1]);
        }
		
		return bundle;
	}
    
    /**
     * Returns null on an empty stack.
     */
    public BaseFragment getTopFragment()
    {    	
        BaseFragment bf = null;
    	FragmentManager fragmentManager = getSupportFragmentManager();

        if (fragmentManager.getBackStackEntryCount() > 0) 
        {
            FragmentManager.BackStackEntry backEntry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
            String entryName = backEntry.getName();

            // The cast throws if the fragment under that tag is not a BaseFragment; the lookup
            // gives null if no fragment has the tag.
            bf = (BaseFragment)fragmentManager.findFragmentByTag(entryName);
        }
        
        return bf;
    }
        
    /**
     * Pops all but the first entry and returns whether anything was popped. For example, 4 entries
     * give 3 pops and true; 1 or 0 entries give no pop and false. popBackStack only queues each
     * pop, so the stack is unchanged when this returns.
     */
    public boolean popBackStackUntilRoot()
    {
    	int nrOfFragments = getSupportFragmentManager().getBackStackEntryCount() - 1;
    	for(int i=0; i < nrOfFragments; i++)
    	{
    		getSupportFragmentManager().popBackStack();
    	}    	
		
    	return (nrOfFragments > 0);
    }
    
    /**
     * The bundle is stored before the pops are queued, so it is already in place when they run.
     */
    public boolean popBackStackUntilRoot(BaseDataHolder data, Object... keysAndParams)
    {
    	backstackBundle = generateBundle(data, keysAndParams);  
    	
    	return popBackStackUntilRoot();
    }

	/**
	 * Hands out the stored bundle once; later calls return null until popBackStackUntilRoot(data,
	 * ...) stores another.
	 */
	public Bundle getAndClearBackstackBundle()
	{
        Bundle b = backstackBundle;
        
    	if(backstackBundle != null)
    	{
    		backstackBundle = null;
    	}
    	
		return b;
	}

	/**
	 * Uses the layout's mainLoading view if it has one, otherwise a progress dialog. loadingEnded
	 * makes the same choice, so start and end must happen with the same layout.
	 */
	public void loadingStart()
	{
		View mainLoading = (View)findViewById(R.id.mainLoading);
		if(mainLoading != null)
		{
			mainLoading.setVisibility(View.VISIBLE);
		}
		else
		{
			UtilFunctions.progressDialogStart(this, "Loading..");
		}
	}

	public void loadingEnded()
	{
		View mainLoading = (View)findViewById(R.id.mainLoading);
		if(mainLoading != null)
		{
			mainLoading.setVisibility(View.GONE);
		}
		else
		{
			UtilFunctions.progressDialogEnd();
		}
	}
	
	/**
	 * Filled through menuAddItem and keyed by item id; adding an id again replaces the earlier
	 * item.
	 */
	protected Hashtable<Integer, MenuItem> mMenuItems = new Hashtable<Integer, MenuItem>();
	public void menuAddItem(MenuItem mi)
	{
		mMenuItems.put(mi.getItemId(), mi);
	}
	
	public MenuItem menuGetItem(int id)
	{
		return mMenuItems.get(id);
	}
	
	/**
	 * Copies the list into an array so both overloads share processMenuVisibility.
	 */
	public void menuItemsVisibility(boolean visible, ArrayList<Integer> ids)
	{
		Integer[] stupidArray = new Integer[ids.size()];
		ids.toArray(stupidArray);
		
		processMenuVisibility(visible, stupidArray);
	}
	
    public void menuItemsVisibility(boolean visible, Integer... ids)
    {    	
    	processMenuVisibility(visible, ids);
    }

	/**
	 * Ids with no cached item are skipped.
	 */
	public void processMenuVisibility(boolean visible, Integer[] ids)
	{
		for(int i=0; i<ids.length; i++)
    	{
    		MenuItem mi = mMenuItems.get(ids[i]);
    		if(visible && mi != null)
    		{
    			// When shown, the submit item has its title reset to R.string.submit.
    			if(mi.getItemId() == R.id.bar_submit)
    			{
    				mi.setTitle(R.string.submit);
    			}
    		}
    		if(mi != null)
    		{
    			mi.setVisible(visible);
    		}
    	}
	}
    
    /**
     * Hides every cached item and returns whether any were cached.
     */
    public boolean menuHideAllItems()
    {
    	for(Integer item: mMenuItems.keySet())
    	{
    		mMenuItems.get(item).setVisible(false);
    	}
    	
    	return (mMenuItems.size() > 0);
    }
    

	/**
	 * At the root (count <= backStackCountModifier + 1, e.g. 1 entry with modifier 0), the first
	 * BACK press is consumed and flagged. This keeps the default back handling from acting on it.
	 * Repeated presses while still flagged go to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
        boolean result = false;

        //solve Fragments problems with back button
        if((getSupportFragmentManager().getBackStackEntryCount() <= (backStackCountModifier + 1))
           && (keyCode == KeyEvent.KEYCODE_BACK) && !_keyDown)
        {
            _keyDown = true;
            result = true;
        }
        else
        {
            result = super.onKeyDown(keyCode, event);
        }
        
		return result;
	}
    
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		 //solve Fragments problems with back button
        if(_keyDown && (getSupportFragmentManager().getBackStackEntryCount() <= (backStackCountModifier + 1))
           && (keyCode == KeyEvent.KEYCODE_BACK))
        {
            // Cleared before onExitClick, so a later press starts fresh.
            _keyDown = false;
            if(onExitClick())
            {
                return true;
            }
        }
        _keyDown = false;
		
		return super.onKeyUp(keyCode, event);
	}

    /**
     * Returning true stops onKeyUp from passing the release to super; an override returning false
     * lets the default back handling run.
     */
    public boolean onExitClick()
    {
        Log.d("BaseActivity", "onExitClick");
        _exiting = true;
        finish();
    	return true;
    }
    
    /**
     * Returns the top fragment only if its class equals t exactly, otherwise null. The cast to T
     * is unchecked.
     */
    public <T> T getTopFragment(Class<T> t) 
    {
    	BaseFragment bf =  getTopFragment();
		// A subclass of t does not match.
		if(bf != null && !bf.getClass().equals(t))
		{
			bf = null;		
		}
    	
    	return (T)bf;
    }
    
    // searches the back stack below the top entry
    public <T> T getLastFragmentOfType(Class<T> t)
    {
    	Fragment fragment = null; 
    	
    	FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) 
        {	        	
        	int i = fragmentManager.getBackStackEntryCount() - 1;
        	
        	// i starts at count-1 and is decremented after the test, so the first index read is
        	// count-2 and the top entry is skipped. For example, 3 entries examine index 1, then
        	// index 0. The nearest match wins, and no match gives null.
        	while(i-- > 0)
        	{
                FragmentManager.BackStackEntry backEntry = fragmentManager.getBackStackEntryAt(i);
                String entryName = backEntry.getName();
	    		if(entryName.equals(t.getSimpleName()))
	            {
	    			fragment = fragmentManager.findFragmentByTag(entryName);
	            	break;	            	
	            }
        	}
        }
        
    	return (T)fragment;
    }
    
    /**
     * Requires bar_messages, bar_shareapp and bar_profile to be cached through menuAddItem first;
     * a missing one makes these calls throw NullPointerException.
     */
    public void loadMenuItemData()
    {   
    	MenuItem miMessages = menuGetItem(R.id.bar_messages);
    	
    	if(Communicator.getLoginData().Unread > 0)
    	{
    		miMessages.setTitle("");
    		miMessages.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    		newMessagesArrived(Communicator.getLoginData().Unread);
    	}
    	else
    	{
    		miMessages.setTitle("Messages");
    		miMessages.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    	}   
    	    	
    	// A LevelId of 3 pins the share item to the bar; any other value moves it to the overflow.
    	if(Communicator.getLoginData().LevelId == 3)
    	{
    		menuGetItem(R.id.bar_shareapp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);    		    		
    	}
    	else
    	{
    		menuGetItem(R.id.bar_shareapp).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    	}
    	
    	// The profile item's title shows the Experience value as text.
    	menuGetItem(R.id.bar_profile).setTitle(
    			""+Communicator.getLoginData().Experience);
    }

	/**
	 * Posts a notification that opens MainActivity with ACTION_VIEW on the messages page URI.
	 */
	private void newMessagesArrived(int messageNo) 
	{
		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.setAction(Intent.ACTION_VIEW);
		notificationIntent.setData(Const.Pages.getMessages());
		// FLAG_UPDATE_CURRENT refreshes the pending intent's data, and FLAG_ONE_SHOT lets it fire
		// once. From target 31 Android refuses a pending intent that is not marked immutable or
		// mutable.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
		
		// The count is used only for plural text; for example, 3 gives "You have 3 new messages!",
		// while exactly 1 uses the singular sentence below.
		String messages = String.format("You have %d new messages!", messageNo);
		if(messageNo == 1)
		{
			messages = "You have new message!";
		}		
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle(getString(R.string.app_name))
			.setContentText(messages)
			.setTicker(messages)
			.setAutoCancel(true);

		builder.setContentIntent(contentIntent);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// The fixed id means each notification replaces the previous one.
		mNotificationManager.notify(Const.Pages.INTENT_NOTIFICATION_ID, builder.getNotification());
	}    
	
	/**
	 * Dispatches on the URI host. itemadd, profile and messages ignore case, while itemdetail is a
	 * case-sensitive prefix. Any other host does nothing, and a null host throws
	 * NullPointerException.
	 */
	public void navigateToPage(Uri uri)
	{
		String page = uri.getHost();
		if(page.equalsIgnoreCase("itemadd"))
		{
			addFragmentNew(new ItemAddFragment(), null);
		}
		else 
		if(page.equalsIgnoreCase("profile"))
		{
			int userId = Communicator.getLoginData().UserId;
			// A non-empty path means the last segment is the user id, parsed as an int; otherwise
			// the logged-in user is shown. A non-numeric segment throws NumberFormatException.
			if(!TextUtils.isEmpty(uri.getPath()))
			{
				userId = Integer.parseInt(uri.getLastPathSegment());
			}
			addFragmentNew(new AppUserProfileFragment(), null, "appUserId", userId);
		}
		else 
		if(page.startsWith("itemdetail"))
		{
			// For example, host itemdetail with path /42 opens ItemDetailFragment with the
			// argument itemId = "42".
			int id = Integer.parseInt(uri.getLastPathSegment());
			addFragmentNew(new ItemDetailFragment(), null, "itemId", id);
		}
		else if(page.equalsIgnoreCase("messages"))
		{
			addFragmentNew(new AppUserNoticeFragment(), null);
		}
	}	
}
