package com.fenvinor.android.sdk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.fenvinor.android.sdk.http.HttpRequest;
import com.fenvinor.android.sdk.http.HttpRequestException;
import com.fenvinor.android.sdk.model.ADVSClickURLInfoModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the install of an app whose ad was clicked.
 *
 */
public class AppInstallationMonitor {

	private static final AppInstallationMonitor instance = new AppInstallationMonitor();
	private final Map<String, ADVSClickURLInfoModel> clickedApps = new HashMap<String, ADVSClickURLInfoModel>();
	private Context registeredContext;

	public static AppInstallationMonitor getInstance() {
		return instance;
	}

	public void addMonitorAppClickInfo(final Context context, final ADVSClickURLInfoModel model) {
		if (TextUtils.isEmpty(model.packageName())) {
			return;
		}
		clickedApps.put(model.packageName(), model);

		final Context appContext = context.getApplicationContext();
		if (registeredContext != appContext) {
			registeredContext = appContext;
			final IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
			filter.addDataScheme("package");
			appContext.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(final Context receiverContext, final Intent intent) {
					final ADVSClickURLInfoModel installed =
						clickedApps.remove(intent.getData().getSchemeSpecificPart());
					if (installed != null) {
						new InstallTask(appContext).execute(installed);
					}
				}
			}, filter);
		}
	}

	private static class InstallTask extends BaseAsyncTask<ADVSClickURLInfoModel, Void, Void> {

		private final Context context;

		InstallTask(final Context context) {
			this.context = context;
		}

		@Override
		protected Void doInBackground(final ADVSClickURLInfoModel ... models) {
			try {
				new HttpRequest().installRequest(context, models[0]);
			} catch (HttpRequestException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
