/*
 * Hosts one WebView inside a full-screen translucent dialog for native game code, which drives it
 * through the static methods and hears back through the native callbacks. The constructor stores
 * the activity and the single instance and inflates the layout. createWebView then builds the
 * dialog and the WebView, setWebViewRect makes the layout the dialog's content, and setVisible
 * shows or cancels the dialog. The control methods post their work to the UI thread; apart from
 * createWebView and the scheme setter, they skip it while no WebView exists. Page events, back
 * presses and custom-scheme URLs are reported to native code with id 0, and the _id and index
 * arguments are never read.
 */
package com.netease.messiah;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Paint;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.netease.hyxd.R;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.concurrent.CountDownLatch;

public class MessiahWebView
{
	/**
	 * Set by the constructor, and every static method reaches the view state through it, so a
	 * MessiahWebView must be constructed before any of them run.
	 */
	public static MessiahWebView instance;
	/**
	 * Static so that the static entry points can post to this activity's UI thread.
	 */
	private static Activity m_activity;

	private WebView 				mWebView = null;
	private Dialog 					mWebViewDialog = null;
	/**
	 * The inflated layout that holds the WebView container mViewGroup and the back button;
	 * setWebViewRect makes it the dialog's content.
	 */
	private View 					mView = null;
	private ViewGroup 				mViewGroup = null;
	private Button 					mBackButton = null;
	/**
	 * URL scheme that marks JavaScript callbacks in shouldOverrideUrlLoading;
	 * setJavascriptInterfaceScheme writes it on the UI thread.
	 */
	private String 					mJSScheme = "";
	
