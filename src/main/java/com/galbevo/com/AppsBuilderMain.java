/*
 * Runs the launch flow. It shows the splash layout and calls the application's init, which reports
 * a mode through OnABModeListener. In RELEASE mode the splash fragment is committed after about
 * 1.2 seconds. In DEMO mode the splash is committed only after the user enters a valid numeric App
 * ID in a dialog, and cancelling the dialog finishes the activity. In PUSH mode the JSON from the
 * launching intent is parsed, marked as read and shown in a dialog, and no splash is added. One
 * FragmentTransaction and the destroyed flag are shared between onCreate's callbacks and
 * onDestroy.
 */
package com.galbevo.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.Volley;
import com.facebook.Session;
import com.galbevo.com.Other.MessageBar;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderMain extends FragmentActivity {
	
	private AppsBuilderApplication app;
	private MessageBar mMessageBar;
	// the splash is not added once the activity is gone
	private boolean destroyed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);
		
		app = (AppsBuilderApplication) getApplication();
		// Shared bar used for the invalid App ID warning and the cache-cleared confirmation.
		mMessageBar = app.getAbMessageBar(this,false);
		
        // A single transaction is built here and captured by the mode callbacks. Each path that
        // uses it commits it once, because a FragmentTransaction cannot be committed twice.
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		final Fragment fragmentSplash = Fragment.instantiate(this, AppsBuilderFragmentSplash.class.getName());
		
		app.init(this, new OnABModeListener() {
			
			@Override
			public void callback(AppsBuilderApplication.ABMode mode) {
				
				switch (mode) {
				case DEMO:
					// The splash is added only when the App ID prompt calls back. If the user
					// cancels, the activity finishes and the fragment is never added.
					appsBuilderDemoStart(new OnDemoListener() {

						@Override
						public void callback() {
							ft.add(R.id.frameLayout, fragmentSplash, null);
							ft.commit();
							// Runs the commit right away instead of waiting for the next pass of
							// the main looper.
							getSupportFragmentManager().executePendingTransactions();
						}
					});
					break;
				case RELEASE:
					// The add is only recorded here. It is committed on the UI thread once the
					// delay thread ends.
					ft.add(R.id.frameLayout, fragmentSplash, null);
			        // Keep the splash visible for a moment in a background thread
			        Thread splashThread = new Thread() {
			            @Override
			            public void run() {
			                int waited = 0;
			                try {
			                    // Twelve sleeps of 100 ms give 1200 ms. An interrupt ends the wait
			                    // early, but the finally block still commits.
			                    while(waited < 1200) {
			                        sleep(100);
			                        waited += 100;
			                    }
			                }
			                catch(InterruptedException e) {
			                    // do nothing
			                } finally {
			                	getContext().runOnUiThread(new Runnable() {
			                	    @Override
			                	    public void run() {
			                	    	// Without this check the commit would run against an
			                	    	// activity that has already been destroyed.
			                	    	// commitAllowingStateLoss avoids the IllegalStateException
			                	    	// thrown when the state has already been saved.
			                	    	if (destroyed)
			                	    		return;
			                	    	ft.commitAllowingStateLoss();
			                			getSupportFragmentManager().executePendingTransactions();
			                	    }
			                	});
			                }
			            }
			        };
			        splashThread.start();
					break;
				case PUSH:
					 // The extra holds JSON with "message" and "id". If it is absent or invalid,
					 // the exception is swallowed and both values stay null when they are passed
					 // on.
					 String datas = getContext().getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT);
					 String message = null;
					 String id = null;
					 try{
						 JSONObject jPush = new JSONObject(datas);
						 message = jPush.optString("message");
						 id = jPush.optString("id");
					 }
					 catch (Exception e) { }
					 
					 //mark as read
					 Utilities.setPushRead(getContext(), id);
					 
					 Utilities.prepareDialogPush(getContext(), message);
					break;
				default:
					break;
				}
			}
		});
	}

	
	/**
	 * Demo mode goes directly to the App ID prompt.
	 */
	private void appsBuilderDemoStart(OnDemoListener onDemoListener) {
		askForAppId(onDemoListener);
	}
	
	
	//we can get application list, in order to choose the app
	@SuppressWarnings("unused")
	private void askForCredentials(final String userSet, final String pwdSet, final OnDemoListener onDemoListener) {
    	// Posts username and password to the user-apps endpoint. A JSON array reply builds the
    	// picker list. Any other reply shows a retry bar whose click makes the login view visible
    	// again.
    	HashMap<String, String> data = new HashMap<String, String>();
    	String url = app.getServer() + getString(R.string.get_user_apps);
    	data.put("username", userSet);
    	data.put("password", pwdSet);
    	Utilities.getRemoteFile(AppsBuilderMain.this, url, data, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
			
			@Override
			public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData result) {
	    		String response = result._result;
				JSONArray datas;
				try {
					datas = new JSONArray(response);
				} catch (Exception e) {
					e.printStackTrace();
					datas = null;
				}
	    		if (datas == null) {
	    			MessageBar mMessageBar = app.getAbMessageBar(getContext(), true);
	    			mMessageBar.show("Failed loading apps list\nplease retry.", "OK", -1, new MessageBar.OnMessageClickListener() {
						
						@Override
						public void onMessageClick() {
							getContext().findViewById(R.id.login).setVisibility(View.VISIBLE);
						}
	    			});
	    		}
	    		else {
	    			prepareListAppDemo(datas, onDemoListener);
	    		}
			}
		}, false);
	}
	
	/**
	 * Adds a list view on top of the activity content on the UI thread. Each row shows a title,
	 * taken from a key in a string resource and from "titolo", and an "app_icon" image.
	 */
	private void prepareListAppDemo(final JSONArray items, final OnDemoListener onDemoListener) {
		getContext().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ViewGroup content = (ViewGroup) getContext().findViewById(android.R.id.content);
				LayoutInflater inflater = LayoutInflater.from(getContext());
		        View view = inflater.inflate(R.layout.simplelistview, content, false);
                content.addView(view);
				
				ListView listView = (ListView) findViewById(android.R.id.list);
				
		        AppsBuilderAdapter adapter = new AppsBuilderAdapter(getContext(), R.layout.griditem, true);
		        adapter.setItems(items);
		        adapter.setJSTitleKeys(getContext().getString(R.string.CATEGORIES_TITLE_STYLE),"titolo");
		        adapter.setJSDescriptionKeys(null, null);
		        adapter.setBlackFont(true);
		        adapter.setJSImageKey("app_icon", true, 80,true);
		        
		        
		        listView.setAdapter(adapter);
		               
		        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						Integer appId = null;
						try {
							// If a row has no integer "id", the exception is printed and appId
							// stays null when it reaches setAppId.
							appId = items.getJSONObject(position).getInt("id");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						// Puts back the splash layout, which drops the list overlay, so
						// R.id.frameLayout exists when the callback adds the fragment.
						setContentView(R.layout.splashscreen);
						app.setAppId(getContext(), appId);
		            	onDemoListener.callback();
					}
				});
			}
		});
	}

	
	/**
	 * Reuses the login dialog view as a numeric App ID prompt. Its fields are prefilled from this
	 * activity's preferences, where "-1" means nothing was saved. The dialog is wired to
	 * yesRunnable, which validates the entry, and noRunnable, which finishes the activity.
	 */
	private void askForAppId(final OnDemoListener onDemoListener) {
		final Runnable yesRunnable = new Runnable() {
			public void run() {
				String sId = ((EditText)getContext().findViewById(R.id.username)).getText().toString();
				String server = getContext().getString(R.string.baseurl);
				
				// For example, "42" parses to 42 and proceeds. "0" fails id > 0, and text that
				// does not parse leaves id at -1; both fall through to the warning. Either entry
				// is still saved to preferences first.
				if (sId.length() > 0) {
					getPreferences(MODE_PRIVATE).edit().putString("test_app_id", sId).commit();
					// The server saved and applied is always the baseurl resource, not the text in
					// the hidden code field.
					getPreferences(MODE_PRIVATE).edit().putString("test_server", server).commit();
					int id = -1;
					try {
						id = Integer.parseInt(sId);
					}
					catch (NumberFormatException e) {
						e.printStackTrace();
					}
					if (id > 0) {
						app.setAppId(getContext(), id);
						app.setServer(getContext(), server);
		            	onDemoListener.callback();
		            	return;
					}
				}
				mMessageBar.show("Please insert a valid App ID.", "OK", -1, new MessageBar.OnMessageClickListener() {

					@Override
					public void onMessageClick() {}
				});
			}
	    };
		
	    final Runnable noRunnable = new Runnable() {
		   public void run() {
			   getContext().finish();
		   }
	    };
		
	    final View view = Utilities.inflateLoginView(getContext());
	    Utilities.prepareDialogPreview(getContext(), view, new AppsBuilderApplication.OnJobCompleteListener() {
			public void callback(AppsBuilderApplication.ABResult success) {
				view.findViewById(R.id.username).setVisibility(View.VISIBLE);
		    	((EditText)view.findViewById(R.id.username)).setInputType(InputType.TYPE_CLASS_NUMBER);
		    	((EditText)view.findViewById(R.id.username)).setHint("");
		    	((TextView)view.findViewById(R.id.message)).setText("Application ID:");
		    	
		    	// The code field is hidden but holds the base URL, or the saved test_server when
		    	// there is one.
		    	view.findViewById(R.id.code).setVisibility(View.GONE);
		    	((EditText)view.findViewById(R.id.code)).setText(getContext().getString(R.string.baseurl));
		    	
		    	String testServer = getPreferences(MODE_PRIVATE).getString("test_server", "-1");
		    	String testAppId = getPreferences(MODE_PRIVATE).getString("test_app_id", "-1");
		    	
		    	if (!testAppId.equals("-1")) {
		    		((EditText)view.findViewById(R.id.username)).setText(testAppId);
		    	}
		    	
		    	if (!testServer.equals("-1")) {
		    		((EditText)view.findViewById(R.id.code)).setText(testServer);
		    	}
		    	
		    	TextView clear = (TextView)view.findViewById(R.id.clear_cache);
		    	clear.setVisibility(View.VISIBLE);
		    	clear.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Deletes only the images folder under the cache path, which is formatted
						// with the app_id resource.
						Volley.clear(getContext(), String.format(getContext().getString(R.string.path_cache), getContext().getString(R.string.app_id))+"/images");
						mMessageBar.show("Cache cleared.", "OK", -1, new MessageBar.OnMessageClickListener() {
							
							@Override
							public void onMessageClick() {
								//do nothing here
							}
						});
					}
				});
		    	
		    	Utilities.prepareRunnableAuth(getContext(), view, yesRunnable, noRunnable, true);
			}
		});
	}

	
    private interface OnDemoListener {
    	public void callback();
    }

	/**
	 * Lets anonymous inner classes refer to this activity, where a bare this would mean the inner
	 * object.
	 */
	private Activity getContext() {
		return this;
	}
	/**
	 * Callback through which the application's init delivers the launch mode to onCreate.
	 */
	public interface OnABModeListener{
		public void callback(AppsBuilderApplication.ABMode mode);
	}

	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Passes results to the active Facebook session so login flows started from this activity
	    // can complete.
	    if (Session.getActiveSession() != null) {
	    	Session.getActiveSession().onActivityResult(AppsBuilderMain.this, requestCode, resultCode, data);
	    }
	}

	@Override
	protected void onDestroy() {
		// Set on the UI thread, like the delayed commit runnable, so that runnable sees it and
		// skips the commit.
		destroyed = true;
		super.onDestroy();
	}
}
