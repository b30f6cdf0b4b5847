/*
 * Shows a paged grid of doctors from the doctor API, optionally filtered by a department picked
 * from a dialog. onCreate builds the department list, the hidden loading footer and the screen
 * size, then calls searchDoctor for page one. The department dialog and the load-more button
 * change departmentType and currentPage and call searchDoctor again, which appends one cell per
 * returned doctor to the grid. Tapping a cell opens DoctorDetailActivity, and the two filter
 * buttons open DoctorListActivity with the current department. The dialog and the cells are both
 * sized from width, so onCreate must run first.
 */
package cn.lorlelia.lorlelia;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorlelia.lorlelia.callback.BaseRequestCallBack;
import cn.lorlelia.lorlelia.data.DepartmentInfo;
import cn.lorlelia.lorlelia.data.DoctorInfo;
import cn.lorlelia.lorlelia.task.TopDepartmentQueryTask;
import cn.lorlelia.lorlelia.utils.ImageLoader;
import cn.lorlelia.lorlelia.utils.JkHttpUtils;
import cn.lorlelia.lorlelia.utils.JsonUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 *         Application's famous doctor(name and detail information)
 * 
 */
@SuppressLint("InflateParams")
public class FamousDoctorActivity extends BaseExistActivity {

    /**
     * Sent with every request and used as the divisor when computing totalPage.
     */
    private static final int pageSize = 9;

    private List<DepartmentInfo> departmentList;
    private LayoutInflater inflater;
    private int height;
    private int width;
    /**
     * null means no department filter: searchDoctor leaves out the departmentType parameter, and
     * the list screens receive null.
     */
    private String departmentType = null;
    /**
     * 1-based page number, reset to 1 when the department changes and incremented by loadMore.
     */
    private int currentPage = 1;
    /**
     * Recomputed from each response's totalSize and compared with currentPage to decide whether
     * load-more is shown.
     */
    private int totalPage;

    @ViewInject(R.id.doctorGridLayout)
    private GridLayout doctorGridLayout;

    @ViewInject(R.id.loadMore)
    private TextView loadMore;

    @ViewInject(R.id.titleText)
    private TextView titleText;

    @ViewInject(R.id.deptName)
    private TextView deptName;

    @ViewInject(R.id.contentLayout)
    private LinearLayout contentLayout;
    private View footer;

