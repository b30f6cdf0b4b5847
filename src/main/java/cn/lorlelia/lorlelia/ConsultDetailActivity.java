/*
 * Shows one consultation: it loads the consult by guid, fills the header, builds a chat-style list
 * of earlier messages, and lets the user send follow-up questions or end the consultation. The
 * doSearch callback drives most of the screen: it fills the views, adds one spinner per case
 * picture, then starts ShowImageTask, which downloads and caches the pictures on first view and
 * swaps the spinners for thumbnails. doctorIconPath and doctorGuid come from that response and are
 * reused later by addReply2View and sendReply. The static instance points at this activity after
 * onCreate and while it is resumed, and addReply2View is public, so code holding instance can
 * append a message.
 */
package cn.lorlelia.lorlelia;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.lorlelia.lorlelia.callback.BaseRequestCallBack;
import cn.lorlelia.lorlelia.callback.LoginCallBack;
import cn.lorlelia.lorlelia.data.ConsultInfo;
import cn.lorlelia.lorlelia.data.UserInfo;
import cn.lorlelia.lorlelia.utils.Constants;
import cn.lorlelia.lorlelia.utils.DBUtils;
import cn.lorlelia.lorlelia.utils.ImageLoader;
import cn.lorlelia.lorlelia.utils.JkHttpUtils;
import cn.lorlelia.lorlelia.utils.JsonUtils;
import cn.lorlelia.lorlelia.utils.Utils;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnFocusChange;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

@SuppressLint("InflateParams")
public class ConsultDetailActivity extends BaseActivity {

	/**
	 * Set in onCreate and onResume and cleared in onPause, so it is non-null only while this
	 * screen is created and not paused.
	 */
	public static ConsultDetailActivity instance;

	private static final int REPLY_MARGIN_TOP = 10;
	private String doctorIconPath;
	private String consultGuid;
	private String doctorGuid;
	private LayoutInflater inflater;
	/**
	 * Starts as the male default; the reply loop in doSearch switches it to the female drawable
	 * when the user's gender is 2, and the change persists for later calls to addReply2View.
	 */
	private int userDefaultImg = R.drawable.user_icon_male;
	private ImageLoader imgLoader;
	private boolean moveToBottom;

	/**
	 * Set from the intent in onCreate; the shown code never clears it.
	 */
	public static String currentConsultGuid;

	@ViewInject(R.id.doctorName)
	private TextView doctorName;

	@ViewInject(R.id.consultDetailTitle)
	private TextView consultDetailTitle;

	@ViewInject(R.id.consultContent)
	private TextView consultContent;

	@ViewInject(R.id.consultTime)
	private TextView consultTime;

	@ViewInject(R.id.casePic)
	private HorizontalScrollView casePic;

	@ViewInject(R.id.replyText)
	private EditText replyText;

	@ViewInject(R.id.consultDetailLayout)
	private LinearLayout consultDetailLayout;

	@ViewInject(R.id.consultScrollView)
	private ScrollView consultScrollView;

	@ViewInject(R.id.picLayout)
	private LinearLayout picLayout;

	@ViewInject(R.id.replyLayout)
	private LinearLayout replyLayout;

	@ViewInject(R.id.titleText)
	private TextView titleText;

	@ViewInject(R.id.saveText)
	private TextView saveText;

	@ViewInject(R.id.backText)
	private TextView backText;

	@ViewInject(R.id.sendBtn)
	private Button sendBtn;

