package de.mellevio.notification.push;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The Cordova app's part, as CordovaActivity would do it, for the example and the tests: Cordova's
 * CordovaActivity can't be created here, so it is only built with its launch intent, and Cordova's
 * own classes are joined to it with the plug-ins and preferences of res/xml/config.xml. The page is
 * played through the plug-in manager, and the JavaScript that reaches it is kept in page.
 */
class CordovaApp {
	final CordovaActivity activity;
	final CordovaWebViewImpl webView;
	final PluginManager pluginManager;
	final List<String> page = new ArrayList<>();
	private int callbacks = 0;

	/** The device that the app runs on has Google Play services, as a phone with Google Play has. */
	static void installPlayServices() {
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
	}

	CordovaApp(Intent launchIntent) {
		activity = Robolectric.buildActivity(CordovaActivity.class, launchIntent).get();
		ConfigXmlParser config = new ConfigXmlParser();
		config.parse(activity);
		CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
		var engine = new SystemWebViewEngine(activity, config.getPreferences()) {
			// The eval bridge: each message for the page is handed to evaluateJavascript.
			void useEvalBridge() {
				nativeToJsMessageQueue.setBridgeMode(3);
			}

			@Override
			public void evaluateJavascript(String js, ValueCallback<String> callback) {
				page.add(js);
				super.evaluateJavascript(js, callback);
			}
		};
		webView = new CordovaWebViewImpl(engine);
		webView.init(cordova, config.getPluginEntries(), config.getPreferences());
		cordova.onCordovaInit(webView.getPluginManager());
		engine.useEvalBridge();
		pluginManager = webView.getPluginManager();
	}

	/** The app started by tapping the launcher icon. */
	CordovaApp() {
		this(RuntimeEnvironment.getApplication().getPackageManager()
			.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
	}

	void loadPage() {
		pluginManager.postMessage("onPageStarted", "file:///android_asset/www/index.html");
		pluginManager.postMessage("onPageFinished", "file:///android_asset/www/index.html");
	}

	/**
	 * Calls the plug-in as cordova.exec(ok, fail, "IMPushNotifications", action, args) does and
	 * returns the JavaScript of its callback, waiting a few seconds at most for one from the
	 * background.
	 */
	String exec(String action, String jsonArgs) throws InterruptedException {
		String callbackId = "IMPushNotifications" + ++callbacks;
		pluginManager.exec("IMPushNotifications", action, callbackId, jsonArgs);
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (String js : page) {
				if (js.contains("'" + callbackId + "'")) {
					return js;
				}
			}
			Thread.sleep(10);
		}
		return null;
	}
}
