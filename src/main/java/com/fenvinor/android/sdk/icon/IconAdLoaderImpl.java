/*
 * Loads icon ads into the registered IconAdView slots and reloads them on a one-shot timer that
 * each successful load re-arms. loadAd replaces any running IconAdTask. The task waits for SDK
 * initialisation, then repeats the request with doubling back-off until it parses a list or is
 * cancelled. On success it fills the views, sends impressions for unmeasured models, notifies the
 * listener, re-arms the timer and advances the sequence. Interval changes are staged and applied,
 * clamped, when the timer next starts.
 */
package com.fenvinor.android.sdk.icon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenvinor.android.sdk.AppDavis;
import com.fenvinor.android.sdk.http.HttpRequest;
import com.fenvinor.android.sdk.http.HttpRequestException;
import com.fenvinor.android.sdk.http.ImpTask;
import com.fenvinor.android.sdk.http.ImpTaskInfoCache;
import com.fenvinor.android.sdk.model.ADVSClickURLInfoModel;
import com.fenvinor.android.sdk.model.IconInfoModelImpl;
import com.fenvinor.android.sdk.util.BaseAsyncTask;
import com.fenvinor.android.sdk.util.CustomLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * Implementation for icon loader.
 *
 */
public class IconAdLoaderImpl implements ADVSIconAdLoader{
	
	private final int maxSequence= 1000;
	private Context mContext = null;
	private ADVSIconAdLoadListener listener;
	private final List<IconAdView> iconList = new ArrayList<IconAdView>();
	private float refreshInterval;
	private int sequence;
	private Timer timer = null;
	private IconAdTask iconAdTask = null;
	
	public IconAdLoaderImpl(final Context context) {
		mContext = context;
		refreshInterval =
			AppDavis.getAppConfInfo().getIconAdConf().getRefreshDefault();
		sequence = 0;

		// The first reload is scheduled here, refreshInterval seconds after construction, whether
		// or not loadAd is called.
		startAutoRefreshing();
	}
	
	@Override
	public void addIconView(final IconAdView adView) {
		if(adView != null) {
			iconList.add(adView);
		}
	}

	@Override
	public void loadAd() {	
		if(iconList.size() == 0 ) {
			if(listener != null) {
				listener.iconAdLoaderDidFailToLoadAdError(
					"Need to set the ADVSIconAdView in advance"
				);
			}
		}else {
			// Cancel the current task
			if( iconAdTask != null ) {
				// cancel(false) does not interrupt a request in progress; the retry loop checks
				// isCancelled and stops before the next attempt.
				iconAdTask.cancel(false);
				iconAdTask = null;
			}
			
			if( listener != null ) {
				listener.iconAdLoaderDisStartLoadingAd();
			}
			
			iconAdTask = new IconAdTask();
			iconAdTask.execute();
		}
	}

