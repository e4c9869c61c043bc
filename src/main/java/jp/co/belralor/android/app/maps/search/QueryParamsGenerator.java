/*
 * Collects query parameters as strings in a HashMap and joins them into a query string, storing
 * each value as String.valueOf renders it.
 */
package jp.co.belralor.android.app.maps.search;

import java.util.HashMap;

public class QueryParamsGenerator {
	
	public static final String SEARCH_KEY = "YOUR_SEARCH_API_KEY";
	
	private HashMap<String, String> params;
	
	public QueryParamsGenerator() {
		super();
		params = new HashMap<String, String>();
	}
	
	public String makeQueryString() {
		String qs = "";
		int i = 0;
		// HashMap order is unspecified, so parameters need not appear in insertion order, and
		// values are not URL-encoded. An empty map gives "", and a single entry a=1 gives "?a=1".
		for (String key : params.keySet()) {
			if (i == 0) {
				qs += "?";
			} else {
				qs += "&";
			}
			qs += (key + "=" + params.get(key));
			i++;
		}
		return qs;
	}
	
	public void putStringParam(String key, String value) {
		// A repeated key replaces the earlier value.
		params.put(key, value);
	}
	
	public void putIntParam(String key, int value) {
		params.put(key, String.valueOf(value));
	}
	
	/** param:String value:long */
	public void putLognParam(String key, long value) {
		params.put(key, String.valueOf(value));
	}
	
	public void putFloatParam(String key, float value) {
		params.put(key, String.valueOf(value));
	}
	
	public void putDoubleParam(String key, double value) {
		params.put(key, String.valueOf(value));
	}
	

}
