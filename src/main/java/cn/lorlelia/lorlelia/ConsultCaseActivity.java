/*
 * Collects a patient's details for a video consultation with a doctor, submits them, then runs an
 * audio-video SDK login and room entry before handing over to AvActivity. On create it fetches the
 * user's saved video patients, fills the form with the first one and offers all of them as
 * suggestions under the name field; with none, the logged-in user's own details are used.
 * Submitting posts the form plus the doctor's details, and the response supplies the meeting id, a
 * signature and a case id, then starts the SDK context. Broadcasts drive the rest: a successful
 * context start leads to room entry guarded by a handler timeout, and a created room opens the
 * call screen with the meeting, user, doctor and case ids.
 */
package cn.lorlelia.lorlelia;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlelia.lorlelia.avsdk.Util;
import cn.lorlelia.lorlelia.avsdk.control.QavsdkControl;
import cn.lorlelia.lorlelia.callback.BaseRequestCallBack;
import cn.lorlelia.lorlelia.callback.LoginCallBack;
import cn.lorlelia.lorlelia.data.DoctorInfo;
import cn.lorlelia.lorlelia.data.UserInfo;
import cn.lorlelia.lorlelia.data.VideoPatientInfo;
import cn.lorlelia.lorlelia.utils.JkHttpUtils;
import cn.lorlelia.lorlelia.utils.JsonUtils;
import cn.lorlelia.lorlelia.utils.StringUtils;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发病病例界面
 *
 */
public class ConsultCaseActivity extends BaseActivity {

    @ViewInject(R.id.titleText)
    private TextView titleText;
    @ViewInject(R.id.backText)
    private TextView backText;

    @ViewInject(R.id.patientName)
    private AutoCompleteTextView patientName;
    @ViewInject(R.id.patientAge)
    private EditText patientAge;
    @ViewInject(R.id.patientPhone)
    private TextView patientPhone;
    @ViewInject(R.id.genderFemale)
    private RadioButton genderFemale;
    @ViewInject(R.id.unmarried)
    private RadioButton unmarried;
    @ViewInject(R.id.patientNative)
    private TextView patientNative;
    @ViewInject(R.id.address)
    private TextView patientAddress;
    @ViewInject(R.id.allergy)
    private TextView patientAllergy;
    @ViewInject(R.id.genderMale)
    private RadioButton genderMale;
    @ViewInject(R.id.married)
    private RadioButton married;


    /**
     * Set only when the launching intent carries a doctorInfo extra; submit and the room-create
     * branch read it without a check, so that extra is required.
     */
    private DoctorInfo doctorInfo;
    /**
     * Taken from the static LoginCallBack.userInfo, so a login must have happened before this
     * screen opens.
     */
    private UserInfo userInfo;

    /**
     * Shown in the submit success callback and dismissed when the context-start broadcast arrives.
     */
    private ProgressDialog loginDialog;
    /**
     * Shown only after a successful context start; dismissed either by the room-create broadcast
     * or by the timeout message.
     */
    private ProgressDialog enterRoomDialog;

    /**
     * Assigned only in the context-start branch when the room id is nonzero; the timeout handler
     * uses null here to skip its status reset and toast.
     */
    private QavsdkControl mQavsdkControl;

