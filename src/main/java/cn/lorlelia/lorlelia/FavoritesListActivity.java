/*
 * Lists the signed-in user's favourite doctors or hospitals in pages of ten, with two radio
 * buttons choosing which kind. Every reload follows the same steps: clear the adapter, swap the
 * load-more footer for the loading footer, reset pageIndex to 1 and call doSearch. doSearch hands
 * the shared FavoritesQueryCallBack the footers, the adapter and the list view, then sends the
 * request. A blue underline, sized to the measured width of the checked button's label, marks the
 * current tab. Tapping an entry opens the doctor or hospital detail screen, depending on
 * searchType.
 */
package cn.lorlelia.lorlelia;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.lorlelia.lorlelia.adapter.FavoritesListAdapter;
import cn.lorlelia.lorlelia.callback.FavoritesQueryCallBack;
import cn.lorlelia.lorlelia.data.FavoritesInfo;
import cn.lorlelia.lorlelia.data.UserInfo;
import cn.lorlelia.lorlelia.utils.DBUtils;
import cn.lorlelia.lorlelia.utils.JkHttpUtils;
import cn.lorlelia.lorlelia.utils.SharedPreferenceUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;

/**
 * 
 *         Application's favorite list page(hospital and doctor)
 * 
 */
@SuppressLint("InflateParams")
public class FavoritesListActivity extends BaseActivity {

    private Drawable bottomDrawable;
    private int favoritesHospitalWidth;
    private int favoritesDoctorWidth;
    /**
     * Also sets the request's type parameter, which doSearch sends as searchType + 1: 1 for
     * doctors and 2 for hospitals.
     */
    private int searchType = 0;// 0：医生，1：医院
    /**
     * 1-based page number sent as firstIndex. The load-more footer increments it, and every reload
     * resets it to 1.
     */
    private int pageIndex = 1;
    private FavoritesListAdapter adapter;
    private View loadingFooter;
    private View loadMoreFooter;
    private FavoritesQueryCallBack callBack;

    @ViewInject(R.id.backText)
    private TextView backText;

    @ViewInject(R.id.titleText)
    private TextView titleText;

    @ViewInject(R.id.phoneNumText)
    private EditText phoneNumEt;

    @ViewInject(R.id.favoritesDoctor)
    private RadioButton favoritesDoctorRb;

    @ViewInject(R.id.favoritesHospital)
    private RadioButton favoritesHospitalRb;

