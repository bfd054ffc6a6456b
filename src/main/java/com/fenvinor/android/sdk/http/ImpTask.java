/*
 * Sends an impression request for each given ad model and records each one that succeeded in
 * ImpTaskInfoCache, which callers consult to skip models already measured.
 */
package com.fenvinor.android.sdk.http;

import android.content.Context;

import com.fenvinor.android.sdk.model.ADVSClickURLInfoModel;
import com.fenvinor.android.sdk.util.BaseAsyncTask;

/**
 * The asynchronous task which sends the measure of impression.
 *
 */
public class ImpTask extends BaseAsyncTask<ADVSClickURLInfoModel, Void, Void>{

	private Context context;
	
	public ImpTask(Context context){
		this.context = context;
	}
	
	@Override
	protected Void doInBackground(ADVSClickURLInfoModel ... models) {

		if(models == null || models[0] == null ) {
			return null;
		}
		HttpRequest request = new HttpRequest();
		
		for(ADVSClickURLInfoModel model : models){
			try {
				request.impRequest(context,model);
				// Skipped when impRequest throws, so a failed model stays uncached and can be sent
				// again.
				ImpTaskInfoCache.setInfo(model);
			} catch (HttpRequestException e) {
				e.printStackTrace();
			}   
		}	
		return null;
	}

}