	@Override
	public void startAutoRefreshing() {
		updateRefreshIntervalFromTemporaryValue();
		
		if( timer == null ) {
			// Captured so the task cancels the timer it belongs to, even if the field has been
			// replaced by then. The delay is refreshInterval in milliseconds, so 30.5 s gives
			// 30500.
			final Timer firedTimer = new Timer();
			timer = firedTimer;
			timer.schedule(
				new TimerTask() {
					@Override
					public void run() {
						CustomLogger.d("timer", "timer running");
						// Ends the timer's thread and loads on the main thread, which owns the fields.
						firedTimer.cancel();
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								loadAd();
								// Clearing the field after loadAd lets the next successful load's
								// startAutoRefreshing schedule a new timer.
								timer = null;
							}
						});
					}
				}, (long)(refreshInterval * 1000)
			);
		}
	}

	@Override
	public void stopAutoRefreshing() {
		if( timer != null ) {
			timer.cancel();
			timer = null;
		}
		if(iconAdTask != null) {
			iconAdTask.cancel(false);
			iconAdTask = null;
		}
	}

	@Override
	public void setRefreshInterval(final float interval) {
		// Compares with the pending value, or with the active one if none is pending, and stages
		// only a change; with 30 active, 30 stages nothing and 45 stages 45.
		float interval_original = 
			(tempRefreshInterval == null) ? refreshInterval : tempRefreshInterval;
		
		if( interval_original != interval) {
			tempRefreshInterval = interval;
		}
		
	}
	
	private Float tempRefreshInterval;

	private void updateRefreshIntervalFromTemporaryValue(){
		if( tempRefreshInterval != null ) {
			final float new_interval = tempRefreshInterval;
			tempRefreshInterval = null;
			final int REFRESH_MIN = 
				AppDavis.getAppConfInfo().getIconAdConf().getRefreshMin();
			final int REFRESH_MAX = 
				AppDavis.getAppConfInfo().getIconAdConf().getRefreshMax();
			float update_interval= new_interval;
			// Clamps to the configured bounds; with min 10 and max 120, 5 becomes 10 and 300
			// becomes 120.
			if(new_interval < REFRESH_MIN) {
				update_interval = REFRESH_MIN;
			}else if(new_interval > REFRESH_MAX) {
				update_interval = REFRESH_MAX;
			}
			
			if( update_interval != refreshInterval ) {
				refreshInterval = update_interval;
				tempRefreshInterval = null;
				
				// Reschedules a pending timer with the new interval; stopAutoRefreshing also
				// cancels the running load. The nested startAutoRefreshing finds
				// tempRefreshInterval null, so it does not come back here.
				if( timer != null ) {
					stopAutoRefreshing();
					startAutoRefreshing();
				}
			}
		}
	}
	
	
	@Override
	public void setOnIconAdLoadListener(final ADVSIconAdLoadListener listener){
		this.listener = listener;
	}
	
	/**
	 * The asynchronous task which loads ads.
	 *
	 */
	private class IconAdTask extends BaseAsyncTask<Void, Void, List<ADVSClickURLInfoModel>>{
		
		private static final long MAX_CONNECT_INTERVAL = 60000;// msec
		private Exception mException = null;
		
		@Override
		protected List<ADVSClickURLInfoModel> doInBackground(Void ... params) {
			List<ADVSClickURLInfoModel> iconInfoList = null;

			// Polls every 100 ms until initialisation is done; a recorded initialisation exception
			// ends the task with a null list.
			while(AppDavis.ADVSInitStatus != AppDavis.ADVSInitStatusType.ADVSInitStatusTypeDone){
				if( AppDavis.ADVSInitException != null ){
					mException = AppDavis.ADVSInitException;
					return iconInfoList;
				}
				
				CustomLogger.d("IconAdTask waits until ADVSInitStatusTypeDone");
				sleep(100); //milisec
			}
			
			long connectTime = System.currentTimeMillis();
			long connectInterval =
				(long)(AppDavis.getAppConfInfo().getAppconfRetryInterval() * 1000.0);
			
			while(iconInfoList == null && !isCancelled()) {
				if(connectTime > System.currentTimeMillis()){
					CustomLogger.d("IconAdTask waits until getting iconInfoList");
					sleep(100); //milisec
					continue;
				}
				
				try {
					HttpRequest httpRequest = new HttpRequest();
					String sourceText = httpRequest.adIconRequest(
						mContext, iconList.size(), sequence
					);
					iconInfoList = IconInfoModelImpl.parseJson(sourceText);
					mException = null;
					
				} catch (HttpRequestException e) {
					mException = e;
					
				} catch (JSONException e) {
					mException = e;
				}
				
				// The next attempt waits the current interval, which then doubles up to the cap;
				// with a 5 s setting the gaps are 5, 10, 20, 40, 60, 60 s.
				connectTime = System.currentTimeMillis() + connectInterval;
				connectInterval = Math.min(
					(connectInterval * 2), MAX_CONNECT_INTERVAL
				);
			}
			
			return iconInfoList;
		}
		@Override
		protected void onPostExecute(final List<ADVSClickURLInfoModel> iconInfoModels) {
			if ( mException == null ) {
				if( iconInfoModels == null || iconInfoModels.size() == 0 ) {
					mException = new Exception("No ads");
				}
			}
			
			if(mException != null) {
				if(listener != null){
					final String error_message = 
						(mException.getMessage() != null) ? 
								mException.getMessage() :
									"Failed to load ads, due to an internal error";
					listener.iconAdLoaderDidFailToLoadAdError(error_message);
				}
			}else{
				drawAds(iconInfoModels);
				
				// Only models not yet recorded by a successful ImpTask get an impression request.
				List<ADVSClickURLInfoModel> infoModels = 
						ImpTaskInfoCache.getListNotContained(iconInfoModels);
				
				if(infoModels.size() > 0 ) {
					ImpTask task = new ImpTask(mContext);
					ADVSClickURLInfoModel[] array = 
							infoModels.toArray(
								new ADVSClickURLInfoModel[]{}
							);
					
					task.execute(array);
				}
				
				if(listener != null) {
					listener.iconAdLoaderDidFinishLoadingAd();
				}
				
				// Cleared before re-arming auto-refresh; the sequence then advances, and 999 wraps
				// to 0.
				iconAdTask = null;
				startAutoRefreshing();
				sequence = (sequence+1)%maxSequence;
			}
		}
		
		private void drawAds(final List<ADVSClickURLInfoModel> iconInfoModels) {
			// Fills at most the smaller of the view count and the configured maximum; view i gets
			// model i, and views past the returned models keep what they showed.
			final int adsCount = Math.min(iconList.size(),
					AppDavis.getAppConfInfo().getIconAdConf().getMaxNum());

			for(int i=0; i<adsCount; i++) {
				if(iconList.get(i) != null && i < iconInfoModels.size()) {
					IconInfoModelImpl model = (IconInfoModelImpl)iconInfoModels.get(i);
					iconList.get(i).setItem(model);
				}
			}
		}

		private void sleep(final long milisec){
			try {
				Thread.sleep(milisec);
			} catch (InterruptedException e) {

			}
		}
	}
}
