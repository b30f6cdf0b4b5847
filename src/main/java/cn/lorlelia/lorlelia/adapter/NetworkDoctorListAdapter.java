/*
 * Binds doctors to network_doctor_item rows, caching nine views in a ViewHolder. Besides name,
 * certification, hospital and department, each row carries a waiting count and an online state.
 * The online state dims the portrait and swaps which of two video-consult buttons is visible.
 * Portrait URLs are normalised before ImageLoader draws them, with a placeholder picked by gender.
 * addDoctor and clearDoctor change the caller's list without notifying.
 */
package cn.lorlelia.lorlelia.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorlelia.lorlelia.NetworkHospitalActivity;
import cn.lorlelia.lorlelia.R;
import cn.lorlelia.lorlelia.data.DoctorInfo;
import cn.lorlelia.lorlelia.utils.ImageLoader;

import java.util.List;

public class NetworkDoctorListAdapter extends BaseAdapter {

	private List<DoctorInfo> doctorList;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;

	public NetworkDoctorListAdapter(NetworkHospitalActivity activity, List<DoctorInfo> doctorList) {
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

	@SuppressLint({ "ViewHolder", "InflateParams", "NewApi" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		if(view == null){
			view = this.inflater.inflate(R.layout.network_doctor_item, null);
			holder = new ViewHolder();
			holder.title = (TextView) view.findViewById(R.id.doctorName);
			holder.certification = (TextView) view.findViewById(R.id.certification);
			holder.hospitalName = (TextView) view.findViewById(R.id.hospitalName);
			holder.imageView = (ImageView) view.findViewById(R.id.doctorIcon);
			holder.queueTextView = (TextView) view.findViewById(R.id.queueNum);
			holder.tagsTextView = (TextView) view.findViewById(R.id.tags);
			holder.offLineText = (TextView) view.findViewById(R.id.offLineText);
			holder.videoConsultBtn = (ImageView) view.findViewById(R.id.videoConsultBtn);
			holder.videoConsultOffLineBtn = (ImageView) view.findViewById(R.id.videoConsultOffLineBtn);
			view.setTag(holder);
		}else {
			holder = (ViewHolder) view.getTag();
		}
		DoctorInfo doctor = this.doctorList.get(position);
		holder.title.setText(doctor.getDisplayName());
        holder.certification.setText(doctor.getCertification());
        holder.hospitalName.setText(doctor.getHospitalName());
        holder.tagsTextView.setText(doctor.getDepartmentName());
        // The int waiting count is turned into a String so setText treats it as text rather than
        // as a resource id.
        holder.queueTextView.setText(String.valueOf(doctor.getWaitingNum()));
        String iconPath = doctor.getIconPath();
        int defaultImg = R.drawable.doctor_icon_male;
        if(doctor.getGender() == 2){
        	defaultImg = R.drawable.doctor_icon_female;
        }
        if (iconPath != null) {
        	// These two paths come without a leading slash, so one is added:
        	// "img/icon-doctor-male.png" becomes "/img/icon-doctor-male.png" before the host is
        	// prepended.
        	if(iconPath.equals("img/icon-doctor-female.png") || iconPath.equals("img/icon-doctor-male.png")){
            	iconPath = "/" + iconPath;
            }
            if(iconPath.indexOf("http") == -1){
            	iconPath = "http://img.medguide.example" + iconPath;
            }
        	// The regex keeps the scheme's // and turns the next // into a single slash, so
        	// host//img/x.png becomes host/img/x.png.
        	iconPath = iconPath.replaceAll("(//)(.*?)(\\1)(.*?)", "$1$2/$4");
        }
        this.imageLoader.displayImage(iconPath, holder.imageView, defaultImg);
        
        // Both branches set the alpha and all three visibilities, because a recycled row may still
        // carry the state of a doctor with the opposite status.
        if(!doctor.isOnline()){
        	// setImageAlpha needs API 16, which is why NewApi is suppressed on getView; 125 of 255
        	// leaves the offline portrait about half visible.
        	holder.imageView.setImageAlpha(125);
        	holder.offLineText.setVisibility(View.VISIBLE);
        	holder.videoConsultBtn.setVisibility(View.GONE);
        	holder.videoConsultOffLineBtn.setVisibility(View.VISIBLE);
        }else {
        	holder.imageView.setImageAlpha(255);
        	holder.offLineText.setVisibility(View.GONE);
        	holder.videoConsultBtn.setVisibility(View.VISIBLE);
        	holder.videoConsultOffLineBtn.setVisibility(View.GONE);
		}
        
        return view;
	}
	
	public void addDoctor(DoctorInfo doctorInfo){
		this.doctorList.add(doctorInfo);
	}
	
	public void clearDoctor(){
		this.doctorList.clear();
	}

	static class ViewHolder {
		TextView title;
		TextView certification;
		TextView hospitalName;
		ImageView imageView;
		TextView queueTextView;
		TextView tagsTextView;
		TextView offLineText;
		ImageView videoConsultBtn;
		ImageView videoConsultOffLineBtn;
	}
}
