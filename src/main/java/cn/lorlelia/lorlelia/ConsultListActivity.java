/*
 * Shows the signed-in user's consultations as a paged, pull-to-refresh column of rows. onCreate, a
 * pull-down, and a RESULT_OK return from the detail screen all reload page 1 through doSearch. A
 * pull-up advances currentPage and appends the next page. doSearch sends a GET request, and its
 * callback inflates one row per returned item into consultListLayout. On a refresh it first drops
 * the loading footer and every earlier row. Tapping a row opens ConsultDetailActivity for a
 * result.
 */
package cn.lorlelia.lorlelia;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorlelia.lorlelia.callback.BaseRequestCallBack;
import cn.lorlelia.lorlelia.callback.LoginCallBack;
import cn.lorlelia.lorlelia.components.SwipeRefreshLayout;
import cn.lorlelia.lorlelia.data.ConsultInfo;
import cn.lorlelia.lorlelia.utils.ImageLoader;
import cn.lorlelia.lorlelia.utils.JkHttpUtils;
import cn.lorlelia.lorlelia.utils.JsonUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在线咨询 列表
 *
 */
@SuppressLint("InflateParams")
public class ConsultListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayout.OnLoadListener  {

	/**
	 * 下拉刷新控件
	 */
	@ViewInject(R.id.swipeLayout)
	private SwipeRefreshLayout swipeLayout;
	/**
	 * 咨询列表
	 */
	@ViewInject(R.id.consultListLayout)
	private LinearLayout consultListLayout;
	/**
	 * 页头 文本
	 */
	@ViewInject(R.id.titleText)
	private TextView titleText;
	/**
	 * 页头 返回按钮
	 */
	@ViewInject(R.id.backText)
	private TextView backText;
	
	/**
	 * Kept from onCreate so the asynchronous response callback can inflate rows without fetching
	 * an inflater again.
	 */
	private LayoutInflater inflater;
	/**
	 * 加载更多
	 */
	private View footer;
	/**
	 * 当前页数
	 */
	private int currentPage=1 ;
	/**
	 * 页大小
	 */
	private int pageSize=10 ;
	
	/**
	 * Built once in onCreate and reused for every row's avatar.
	 */
	private ImageLoader imgLoader;
	
	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.consult_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		ViewUtils.inject(this);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setOnLoadListener(this);
		swipeLayout.setColor(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_red_light);
		
		titleText.setText(R.string.consult_label);
		backText.setVisibility(View.VISIBLE);
		
		inflater = getLayoutInflater();
		// The footer is a loading row that sits as the list's only child until the first response
		// arrives and processResult removes it.
		footer = inflater.inflate(R.layout.loading, null);
		footer.setBackgroundColor(getResources().getColor(R.color.bg_gray));
		TextView loadMore = (TextView) footer.findViewById(R.id.loadMore);
		loadMore.setTextColor(getResources().getColor(R.color.white));
		
		imgLoader = new ImageLoader(this);
		
