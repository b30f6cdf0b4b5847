/*
 * Lists hospitals for the stored city near the current location, ten per page. Two footers take
 * turns. The loading footer shows while a request is in flight. The tappable load-more footer
 * shows only while more rows remain, and tapping it swaps the footers, advances the page and
 * fetches again. Each response appends rows to the adapter instead of replacing them.
 */
package cn.lorlelia.lorlelia;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorlelia.lorlelia.adapter.HospitalListAdapter;
import cn.lorlelia.lorlelia.callback.BaseRequestCallBack;
import cn.lorlelia.lorlelia.callback.LocationListener;
import cn.lorlelia.lorlelia.data.HospitalInfo;
import cn.lorlelia.lorlelia.utils.JkHttpUtils;
import cn.lorlelia.lorlelia.utils.JsonUtils;
import cn.lorlelia.lorlelia.utils.SharedPreferenceUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 当前城市的医院列表
 *
 */
@SuppressLint("InflateParams")
public class HospitalListActivity extends BaseActivity {

	private static final int pageSize = 10;
	private int currentPage = 1;
	private HospitalListAdapter adapter;
	private View loadingFooter;
	private View loadMoreFooter;

	@ViewInject(R.id.titleText)
	private TextView titleText;

	@ViewInject(R.id.backText)
	private TextView backText;

	@ViewInject(R.id.hospitalListView)
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.hospital_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		ViewUtils.inject(this);
		titleText.setText(R.string.hospital_list_title);
		backText.setVisibility(View.VISIBLE);

		// Both footers are inflated once and swapped in and out; the load-more one starts
		// detached.
		loadingFooter = getLayoutInflater().inflate(R.layout.loading, null);
		loadMoreFooter = getLayoutInflater().inflate(R.layout.load_more, null);
		loadMoreFooter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The swap happens before the request, so the load-more footer cannot be tapped
				// twice for the same page.
				listView.removeFooterView(loadMoreFooter);
				listView.addFooterView(loadingFooter);
				currentPage++;
				doSearch();
			}
		});
		listView.addFooterView(loadingFooter);
		adapter = new HospitalListAdapter(this, new ArrayList<HospitalInfo>());
		listView.setAdapter(adapter);
		doSearch();
	}

	@OnClick(R.id.backText)
	public void previousPage(View v) {
		finish();
	}

	@OnItemClick(R.id.hospitalListView)
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		HospitalInfo hospitalInfo = (HospitalInfo) adapterView.getAdapter().getItem(position);
		// Footer rows have no HospitalInfo and are skipped.
		if (hospitalInfo == null) {
			return;
		}
		// The selection is handed over through SharedPreferences rather than intent extras; the
		// detail screen reads these keys.
		SharedPreferenceUtils.setParam(this, "hospitalGuid", hospitalInfo.getGuid());
		SharedPreferenceUtils.setParam(this, "hospitalName", hospitalInfo.getDisplayName());
		startActivity(new Intent(this, HospitalDetailActivity.class));
	}

	private void doSearch() {
		// Coordinates come from the shared LocationListener instance. The city is URL-encoded and
		// is empty when none was stored.
		LocationListener location = LocationListener.getInstance();
		String city = (String) SharedPreferenceUtils.getParam(this, "city", "");
		String url = "http://api.healthapp.example/api/hospital?city=" + Uri.encode(city)
				+ "&lat=" + location.getLatitude() + "&lng=" + location.getLongitude()
				+ "&firstIndex=" + currentPage + "&pageSize=" + pageSize;
		JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.GET, url, new BaseRequestCallBack(this) {

			@Override
			public void onFailure(HttpException error, String msg) {
				super.onFailure(error, msg);
				// On failure the loading footer is dropped and no load-more footer is added. No
				// other path in this screen calls doSearch, so paging stops here.
				listView.removeFooterView(loadingFooter);
			}

			@Override
			protected void processResult(JSONObject jsonObj) {
				try {
					// The footer is removed first, so it is gone even if parsing later throws.
					listView.removeFooterView(loadingFooter);
					// The page object sits under data, with its rows in another data array and the
					// overall count in totalSize.
					JSONObject pageJson = jsonObj.getJSONObject("data");
					JSONArray hospitalArray = pageJson.getJSONArray("data");
					for (int i = 0; i < hospitalArray.length(); i++) {
						adapter.addHospital(JsonUtils.json2Java(HospitalInfo.class, hospitalArray.get(i).toString()));
					}
					int totalSize = pageJson.getInt("totalSize");
					// With totalSize 25, pages 1 and 2 (10 and 20, both below 25) get a load-more
					// footer, while page 3 (30) does not.
					if (currentPage * pageSize < totalSize) {
						listView.addFooterView(loadMoreFooter);
					}
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					// Broad catch: parse errors are logged, and rows added before the error stay
					// in the adapter.
					LogUtils.e("query hospital list error", e);
				}
			}
		});
	}
}
