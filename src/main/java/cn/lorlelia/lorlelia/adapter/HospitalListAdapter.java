/*
 * Binds hospitals to hospital_item rows with a cached ViewHolder. Each row shows the name, a "type
 * | level" line built by HospitalUtils, and the district followed by a formatted distance. The
 * distance comes precomputed from each HospitalInfo rather than from a location source. The
 * hospital placeholder is given once to the ImageLoader constructor, so displayImage is called
 * without a default. addHospital and clearHospital mutate the caller's list without notifying.
 */
package cn.lorlelia.lorlelia.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorlelia.lorlelia.HospitalListActivity;
import cn.lorlelia.lorlelia.R;
import cn.lorlelia.lorlelia.data.HospitalInfo;
import cn.lorlelia.lorlelia.utils.HospitalUtils;
import cn.lorlelia.lorlelia.utils.ImageLoader;

import java.text.DecimalFormat;
import java.util.List;

public class HospitalListAdapter extends BaseAdapter {

	private List<HospitalInfo> hospitalList;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;

	public HospitalListAdapter(HospitalListActivity activity, List<HospitalInfo> hospitalList) {
		this.hospitalList = hospitalList;
		this.inflater = LayoutInflater.from(activity);
		this.imageLoader = new ImageLoader(activity, R.drawable.hospital_icon_default);
	}
	
	@Override
	public int getCount() {
		return this.hospitalList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.hospitalList.get(position);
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
			view = this.inflater.inflate(R.layout.hospital_item, null);
			holder = new ViewHolder();
			holder.distanceText = (TextView) view.findViewById(R.id.hospitalDistance);
			holder.imageView = (ImageView) view.findViewById(R.id.hospitalIcon);
			holder.levelText = (TextView) view.findViewById(R.id.hospitalLevel);
			holder.title = (TextView) view.findViewById(R.id.hospitalName);
			view.setTag(holder);
		}else {
			holder = (ViewHolder) view.getTag();
		}
		HospitalInfo hospital = this.hospitalList.get(position);
		holder.title.setText(hospital.getDisplayName());
        
        int type = hospital.getType();
        // Both codes are turned into text by HospitalUtils; with results "A" and "B" the line
        // reads "A | B".
        String typeStr = HospitalUtils.getHospitalType(type);
		int level = hospital.getLevel();
		String levelStr = HospitalUtils.getHospitalLevel(level);
        holder.levelText.setText(typeStr + " | " + levelStr);
        
        int distance = hospital.getDistance();
		// The distance is in metres: 640 shows as the district plus "640m", 12500 as "12.5km", and
		// 1000 as "1.0km", since "#.0" always prints one decimal.
		if (distance < 1000){
			holder.distanceText.setText(hospital.getDistrict() + " " + distance + "m");
		}else {
			double d = distance ;
			d /= 1000;
			DecimalFormat  df   = new DecimalFormat("#.0");
			holder.distanceText.setText(hospital.getDistrict() + " " + df.format(d) + "km");
		}
        String iconPath = hospital.getIconPath();
        // A relative path gets the image host in front, then the regex reduces the doubled slash
        // after the host to one while keeping the scheme's //.
        if (iconPath != null) {
            if(iconPath.indexOf("http") == -1){
            	iconPath = "http://img.medguide.example" + iconPath;
            }
        	iconPath = iconPath.replaceAll("(//)(.*?)(\\1)(.*?)", "$1$2/$4");
        }
        this.imageLoader.displayImage(iconPath, holder.imageView);
        return view;
	}
	
	public void addHospital(HospitalInfo hospital){
		this.hospitalList.add(hospital);
	}
	
	public void clearHospital(){
		this.hospitalList.clear();
	}

	static class ViewHolder {
		TextView title;
		TextView levelText;
		TextView distanceText;
		ImageView imageView;
	}
}
