/*
 * Remembers, for the life of the process, which impression URLs have been sent, so that an ad is
 * measured once however often it is shown. Models are keyed by impUrl, so two ads with the same
 * impression URL count as one. getListNotContained filters a batch down to the models not yet
 * recorded and keeps their order.
 */
package com.fenvinor.android.sdk.http;

import com.fenvinor.android.sdk.model.ADVSClickURLInfoModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The ads whose impression was sent, by impression URL. */
public class ImpTaskInfoCache {

	private static final Set<String> sentImpUrls = Collections.synchronizedSet(new HashSet<String>());

	public static void setInfo(ADVSClickURLInfoModel model) {
		sentImpUrls.add(model.impUrl());
	}

	public static boolean contains(ADVSClickURLInfoModel model) {
		return sentImpUrls.contains(model.impUrl());
	}

	public static List<ADVSClickURLInfoModel> getListNotContained(List<ADVSClickURLInfoModel> models) {
		List<ADVSClickURLInfoModel> list = new ArrayList<ADVSClickURLInfoModel>();
		for (ADVSClickURLInfoModel model : models) {
			if (!contains(model)) {
				list.add(model);
			}
		}
		return list;
	}
}