    private ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.famous_doctor);
        ViewUtils.inject(this);

        inflater = LayoutInflater.from(this);
        // Loading indicator placed below the grid in contentLayout and kept hidden until a request
        // starts.
        footer = getLayoutInflater().inflate(R.layout.loading, null);
        contentLayout.addView(footer);
        footer.setVisibility(View.GONE);
        
        // Screen pixel size is read once here; the dialog is sized from it, and each doctor cell
        // gets a third of the width.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;
        height = dm.heightPixels;
        
        departmentList = new ArrayList<DepartmentInfo>();
        // Copies whatever TopDepartmentQueryTask.deptList holds at this moment, so departments
        // added to it later do not appear in this screen.
        departmentList.addAll(TopDepartmentQueryTask.deptList);
        
        // 设置科室名为无限制
        DepartmentInfo dept = new DepartmentInfo();
        dept.setDisplayName(getResources().getString(R.string.un_limited_department));
        departmentList.add(0, dept);
        deptName.setText(getResources().getString(R.string.un_limited_department));
        
        imageLoader = new ImageLoader(this);
        
        searchDoctor();
    }

    @OnClick(R.id.deptLayout)
    public void chooseDept(View v) {
        final Dialog dialog = new Dialog(this, R.style.selectDialogTheme);
        dialog.setContentView(R.layout.select_hospital);

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.LEFT | Gravity.TOP);
        // Centres the dialog. On a 1080x1920 screen, x = 108 and width = 864 leave 108 pixels on
        // each side, and y = 240 with height = 1440 leave 240 above and below.
        lp.x = (int)(width * 0.2 / 2);
        lp.y = (int)(height * 0.25 / 2);
        lp.width = (int)(width * 0.8);
        lp.height = (int)(height * 0.75);
        // Applies the changed attributes to the dialog window.
        dialog.onWindowAttributesChanged(lp);

        LinearLayout departmentLayout = (LinearLayout) dialog
                .findViewById(R.id.contentLayout);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Adds one tappable row per department in list order, with the placeholder first.
        for (final DepartmentInfo department : departmentList) {
            View hospitalView = inflater.inflate(R.layout.select_hospital_item,
                    null);

            TextView hospitalNameView = (TextView) hospitalView
                    .findViewById(R.id.displayName);
            hospitalNameView.setText(department.getDisplayName());

            departmentLayout.addView(hospitalView);

            hospitalView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A new department restarts paging: the grid is emptied and page 1 is fetched,
                    // so results are not appended to the previous department's cells.
                    dialog.dismiss();
                    departmentType = department.getGuid();
                    deptName.setText(department.getDisplayName());
                    doctorGridLayout.removeAllViews();
                    currentPage = 1;
                    searchDoctor();
                }
            });
        }
        dialog.show();
    }

    @OnClick(R.id.loadMore)
    public void loadMore(View v) {
        // The grid is not cleared, so the next page's cells are appended after those already
        // shown.
        currentPage++;
        searchDoctor();
    }

    @OnClick(R.id.orderableDoctor)
    public void searchOrderableDoctor(View v) {
        // Both filter buttons open the same list screen and differ only in the consultType string:
        // "2" here and "4" in searchConsultableDoctor. departmentType may be null.
        Intent intent = new Intent();
        intent.setClass(this, DoctorListActivity.class);
        Bundle data = new Bundle();
        data.putSerializable("consultType", 
                "2");
        data.putSerializable("departmentType", departmentType);
        intent.putExtras(data);
        startActivityForResult(intent, 0);
    }

    @OnClick(R.id.consultableDoctor)
    public void searchConsultableDoctor(View v) {
        Intent intent = new Intent();
        intent.setClass(this, DoctorListActivity.class);
        Bundle data = new Bundle();
        data.putSerializable("consultType", 
                "4");
        data.putSerializable("departmentType", departmentType);
        intent.putExtras(data);
        startActivityForResult(intent, 0);
    }

    private void searchDoctor() {
        // While the request is pending, the loading footer shows and load-more is hidden, so the
        // button cannot be tapped again for the same page.
        footer.setVisibility(View.VISIBLE);
        loadMore.setVisibility(View.GONE);

        // firstIndex carries the page number, not an item offset. For example, page 2 sends
        // firstIndex=2&pageSize=9.
        StringBuffer url = new StringBuffer("http://api.healthapp.example/")
                .append("api/doctor?type=3")
                .append("&firstIndex=").append(currentPage)
                .append("&pageSize=").append(pageSize);
        if (departmentType != null) {
            url.append("&departmentType=").append(departmentType);
        }

        // The response is handled in processResult. Its whole body sits in one try block, so a
        // malformed item stops the rest of the items from being added, and the error is only
        // logged.
        JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.GET, url.toString(),
                new BaseRequestCallBack(this) {

                    @Override
                    protected void processResult(JSONObject jsonObj) {
                        try {
                            footer.setVisibility(View.GONE);

                            JSONObject pageData = jsonObj.getJSONObject("data");

                            int totalSize = pageData.getInt("totalSize");
                            // Ceiling division: a totalSize of 20 gives 20 / 9 + 1 = 3 pages, 18
                            // gives exactly 2, and 0 gives 0, which keeps load-more hidden.
                            totalPage = (totalSize % pageSize) == 0 ? (totalSize / pageSize) : (totalSize / pageSize + 1);
                            // Load-more is shown only while pages remain, so it stays hidden on
                            // page 3 of 3.
                            if (currentPage < totalPage) {
                                loadMore.setVisibility(View.VISIBLE);
                            } else {
                                loadMore.setVisibility(View.GONE);
                            }

                            JSONArray doctorArray = pageData
                                    .getJSONArray("data");
                            for (int i = 0; i < doctorArray.length(); i++) {
                                JSONObject doctorJson = (JSONObject) doctorArray
                                        .get(i);
                                final DoctorInfo doctorInfo = JsonUtils
                                        .json2Java(DoctorInfo.class, doctorJson.toString());

                                View view = inflater.inflate(
                                        R.layout.famous_doctor_item, null);

                                // Inflating with a null parent can leave no layout params, so they
                                // are created here. Each cell is fixed at a third of the screen
                                // width, for example 360 pixels on a 1080-pixel screen.
                                ViewGroup.LayoutParams params = view.getLayoutParams();
                                if (params == null) {
                                    params = new ViewGroup.LayoutParams(width / 3, ViewGroup.LayoutParams.WRAP_CONTENT);
                                }
                                params.width = width / 3;
                                view.setLayoutParams(params);
                                
                                TextView doctorNameTV = (TextView) view
                                        .findViewById(R.id.doctorName);
                                doctorNameTV.setText(doctorInfo.getDisplayName());

                                TextView deptNameTV = (TextView) view
                                        .findViewById(R.id.deptName);
                                deptNameTV.setText(doctorInfo.getDepartmentName());
                                
                                ImageView doctorIcon = (ImageView) view
                                        .findViewById(R.id.doctorIcon);
                                // Gender code 2 selects the female placeholder; any other value
                                // keeps the male one.
                                int defaultImg = R.drawable.doctor_icon_male;
                                if (doctorInfo.getGender() == 2) {
                                    defaultImg = R.drawable.doctor_icon_female;
                                }
                                String url = doctorInfo.getIconPath();
                                if (url != null && url.length() > 0) {
                                    // A path that has no "http" anywhere in it is treated as
                                    // relative to the image host.
                                    if (url.indexOf("http") == -1) {
                                        url = "http://img.healthapp.example" + url;
                                    }
                                    url = url.replaceAll("(//)(.*?)(\\1)(.*?)", "$1$2/$4");
                                }
                                // A null or empty path reaches displayImage unchanged, together
                                // with the gender-based default image.
                                imageLoader.displayImage(url, doctorIcon, defaultImg);
                                
                                // Each cell's listener captures that cell's own doctorInfo, so a
                                // tap opens DoctorDetailActivity with that doctor's guid.
                                view.setOnClickListener(new View.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent();
                                        Bundle data = new Bundle();
                                        data.putSerializable("doctorGuid",
                                                doctorInfo.getGuid());
                                        intent.putExtras(data);
                                        intent.setClass(FamousDoctorActivity.this,
                                                DoctorDetailActivity.class);
                                        startActivityForResult(intent, 0);
                                    }
                                });
                                doctorGridLayout.addView(view);
                            }
                        } catch (Exception e) {
                            LogUtils.e("query doctor list error", e);
                        }
                    }
                });
    }
}
