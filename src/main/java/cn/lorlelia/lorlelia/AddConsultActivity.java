/*
 * A form for sending a consultation to the doctor passed in the "doctorInfo" extra, with age,
 * gender, title, content and optional pictures. Pictures come from the gallery (request 2) or the
 * camera (request 1). onActivityResult turns each into a file path, adds it to iconList and shows
 * a thumbnail that can be tapped to delete it. Submitting checks the required fields, then, on a
 * worker thread, uploads each listed picture and joins the returned values with commas. It then
 * posts a ConsultInfo as JSON and, on the callback's result, opens ConsultDetailActivity with the
 * new consult's guid and finishes.
 */
package cn.lorlelia.lorlelia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlelia.lorlelia.callback.BaseRequestCallBack;
import cn.lorlelia.lorlelia.callback.LoginCallBack;
import cn.lorlelia.lorlelia.components.ConfirmPopupWindow;
import cn.lorlelia.lorlelia.components.SelectPicPopupWindow;
import cn.lorlelia.lorlelia.data.ConsultInfo;
import cn.lorlelia.lorlelia.data.DoctorInfo;
import cn.lorlelia.lorlelia.utils.JkHttpUtils;
import cn.lorlelia.lorlelia.utils.JsonUtils;
import cn.lorlelia.lorlelia.utils.PicUtils;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AddConsultActivity extends BaseActivity {
    @ViewInject(R.id.topLayout)
    private LinearLayout topLayout;
    @ViewInject(R.id.titleText)
    private TextView titleText;
    @ViewInject(R.id.backText)
    private TextView backText;
    @ViewInject(R.id.saveText)
    private TextView saveText;
    @ViewInject(R.id.ageText)
    private EditText ageText;
    @ViewInject(R.id.contentText)
    private EditText contentText;
    @ViewInject(R.id.picLayout)
    private LinearLayout picLayout;
    @ViewInject(R.id.consultTitleText)
    private EditText consultTitleText;
    @ViewInject(R.id.genderMale)
    private RadioButton genderMale;
    /**
     * This is set once in onCreate from the Intent. Its guid becomes the consult's doctor guid at
     * submission.
     */
    private DoctorInfo doctorInfo;

    /**
     * 要上传的图片列表
     */
    private List<String> iconList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.add_consult);
        // 自定义标题栏
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.save_title);
        ViewUtils.inject(this);
        // 设置添加咨询标题
        titleText.setText(R.string.add_consult);
        // The save_title layout supplies saveText. It is relabelled "submit", and its R.id.save
        // control is bound to submitConsult alongside R.id.submitConsult.
        saveText.setText(getResources().getString(R.string.submit));
        backText.setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        // This is null if the caller did not pass "doctorInfo". submitConsult later calls getGuid
        // on it.
        doctorInfo = (DoctorInfo) intent.getParcelableExtra("doctorInfo");
    }

    @OnClick(R.id.previousPage)
    public void previousPage(View view) {
        this.finish();
    }

    /**
     * 增加咨询图片处理
     * 
     * @param view
     */
    @OnClick(R.id.addConsultPic)
    public void addConsultPic(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Closes the soft keyboard opened for the content field before the picture popup appears
        // at the bottom of the screen.
        imm.hideSoftInputFromWindow(contentText.getWindowToken(), 0);

        final SelectPicPopupWindow dialog = new SelectPicPopupWindow(this);
        dialog.setPickPhotoListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Request code 2 routes the chosen image to the gallery branch of
                // onActivityResult.
                startActivityForResult(intent, 2);

                dialog.dismiss();
            }
        });
        dialog.setTakePhotoListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // 直接调用摄像头拍照
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera is told to write the full image to a fixed image.jpg in the external
                // storage root. Branch 1 of onActivityResult reads that same file back, so each
                // capture replaces the previous one.
                Uri imageUri = Uri.fromFile(
                        new File(Environment.getExternalStorageDirectory(),
                                "image.jpg"));
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intent, 1);

                dialog.dismiss();
            }
        });
        // 显示窗口
        dialog.showAtLocation(topLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Cancelled results add nothing, but super.onActivityResult still runs at the end for
        // every result.
        if (resultCode == Activity.RESULT_OK) {
            String picPath = null;
            switch (requestCode) {
            case 2:
                // 相册选择
                Uri uri = data.getData();
                picPath = uri.toString();
                int index = picPath.indexOf("//storage");
                if (index >= 0) {
                    picPath = picPath.substring(index);
                }

                String[] proj = { MediaStore.Images.Media.DATA };
                // 通过ContentProvider查询图片路径
                Cursor cursor = managedQuery(uri, proj, null, null, null);
                // 获得用户选择的图片的索引值
                if (cursor != null) {
                    int colunm_index = cursor
                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    // 将光标移至开头
                    cursor.moveToFirst();
                    // 最后根据索引值获取图片路径
                    picPath = cursor.getString(colunm_index);
                }
                break;

            case 1:
                // 拍照
                String status = Environment.getExternalStorageState();
                // If external storage is not mounted, picPath stays null and no thumbnail or list
                // entry is added.
                if (status.equals(Environment.MEDIA_MOUNTED)) {
                    // 获取摄像头的图像
                    Bitmap bitmap = BitmapFactory.decodeFile(Environment
                            .getExternalStorageDirectory() + "/image.jpg");
                    Date date = new Date(System.currentTimeMillis());
                    // The quoted 'IMG' is literal text, so the file name is IMG_ followed by the
                    // date and time digits, then ".jpg". picPath takes whatever
                    // PicUtils.savePicture returns.
                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                            "'IMG'_yyyyMMdd_HHmmss");

                    String fileName = dateFormat.format(date) + ".jpg";
                    picPath = PicUtils.savePicture(this, fileName,
                            bitmap);
                }
                break;
            }

            if (picPath != null) {
                // 插入到图片容器
                final ImageView imageView = new ImageView(this);
                // Each picture becomes a 100x100 pixel thumbnail with 10 pixel margins, appended
                // to picLayout in the order the pictures were chosen.
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                        100, 100);
                layout.setMargins(10, 10, 10, 10);
                imageView.setLayoutParams(layout);
                
                BitmapUtils bitmapUtils = new BitmapUtils(this);
                bitmapUtils.display(imageView, picPath);
                picLayout.addView(imageView);
                // The final copy lets the delete listener remove this picture's path from
                // iconList. List.remove(Object) drops only the first equal string, so a picture
                // added twice loses one entry per deletion.
                final String iconPath = new String(picPath);
                imageView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final ConfirmPopupWindow dialog = new ConfirmPopupWindow(
                                AddConsultActivity.this, getResources()
                                        .getString(R.string.delete_pic_confirm));
                        dialog.setConfirmClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                iconList.remove(iconPath);
                                picLayout.removeView(imageView);
                                dialog.dismiss();
                            }
                        });
                        // 显示窗口
                        dialog.showAtLocation(topLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    }
                });

                // iconList and the thumbnails grow together, so the upload order matches the
                // on-screen order.
                iconList.add(picPath);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 提交咨询
     * 
     * @param view
     */
    @OnClick({R.id.submitConsult, R.id.save})
    public void submitConsult(View view) {
        // Only emptiness is checked here. The age text, at most three digits by its layout, is
        // parsed as an integer on the worker thread below.
        if (TextUtils.isEmpty(ageText.getText()) || TextUtils.isEmpty(contentText.getText())
                || TextUtils.isEmpty(consultTitleText.getText())) {
            // 非空字段输入校验
            Toast.makeText(getApplicationContext(), R.string.input_required,
                    Toast.LENGTH_LONG).show();
        } else {
            // Indeterminate and not cancellable. It is handed to BaseRequestCallBack together with
            // this activity.
            final ProgressDialog dialog = ProgressDialog.show(this, "",
                    getResources().getString(R.string.loading_submit_consult),
                    true, false);

            // sendSync blocks until the server answers, so the uploads and the submit request run
            // off the UI thread.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // 先进行图像上传
                    String iconPath = "";
                    HttpUtils httpUtils = new HttpUtils();
                    if (iconList.size() > 0) {
                        // One signed parameter set is built before the loop. Each picture is added
                        // to it as a "file" body parameter and posted synchronously.
                        RequestParams params = JkHttpUtils
                                .getSignParameter();

                        for (String icon : iconList) {
                            params.addBodyParameter("file", new File(icon));

                            try {
                                ResponseStream responseStream = httpUtils
                                        .sendSync(HttpMethod.POST,
                                                "https://api.health-app.example/api/user/consult/upload",
                                                params);
                                String responseContent = responseStream
                                        .readString();
                                JSONObject jsonObj = (JSONObject) new JSONTokener(
                                        responseContent).nextValue();
                                // A non-zero returnCode shows the server's message via
                                // runOnUiThread, because Toast needs the UI thread. That picture
                                // contributes nothing, and the loop moves to the next one.
                                if (jsonObj.getInt("returnCode") != 0) {
                                    final String message = jsonObj
                                            .getString("message");
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(),
                                                    message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                } else {
                                    String data = jsonObj.getString("data");
                                    // Each accepted upload adds "," plus its data, so uploads
                                    // returning "a" and "b" give ",a,b". substring(1) below turns
                                    // this into "a,b".
                                    iconPath += ("," + data);
                                }
                            } catch (Exception e) {
                                // Any failure on one picture is logged and skipped. The consult is
                                // still submitted with whatever uploads succeeded.
                                LogUtils.e("upload consult pic error", e);
                            }
                        }
                    }

                    ConsultInfo consultInfo = new ConsultInfo();
                    consultInfo.setAge(Integer.parseInt(ageText.getText().toString()));
                    consultInfo.setContent(contentText.getText().toString());
                    // The gender is 1 when the male button is checked and 2 otherwise, including
                    // when neither button is selected.
                    consultInfo.setGender(genderMale.isChecked() ? 1 : 2);
                    consultInfo.setTitle(consultTitleText.getText().toString());
                    // The icon path is left unset when no upload succeeded, including when
                    // iconList is empty.
                    if (iconPath.length() > 0) {
                        consultInfo.setIconPath(iconPath.substring(1));
                    }
                    // The sender is read from the static LoginCallBack.userInfo, so a user must
                    // have logged in before this point.
                    consultInfo
                            .setUserGuid(LoginCallBack.userInfo.getGuid());
                    consultInfo.setDoctorGuid(doctorInfo.getGuid());
                    consultInfo.setSendType(1);

                    String url = "https://api.health-app.example/api/user/consult/send";
                    BaseRequestCallBack callBack = new BaseRequestCallBack(
                            AddConsultActivity.this, dialog) {

                        @Override
                        protected void processResult(JSONObject jsonObj) {
                            Toast.makeText(AddConsultActivity.this,
                                    getActivity().getResources().getString(
                                            R.string.consult_submit_success),
                                    Toast.LENGTH_LONG).show();
                            // If "data" is missing, the error is logged and the detail screen
                            // receives a null consultGuid.
                            String guid = null;
                            try {
                                guid = jsonObj.getString("data");
                            } catch (JSONException e) {
                                LogUtils.e("parse add consult data error", e);
                            }
                            Intent intent = new Intent();
                            Bundle data = new Bundle();
                            data.putSerializable("consultGuid", guid);
                            intent.putExtras(data);
                            intent.setClass(AddConsultActivity.this,
                                    ConsultDetailActivity.class);
                            AddConsultActivity.this.startActivityForResult(intent, 0);
                            // The form finishes right after starting the detail screen, so going
                            // back from the details does not return to the submitted form.
                            AddConsultActivity.this.finish();
                        }
                    };
                    // The ConsultInfo is sent as the JSON body of a POST, with the callback above
                    // receiving the response.
                    JkHttpUtils.sendHttpRequest(HttpMethod.POST, url,
                            JsonUtils.java2Json(consultInfo), callBack);
                }
            }).start();
        }
    }
}
