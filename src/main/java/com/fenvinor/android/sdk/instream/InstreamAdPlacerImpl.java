/*
 * Loads in-stream ads for one ad spot and binds them to list item views. loadAd replaces any
 * running InstreamAdTask, which waits for SDK initialisation and makes one request. On success the
 * JSON is parsed, merged into the position adjuster and passed to the listener, and the request
 * sequence advances. placeAd creates or reuses a view, and only when the view's mapped ad changes
 * does it bind the ad, wire click handling and ask for an impression. A weak map from view to ad
 * lets the shared click listener find the clicked ad, which is reported to the listener and to
 * AppInstallationMonitor.
 */
package com.fenvinor.android.sdk.instream;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fenvinor.android.sdk.AppDavis;
import com.fenvinor.android.sdk.R;
import com.fenvinor.android.sdk.http.HttpRequest;
import com.fenvinor.android.sdk.http.HttpRequestException;
import com.fenvinor.android.sdk.http.ImpTask;
import com.fenvinor.android.sdk.http.ImpTaskInfoCache;
import com.fenvinor.android.sdk.model.ADVSClickURLInfoModel;
import com.fenvinor.android.sdk.model.ADVSInstreamInfoModel;
import com.fenvinor.android.sdk.model.InstreamInfoModelImpl;
import com.fenvinor.android.sdk.util.AppInstallationMonitor;
import com.fenvinor.android.sdk.util.BaseAsyncTask;

import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONException;

/**
 * Implementation for in-stream ad loader.
 *
 */
public class InstreamAdPlacerImpl implements ADVSInstreamAdPlacer{
	
	private final int maxSequence= 1000;
	private final Context context;
	private String adSpotId;
	private int adCount;
	private List<Integer> positions;
	private final InstreamAdPositionAdjusterImpl adjuster;
	/**
	 * Weak keys let discarded views be collected without manual removal; each view maps to the ad
	 * last bound to it.
	 */
	private final WeakHashMap<View, ADVSInstreamInfoModel> adDataWeakMap = 
			new WeakHashMap<View, ADVSInstreamInfoModel>();
	private InstreamAdViewBinderImpl adViewBinder;
	/**
	 * Both setters pass this to adViewBinder, so either call order leaves the binder with the
	 * current listener.
	 */
	private ADVSInstreamAdPlacerListener internalAdListener;
	private InstreamAdTask instreamAdTask;
	private int sequence;
	
	public InstreamAdPlacerImpl(
		final Context context,
		final InstreamAdPositionAdjusterImpl adjuster,
		final String adSpotId, final int adCount,
		final List<Integer> positions
	) {
		this.context = context;
		this.adSpotId = adSpotId;
		this.adCount = adCount;
		this.positions = positions;
		// A null adjuster is replaced, so adjuster is never null.
		this.adjuster = (adjuster == null) ? new InstreamAdPositionAdjusterImpl() : adjuster;
		adViewBinder = new InstreamAdViewBinderImpl(context);
		sequence = 0;
	}
	
	
	@Override
	public void registerAdViewBinder(final ADVSInstreamAdViewBinder binder) {
		// Only InstreamAdViewBinderImpl is accepted; any other binder fails this cast.
		adViewBinder = (InstreamAdViewBinderImpl)binder;
		adViewBinder.setAdListener(internalAdListener);
	}

	@Override
	public void setAdListener(final ADVSInstreamAdPlacerListener listener) {
		internalAdListener = listener;
		adViewBinder.setAdListener(internalAdListener);
	}
	
	@Override
	public void measureImp(final ADVSInstreamInfoModel adItem) {
		if(adItem != null) {
			ADVSClickURLInfoModel model = (ADVSClickURLInfoModel)adItem;
			// Models already recorded by a successful ImpTask are not sent again.
			if(!ImpTaskInfoCache.contains(model)){
				ImpTask task = new ImpTask(context);
				task.execute(model);
			}
		}
	}
	
	@Override
	public void sendClickEvent(final ADVSInstreamInfoModel adItem) {
		if(adItem != null) {
			ADVSClickURLInfoModel model = (ADVSClickURLInfoModel)adItem;
			if( internalAdListener != null) {
				internalAdListener.onAdClicked(model.redirect_url());
			}
			
			AppInstallationMonitor.getInstance().addMonitorAppClickInfo(context, model);
		}
	}
	