    @ViewInject(value = R.id.favoritesListView)
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.favorites_list);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.title);

        ViewUtils.inject(this);
        titleText.setText(R.string.favorites_label);
        backText.setVisibility(View.VISIBLE);

        loadingFooter = getLayoutInflater().inflate(R.layout.loading, null);
        loadMoreFooter = getLayoutInflater().inflate(R.layout.load_more, null);
        // Tapping load-more swaps it for the loading footer and requests the next page without
        // clearing the list, so the new page is appended.
        loadMoreFooter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listView.removeFooterView(loadMoreFooter);
                listView.addFooterView(loadingFooter);
                // 设置查询页码加一
                pageIndex++;
                doSearch();
            }
        });
        // The footer is added before setAdapter because ListView on older Android versions accepts
        // footers only before an adapter is set.
        listView.addFooterView(loadingFooter);

        adapter = new FavoritesListAdapter(this,
                new ArrayList<FavoritesInfo>());
        listView.setAdapter(adapter);

        // 创建一个回调对象
        callBack = new FavoritesQueryCallBack(this);

        // 画笔对象
        Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 设置字体大小为RadioButton的字体大小
        mTextPaint.setTextSize(favoritesHospitalRb.getTextSize());
        // 计算医院字体宽度，向上取整，防止宽度不够，而产生省略号的问题
        favoritesHospitalWidth = (int) Math.ceil(mTextPaint.measureText(favoritesHospitalRb.getText().toString()));
        // 计算医生字体宽度，向上取整，防止宽度不够，而产生省略号的问题
        favoritesDoctorWidth = (int) Math.ceil(mTextPaint.measureText(favoritesDoctorRb.getText().toString()));

        // Both buttons share one drawable instance. Its bounds are reset to the checked label's
        // width before it is attached, so a label that measures 47.2 pixels gets a 48-pixel
        // underline.
        bottomDrawable = getResources().getDrawable(R.drawable.bottom_blue);
        bottomDrawable.setBounds(0, 0, favoritesDoctorWidth,
                bottomDrawable.getMinimumHeight());
        favoritesDoctorRb.setCompoundDrawables(null, null, null, bottomDrawable);
        // The doctor tab is prepared directly here rather than through queryDoctor, and then the
        // first page of doctors is loaded.
        searchType = 0;
        adapter.clearFavorites();
        adapter.notifyDataSetChanged();
        doSearch();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, 
            Intent data) {
        // Only a RESULT_OK return reloads the list, starting again from page 1. Doctor detail is
        // opened for a result, but hospital detail uses startActivity and never comes back here.
        if (resultCode == RESULT_OK) {
            adapter.clearFavorites();
            adapter.notifyDataSetChanged();
            listView.removeFooterView(loadMoreFooter);
            listView.addFooterView(loadingFooter);
            pageIndex = 1;
            doSearch();
        }
    }

    @OnClick(R.id.backText)
    public void previousPage(View v) {
        finish();
    }

    @OnCompoundButtonCheckedChange(R.id.favoritesHospital)
    public void queryHospital(CompoundButton buttonView, boolean isChecked) {
        // Checking a tab underlines it and reloads page 1 of that kind; unchecking only removes
        // the underline.
        if (isChecked) {
            bottomDrawable.setBounds(0, 0, favoritesHospitalWidth,
                    bottomDrawable.getMinimumHeight());
            favoritesHospitalRb.setCompoundDrawables(null, null, null,
                    bottomDrawable);
            searchType = 1;
            adapter.clearFavorites();
            adapter.notifyDataSetChanged();
            // The same reset sequence as onActivityResult and queryDoctor: swap the footers, go
            // back to page 1 and search.
            listView.removeFooterView(loadMoreFooter);
            listView.addFooterView(loadingFooter);
            pageIndex = 1;
            doSearch();
        } else {
            favoritesHospitalRb.setCompoundDrawables(null, null, null, null);
        }
    }

    @OnCompoundButtonCheckedChange(R.id.favoritesDoctor)
    public void queryDoctor(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            bottomDrawable.setBounds(0, 0, favoritesDoctorWidth,
                    bottomDrawable.getMinimumHeight());
            favoritesDoctorRb.setCompoundDrawables(null, null, null,
                    bottomDrawable);
            searchType = 0;
            adapter.clearFavorites();
            adapter.notifyDataSetChanged();
            listView.removeFooterView(loadMoreFooter);
            listView.addFooterView(loadingFooter);
            pageIndex = 1;
            doSearch();
        } else {
            favoritesDoctorRb.setCompoundDrawables(null, null, null, null);
        }
    }

    @OnItemClick(R.id.favoritesListView)
    public void onItemClick(AdapterView<?> adapterView, View view,
            int position, long id) {
        // The guid of the tapped item names a doctor or a hospital, depending on searchType.
        FavoritesInfo favoritesInfo = (FavoritesInfo) adapterView.getAdapter()
                .getItem(position);
        if (searchType == 0) {
            Intent intent = new Intent();
            Bundle data = new Bundle();
            data.putSerializable("doctorGuid", favoritesInfo.getFavoritesGuid());
            intent.putExtras(data);
            intent.setClass(this, DoctorDetailActivity.class);
            startActivityForResult(intent, 0);
        } else {
            // Hospital details are passed through the hospitalGuid and hospitalName shared
            // preferences rather than as intent extras.
            SharedPreferenceUtils.setParam(this, "hospitalGuid",
                    favoritesInfo.getFavoritesGuid());
            SharedPreferenceUtils.setParam(this, "hospitalName",
                    favoritesInfo.getHospitalName());
            Intent itent = new Intent(this,HospitalDetailActivity.class);
            startActivity(itent);
        }
    }

    private void doSearch() {
        UserInfo userInfo = null;
        try {
            // Uses the first stored user. If none is found or the query throws, no request is sent
            // and the loading footer stays in place.
            userInfo = DBUtils.db.findFirst(UserInfo.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (userInfo != null) {
            String userGuid = userInfo.getGuid();
            int type = searchType + 1;
            String url = "http://api.healthapp.example/" + "api/favorites"
                    + "?pageSize=10" + "&userGuid="
                    + userGuid + "&firstIndex=" + pageIndex + "&type=" + type;
            // The same callback object serves every request, so its views and adapter are set
            // again before each send.
            callBack.setFooter(loadingFooter);
            callBack.setLoadMoreFooter(loadMoreFooter);
            callBack.setAdapter(adapter);
            callBack.setListView(listView);
            JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.GET, url, callBack);
        }
    }

    @Override
    protected void onDestroy() {
        // Empties the adapter's data before the activity is destroyed.
        adapter.clearFavorites();
        super.onDestroy();
    }
}
