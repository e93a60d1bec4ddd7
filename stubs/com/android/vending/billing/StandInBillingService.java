// Stand-in for Google Play's billing service.
package com.android.vending.billing;

import android.os.Bundle;
import java.util.*;
import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub {
	public static final Map<String, String> PRICES = new HashMap<>();

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
			if (PRICES.containsKey(sku))
				details.add(new JSONObject(Map.of("productId", sku, "price", PRICES.get(sku))).toString());
		Bundle answer = new Bundle();
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		// Ignores all arguments and gives no BUY_INTENT, which Play's service supplies on success.
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 1);
		return answer;
	}
}
