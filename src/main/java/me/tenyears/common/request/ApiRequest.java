/*
 * Adapts an ActionProperty into a Volley string request. It takes the method, full URL, timeout
 * and retry count from the property once, at construction, and supplies the argument map as form
 * parameters each time Volley asks for them.
 */
package me.tenyears.common.request;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

public class ApiRequest extends StringRequest {
	
	private ActionProperty actionProperty;

	public ApiRequest(ActionProperty actionProperty, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(actionProperty.getRequestMethod(), actionProperty.getApiURL(), listener, errorListener);
		setRetryPolicy(new DefaultRetryPolicy(
				actionProperty.getTimeout(),
				actionProperty.getRetryTimes(),
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		this.actionProperty = actionProperty;
	}
	
	@Override
	protected Map<String, String> getParams() {
		return actionProperty.createArgumentsMap();
	}
}