	@Override
	public void loadAd(){
		if( instreamAdTask != null ) {
			instreamAdTask.cancel(false);
			instreamAdTask = null;
		}
		
		instreamAdTask = new InstreamAdTask();
		instreamAdTask.execute();
	}
	
	@Override
	public View placeAd(
		final ADVSInstreamInfoModel adDataImpl,
		View convertView,
		final ViewGroup parent
	) {
		final InstreamInfoModelImpl infoModel = (InstreamInfoModelImpl)adDataImpl;
		
		if (convertView == null) {
			// The view type comes from the ad's visual format only for a new view; a recycled
			// convertView is used as it is.
			convertView = adViewBinder.createView(parent, infoModel.visualFormat());
		} 
		
		final ADVSInstreamInfoModel oldAdData = adDataWeakMap.get(convertView);
		
		// Associate the AdData
		if(oldAdData != adDataImpl) {
			// Reached only when the view's mapped ad differs by identity, so placing the same ad
			// in the same view again skips rebinding and the impression request.
			adDataWeakMap.put(convertView, adDataImpl);
			adViewBinder.bindAdData(convertView, infoModel);
			convertView.setOnClickListener(clickListener);
			// For a web-view frame, the inner web view gets touchListner so a tap on it becomes a
			// click on the frame.
			if(convertView.getId() == R.id.appdavis_instream_ad_webview_frame) {
				convertView.findViewById(R.id.appdavis_instream_ad_webview).setOnTouchListener(touchListner);
			}
			measureImp(adDataImpl);
		}
		
		return convertView;
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(final View v) {
			// The view is the key in adDataWeakMap; an unmapped view yields null, which
			// sendClickEvent ignores.
			sendClickEvent(adDataWeakMap.get(v));
		}
	};
	
	private View.OnTouchListener touchListner = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only finger-up on the inner web view is turned into a frame click; other events
			// return false and go on to the web view.
			if(event.getAction() == MotionEvent.ACTION_UP) {
				if(v.getId() == R.id.appdavis_instream_ad_webview) {
					return ((View)v.getParent()).performClick();
				}
			}
			return false;
		}
	};
	
	/**
	 * The asynchronous task which loads ads.
	 *
	 */
	private class InstreamAdTask extends BaseAsyncTask<Void, Void, String>{
		
		private Exception mException = null;
		
		@Override
		protected String doInBackground(Void ... params) {
			// Stays empty when cancelled or when initialisation failed; onPostExecute treats an
			// empty result without an exception as no ads.
			String source = "";
			
			// Waits in 100 ms steps for SDK initialisation, and stops at once if it recorded an
			// exception; only one request is made, with no retry.
			while(!isCancelled()) {			
				if(AppDavis.ADVSInitStatus != AppDavis.ADVSInitStatusType.ADVSInitStatusTypeDone){
					if( AppDavis.ADVSInitException != null ){
						mException = AppDavis.ADVSInitException;
						return source;
					}
					sleep(100); //milisec
					continue;
				}
				
				try {
					HttpRequest httpRequest = new HttpRequest();	
					source =
						httpRequest.adInstreamRequest(context, adSpotId, adCount, positions, sequence);			
				} catch (HttpRequestException e) {
					// A failed request leaves source empty and is reported through mException.
					mException = e;
				} 
				
				return source;
			}
			return source;
		}
		
		@Override
		protected void onPostExecute(final String json) {
			if(mException == null ) {
				if (TextUtils.isEmpty(json)) {
					mException = new Exception("No ads");
				}
			}
					
			if(mException != null) {
				if(internalAdListener != null){
					internalAdListener.onAdsLoadedFail(mException.getMessage());
				}
			}else{
				try {
					final List<InstreamInfoModelImpl> modelList=InstreamInfoModelImpl.parseJson(json);
					// Positions are merged into the adjuster before the listener receives the
					// list.
					adjuster.insertAds(modelList);
					if(internalAdListener != null){
						internalAdListener.onAdsLoaded(modelList);
					}
				} catch (JSONException e) {
					// A parse error is logged and reported to the listener; the sequence still
					// advances.
					e.printStackTrace();
					if(internalAdListener != null){
						internalAdListener.onAdsLoadedFail(e.getMessage());
					}
				}
				sequence = (sequence+1)%maxSequence;
			}
		}
		
		private void sleep(final long milisec){
			try {
				Thread.sleep(milisec);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