	@ViewInject(R.id.patientIcon)
	private ImageView patientIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires the window feature to be requested before setContentView, and the
		// custom title layout to be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.consult_detail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.save_title);
		// Binds the @ViewInject fields and the @OnClick/@OnFocusChange handlers, so no view field
		// may be used before this call.
		ViewUtils.inject(this);
		imgLoader = new ImageLoader(this);
		titleText.setText(R.string.consult_detail_label);
		saveText.setText(R.string.end_consult);
		backText.setVisibility(Button.VISIBLE);
		inflater = this.getLayoutInflater();
		// inflater must already be set here, because the doSearch callback inflates reply rows
		// with it.
		consultGuid = (String) this.getIntent()
				.getSerializableExtra("consultGuid");
		currentConsultGuid = consultGuid;
		doSearch();
		instance = this;
	}

	/**
	 * Fetches the consult with GET and builds the screen in the callback; the request is
	 * asynchronous, so doctorGuid and doctorIconPath stay null until the response arrives.
	 */
	private void doSearch() {
		String url = "http://api.medconsult.example/api/user/consult/" + consultGuid;
		JkHttpUtils.sendHttpRequest(HttpMethod.GET, url,
				new BaseRequestCallBack(this) {

					@Override
					protected void processResult(JSONObject jsonObj) {
						try {
							JSONObject consultData = jsonObj.getJSONObject("data");
							ConsultInfo consult = JsonUtils
									.json2Java(ConsultInfo.class, consultData.toString());
							doctorGuid = consult.getDoctorGuid();

							// 如果问诊已结束不显示输入框。
							if (consult.getStatus() == 3) {
								saveText.setVisibility(Button.INVISIBLE);
								replyLayout.setVisibility(LinearLayout.GONE);
							}

							doctorName.setText(consult.getDoctorName());
							consultDetailTitle.setText(consult.getTitle());
							consultContent.setText(consult.getContent());
							consultTime.setText(consult.getTime());
							doctorIconPath = consult.getDoctorIconPath();
							int defaultImg = R.drawable.doctor_icon_male;
							if (doctorIconPath != null && doctorIconPath.length() > 0) {
								if (doctorIconPath.indexOf("http") == -1) {
									doctorIconPath = "http://img.medconsult.example"
											+ doctorIconPath;
								}
								// 处理双//情况
								doctorIconPath = doctorIconPath.replaceAll(
										"(//)(.*?)(\\1)(.*?)", "$1$2/$4");
							}

							imgLoader.displayImage(doctorIconPath, patientIcon,
									defaultImg);

							// 显示对应图片
							for (int i = 0; i < consult.getIconList().size(); i++) {
								if (casePic.getVisibility() != ScrollView.VISIBLE) {
									casePic.setVisibility(HorizontalScrollView.VISIBLE);
								}
								// Adds one small spinner per case picture as a placeholder;
								// ShowImageTask later removes these spinners and puts thumbnails
								// in their place.
								ProgressBar pb = new ProgressBar(this.getActivity(), null,
										android.R.attr.progressBarStyleSmall);
								LayoutParams layout = new LayoutParams(
										LayoutParams.WRAP_CONTENT,
										LayoutParams.WRAP_CONTENT);
								layout.setMargins(10, 10, 0, 10);
								pb.setLayoutParams(layout);
								picLayout.addView(pb);
							}

							// Runs after the spinners exist, because onPostExecute counts
							// picLayout's children to decide how many spinners to remove.
							new ShowImageTask(picLayout).execute(consult);

							// 显示回复
							List<ConsultInfo> replyList = consult
									.getReplyList();
							// Each reply becomes an inflated row with its time and a 10-pixel top
							// margin; sendType 2 rows use the doctor bubble and icon, and any
							// other value uses the user's icon.
							for (int i = 0; i < replyList.size(); i++) {
								View replyView = inflater.inflate(R.layout.consult_detail_item,
										null);
								ConsultInfo reply = replyList.get(i);
								TextView replyContent = (TextView) replyView
										.findViewById(R.id.consultContent);
								replyContent.setText(reply.getContent());
								TextView replyTime = (TextView) replyView
										.findViewById(R.id.consultTime);
								replyTime.setText(reply.getTime());
								LayoutParams replyParam = new LayoutParams(
										LayoutParams.MATCH_PARENT,
										LayoutParams.WRAP_CONTENT);
								replyParam.topMargin = REPLY_MARGIN_TOP;
								replyView.setLayoutParams(replyParam);
								// 类型(1=用户发，2=回复)
								if (reply.getSendType() == 2) {
									replyContent
											.setBackgroundResource(R.drawable.reply1);
									ImageView doctorIcon = (ImageView) replyView
											.findViewById(R.id.doctorIcon);
									doctorIcon.setVisibility(
											ImageView.VISIBLE);
									if (doctorIconPath != null && doctorIconPath.length() > 0) {
										if (doctorIconPath.indexOf("http") == -1) {
											doctorIconPath = "http://img.medconsult.example"
													+ doctorIconPath;
										}
									}
									imgLoader.displayImage(doctorIconPath, doctorIcon,
											defaultImg);
								} else {
									ImageView userIcon = (ImageView) replyView
											.findViewById(R.id.userIcon);
									userIcon.setVisibility(ImageView.VISIBLE);
									// Uses the logged-in user's local icon file; if the file path
									// is set but the bitmap cannot be read, the row keeps the icon
									// from its layout.
									UserInfo userInfo = LoginCallBack.userInfo;
									String iconPath = userInfo.getLocalPath();
									if (userInfo.getGender() == 2) {
										userDefaultImg = R.drawable.user_icon_female;
									}
									if (iconPath != null) {
										Bitmap bitmap = Utils
												.getDiskBitmap(iconPath);
										if (bitmap != null) {
											userIcon.setImageBitmap(bitmap);
										}
									} else {
										userIcon.setImageResource(userDefaultImg);
									}
								}
								consultDetailLayout.addView(replyView);
							}

							if (moveToBottom) {
								consultScrollView
										.fullScroll(ScrollView.FOCUS_DOWN);
							}
						} catch (Exception e) {
							LogUtils.e("parse consult data error", e);
						}
					}
				});
	}

	/**
	 * 点击输入框滚动屏幕到底部
	 * 
	 * @param v
	 * @param focus
	 */
	@OnFocusChange(R.id.replyText)
	public void onFocusChange(View v, boolean focus) {
		if (focus) {
			consultScrollView.fullScroll(ScrollView.FOCUS_DOWN);
		}
	}

	/**
	 * 发送追问
	 * 
	 * @param v
	 */
	@OnClick(R.id.sendBtn)
	public void sendReply(View v) {
		// Empty text sends nothing; the row is appended only after the server reports success,
		// with collapseInput true and type 1.
		final String reply = replyText.getText().toString();
		if (reply.length() > 0) {
			ConsultInfo consult = new ConsultInfo();
			consult.setContent(reply);
			// doctorGuid is filled by the doSearch response, so it is null if the user sends
			// before that response arrives.
			consult.setDoctorGuid(doctorGuid);
			consult.setReplyTo(consultGuid);
			consult.setSendType(1);
			consult.setUserGuid(LoginCallBack.userInfo.getGuid());

			String url = "http://api.medconsult.example/api/user/consult/send";
			JkHttpUtils.sendHttpRequest(HttpMethod.POST, url,
					JsonUtils.java2Json(consult), new BaseRequestCallBack(this) {

						@Override
						protected void processResult(JSONObject jsonObj) {
							addReply2View(reply, true, 1);
						}
					});
		}
	}

	public void addReply2View(String reply, boolean collapseInput, int type) {
		// Builds the same row layout as the doSearch loop, but hides the time because none is
		// passed in; type 2 draws a doctor bubble and any other type draws the user's icon.
		View consultDetailView = inflater.inflate(R.layout.consult_detail_item, null);
		TextView replyContent = (TextView) consultDetailView
				.findViewById(R.id.consultContent);
		replyContent.setText(reply);
		if (type == 2) { // 回复
			ImageView doctorIcon = (ImageView) consultDetailView
					.findViewById(R.id.doctorIcon);
			doctorIcon.setVisibility(ImageView.VISIBLE);
			replyContent.setBackgroundResource(R.drawable.reply1);
			// doctorIconPath is normalized again here with the same host prefix and double-slash
			// rule as in doSearch, then loaded through BitmapUtils.
			if (doctorIconPath != null && doctorIconPath.length() > 0) {
				// 通过xUtils来获取bitmap
				BitmapUtils bitmapUtils = new BitmapUtils(this);
				if (doctorIconPath.indexOf("http") == -1) {
					doctorIconPath = "http://img.medconsult.example" + doctorIconPath;
				}
				// 处理双//情况
				doctorIconPath = doctorIconPath.replaceAll(
						"(//)(.*?)(\\1)(.*?)", "$1$2/$4");
				bitmapUtils.display(doctorIcon, doctorIconPath);
			}
			imgLoader.displayImage(doctorIconPath, doctorIcon,
					R.drawable.doctor_icon_male);

		} else { // 患者发送

			ImageView userIcon = (ImageView) consultDetailView
					.findViewById(R.id.userIcon);
			userIcon.setVisibility(ImageView.VISIBLE);
			UserInfo userInfo = LoginCallBack.userInfo;
			String iconPath = userInfo.getLocalPath();
			if (iconPath != null) {
				Bitmap bitmap = Utils.getDiskBitmap(iconPath);
				if (bitmap != null) {
					userIcon.setImageBitmap(bitmap);
				}
			} else {
				userIcon.setImageResource(userDefaultImg);
			}
		}
		TextView replyTime = (TextView) consultDetailView
				.findViewById(R.id.consultTime);
		// Hidden because this method has no timestamp to show.
		replyTime.setVisibility(TextView.GONE);
		LayoutParams layoutParam = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParam.topMargin = REPLY_MARGIN_TOP;
		consultDetailView.setLayoutParams(layoutParam);
		consultDetailLayout.addView(consultDetailView);

		// After a successful send, the input is cleared and the soft keyboard is hidden.
		if (collapseInput) {
			replyText.setText("");
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(replyText.getWindowToken(), 0);
		}
		// The scroll is posted so it runs after the new row has been laid out; scrolling right
		// away would stop short of the row just added.
		consultScrollView.post(new Runnable() {

			@Override
			public void run() {
				consultScrollView
						.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	/**
	 * 结束问诊
	 * 
	 * @param v
	 */
	@OnClick(R.id.saveText)
	public void finishConsult(View v) {
		String url = "http://api.medconsult.example/api/user/consult/end?guid="
				+ consultGuid;
		JkHttpUtils.sendHttpRequest(HttpMethod.POST, url,
				new BaseRequestCallBack(this) {

					@Override
					protected void processResult(JSONObject jsonObj) {
						// RESULT_OK tells the caller that the consultation was ended before this
						// screen closes.
						setResult(RESULT_OK);
						finish();
					}
				});
	}

	@OnClick(R.id.backText)
	public void previousPage(View v) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		instance = this;
	}

	@Override
	protected void onPause() {
		instance = null;
		super.onPause();
	}

	/**
	 * Takes the consult, returns a comma-joined list of local image paths that ends in a comma
	 * (null on any exception), and on the UI thread replaces spinners with clickable thumbnails.
	 */
	class ShowImageTask extends AsyncTask<ConsultInfo, Void, String> {
		private Context context;
		private BitmapUtils bitmapUtils;
		private LinearLayout picLayout;
		private int width;
		private int height;

		public ShowImageTask(LinearLayout picLayout) {
			this.picLayout = picLayout;
			this.context = picLayout.getContext();
			bitmapUtils = new BitmapUtils(context);

			// The screen size is captured here and later used to size the full-screen preview
			// dialog.
			WindowManager windowManager = getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			width = size.x;
			height = size.y;
		}

		@Override
		protected String doInBackground(ConsultInfo... params) {
			String path = null;
			try {
				ConsultInfo consult = params[0];
				List<String> iconList = consult.getIconList();
				String guid = consult.getGuid();

				// A stored row for this guid means the pictures were already cached; only a
				// consult with icons and no stored row triggers a download.
				ConsultInfo consultDb = DBUtils.db.findById(ConsultInfo.class,
						guid);
				boolean needSavePic = false;
				StringBuffer localIconPath = new StringBuffer();

				if (iconList.size() > 0 && consultDb == null) {
					needSavePic = true;
				}

				// When the stored row has paths, they replace the remote list and are returned as
				// they are; if its path is empty, the remote names are returned without
				// downloading.
				if (consultDb != null) {
					String localPaths = consultDb.getIconPath();
					if (localPaths != null && localPaths.length() > 0) {
						iconList = Arrays.asList(localPaths.split(","));
					}
				}

				for (String iconPath : iconList) {
					if (needSavePic) {
						if (iconPath.indexOf("http") == -1) {
							iconPath = "http://img.medconsult.example" + iconPath;
						}
						
						// Sample size 2 halves each side, so a 2000x1000 image decodes at
						// 1000x500; RGB_565 uses 2 bytes per pixel, giving about 1 MB instead of
						// the 4 MB ARGB would need.
						Options opt = new Options();
						opt.inPreferredConfig = Config.RGB_565;
						opt.inJustDecodeBounds = false;
						opt.inSampleSize = 2;
						// 处理双//情况
						iconPath = iconPath.replaceAll(
								"(//)(.*?)(\\1)(.*?)", "$1$2/$4");
						// A null bitmap skips the file, so that picture adds no path and its
						// spinner is removed later.
						InputStream is = JkHttpUtils.getImageStream(iconPath);
						Bitmap bm = BitmapFactory.decodeStream(is, null, opt);
						is.close();

						if (bm != null) {
							File dirFile = new File(Constants.ICON_PATH);
							if (!dirFile.exists()) {
								dirFile.mkdirs();
							}

							// The extension is whatever follows the last "." of the URL, and the
							// file name is a UUID with hyphens removed, so names do not collide.
							String postFix = iconPath.substring(iconPath
									.lastIndexOf(".") + 1);
							path = Constants.ICON_PATH
									+ UUID.randomUUID().toString()
											.replaceAll("-", "") + "."
									+ postFix;
							File myCaptureFile = new File(path);
							BufferedOutputStream bos = new BufferedOutputStream(
									new FileOutputStream(myCaptureFile));
							// 压缩图片，如果要再压缩，可以改变这里的第二个参数quality, 0-100, number越小压缩率越高
							if (postFix.equalsIgnoreCase("png")) {
								// A "png" extension is saved as PNG; every other extension is
								// saved as JPEG, at quality 100 in both cases.
								bm.compress(Bitmap.CompressFormat.PNG, 100,
										bos);
							} else {
								bm.compress(Bitmap.CompressFormat.JPEG, 100,
										bos);
							}
							bos.flush();
							bos.close();
							if (!bm.isRecycled()) {
								bm.recycle();
							}
							localIconPath.append(path).append(",");
						}
					} else {
						localIconPath.append(iconPath).append(",");
					}
				}

				// The trailing comma is dropped before the consult is saved, so later reads split
				// the stored paths cleanly.
				if (needSavePic && localIconPath.length() > 0) {
					consult.setIconPath(localIconPath.substring(0,
							localIconPath.length() - 1));
					DBUtils.db.save(consult);
				}

				// Keeps the trailing comma, which onPostExecute strips before it splits.
				return localIconPath.toString();
			} catch (Exception e) {
				LogUtils.e("show consult pic error", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(final String path) {
			// the spinners of pictures that could not be shown go first
			if (path == null || path.length() <= 0) {
				// A null or empty result removes every spinner, leaving no pictures shown.
				picLayout.removeAllViews();
				return;
			}

			// For "a,b," this strips the last comma and splits into ["a","b"].
			String[] pathArray = path.substring(0, path.length() - 1).split(
					",");
			// Trims spinners from the front until their count equals the number of paths; with 3
			// spinners and 2 paths, one is removed.
			picLayout.removeViews(0, picLayout.getChildCount() - pathArray.length);

			for (int i = 0; i < pathArray.length; i++) {

				ImageView imageView = new ImageView(context);
				LayoutParams layout = new LayoutParams(200, 200);
				imageView.setLayoutParams(layout);
				final String displayPath = pathArray[i];
				bitmapUtils.display(imageView, displayPath);
				// Each pass drops the last spinner and inserts the image at index 0, so for
				// ["a","b"] the row ends up as b, a.
				picLayout.removeViewAt(picLayout.getChildCount()-1);
				picLayout.addView(imageView, 0);
				imageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Tapping a thumbnail opens a full-screen dialog showing the same path,
						// and tapping the enlarged image closes it.
						final Dialog dialog = new Dialog(context,
								R.style.FullScreen);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.image_dialog);
						ImageView imageScree = (ImageView) dialog
								.findViewById(R.id.imageScree);
						bitmapUtils.display(imageScree, displayPath);
						imageScree.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.show();

						// The size is applied after show(), stretching the dialog window to the
						// screen size captured in the constructor.
						WindowManager.LayoutParams lp = dialog.getWindow()
								.getAttributes();
						lp.width = width;
						lp.height = height;
						dialog.getWindow().setAttributes(lp);
					}
				});
			}
		}
	}
}
