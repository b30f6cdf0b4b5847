/*
 * Receives location fixes from the Baidu location client, saves each fix's city to shared
 * preferences and keeps its longitude and latitude for the two getters. Once a TextView is set and
 * a fix carries a non-empty city, the city is shown and the client is stopped, so updates end
 * there. getInstance lazily builds one shared instance without synchronization. setContext is
 * needed before fixes arrive, and setClient before a city can be shown, since both fields are read
 * in onReceiveLocation.
 */
package cn.lorlelia.lorlelia.callback;

import android.content.Context;
import android.widget.TextView;

import cn.lorlelia.lorlelia.utils.SharedPreferenceUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

public class LocationListener implements BDLocationListener {

	private static LocationListener instance;
	private TextView locationText;
    private double longitude;
    private double latitude;
    private Context context;
    private LocationClient client;
    
    private LocationListener(){
    	
    }
    
	public static LocationListener getInstance(){
		if(instance==null){
			instance = new LocationListener();
		}
		return instance;
	}
	
	/**
	 * Builds an instance separate from the one getInstance returns, so setting a TextView here
	 * does not affect the shared listener.
	 */
	public LocationListener(TextView locationText){
		this.locationText = locationText;
	}
	
	@Override
	public void onReceiveLocation(BDLocation location) {
		if (location != null){
			String city = location.getCity();
			// The city is written even when it is null or empty, replacing any earlier value.
			SharedPreferenceUtils.setParam(context, "city", city);
			this.longitude = location.getLongitude();
			this.latitude = location.getLatitude();
			if(locationText!=null&&city!=null&&city.length()>0){
				locationText.setText(city);
				client.stop();
			}
		}
	}

	public double getLongitude() {
		return longitude;
	}


	public double getLatitude() {
		return latitude;
	}

	public void setLocationText(TextView locationText) {
		this.locationText = locationText;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setClient(LocationClient client) {
		this.client = client;
	}
	
}
