package com.fenvinor.android.sdk.instream;

import com.fenvinor.android.sdk.model.ADVSClickURLInfoModel;
import com.fenvinor.android.sdk.model.InstreamInfoModelImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adjusts the positions of in-stream ads.
 * 
 */
public class InstreamAdPositionAdjusterImpl {
	
	private int beforeAdapterSize = 0;
	private int currentAdapterSize = 0;
	private List<ADVSClickURLInfoModel> ads = new ArrayList<ADVSClickURLInfoModel>();
	
	public void setCurrentAdapterSize(final int currentAdapterSize){
		this.currentAdapterSize = currentAdapterSize;
	}
	
	public int getAdjustedCount(final int originalCount) {
		if (originalCount == 0) {
			return 0;
		}

		// Example: ads at positions 1 and 3 with 4 original items gives 4 + 2 = 6.
		return originalCount + getAdsSize(ads, originalCount);
	}

	public int getOriginalPosition(final int adjustedPosition) {
		final int idx = Arrays.binarySearch(getAdPositions(), adjustedPosition);
		if (idx < 0) {
			// Returns "negative insertion point - 1" when the value could not find,
			// so ~idx is the number of ads placed before this position.
			// (ex. Say when the Ads exist in 1, 3, and the argument is 4,
			// binarySearch returns -3 and the original position is 4 - 2 = 2)
			return adjustedPosition - ~idx;
		}

		// -1 marks a position that holds an ad.
		return -1; // The position is an ad
	}

	public boolean isAd(final int adjustedPosition) {
		final int idx = Arrays.binarySearch(getAdPositions(), adjustedPosition);
		if (idx >= 0) {
			return true;
		}

		return false;
	}

	public ADVSClickURLInfoModel getAdData(final int adjustedPosition) {
		final int idx = Arrays.binarySearch(getAdPositions(), adjustedPosition);
		if (idx >= 0) {
			// ads is kept in position order, so idx indexes it too.
			return ads.get(idx);
		}

		return null;
	}


	public void clearAds() {
		ads.clear();
		currentAdapterSize = 0;
		beforeAdapterSize = 0;
	}


	/**
	 * Insert ads.
	 * 
	 * The position of each new ad is shifted by the adapter size of the previous insertion.
	 * An ad whose position is already taken replaces the existing one.
	 * 
	 * @param ads   The list of ads to insert
	 */
	public void insertAds(
		final List<? extends ADVSClickURLInfoModel> ads
	) {
		if (ads == null || ads.size() < 1) {
			return;
		}

		int adjust = getAdsSize(ads,currentAdapterSize); 

		int newAdd = 0;

		for (final ADVSClickURLInfoModel obj : ads) {
			final InstreamInfoModelImpl adInfo = (InstreamInfoModelImpl)obj;
			final int adjustedPos = adInfo.position() + beforeAdapterSize;
			// Ads placed beyond the end of the current adapter content plus the ads that fit are
			// skipped.
			if (currentAdapterSize + adjust < adjustedPos) {
				continue;
			}

			adInfo.setPosition(adjustedPos);

			int exchange = -1;
			int i = 0;
			for (final ADVSClickURLInfoModel info : this.ads) {
				final int p = ((InstreamInfoModelImpl) info).position();
				if (adjustedPos == p) {
					exchange = i;
					break;
				}
				if (adjustedPos < p) {
					break;
				}
				i++;
			}

			// An ad at an already used position replaces the old one, so each position holds at
			// most one ad.
			if (-1 < exchange) {
				this.ads.set(exchange, adInfo);
			} else {
				this.ads.add(i, adInfo);
				++newAdd;
			}
		}

		// The next batch's positions are offset by the current items plus the ads just added.
		beforeAdapterSize = currentAdapterSize + newAdd;
	}
	
	
			
	/**
	 * Access the internal representation of advertisements.
	 */
	List<? extends ADVSClickURLInfoModel> getAds() {
		return ads;
	}

	private int[] getAdPositions() {
		final int[] positions = new int[ads.size()];

		for (int i = 0; i < ads.size(); i++) {
			final InstreamInfoModelImpl item = 
					(InstreamInfoModelImpl) ads.get(i);
			positions[i] = item.position();
		}

		Arrays.sort(positions);

		return positions;
	}
	
	private int getAdsSize(
		final List<? extends ADVSClickURLInfoModel> adsInfo,
		final int original_size
	) {
		int adjust = 0;
		for ( final ADVSClickURLInfoModel obj : adsInfo) {
			final InstreamInfoModelImpl adInfo = 
				(InstreamInfoModelImpl)obj;
			
			// Each counted ad extends the range, so later ads within the grown list also count.
			// Example: positions 2 and 5 with size 4: 2 <= 4 makes adjust 1, then 5 <= 5 makes
			// adjust 2.
			if (adInfo.position() <= original_size + adjust) {
				adjust++;
			}
		}
		return adjust;
	}

}