    /**
     * Decimal text of the response's integer meetingId; the receiver parses it back into the room
     * id.
     */
    private String meetingID;
    private String phoneNum;
    //视诊病例Id
    private String caseGuid;
    /**
     * SDK登录的错误码，用于最后判断是否登录成功
     */
    private int mLoginErrorCode = 0;
    /**
     * Message code posted with a delay while a room is being entered and removed once the
     * room-create broadcast arrives.
     */
    public static final int MSG_CREATEROOM_TIMEOUT = 1;
    public static final int MAX_TIMEOUT = 5000; //ms
    /**
     * Runs in a set order: window feature, layout, custom title, view injection, then the patient
     * query and receiver registration.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, and the custom
        // title layout can only be set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.consult_case);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

        // 开启注解框架
        ViewUtils.inject(ConsultCaseActivity.this);

        Intent intent = getIntent();
        if (intent.hasExtra("doctorInfo")) {
            doctorInfo = intent.getParcelableExtra("doctorInfo");
        }
        titleText.setText(R.string.consult_case_label);
        //显示返回按钮
        backText.setVisibility(View.VISIBLE);

        // The user guid from here is appended to the query URL and later sent as userGuid and as
        // the SDK identifier.
        userInfo = LoginCallBack.userInfo;

        String queryUrl = "https://api.healthapp.example/api/user/videoPatient/list?userGuid="+userInfo.getGuid();
        //显示搜索进度条
        final ProgressDialog dialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading_search_patient), true, false);
        JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.GET, queryUrl, new BaseRequestCallBack(this, dialog) {
            @Override
            protected void processResult(JSONObject jsonObj) {
                try {
                    // Expects the patient list under "data"; a missing key throws and lands in the
                    // catch below, leaving the form empty.
                    JSONArray jsonArray = jsonObj.getJSONArray("data");
                    if (jsonArray.length() != 0) {
                        VideoPatientInfo[] patientInfos = new VideoPatientInfo[jsonArray.length()];
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject tmpObj = jsonArray.getJSONObject(i);
                            // Only the first record fills the form; the same element is converted
                            // again on the next line for the suggestion array.
                            if(i == 0){
                                //设置第一条数据
                                setPatientInfo(JsonUtils.json2Java(VideoPatientInfo.class, tmpObj.toString()));
                            }
                            patientInfos[i] = JsonUtils.json2Java(VideoPatientInfo.class, tmpObj.toString());
                        }
                        // ArrayAdapter renders and filters each VideoPatientInfo by its toString,
                        // placed into contentTextView of the row layout.
                        ArrayAdapter<VideoPatientInfo> adapter = new ArrayAdapter<VideoPatientInfo>(ConsultCaseActivity.this, R.layout.auto_textview_down, R.id.contentTextView, patientInfos);
                        patientName.setAdapter(adapter);
                    }else {
                        //没有就诊人时使用当前用户信息
                        patientName.setText(userInfo.getRealName());
                        patientPhone.setText(userInfo.getPhoneNum());
                        if(userInfo.getAddress() != null){
                            patientAddress.setText(userInfo.getAddress());
                        }
                        // An age of 0 is treated as unknown and leaves the field blank.
                        if(userInfo.getAgeInt() != 0){
                            patientAge.setText(String.valueOf(userInfo.getAgeInt()));
                        }
                        if(userInfo.getAllergy() != null){
                            patientAllergy.setText(userInfo.getAllergy());
                        }
                        // Gender code 1 selects male; any other value, including 0, selects
                        // female.
                        if(userInfo.getGender() == 1){
                            genderMale.setChecked(true);
                        }else {
                            genderFemale.setChecked(true);
                        }
                    }
                }catch(Exception e) {
                    // Parse failures are only logged; whatever was already written to the form
                    // stays.
                    LogUtils.e("parse video patient data error", e);
                }
            }
        });

        // Registered here and unregistered in onDestroy, so broadcasts are only handled while this
        // activity exists.
        IntentFilter intentFilter = new IntentFilter();
        // Context create event
        intentFilter.addAction("cn.lorlelia.lorlelia.ACTION_START_CONTEXT_COMPLETE");
        // Context close event
        intentFilter.addAction("cn.lorlelia.lorlelia.ACTION_CLOSE_CONTEXT_COMPLETE");
        // Room create event
        intentFilter.addAction("cn.lorlelia.lorlelia.ACTION_ROOM_CREATE_COMPLETE");
        // Room close event
        intentFilter.addAction("cn.lorlelia.lorlelia.ACTION_CLOSE_ROOM_COMPLETE");
        registerReceiver(mBroadcastReceiver, intentFilter);

    }

    @OnItemClick(R.id.patientName)
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast holds because the only adapter set on patientName is the VideoPatientInfo
        // adapter from onCreate.
        ArrayAdapter<VideoPatientInfo> arrayAdapter = (ArrayAdapter<VideoPatientInfo>)parent.getAdapter();
        VideoPatientInfo patientInfo = arrayAdapter.getItem(position);
        if(patientInfo != null) {
            setPatientInfo(patientInfo);
        }
    }

    /**
     * Name and phone are always overwritten, but native place, address, age and allergy change
     * only when the record has them, so picking a patient with no address after one with an
     * address keeps the earlier address on screen.
     */
    private void setPatientInfo(VideoPatientInfo patientInfo){
        patientName.setText(patientInfo.getPatientName());
        patientPhone.setText(patientInfo.getPhoneNum());
        if(patientInfo.getNativePlace() != null){
            patientNative.setText(patientInfo.getNativePlace());
        }
        if(patientInfo.getAddress() != null){
            patientAddress.setText(patientInfo.getAddress());
        }
        if(patientInfo.getAge() != 0){
            patientAge.setText(String.valueOf(patientInfo.getAge()));
        }
        if(patientInfo.getAllergy() != null){
            patientAllergy.setText(patientInfo.getAllergy());
        }
        // Records use 1 for male and 1 for married; any other value checks the female or unmarried
        // button.
        if(patientInfo.getGender() == 1){
            genderMale.setChecked(true);
        }else {
            genderFemale.setChecked(true);
        }
        if(patientInfo.getMarried() == 1){
            married.setChecked(true);
        }else {
            unmarried.setChecked(true);
        }
    }

