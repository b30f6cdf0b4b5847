/*
 * Binds doctors to rows of the doctor_item layout, caching the row's views in a ViewHolder stored
 * as the view tag so recycled rows skip findViewById. Each row shows name, certification, hospital
 * and department. An ImageLoader draws the portrait from a normalised URL, with a placeholder
 * picked by gender. addDoctor and clearDoctor change the same list object the caller passed in.
 */
package cn.lorlelia.lorlelia.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorlelia.lorlelia.DoctorListActivity;
import cn.lorlelia.lorlelia.R;
import cn.lorlelia.lorlelia.data.DoctorInfo;
import cn.lorlelia.lorlelia.utils.ImageLoader;

import java.util.List;

public class DoctorListAdapter extends BaseAdapter {

	private List<DoctorInfo> doctorList;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;

	public DoctorListAdapter(DoctorListActivity activity, List<DoctorInfo> doctorList) {
		this.doctorList = doctorList;
		this.inflater = LayoutInflater.from(activity);
		this.imageLoader = new ImageLoader(activity);
	}
	
	@Override
	public int getCount() {
		return this.doctorList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.doctorList.get(position);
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
			view = this.inflater.inflate(R.layout.doctor_item, null);
			holder = new ViewHolder();
			holder.title = (TextView) view.findViewById(R.id.doctorName);
			holder.certification = (TextView) view.findViewById(R.id.certification);
			holder.hospitalName = (TextView) view.findViewById(R.id.hospitalName);
			holder.imageView = (ImageView) view.findViewById(R.id.doctorIcon);
			holder.tagsTextView = (TextView) view.findViewById(R.id.tags);
			view.setTag(holder);
		}else {
			holder = (ViewHolder) view.getTag();
		}
		DoctorInfo doctor = this.doctorList.get(position);
		holder.title.setText(doctor.getDisplayName());
        holder.certification.setText(doctor.getCertification());
        holder.hospitalName.setText(doctor.getHospitalName());
        holder.tagsTextView.setText(doctor.getDepartmentName());
        String iconPath = doctor.getIconPath();
        int defaultImg = R.drawable.doctor_icon_male;
        // Gender code 2 picks the female placeholder; every other value keeps the male one.
        if(doctor.getGender() == 2){
        	defaultImg = R.drawable.doctor_icon_female;
        }
        if (iconPath != null) {
            // A path without "http" anywhere in it is treated as relative and gets the image host
            // prepended, so it is expected to begin with a slash.
            if(iconPath.indexOf("http") == -1){
            	iconPath = "http://img.medguide.example" + iconPath;
            }
        	// The first // (the scheme's) is kept, and the lazy groups reach the next //, which
        	// becomes a single slash, so host//img/a.png turns into host/img/a.png; a URL with
        	// only the scheme's // is left unchanged.
        	iconPath = iconPath.replaceAll("(//)(.*?)(\\1)(.*?)", "$1$2/$4");
        }
        // A null iconPath reaches displayImage unchanged, together with the placeholder.
        this.imageLoader.displayImage(iconPath, holder.imageView, defaultImg);
        return view;
	}
	
	/**
	 * Neither this method nor clearDoctor notifies observers, so callers must call
	 * notifyDataSetChanged after changing the list.
	 */
	public void addDoctor(DoctorInfo doctor){
		this.doctorList.add(doctor);
	}
	
	public void clearDoctor(){
		this.doctorList.clear();
	}

	static class ViewHolder {
		TextView title;
		TextView certification;
		TextView hospitalName;
		ImageView imageView;
		TextView tagsTextView;
	}
}
