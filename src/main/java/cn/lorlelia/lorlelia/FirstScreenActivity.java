/*
 * Splash screen that starts the app's startup loading and then, after four seconds, sends the user
 * on. onCreate starts the top-department task, parses the hot city and hot department XML
 * resources, and requests the network hospital list into the static networkHospitalList. It then
 * creates the database, schedules the delayed login check, runs DBTask and starts XG push.
 * checkLogin reads the stored user from that database: if one exists it posts a login request
 * handled by FirstScreenCallBack, otherwise it opens MainActivity and finishes.
 */
package cn.lorlelia.lorlelia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.lorlelia.lorlelia.callback.BaseRequestCallBack;
import cn.lorlelia.lorlelia.callback.FirstScreenCallBack;
import cn.lorlelia.lorlelia.data.HospitalInfo;
import cn.lorlelia.lorlelia.data.UserInfo;
import cn.lorlelia.lorlelia.task.DBTask;
import cn.lorlelia.lorlelia.task.TopDepartmentQueryTask;
import cn.lorlelia.lorlelia.utils.CityXMLContentHandler;
import cn.lorlelia.lorlelia.utils.DBUtils;
import cn.lorlelia.lorlelia.utils.HotDeptXMLContentHandler;
import cn.lorlelia.lorlelia.utils.JkHttpUtils;
import cn.lorlelia.lorlelia.utils.JsonUtils;

import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.service.XGPushService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class FirstScreenActivity extends BaseExistActivity {

    private Timer timer;

    /**
     * Shared static list that each network hospital response clears and refills; it stays empty
     * until the first response is processed.
     */
    public static List<HospitalInfo> networkHospitalList = new ArrayList<HospitalInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_screen);

        // Runs only once: after checkLogin it cancels itself and the whole timer, so the 1 ms
        // repeat period passed to schedule never fires. checkLogin therefore runs on the timer's
        // background thread.
        TimerTask task = new TimerTask() {
            public void run() {
                checkLogin();
                cancel();
                timer.cancel();
            }
        };

        // 加载首要科室
        new TopDepartmentQueryTask(this).execute();

        // 加载热门城市
        try {
            // Each resource is parsed in its own try block, so a failure is logged and the later
            // startup steps still run.
            InputStream is = getResources().openRawResource(R.raw.hot_city);

            //得到SAX解析器工厂
            SAXParserFactory spf = SAXParserFactory.newInstance();
            //从解析器工厂获取解析器
            SAXParser saxParser = spf.newSAXParser();
            
            //创建需要的Handler
            CityXMLContentHandler handler = new CityXMLContentHandler(
                    true);
            //解析输入流
            saxParser.parse(is, handler);
            is.close();
        } catch (Exception e) {
            LogUtils.e("load hot city error", e);
        }

        // 初始化热门科室
        try {
            InputStream is = getResources().openRawResource(R.raw.hot_dept);

            //得到SAX解析器工厂
            SAXParserFactory spf = SAXParserFactory.newInstance();
            //从解析器工厂获取解析器
            SAXParser saxParser = spf.newSAXParser();
            
            //创建需要的Handler
            HotDeptXMLContentHandler handler = new HotDeptXMLContentHandler();
            //解析输入流
            saxParser.parse(is, handler);
            is.close();
        } catch (Exception e) {
            LogUtils.e("load hot city error", e);
        }
        
        // 加载网络医院信息
        String url = "http://api.healthapp.example/" + "api/hospital/networkhospital";
        // Each element of the response's data array is converted to a HospitalInfo and added to
        // the list.
        JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.GET, url,
                new BaseRequestCallBack(this) {

                    @Override
                    protected void processResult(JSONObject jsonObj) {
                        try {
                            JSONArray hospitalArray = jsonObj
                                    .getJSONArray("data");
                            networkHospitalList.clear();
                            for (int i = 0; i < hospitalArray.length(); i++) {
                                JSONObject hospitalJson = (JSONObject) hospitalArray
                                        .get(i);
                                HospitalInfo hospitalInfo = JsonUtils
                                        .json2Java(HospitalInfo.class,
                                                hospitalJson.toString());
                                networkHospitalList.add(hospitalInfo);
                            }
                        } catch (Exception e) {
                            LogUtils.e("query network hospital list error",
                                    e);
                        }
                    }
                });

        // 创建数据库
        DBUtils.createDB(this);
        
        // Daemon timer, so it does not keep the process alive. The first run comes 4000 ms after
        // scheduling; createDB has already been called above, so checkLogin can use DBUtils.db.
        timer = new Timer(true);
        timer.schedule(task, 4000, 1);

        new DBTask(this).execute();

        // 开启信鸽推送服务
        Context context = getApplicationContext();
        XGPushManager.registerPush(context);
        Intent service = new Intent(context, XGPushService.class);
        context.startService(service);
    }

    private void checkLogin() {
        // 查询用户信息
        List<UserInfo> list = null;
        try {
            // Only the first stored user is used for the login.
            list = DBUtils.db.findAll(UserInfo.class);
        } catch (DbException e) {
            LogUtils.e("get user info error", e);
        }
        if (list != null && list.size() > 0) {
            // The login body carries the stored phone number, the stored password and type 1, and
            // the password is also handed to FirstScreenCallBack.
            JSONObject jsonObj = new JSONObject();
            String jsonStr = null;
            // 提交到服务器
            try {
                jsonObj.put("phoneNum", list.get(0).getPhoneNum());
                jsonObj.put("password", list.get(0).getPassword());
                jsonObj.put("type", 1);
                jsonStr = jsonObj.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            String url = "https://api.healthapp.example/" + "api/user/login";
            FirstScreenCallBack callBack = new FirstScreenCallBack(this);
            callBack.setPassword(list.get(0).getPassword());
            JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.POST, url, jsonStr, callBack);
        } else {
            // With no stored user, MainActivity is opened directly and the splash screen is
            // closed.
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivityForResult(intent, 0);
            this.finish();
        }
    }
}