		// Added before the first doSearch so the loading row shows until the refresh callback
		// clears the layout.
		consultListLayout.addView(footer);
		doSearch(1);
		
	}
	
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only a RESULT_OK return reloads. The footer is shown again and the page is reset to 1,
    	// so the refresh replaces all rows.
    	if (resultCode == RESULT_OK) {
    		consultListLayout.addView(footer);
    		currentPage = 1;
    		doSearch( 1 );
    	}
    }

	@OnClick(R.id.backText)
	public void previousPage(View v) {
		finish();
	}
	
	/**
	 * 加载咨询数据
	 * @param searchType 1-刷新，2-加载更多
	 */
	private void doSearch( final int searchType ) {
		// The page counter is sent as firstIndex. The user guid comes from LoginCallBack.userInfo,
		// which must already be set or building this URL throws.
		String url = "http://api.clinic-app.example/api/user/consult/list?type=1&userGuid=" + LoginCallBack.userInfo.getGuid() + 
				"&firstIndex=" + currentPage + "&pageSize=" + pageSize ;
		JkHttpUtils.sendHttpRequest( HttpRequest.HttpMethod.GET , url , new BaseRequestCallBack( this ) {

			@Override
			protected void processResult(JSONObject jsonObj) {
				try {
					// A load-more response arrives with no footer in the layout, so this removal
					// then has nothing to remove.
					consultListLayout.removeView( footer );
					
					if ( searchType == 1 ) { // 刷新
						// A refresh clears every row so page 1 replaces the old list. A load-more
						// keeps the existing rows and appends after them.
						consultListLayout.removeAllViews();
						swipeLayout.setRefreshing(false);
					}
					else { // 加载更多
						swipeLayout.setLoading(false);
					}
					
					// Items are read from data.data. A missing key throws JSONException, which is
					// only logged, so a refresh then leaves the list empty with its spinner
					// already stopped.
					JSONArray consultData = jsonObj.getJSONObject("data").getJSONArray("data");
					
					for ( int i=0 ; i<consultData.length() ; i++ ) {
						
						JSONObject obj = consultData.getJSONObject( i );
						// Declared final so the row's click listener can read its guid.
						final ConsultInfo consult = JsonUtils.json2Java( ConsultInfo.class , obj.toString());
						
						View consultItem = inflater.inflate(R.layout.consult_item, null);
						LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						consultItem.setLayoutParams(layoutParam);
						
						// 医生头像
						ImageView doctorIcon = (ImageView) consultItem.findViewById(R.id.doctorIcon);
						String iconPath = consult.getDoctorIconPath();
						int defaultImg = R.drawable.doctor_icon_male;
						if ( iconPath != null && iconPath.length() > 0 ) {
							if ( iconPath.indexOf( "http" ) == -1 ) {
								iconPath = "http://img.clinic-app.example" + iconPath;
							}
							// 兼容处理
							iconPath = iconPath.replaceAll("(//)(.*?)(\\1)(.*?)", "$1$2/$4");
						}
						// A null or empty path reaches the loader unchanged, with the male icon as
						// the default for every row.
						imgLoader.displayImage(iconPath, doctorIcon, defaultImg);
						
						// 医生名称
						TextView doctorName = (TextView) consultItem.findViewById(R.id.doctorName);
						doctorName.setText(consult.getDoctorName());
						
						// 咨询状态
						int status = consult.getStatus();
						TextView consultStatus = (TextView) consultItem.findViewById(R.id.consultStatus);
						// Only status 1 (replied, shown in blue) and status 3 (finished) change
						// the label. Any other status keeps the layout's default text.
						switch ( status ) {
						case 1 :
							consultStatus.setText( getResources().getString( R.string.consult_replied ) );
							consultStatus.setTextColor( getResources().getColor( R.color.blue ) );
							break;
						case 3 :
							consultStatus.setText( getResources().getString( R.string.consult_finished ) );
							break;
						}
						
						// 咨询标题
						TextView consultTitle = (TextView) consultItem.findViewById(R.id.consultTitle);
						consultTitle.setText(consult.getTitle());
						
						//咨询时间
						TextView consultTime = (TextView) consultItem.findViewById(R.id.consultTimeTv);
						consultTime.setText( consult.getTime());
						
						/**
						 * 跳转至咨询详情页面
						 */
						consultItem.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								Bundle data = new Bundle();
								data.putSerializable("consultGuid" , consult.getGuid() );
								intent.putExtras(data);
								intent.setClass(ConsultListActivity.this , ConsultDetailActivity.class);
								// Request code 0 is not checked in onActivityResult, so any
								// RESULT_OK return reloads the list.
								startActivityForResult( intent , 0 );
							}
						});
						
						consultListLayout.addView(consultItem);
					}
				} catch ( JSONException e ) {
					LogUtils.e("parse patient data error" , e );
				}
			}
		});
	}
	
	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		// Resetting to 1 means the next pull-up asks for page 2.
		currentPage = 1;
		doSearch( 1 );
	}

	/**
	 * 加载更多
	 */
	@Override
	public void onLoad() {
		// The counter is incremented before the request, so after page n the next page, n+1, is
		// fetched and appended.
		currentPage ++ ;
		doSearch( 2 );
	}
	
}
