/*
 * Shows the home server's web interface in a WebView over https. The host comes from the
 * NET_SETTINGS_WSV_IP setting, or a fixed fallback address when that setting is missing. onCreate
 * configures the WebView and its WebViewClient and WebChromeClient, starts and binds
 * DomoticsService with the same URL, and then either restores saved WebView state or loads the URL
 * and arms a delayed error check. The showNotification flag is shared by the clients and that
 * delayed runnable. Cache purges, with restart or process termination, come from the options menu,
 * a local broadcast, and DOMOTIC_PURGE_CACHE notifications read in onResume and manageMessage.
 */
package it.velreria.vimar.domotics.activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import it.velreria.vimar.domotics.R;
import it.velreria.vimar.domotics.services.DomoticsService;
import it.velreria.vimar.doorentry.natives.VimarApiDoorEntry;
import it.velreria.vimar.lib.beans.NotificationDTO;
import it.velreria.vimar.lib.beans.SettingItemDTO;
import it.velreria.vimar.lib.model.ContentDataWrapper;
import it.velreria.vimar.lib.model.DBConstants;
import it.velreria.vimar.lib.services.Binding;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class WebServerActivity extends Binding {

	private LinearLayout layout;
	private RelativeLayout webviewContainer;
	private ProgressBar progressBar;
	public static final String DOMOTICS_URL_KEY = "domotics_url_key";
	private static final String DATABASE_DIR_NAME = "domotics_database";
	private static final String APP_CACHE_DIR_NAME = "domotics_file_cache";
	private final static String HIERARCHY_STATE = "hierarchy_state";
	private final static String TAG = WebServerActivity.class.getSimpleName();
	private static final String DEFAULT_IP_ADDRESS = "192.168.13.181";
	private WebView webview_server;
	private String ip_address;
	private WebViewClient client;
	/**
	 * Starts true and is cleared by any navigation, page finish or load error. The delayed
	 * runnable shows the error panel only while it is still true, so a page that responds in time
	 * suppresses that panel.
	 */
	private boolean showNotification = true;
	private WebChromeClient chrome_client;

	private ServiceConnection serviceConnection;
	/**
	 * Created during construction on the UI thread, so the posted timeout runnable touches views
	 * on that thread; onDestroy removes its pending callbacks.
	 */
	private Handler handler = new Handler();
	/**
	 * Milliseconds given to postDelayed, so the error check runs 42 seconds after loadUrl.
	 */
	private static final int TIMEOUT = 42000;

	private static final String VIMAR_USER_AGENT = "Vimar-VTS10";

	final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webserver_layout);
		layout = findViewById(R.id.rootElement);
		webviewContainer = findViewById(R.id.webviewContainer);
		progressBar = findViewById(R.id.progressBar);
		webview_server = findViewById(R.id.webview_server);

		ip_address = DEFAULT_IP_ADDRESS;

		if(wrapper == null)
			wrapper = new ContentDataWrapper(this);

		// Discards this module's stored notifications at launch, so the purge scans in onResume
		// and manageMessage only react to ones that arrive afterwards.
		wrapper.removeAllNotificationsOfModule(getPackageName());

		// When the setting exists, its value replaces the fallback host verbatim; a null setting
		// keeps the fallback.
		SettingItemDTO wsvIPSetting = wrapper.getSettingByName(DBConstants.NET_SETTINGS_WSV_IP);

		if(wsvIPSetting != null){
			ip_address = wsvIPSetting.getValue();
			Log.e(TAG, "ip_address: " + ip_address);
		}

		// Both callbacks only log and the binder is not kept. The binding, made with
		// BIND_AUTO_CREATE, keeps the service alive while this activity is bound.
		serviceConnection = new ServiceConnection() {

			public void onServiceDisconnected(ComponentName name) {
				Log.e(TAG, "Service Disconnected");
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.e(TAG, "Service Connected");
			}
		};

		client = new WebViewClient(){

			@Override
			public void onReceivedHttpAuthRequest(WebView view,
					HttpAuthHandler handler, String host, String realm) {
				Log.e(TAG, "onReceivedHttpAuthRequest");
				runOnUiThread(new Runnable() {

					public void run() {
						Log.e(TAG, "Http Auth Request");
					}
				});
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.e(TAG,"START: "+url);
				progressBar.setVisibility(View.VISIBLE);

				if(url.startsWith("https")){
					HttpsURLConnection https = null;
					try {
						https = (HttpsURLConnection) new URL(url).openConnection();
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					if(https != null){
						trustAllHosts(https);
						https.setHostnameVerifier(DO_NOT_VERIFY);
						super.onPageStarted(view, https.getURL().toString(), favicon);
					}else{
						super.onPageStarted(view, url, favicon);
					}
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any in-page navigation disarms the timeout panel.
				showNotification = false;
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				// A finished page hides the progress bar and disarms the timeout check.
				showNotification = false;
				progressBar.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				Log.e(TAG, "onReceivedSslError = "+error.toString());
				handler.proceed();
			}  

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

				// Codes not listed in the switch leave this name empty, so only the log text is
				// affected; the panel is shown for every error code.
				String error = "";
				switch(errorCode){
				case WebViewClient.ERROR_AUTHENTICATION:
					error =  "ERROR_AUTHENTICATION";
					break;
				case WebViewClient.ERROR_BAD_URL:
					error = "ERROR_BAD_URL";
					break;
				case WebViewClient.ERROR_CONNECT:
					error = "ERROR_CONNECT";
					break;
				case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
					error = "ERROR_FAILED_SSL_HANDSHAKE";
					break;
				case WebViewClient.ERROR_HOST_LOOKUP:
					error = "ERROR_HOST_LOOKUP";
					break;
				case WebViewClient.ERROR_PROXY_AUTHENTICATION:
					error = "ERROR_PROXY_AUTHENTICATION";
					break;
				case WebViewClient.ERROR_REDIRECT_LOOP:
					error = "ERROR_REDIRECT_LOOP";
					break;
				case WebViewClient.ERROR_TIMEOUT:
					error = "ERROR_TIMEOUT";
					break;
				case WebViewClient.ERROR_TOO_MANY_REQUESTS:
					error = "ERROR_TOO_MANY_REQUESTS";
					break;
				case WebViewClient.ERROR_UNKNOWN:
					error = "ERROR_UNKNOWN";
					break;
				case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
					error = "ERROR_UNSUPPORTED_AUTH_SCHEME";
					break;
				case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
					error = "ERROR_UNSUPPORTED_SCHEME";
					break;

				}
				Log.e(TAG, error);
				// Clearing the flag stops the timeout runnable from showing the panel a second
				// time, because the panel is shown here at once.
				showNotification = false;
				showErrorNotification();
			}
		};

		WebSettings settings = webview_server.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setAppCacheEnabled(true);

		// With API 28, for example, the result is the default agent followed by "
		// Vimar-VTS10=<mac> iKonWebApp ( SDK: 28 ) HTML5". The MAC comes from
		// VimarApiDoorEntry.getMacAddress().
		String ua = settings.getUserAgentString();
		VimarApiDoorEntry va = new VimarApiDoorEntry();
		ua += " "+VIMAR_USER_AGENT+"="+va.getMacAddress()+" iKonWebApp ( SDK: "+Build.VERSION.SDK_INT+" ) HTML5";
		settings.setUserAgentString(ua);



		settings.setSavePassword(false);
		settings.setDomStorageEnabled(true);

		// getDir creates private app-data directories for the app cache and WebView databases.
		// clearCache later deletes both of them recursively.
		settings.setAppCachePath(getDir(APP_CACHE_DIR_NAME, Context.MODE_PRIVATE).getAbsolutePath());

		settings.setAllowFileAccess(true);
		settings.setDatabaseEnabled(true);
		settings.setDatabasePath(getDir(DATABASE_DIR_NAME, Context.MODE_PRIVATE).getAbsolutePath());
		webview_server.setBackgroundColor(getResources().getColor(R.color.black));
		webview_server.setWebViewClient(client);
		// Most callbacks only log and then defer to the default behaviour. Confirm dialogs and
		// storage quotas are handled here.
		chrome_client = new WebChromeClient(){

			@Override
			public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
				Log.e(TAG, "onJsBeforeUnload message: "+message);
				return super.onJsBeforeUnload(view, url, message, result);
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				Log.e(TAG, "On confirm: "+message);

				// The dialog is not cancelable, so the JsResult is always settled by one of its
				// two buttons. Returning true tells the WebView that the app shows the dialog
				// itself.
				AlertDialog confirmDialog = new AlertDialog.Builder(WebServerActivity.this)
				.setTitle(R.string.vimar_domotics_app_name)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
						dialog.dismiss();
					}
				})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();
						dialog.dismiss();
					}
				})
				.setCancelable(false)
				.create();

				confirmDialog.show();

				return true;
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
				Log.e(TAG, "onJSPrompt: "+message);
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}

			@Override
			public boolean onJsTimeout() {
				Log.e(TAG, "OnJSTimeout");
				return super.onJsTimeout();
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				Log.e(TAG, "ConsoleMessage: "+consoleMessage.message());
				return super.onConsoleMessage(consoleMessage);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				Log.e(TAG, "JSAalert: "+message);
				return super.onJsAlert(view, url, message, result);
			}



			@Override
			public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
					long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
				Log.w(TAG, "DB Quota Exceeded: " + totalQuota + " Estimated Usage: " + estimatedDatabaseSize);
				// Grants twice the estimated size; for example, an estimate of 5 MB raises the
				// quota to 10 MB. The app cache callback below follows the same rule with
				// requiredStorage.
				quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
			}

			@Override
			public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {

				Log.w(TAG, "HTML5 Application Cache Quota Exceeded: " + quota + " Estimated Usage: " + requiredStorage);
				quotaUpdater.updateQuota(2 * requiredStorage);
			}

		};

		webview_server.setWebChromeClient(chrome_client);
		webview_server.setDrawingCacheEnabled(true);


		ip_address = "https://" + ip_address;


		// The service is started only when no instance is running, so a running instance keeps the
		// URL it was started with. bindService runs in both cases. Exceptions are caught so that a
		// failed start or bind does not stop the page load below.
		try {
			Intent intent = new Intent(this, DomoticsService.class);
			intent.putExtra(DOMOTICS_URL_KEY, ip_address);
			// Start the Domotics Service only if it is not running
			if (!isDomoticsServiceRunning()) {
				startService(intent);			
			}
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			e.printStackTrace();
		}


		// On restore, no loadUrl and no timeout are issued. The progress bar is hidden here
		// because no timeout runnable will hide it.
		if(savedInstanceState != null){
			Log.e(TAG, "INSTANCE_STATE is not NULL");
			Log.e(TAG, "Restore Instance state");
			webview_server.restoreState(savedInstanceState);
			webview_server.restoreHierarchyState(savedInstanceState.getSparseParcelableArray(HIERARCHY_STATE));
			progressBar.setVisibility(View.GONE);
		}else{
			webview_server.loadUrl(ip_address);
			handler.postDelayed(new Runnable() {

				public void run() {
					if(showNotification){
						progressBar.setVisibility(View.GONE);
						showErrorNotification();
					}
				}
			}, TIMEOUT);
		}

		// Registered with LocalBroadcastManager, so only in-process broadcasts reach it; onDestroy
		// unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(finishActivityReceiver, new IntentFilter("vimar.intent.action.FINISH_DOMOTICS_FOR_DETACH"));
	}

	/**
	 * Clears caches while the WebView still exists, then calls finish, which drops module
	 * notifications, and finally kills this process.
	 */
	private BroadcastReceiver finishActivityReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			Log.e(TAG, "FROM BROADCAST");
			if("vimar.intent.action.FINISH_DOMOTICS_FOR_DETACH".equals(intent.getAction())){
				clearCache(context);
				finish();
				Log.e(TAG, "KILL DOMOTICS PROCESS");
				android.os.Process.killProcess(android.os.Process.myPid());
			}

		}
	};

	/**
	 * Verifica se il servizio DomoticsService e' attualmente in esecuzione.
	 * 
	 * @return true se il servizio DomoticsService e' in esecuzione, altrimenti false.
	 */
	private boolean isDomoticsServiceRunning() {
		// Scans every running service and returns true at the first one whose class name matches
		// DomoticsService.
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (DomoticsService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_layout, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both menu items count as handled. Reload falls back to super only when the WebView is
		// null.
		boolean handled = true;

		switch(item.getItemId()){
		case R.id.reload_menu_item:
			if(webview_server != null)
				webview_server.reload();
			else
				handled = super.onOptionsItemSelected(item);
			break;
		case R.id.clear_cache_menu_item:
			// Clears caches, then broadcasts this process id under PROC_ID before finishing, so
			// the receiver knows which process to end.
			clearCache(this);
			System.gc();
			Intent intent = new Intent("vimar.intent.action.KILL_AND_RESTART_DOMOTICS");
			intent.putExtra("PROC_ID", android.os.Process.myPid());
			sendBroadcast(intent);
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);

		}

		return handled;
	}

	@Override
	protected void onDestroy() {
		// Cancels the pending timeout runnable so it cannot touch views of a destroyed activity.
		handler.removeCallbacksAndMessages(null);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(finishActivityReceiver);
		// unbindService throws if no binding exists, which happens when bindService failed inside
		// the try in onCreate.
		try {
			unbindService(serviceConnection);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		try{
			// Every DOMOTIC_PURGE_CACHE entry triggers a cache clear and a restart. Each step has
			// its own catch, so a failed clear still restarts. Two matching entries repeat both
			// steps.
			ArrayList<NotificationDTO> notificationList = wrapper.getAllNotificationsOfModule(getPackageName(), false);
			if( notificationList != null && notificationList.size() > 0){
				for(int i = 0; i < notificationList.size(); i++ ){
					String description = notificationList.get(i).getDescription();
					if("DOMOTIC_PURGE_CACHE".equals(description)){
						Log.e(TAG, "FORCE_CLEAR_CACHE");
						try{
							clearCache(this);
						}catch(Exception ignore){}
						Log.e(TAG, "DOMOTIC APP RESTART.");
						try{
							restart();
						}catch (Exception ignore){}
					}
				}
			}
		}catch(Exception e){
			Log.e(TAG, ""+e.getMessage());
		}
	}

	private static void trustAllHosts(HttpsURLConnection https) {
		// Create a trust manager that does not validate certificate chains
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[] {};
			}

			public void checkClientTrusted(X509Certificate[] chain,
					String authType) throws CertificateException {
			}

			public void checkServerTrusted(X509Certificate[] chain,
					String authType) throws CertificateException {
			}
		} };

		// Install the all-trusting trust manager on this connection alone
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAllCerts, new SecureRandom());
			https.setSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called only from WebView client callbacks and the handler runnable, both on the UI thread.
	 * It replaces the WebView with the error panel. Retry clears the caches, finishes, and
	 * relaunches with the original intent plus FLAG_ACTIVITY_NEW_TASK.
	 */
	private void showErrorNotification() {
		RelativeLayout error_layout = layout.findViewById(R.id.errorNotificiation);
		Button retry_button = error_layout.findViewById(R.id.buttonRetry);

		retry_button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Intent intent = getIntent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				clearCache(WebServerActivity.this);
				finish();
				System.gc();
				startActivity(intent);

			}
		});

		webviewContainer.setVisibility(View.GONE);
		webview_server.setVisibility(View.GONE);
		error_layout.setVisibility(View.VISIBLE);
	}

	/**
	 * Relaunches from the current intent. Because finish is overridden to drop this module's
	 * notifications, the new instance does not find the same purge request and restart again.
	 */
	public void restart() {
		Log.i(TAG, "RESTART");
		Intent intent = getIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		finish();
		startActivity(intent);
	}

	/**
	 * Only message code 4 is handled. For each DOMOTIC_PURGE_CACHE notification it clears caches,
	 * stops DomoticsService, finishes and kills the process. Each step is wrapped separately so
	 * that later steps still run when an earlier one throws.
	 */
	@Override
	public void manageMessage(Message msg) {

		switch(msg.what)
		{
		case 4:
			try{
				Log.w(TAG, "DOMOTIC APP:: RECEIVED NOTIFICATION");
				Log.e(TAG, "DOMOTIC APP:: RECEIVED NOTIFICATION");
				Log.w(TAG, "DOMOTIC APP:: RECEIVED NOTIFICATION");

				ArrayList<NotificationDTO> notificationList = wrapper.getAllNotificationsOfModule(getPackageName(), false);
				if( notificationList != null && notificationList.size() > 0){
					for(int i = 0; i < notificationList.size(); i++ ){
						String description = notificationList.get(i).getDescription();
						if("DOMOTIC_PURGE_CACHE".equals(description)){
							Log.e(TAG, "CLEAR DOMOTICS CACHE.");
							try{
								clearCache(this);
							}catch(Exception ignore){}

							try{
								stopService(new Intent(this, DomoticsService.class));
							}catch(Exception e){
								e.printStackTrace();
							}
							Log.w(TAG, "FINISH DOMOTICS APP");
							try{
								finish();
							}catch(Exception e){
								Log.e(TAG, ""+e.getMessage());
							}try{
								Log.e(TAG, "KILL DOMOTICS PROCESS");
								android.os.Process.killProcess(android.os.Process.myPid());
							}catch(Exception e){
								e.printStackTrace();
							}

						}

					}
				}

			}catch(Exception e){
				Log.e(TAG, ""+e.getMessage());
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void finish() {
		// Runs on every finish path (retry, restart, purge, menu), so this module's notifications
		// are always removed before the activity ends.
		wrapper.removeAllNotificationsOfModule(getPackageName());		
		super.finish();
	}

	@Override
	public void onBackPressed() {
		// The task moves to the background instead of finishing, so the WebView, its page and the
		// service binding survive a back press.
		moveTaskToBack(true);
	}

	/**
	 * History is cleared both before and after the cache. On API 10 and lower the old WebView
	 * database files are removed too. Everything sits in one try, so the first exception skips
	 * every later step. The context argument is used only for its cache directory.
	 */
	public void clearCache(Context context) {


		try{
			webview_server.clearHistory();
			webview_server.clearFormData();
			webview_server.clearCache(true);			
			webview_server.clearHistory();


			if( 	Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1	){
				deleteDatabase("webview.db");
				deleteDatabase("webviewCache.db");
			}
			
			CookieManager.getInstance().removeAllCookie();
			WebStorage.getInstance().deleteAllData();

			// The database path read back is the private directory set in onCreate.
			recursiveDelete(new File(webview_server.getSettings().getDatabasePath()));

			webview_server.destroyDrawingCache();

			recursiveDelete(getDir(APP_CACHE_DIR_NAME, Context.MODE_PRIVATE));

			recursiveDelete(context.getCacheDir());
			// Builds fixed paths under /data/data/<package> for the databases and lib directories,
			// then deletes them recursively.
			recursiveDelete(new File("/data/data/" + getPackageName() + File.separator + "databases"));
			recursiveDelete(new File("/data/data/" + getPackageName() + File.separator + "lib"));
		}catch(Exception e){
			Log.e(TAG, ""+e.getMessage());
		}
	}

	/**
	 * The hierarchy state goes under HIERARCHY_STATE and the WebView state into the same bundle.
	 * onCreate reads both back when the bundle is not null.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try{
			Log.e(TAG, "Saving Instance state: "+webview_server.getUrl());
			SparseArray<Parcelable> hierarchy_state = new SparseArray<Parcelable>();
			webview_server.saveHierarchyState(hierarchy_state);
			outState.putSparseParcelableArray(HIERARCHY_STATE, hierarchy_state);
			webview_server.saveState(outState);
		}catch(Exception e){
			e.printStackTrace();
		}
		super.onSaveInstanceState(outState);
	}
	

	/**
	 * Deletes depth-first, children before their directory, because File.delete removes a
	 * directory only when it is empty. If listing a directory throws, the exception is caught and
	 * that directory stays. A null or missing file is ignored.
	 */
	private void recursiveDelete(File file){
		try{
			// Make sure directory exists
			if (file != null && file.exists()){
				// If it is a folder recursively loop in, looking for files
				if (file.isDirectory()) {
					File[] contents = file.listFiles();					
					for(File f: contents) recursiveDelete(f); 
				}

				file.delete();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