	static {
		// Runs when the class is initialized, so the native libraries are loaded before any native
		// method below is called.
		System.loadLibrary("fmodex");
		System.loadLibrary("fmodevent");
		System.loadLibrary("Game");
	}
	public MessiahWebView(Activity activity)
	{
		m_activity = activity;
		instance = this;
		mView = LayoutInflater.from(m_activity).inflate(R.layout.webview, null);
		mViewGroup = (ViewGroup) mView.findViewById(R.id.layout);
		mBackButton = (Button) mView.findViewById(R.id.button);
		// The button does not navigate by itself; it only tells native code whether the page can
		// go back, and native code can then call goBack.
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (instance.mWebView != null) {
					if (instance.mWebView.canGoBack()) {
						didFinishLoading(0, "WebView:canGoBack:true");
					}
					else {
						didFinishLoading(0, "WebView:canGoBack:false");
					}
				}
			}
		});
	}

	/**
	 * Logs an error but still returns null when no instance has been constructed.
	 */
	public static MessiahWebView getInstance()
	{
		if(instance == null)
		{
			Log.e("MessiahWebView", "instance is null");
		}
		return instance;
	}

	public void initialize()
	{
		NativeRegisterClass();
	}

	/**
	 * Inverts the native answer, so a native true gives false here and a native false gives true.
	 */
	public static boolean _shouldStartLoading(int _id, String _url) {
		boolean res = shouldStartLoading(_id, _url);
		return !res;
	}

	public static void _onJsCallback(int _id, String _url) {
		onJsCallback(_id, _url);
	}

	public static void _didFinishLoading(int _id, String _url) {
		didFinishLoading(_id, _url);
	}

	public static void _didFailLoading(int _id, String _url) {
		didFailLoading(_id, _url);
	}
	
	/**
	 * Implemented in the loaded native libraries; the public underscore wrappers above forward to
	 * the private ones.
	 */
	public native static void NativeRegisterClass();
	private native static boolean shouldStartLoading(int _id, String _url);
	private native static void onJsCallback(int _id, String _url);
	private native static void didFinishLoading(int _id, String _url);
	private native static void didFailLoading(int _id, String _url);

	/**
	 * Returns 0 at once, before the posted runnable has built the dialog and the WebView, so other
	 * methods see mWebView as null until that runnable has run; calls posted later from the same
	 * thread queue behind it.
	 */
	public static int createWebView()
	{
		m_activity.runOnUiThread(new Runnable(){
			public void run()
			{
				instance.mWebViewDialog = new Dialog(m_activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
				instance.mWebViewDialog.setCanceledOnTouchOutside(false);
				Window window = instance.mWebViewDialog.getWindow();
					// Immersive sticky mode exists only from KitKat on, so older versions get the
					// same flags without it.
					int uiFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
						View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
							View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_FULLSCREEN |
							View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY :
						View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
							View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_FULLSCREEN;
				window.getDecorView().setSystemUiVisibility(uiFlags);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
				{
					WindowManager.LayoutParams lp = window.getAttributes();
					//全屏模式下设置该参数才是全屏
					lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
					window.setAttributes(lp);
				}
				
				instance.mWebView = new WebView(m_activity);
				// Undoes the process-wide pauseTimers from removeWebView, so a WebView recreated
				// after a removal runs its scripts again.
				instance.mWebView.resumeTimers();
				instance.mWebView.setFocusable(true);
				instance.mWebView.setFocusableInTouchMode(true);
				
				instance.mWebView.getSettings().setSupportZoom(false);
				instance.mWebView.getSettings().setDomStorageEnabled(true);
				instance.mWebView.getSettings().setJavaScriptEnabled(true);
				// Lets media play without a tap; zoom stays off until setScalesPageToFit turns it
				// on.
				instance.mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
				instance.mWebView.setOnKeyListener(new View.OnKeyListener(){
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// Only key-down is handled; a back press is consumed and reported as
						// canGoBack state, so the WebView does not go back by itself.
						if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
							WebView webView = (WebView)v;

							switch (keyCode) {
							case KeyEvent.KEYCODE_BACK:
								if (webView.canGoBack()) {
									_didFinishLoading(0, "WebView:canGoBack:true");
								}
								else {
									_didFinishLoading(0, "WebView:canGoBack:false");
								}
								return true;
							}
						}
						return false;
					}
				});
				instance.mWebView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url)
					{
						// Standard schemes return false so the WebView loads them itself; any
						// other scheme is treated as a JavaScript callback or is put to native
						// code.
						if (!(url.startsWith("http://") ||
									url.startsWith("https://") ||
									url.startsWith("file://") ||
									url.startsWith("javascript:") )) {
							try {
								URI uri = URI.create(url);
								if (uri != null && uri.getScheme().equals(instance.mJSScheme)) {
									final String urlString = url;
									m_activity.runOnUiThread(new Runnable()
									{
										public void run() {
											_onJsCallback(0, urlString);
										}
									});
									return true;
								}
							} catch(Exception e){
								Log.e("SingleWebViewClient", "Failed to create URI from url");
							}

							// One-element array that the worker can write its answer into; if the
							// worker leaves it unset it stays true, and the load is overridden and
							// not performed.
							final boolean[] shouldStartLoading = {true};
							final String urlString = url;
							final CountDownLatch latch = new CountDownLatch(1);
							// On the UI thread, runOnUiThread runs the worker at once; await then
							// blocks until the latch handed to the worker reaches zero.
							m_activity.runOnUiThread(new ShouldStartLoadingWorker(latch, shouldStartLoading, 0, urlString));	
							try {	          
								latch.await();
							} catch (InterruptedException e) {
								Log.e("SingleWebViewClient", "'shouldOverrideUrlLoading is failed");
							}
							// After an interruption, the array's current value is returned as is.
							return shouldStartLoading[0];
						}
						return false;
					}
					
					@Override
					public void onPageFinished(final WebView webView, final String url) {
						super.onPageFinished(webView, url);
						// The same native callback also carries the "WebView:canGoBack" strings,
						// so native code receives both page URLs and those status messages on it.
						m_activity.runOnUiThread(new Runnable()
						{
							public void run() {
								_didFinishLoading(0, url);
							}
						});
					}
					
					@Override
					public void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
						// Uses the error callback that gives the failing URL; native code receives
						// only that URL, not the error code or the description.
						super.onReceivedError(webView, errorCode, description, failingUrl);
						m_activity.runOnUiThread(new Runnable()
						{
							public void run() {
								_didFailLoading(0, failingUrl);
							}
						});
					}
				});
				
				instance.mWebView.setWebChromeClient(new WebChromeClient());
				instance.mWebView.requestFocus();
				// Fills the container from the inflated layout; the dialog displays it only once
				// setWebViewRect has set mView as its content.
				instance.mViewGroup.addView(instance.mWebView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		});
		return 0;
	}

	/**
	 * Tears down on the UI thread in this order: detach from the container, clear history and
	 * cache, pause, destroy, then detach mView from the parent that setWebViewRect gave it and
	 * dismiss the dialog.
	 */
	public static void removeWebView(int index) {
		m_activity.runOnUiThread(new Runnable(){
			public void run() {
				if (instance.mWebView != null) {
					instance.mViewGroup.removeAllViews();
					instance.mWebView.clearHistory();

					// NOTE: clears RAM cache, if you pass true, it will also clear the disk cache.
					// Probably not a great idea to pass true if you have other WebViews still alive.
					instance.mWebView.clearCache(true);
					instance.mWebView.onPause();

					instance.mWebView.removeAllViews();

					instance.mWebView.destroyDrawingCache();
					// NOTE: This pauses JavaScript execution for ALL WebViews,
					// do not use if you have other WebViews still alive.
					// If you create another WebView after calling this,
					// make sure to call mWebView.resumeTimers().
					instance.mWebView.pauseTimers();

					instance.mWebView.destroy();

					// Null out the reference so that you don't end up re-using it.
					instance.mWebView = null;
					((ViewGroup)(instance.mView.getParent())).removeView(instance.mView);
					// Clearing the dialog reference lets the next createWebView build a fresh
					// dialog.
					instance.mWebViewDialog.dismiss();

					instance.mWebViewDialog = null;
				}
			}
		});
	}
	
	/**
	 * show and cancel act on the dialog, and the WebView itself is also set to GONE while hidden.
	 */
	public static void setVisible(int _id, final boolean visible)
	{
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (instance.mWebView != null) {
					if (visible) {
						instance.mWebViewDialog.show();
					}
					else {
						instance.mWebViewDialog.cancel();
					}
					instance.mWebView.setVisibility(visible ? View.VISIBLE : View.GONE);
				}
			}
		});
	}

	public static void setBackgroundTransparent(int _id)
	{
		// API levels 10 and below skip this entirely.
		if (android.os.Build.VERSION.SDK_INT > 10) {
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (instance.mWebView != null) {
						instance.mWebView.setBackgroundColor(0x00000000);
						try {  
							// Reaches setLayerType through reflection to use a software layer with
							// the transparent background; any failure is printed and then ignored.
							Method method = instance.mWebView.getClass().getMethod("setLayerType",int.class ,Paint.class);
							method.invoke(instance.mWebView, View.LAYER_TYPE_SOFTWARE, null);  
						} catch (Exception e) {  
							e.printStackTrace();  
						}
					}
				}
			});
		}
	}

	public static void setOpacityWebView(int _id, final float opacity) {
		if (android.os.Build.VERSION.SDK_INT > 10) {
			final float _opacity = opacity;
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (instance.mWebView != null) {
						try {  
							// Passes the opacity to setAlpha through reflection; the value is not
							// clamped here.
							Method method = instance.mWebView.getClass().getMethod("setAlpha", float.class);
							method.invoke(instance.mWebView, _opacity);  
						} catch (Exception e) {  
							e.printStackTrace(); 
						}
					}
				}
			});
		}
	}

	/**
	 * Builds new layout params on each call and resets the dialog's content; margins and size come
	 * from native code, and the gravity anchors the layout bottom-left.
	 */
	public static void setWebViewRect(int _id, final int left, final int top, final int maxWidth, final int maxHeight) {
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (instance.mWebView != null) {
					FrameLayout.LayoutParams webLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					webLayoutParams.leftMargin = left;
					webLayoutParams.topMargin = top;
					webLayoutParams.width = maxWidth;
					webLayoutParams.height = maxHeight;
					webLayoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
					instance.mWebViewDialog.setContentView(instance.mView, webLayoutParams);

					// Scale the back button against a 1334x750 reference layout
					double ratio = (double) maxWidth / (double) maxHeight;
					
					double maxDestWidth = maxWidth;
					// When the area is wider than the reference aspect, its height limits the
					// scale. Example: 2000x900 has a ratio of 2.22, above 1.78, so maxDestWidth =
					// 900*1334/750 = 1600.8, buttonWidth = (int)(1600.8/1334*139) = 166 and the
					// height is (int)(166/139*92) = 109. A zero height gives a zero-sized button.
					if (ratio > (double) 1334 / 750) {
						maxDestWidth = (double) maxHeight * 1334 / 750;
					}
					
					int buttonWidth = (int) (maxDestWidth / 1334.0 * 139.0);
					instance.mBackButton.getLayoutParams().width = buttonWidth;
					instance.mBackButton.getLayoutParams().height = (int) (buttonWidth / 139.0 * 92.0);
				}
			}
		});
	}

	public static void setJavascriptInterfaceScheme(int _id, final String scheme) {
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null scheme is stored as the empty string, matching the field's initial value.
				instance.mJSScheme = scheme == null ? "" : scheme;
			}
		});
	}

	public static void loadHTMLString(int _id, final String data, final String baseUrl) {
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (instance.mWebView != null) {
					// baseUrl resolves the relative links in data; the mime type, encoding and
					// history URL are passed as null.
					instance.mWebView.loadDataWithBaseURL(baseUrl, data, null, null, null);
				}
			}
		});
	}

	public static void loadUrl(int _id, final String url, final boolean cleanCachedData) {
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (instance.mWebView != null) {
					// The cache mode stays set for later loads, including reload, until the next
					// loadUrl changes it.
					instance.mWebView.getSettings().setCacheMode(cleanCachedData ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);
					instance.mWebView.loadUrl(url);
				}
			}
		});
	}

	public static void loadFile(int _id, final String filePath) {
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (instance.mWebView != null) {
					instance.mWebView.loadUrl(filePath);
				}
			}
		});
	}

	public static void stopLoading(int _id) {
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (instance.mWebView != null) {
					instance.mWebView.stopLoading();
				}
			}
		});
	}

	public static void reload(int _id) {
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (instance.mWebView != null) {
					instance.mWebView.reload();
				}
			}
		});
	}

	public static void goBack(int _id) {
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (instance.mWebView != null) {
					instance.mWebView.goBack();
				}
			}
		});
	}

	public static void goForward(int _id) {
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (instance.mWebView != null) {
					instance.mWebView.goForward();
				}
			}
		});
	}

	public static void evaluateJS(int _id, final String str) {
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (instance.mWebView != null) {
					// Runs the script by loading a javascript: URL; no result comes back to the
					// caller.
					instance.mWebView.loadUrl("javascript:" + str);
				}
			}
		});
	}

	public static void setScalesPageToFit(int _id, final boolean scalesPageToFit) {
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (instance.mWebView != null) {
					// Only toggles zoom support; it does not change the viewport or overview
					// settings.
					instance.mWebView.getSettings().setSupportZoom(scalesPageToFit);
				}
			}
		});
	}
}
