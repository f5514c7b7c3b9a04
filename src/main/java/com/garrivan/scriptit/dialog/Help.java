/*
 * Activity that shows help pages in a WebView. It reopens the URL stored in the LastVisitedUrl
 * preference and saves the current URL back in onStop. Links load inside the same WebView, and the
 * menu offers home, back and forward. historyToBase64String and fromStringBase64 turn a
 * back/forward list into Base64 text through Java object serialization and back again. Both return
 * null on failure.
 */
package com.garrivan.scriptit.dialog;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrivan.scriptit.R;
import com.garrivan.scriptit.utilities.App;
import com.garrivan.scriptit.utilities.Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;

public class Help extends Activity 
{
    /**
     * Strings shorter than this are rejected before any decoding.
     */
    private static final int MIN_SERIALIZED_SIZE = 10;
    private WebView webView = null; 
	
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.help);

		ActionBar actionBar = getActionBar();
		// A ColorDrawable built without a color is transparent, so both action bar areas get no
		// background.
		actionBar.setSplitBackgroundDrawable(new ColorDrawable());
		actionBar.setBackgroundDrawable(new ColorDrawable());

		
		webView = (WebView) findViewById(R.id.wv_body);
		
		// Clearing the cache here and setting LOAD_NO_CACHE below makes pages load from the
		// network instead of stored copies.
		webView.clearCache(true);	
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Loading the URL here and returning true keeps link clicks inside this WebView.
				view.loadUrl(url);
				return true;
			}
		});
        
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Initial zoom, given as a percentage.
        webView.setInitialScale(225);
    	webView.loadUrl(App.Preference.LastVisitedUrl.get());
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.help, menu);
		return true;
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
        switch (item.getItemId())
        {
            case R.id.help_home:{
                webView.loadUrl(Constants.Url.HELP);
                break;
            }

            case R.id.help_backward:{
                webView.goBack();
                break;
            }
            case R.id.help_forward:{
                webView.goForward();
                break;
            }
            
            default:
                break;
        }
		
		// Returns true for every item, including ids not handled above.
		return true;
	}
	
	@Override
	protected final void onStop()
	{
		super.onStop();
	
        // Stores whatever page is showing, so the next onCreate reopens it.
        App.Preference.LastVisitedUrl.set(webView.getUrl());
	}
	
	public final String historyToBase64String()
	{
	    String result = null;
	    try
		{
	        WebBackForwardList backForwardList = webView.copyBackForwardList();
	        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
	        objectOutputStream.writeObject(backForwardList);
	        objectOutputStream.close();
	        // Returns null if writing the object throws an IOException.
	        result = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    return result;
	} 
	
	public static WebBackForwardList fromStringBase64(String base64String)
	{
	    // A null argument throws here, before the length check.
	    if (base64String.length() < MIN_SERIALIZED_SIZE)
		{
	        return null;
	    }
	    WebBackForwardList o = null;
	    try
		{
	        ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(base64String, Base64.DEFAULT)));
	        o = (WebBackForwardList) objectInputStream.readObject();
	        objectInputStream.close();
	    } catch (StreamCorruptedException e1) {
	        // resource was not written with ObjectOutputStream : not serialized
	        e1.printStackTrace();
	    } catch (OptionalDataException e1) {
	        e1.printStackTrace();
	    } catch (ClassNotFoundException e1) {
	        e1.printStackTrace();
	    } catch (IOException e1) {
	        e1.printStackTrace();
	    }
	    // Null when the string is too short or any decode or read step fails.
	    return o;
	}
	
}
