/*
 * Shows saved favourites, which are either doctors (type 1) or hospitals (any other type), in
 * favorites_item rows with a cached ViewHolder. For each row it picks the title and subtitle by
 * type. It then computes the straight-line distance from the favourite's coordinates to the
 * position held by the shared LocationListener instance. Finally it loads the icon through
 * ImageLoader after normalising the URL. addFavorites and clearFavorites mutate the list passed
 * in.
 */
package cn.lorlelia.lorlelia.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorlelia.lorlelia.FavoritesListActivity;
import cn.lorlelia.lorlelia.R;
import cn.lorlelia.lorlelia.callback.LocationListener;
import cn.lorlelia.lorlelia.data.FavoritesInfo;
import cn.lorlelia.lorlelia.utils.ImageLoader;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import java.text.DecimalFormat;
import java.util.List;

public class FavoritesListAdapter extends BaseAdapter {

	private List<FavoritesInfo> favoritesList;
	private LayoutInflater inflater;
	private LocationListener locationListener;
	private ImageLoader imageLoader;

	public FavoritesListAdapter(FavoritesListActivity activity, List<FavoritesInfo> favoritesList) {
		this.favoritesList = favoritesList;
		this.inflater = LayoutInflater.from(activity);
		// Its coordinates are read again for each row bound, not copied into this adapter.
		this.locationListener = LocationListener.getInstance();
		this.imageLoader = new ImageLoader(activity);
	}
	
	@Override
	public int getCount() {
		return this.favoritesList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.favoritesList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({ "ViewHolder", "InflateParams" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		if(view == null){
			view = this.inflater.inflate(R.layout.favorites_item, null);
			holder = new ViewHolder();
			holder.title = (TextView) view.findViewById(R.id.favoritesName);
			holder.intro = (TextView) view.findViewById(R.id.favoritesIntro);
			holder.distanceText = (TextView) view.findViewById(R.id.distance);
			holder.imageView = (ImageView) view.findViewById(R.id.favoritesIcon);
			view.setTag(holder);
		}else {
			holder = (ViewHolder) view.getTag();
		}
		FavoritesInfo favorites = this.favoritesList.get(position);
		int favoritesType = favorites.getFavoritesType();
		if(favoritesType == 1){
			holder.title.setText(favorites.getDoctorName());
			holder.intro.setText(favorites.getHospitalName());
		}else {
			holder.title.setText(favorites.getHospitalName());
			holder.intro.setText(favorites.getAddress());
		}
		// Coordinates that are both exactly 0 are treated as missing, and a fixed placeholder text
		// is shown instead of a distance.
		if(favorites.getLongitude() == 0 && favorites.getLatitude() == 0){
			holder.distanceText.setText("未知");
		}else {
			LatLng pt_start = new LatLng(favorites.getLatitude(), favorites.getLongitude());
			LatLng pt_end = new LatLng(locationListener.getLatitude(), locationListener.getLongitude());
			// The cast drops the fraction, so 999.9 metres counts as 999 and stays in the metre
			// branch.
			int distance = (int)DistanceUtil.getDistance(pt_start, pt_end);
			if (distance < 1000) {
				holder.distanceText.setText(String.valueOf(distance) + "m");
			}else {
				// Example: 2345 becomes 2.345, and the "#.0" pattern prints "2.3km"; exactly 1000
				// prints "1.0km".
				double d = distance ;
				d /= 1000;
				DecimalFormat  df   = new DecimalFormat("#.0");
				holder.distanceText.setText(String.valueOf(df.format(d)) + "km");
			}
		}
		String iconPath = favorites.getIconPath();
		int defaultImg = R.drawable.hospital_icon_default;
		// Doctor favourites fall back to the male doctor icon, and hospitals to the default
		// hospital icon.
		if(favoritesType == 1){
        	defaultImg = R.drawable.doctor_icon_male;
        }
		// A relative path gets the image host in front, then the regex reduces the doubled slash
		// after the host to one while keeping the scheme's //.
		if(iconPath != null){
            if(iconPath.indexOf("http") == -1){
            	iconPath = "http://img.medguide.example" + iconPath;
            }
        	iconPath = iconPath.replaceAll("(//)(.*?)(\\1)(.*?)", "$1$2/$4");
        }
		this.imageLoader.displayImage(iconPath, holder.imageView, defaultImg);
        return view;
	}
	
	public void addFavorites(FavoritesInfo favorites){
		this.favoritesList.add(favorites);
	}
	
	public void clearFavorites(){
		this.favoritesList.clear();
	}

	static class ViewHolder {
		TextView title;
		TextView intro;
		TextView distanceText;
		ImageView imageView;
	}
}