    /**
     * Only the phone number is validated; empty name or age is sent as empty text.
     */
    @OnClick(R.id.submitButton)
    public void submit(View view){

        // 准备参数
        String patientNameStr = patientName.getText().toString();
        String age = patientAge.getText().toString();
        //判断电话号码是否正确
        phoneNum = patientPhone.getText().toString();
        // An invalid number shows a toast and returns before any request or dialog is created.
        if(!StringUtils.isMobileNO(phoneNum)){
            Toast.makeText(this, R.string.wrong_phone_num, Toast.LENGTH_SHORT).show();
            return;
        }
        // Codes derive from the radio state: female gives "2", otherwise "1" (also when neither is
        // checked); unmarried gives "2", otherwise "1".
        String gender = "1";
        if(genderFemale.isChecked()){
            gender = "2";
        }
        String marry = "1";
        if(unmarried.isChecked()){
            marry = "2";
        }
        String nativePlace = patientNative.getText().toString();
        String address = patientAddress.getText().toString();
        String allergy = patientAllergy.getText().toString();
        String guid = userInfo.getGuid();
        String doctorName = doctorInfo.getDisplayName();
        String hospitalName = doctorInfo.getHospitalName();
        String departmentName = doctorInfo.getDepartmentName();
        String doctorGuid = doctorInfo.getGuid();
        try {
            StringBuffer url = new StringBuffer("https://www.healthapp.example").append("/consult.do");
            HttpUtils http = new HttpUtils();
            // Cache expiry of 0 keeps this POST from being answered out of the HTTP cache.
            http.configCurrentHttpCacheExpiry(0);
            RequestParams params = new RequestParams();
            params.addBodyParameter("patientName", patientNameStr);
            params.addBodyParameter("age", age);
            params.addBodyParameter("phoneNum", phoneNum);
            params.addBodyParameter("gender", gender);
            params.addBodyParameter("married", marry);
            params.addBodyParameter("nativePlace", nativePlace);
            params.addBodyParameter("address", address);
            params.addBodyParameter("allergy", allergy);
            params.addBodyParameter("userGuid", guid);
            params.addBodyParameter("doctorName", doctorName);
            params.addBodyParameter("hospitalName", hospitalName);
            params.addBodyParameter("departmentName", departmentName);
            // The doctor's guid goes under "guid", while the user's guid goes under "userGuid".
            params.addBodyParameter("guid", doctorGuid);

            //显示聊天进度条
            final ProgressDialog dialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading_submit_video_consult), true, false);
            http.send(HttpRequest.HttpMethod.POST, url.toString(),  params, new RequestCallBack<String>() {
                @Override
                public void onFailure(HttpException error, String msg) {
                    // On failure the dialog closes and the error is only logged; the user can
                    // submit again.
                    LogUtils.e("enter chat room error", error);
                    dialog.dismiss();
                }
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    dialog.dismiss();
                    try {
                        JSONObject json = new JSONObject(responseInfo.result);
                        // The response must hold an integer meetingId, a string sign and a string
                        // guid; a missing key throws JSONException, which is printed and stops the
                        // flow.
                        meetingID = String.valueOf(json.getInt("meetingId"));
                        String sign = json.getString("sign");

                        // The receiver's START_CONTEXT_COMPLETE branch dismisses this dialog and
                        // continues toward the room.
                        loginDialog = ProgressDialog.show(ConsultCaseActivity.this, "", getResources().getString(R.string.loading_av_login), true, false);
                        caseGuid = json.getString("guid");
                        ((JKApplication)getApplication()).getQavsdkControl().startContext(userInfo.getGuid(), sign);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            LogUtils.e("enter chat room error", e);
        }
    }

    @OnClick(R.id.backText)
    public void previousPage(View view){
        finish();
    }

    /**
     * Handles the SDK steps in order: context start leads to room entry, room creation leads to
     * AvActivity; close events only reset a flag or are ignored.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("cn.lorlelia.lorlelia.ACTION_START_CONTEXT_COMPLETE")) {
                loginDialog.dismiss();
                // A missing result extra defaults to 0, which counts as success.
                mLoginErrorCode = intent.getIntExtra("av_error_result", 0);
                if (mLoginErrorCode == 0) {
                    String roomRole = "patient";
                    if(Util.isNetworkAvailable(getApplicationContext())) {
                        enterRoomDialog = ProgressDialog.show(ConsultCaseActivity.this, "", getResources().getString(R.string.loading_enter_room), true, false);
                        // The room must be created within 5000 ms, or the handler closes the
                        // dialog and reports a network error.
                        handler.sendEmptyMessageDelayed(MSG_CREATEROOM_TIMEOUT, MAX_TIMEOUT);

                        // A meetingId of 0 skips room entry; the pending timeout then closes the
                        // dialog.
                        int roomId = Integer.parseInt(meetingID);
                        if(roomId != 0) {
                            mQavsdkControl = ((JKApplication)getApplication()).getQavsdkControl();
                            // If the control, its context or its audio control is null, no room is
                            // entered and the timeout closes the dialog.
                            if (mQavsdkControl != null && mQavsdkControl.getAVContext() != null &&
                                    mQavsdkControl.getAVContext().getAudioCtrl() != null) {
                                mQavsdkControl.getAVContext().getAudioCtrl().startTRAEService();
                                mQavsdkControl.enterRoom(roomId, roomRole);
                            }
                        }
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.notify_no_network), Toast.LENGTH_SHORT).show();
                    }
                } else if(mLoginErrorCode == 1502) {
                    Toast.makeText(getApplicationContext(), getString(R.string.av_login_error_wrong_phone),
                            Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(getApplicationContext(), getString(R.string.av_login_error),
                            Toast.LENGTH_SHORT).show();
                }
            } else if (action.equals("cn.lorlelia.lorlelia.ACTION_CLOSE_CONTEXT_COMPLETE")) {
                ((JKApplication)getApplication()).getQavsdkControl().setIsInStopContext(false);
            } else if (action.equals("cn.lorlelia.lorlelia.ACTION_ROOM_CREATE_COMPLETE")) {
                // Removing the timeout here keeps the handler from closing the dialog and toasting
                // a network error after the room already answered.
                enterRoomDialog.dismiss();
                handler.removeMessages(MSG_CREATEROOM_TIMEOUT);
                int create_room_result = intent.getIntExtra("av_error_result", 0);
                if (create_room_result == 0) {
                    // Passes the meeting id as an int plus user, doctor and case guids, then
                    // finishes this screen.
                    Intent in = new Intent(ConsultCaseActivity.this, AvActivity.class);
                    in.putExtra("relationId", Integer.parseInt(meetingID));
                    in.putExtra("selfIdentifier", LoginCallBack.userInfo.getGuid());
                    in.putExtra("doctorGuid", doctorInfo.getGuid());
                    in.putExtra("caseGuid", caseGuid);
                    startActivityForResult(in, 0);
                    finish();
                } else {
                    // On a failed room create the TRAE service started before enterRoom is stopped
                    // again, under the same null checks.
                    enterRoomDialog.dismiss();
                    if (mQavsdkControl != null && mQavsdkControl.getAVContext() != null &&
                            mQavsdkControl.getAVContext().getAudioCtrl() != null) {
                        mQavsdkControl.getAVContext().getAudioCtrl().stopTRAEService();
                    }
                }
            } else if (action.equals("cn.lorlelia.lorlelia.ACTION_CLOSE_ROOM_COMPLETE")) {
            }
        }
    };

    /**
     * Built during activity construction, so it uses that thread's looper and the timeout runs on
     * the UI thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        //handler 回调
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CREATEROOM_TIMEOUT:
                    // The dialog always closes; the status reset and network-error toast happen
                    // only when mQavsdkControl was assigned, that is when a nonzero room id
                    // reached the entry step.
                    enterRoomDialog.dismiss();
                    if (mQavsdkControl != null) {
                        mQavsdkControl.setCreateRoomStatus(false);
                        mQavsdkControl.setCloseRoomStatus(false);
                    }else{
                        break;
                    }
                    Toast.makeText(getApplicationContext(), R.string.notify_network_error,
                            Toast.LENGTH_SHORT).show();
                    break;
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    /**
     * Unregisters the receiver registered in onCreate.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
    }
}
