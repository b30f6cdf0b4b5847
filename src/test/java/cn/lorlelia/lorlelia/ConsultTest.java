/*
 * Drives the consult screens end to end against ClinicServer, checking both what each screen shows
 * and what the server then holds, which is read back over HTTP. Each test first logs in through
 * the login screen, which also registers the user. Consults are made either through
 * AddConsultActivity or by posting straight to the send endpoint. A gallery pick is played out by
 * inserting a MediaStore row, writing the picture's bytes to the file its DATA column names, and
 * handing that Uri back as the pick result. The list tests send twelve consults, so a first page
 * of ten leaves two for load more, which is driven by synthetic drags on the swipe layout.
 */
package cn.lorlelia.lorlelia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.lorlelia.lorlelia.components.SwipeRefreshLayout;
import cn.lorlelia.lorlelia.data.ConsultInfo;
import cn.lorlelia.lorlelia.data.DoctorInfo;
import cn.lorlelia.lorlelia.utils.DBUtils;
import cn.lorlelia.lorlelia.utils.JsonUtils;
import cn.lorlelia.server.ClinicServer;

public class ConsultTest extends AppTest {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The consult as the server answers it. */
	static JSONObject consult(String guid) throws Exception {
		// A null body makes this a GET; only the "data" object is kept, so the tests read fields
		// such as status, age, iconList and replyList from it directly.
		return call("/api/user/consult/" + guid, null).getJSONObject("data");
	}

	static String send(String user, String title, String iconPath) throws Exception {
		// Always asks doctor d1 with the same content and age 30, and returns the new consult's
		// guid. A null iconPath leaves the key out entirely, because org.json's put with a null
		// value removes the mapping.
		return call("/api/user/consult/send", new JSONObject().put("userGuid", user).put("doctorGuid", "d1").put("title", title)
				.put("content", "咳嗽三天").put("age", 30).put("iconPath", iconPath).toString()).getString("data");
	}

	static String user() throws Exception {
		// Must run before any screen that needs a signed-in user, since it is what fills
		// LoginCallBack.userInfo.
		return login().getGuid();
	}

	/** A picture chosen from the gallery, as the gallery answers the pick. */
	static void pick(Activity a, int n, byte[] png) throws Exception {
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DISPLAY_NAME, "pic" + n + ".png");
		v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		// The insert gives both the Uri the screen will receive and, through the DATA column, the
		// file path behind it; n keeps the display names apart when one test picks several
		// pictures.
		Uri uri = app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		try (Cursor c = app().getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
			c.moveToFirst();
			File f = new File(c.getString(0));
			// The parent directory is created first, otherwise Files.write fails on a missing
			// directory.
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), png);
		}
		click(a, R.id.addConsultPic);
		// The add button opens a popup rather than the gallery; the gallery request only starts
		// once its pick-photo button is clicked.
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.pickPhotoBtn).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Clears the gallery request so that a later next() sees only the screen opened after
		// submitting.
		shadowOf(app()).clearNextStartedActivities();
		// Delivers the Uri as though the user chose it in the gallery, matched to the request it
		// answers.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
	}

	static AddConsultActivity openAdd() throws Exception {
		String d = call("/api/doctor/d1", null).getJSONObject("data").toString();
		// AddConsultActivity takes the doctor from the doctorInfo extra, so the server's copy of
		// d1 is turned into a DoctorInfo here.
		Intent i = new Intent(app(), AddConsultActivity.class).putExtra("doctorInfo", (DoctorInfo) JsonUtils.json2Java(DoctorInfo.class, d));
		return open(AddConsultActivity.class, i);
	}

	/** Ask a doctor: two pictures added, one removed; the consult and its picture stored; the detail screen opened. */
	@Test
	public void asksDoctor() throws Exception {
		String user = user();
		AddConsultActivity a = openAdd();
		// These bytes belong to the picture that is kept: once the first picture is removed, the
		// single uploaded icon must match them byte for byte.
		byte[] kept = bytes("/img/doctor/d2.png", null);
		pick(a, 1, bytes("/img/doctor/d1.png", null));
		pick(a, 2, kept);
		LinearLayout pics = a.findViewById(R.id.picLayout);
		assertEquals(2, pics.getChildCount());
		// Clicking a thumbnail only asks for confirmation; the picture leaves picLayout once
		// confirmBtn is pressed, taking the count from 2 to 1.
		pics.getChildAt(0).performClick();
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.confirmBtn).performClick();
		assertEquals(1, pics.getChildCount());
		type(a, R.id.consultTitleText, "头痛");
		type(a, R.id.ageText, "41");
		type(a, R.id.contentText, "头痛两天");
		// Female reaches the server as gender 2.
		a.findViewById(R.id.genderFemale).performClick();
		click(a, R.id.submitConsult);
		Intent i = next(a);
		assertEquals(ConsultDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(a.getString(R.string.consult_submit_success), toast());
		// The detail screen is given the new consult's guid as a Serializable extra.
		JSONObject c = consult((String) i.getSerializableExtra("consultGuid"));
		assertEquals(user, c.getString("userGuid"));
		assertEquals("头痛", c.getString("title"));
		assertEquals("头痛两天", c.getString("content"));
		assertEquals(41, c.getInt("age"));
		assertEquals(2, c.getInt("gender"));
		JSONArray icons = c.getJSONArray("iconList");
		assertEquals(1, icons.length());
		assertArrayEquals(kept, bytes(icons.getString(0), null));
	}

	/** Ask a doctor rule: a missing title stops the consult, sent here from the title bar's 提交. */
	@Test
	public void consultNeedsTitle() throws Exception {
		String user = user();
		AddConsultActivity a = openAdd();
		type(a, R.id.ageText, "41");
		type(a, R.id.contentText, "头痛两天");
		click(a, R.id.save);
		assertEquals(a.getString(R.string.input_required), toast());
		// No screen opened and a totalSize of 0 show that nothing was sent.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(0, call("/api/user/consult/list?userGuid=" + user, null).getJSONObject("data").getInt("totalSize"));
	}

	/** Ask a doctor/consultation detail rules: the age keeps three digits; a refused picture is told and left out; pictures that can't be decoded or fetched leave no spinner. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void badPictures() throws Exception {
		String user = user();
		AddConsultActivity a = openAdd();
		pick(a, 1, bytes("/img/doctor/d1.png", null));
		// Non-image bytes here and an empty file next. Only one of the three picks is refused, so
		// two icons reach the server; the detail screen later shows only the one that decodes.
		pick(a, 2, "不是图片".getBytes("UTF-8"));
		pick(a, 3, new byte[0]);
		type(a, R.id.consultTitleText, "头痛");
		// Eleven digits are typed but only three are kept, so the server stores 123.
		type(a, R.id.ageText, "12345678901");
		type(a, R.id.contentText, "头痛两天");
		click(a, R.id.submitConsult);
		String g = (String) next(a).getSerializableExtra("consultGuid");
		assertTrue(ShadowToast.showedToast("没有图片"));
		assertEquals(123, consult(g).getInt("age"));
		assertEquals(2, consult(g).getJSONArray("iconList").length());
		// The GraphicsMode annotation makes bitmap decoding run for real, so the undecodable icon
		// fails to decode instead of producing a bitmap.
		LinearLayout pics = openDetail(g).findViewById(R.id.picLayout);
		waitFor(() -> pics.getChildCount() == 1 && pics.getChildAt(0) instanceof ImageView);
		// The icon path names no file on the server, so the detail screen must end with an empty
		// picLayout.
		LinearLayout none = openDetail(send(user, "发烧", "/upload/consult/gone.png")).findViewById(R.id.picLayout);
		waitFor(() -> none.getChildCount() == 0);
	}

	/** A pull down at the top refreshes; a pull up at the bottom loads more. */
	static void drag(ConsultListActivity l, float from, float to) {
		SwipeRefreshLayout s = l.findViewById(R.id.swipeLayout);
		// Scrolling the child to the top lets a downward pull count as a refresh, and scrolling it
		// far down lets an upward pull count as reaching the bottom. For example, drag(l, 50, 400)
		// pulls down 350 px and refreshes, while drag(l, 300, 100) pulls up 200 px and loads more.
		s.getChildAt(0).scrollTo(0, to > from ? 0 : 100000);
		long t = SystemClock.uptimeMillis();
		// A DOWN, a MOVE halfway and an UP at the end point, 50 ms apart, all at x 10.
		s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, from, 0));
		s.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, (from + to) / 2, 0));
		s.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, to, 0));
	}

	static String[] sendTwelve(String user) throws Exception {
		String[] g = new String[12];
		for (int n = 0; n < 12; n++) {
			// Titles run 问题1 to 问题12 in sending order, so g[n] holds 问题(n+1) and g[11] is the
			// newest, shown first in the list.
			g[n] = send(user, "问题" + (n + 1), null);
		}
		return g;
	}

	static LinearLayout rows(ConsultListActivity l) {
		LinearLayout rows = l.findViewById(R.id.consultListLayout);
		// Waits both for ten rows and for the first row to hold a consultTitle view, so text() can
		// read it.
		waitFor(() -> rows.getChildCount() == 10 && rows.getChildAt(0).findViewById(R.id.consultTitle) != null);
		return rows;
	}

	/** My consultations: the newest page, pull to refresh, load more, a row opens its detail. */
	@Test
	public void listsConsults() throws Exception {
		String[] g = sendTwelve(user());
		ConsultListActivity l = open(ConsultListActivity.class);
		LinearLayout rows = rows(l);
		assertEquals("问题12", text(rows.getChildAt(0), R.id.consultTitle));
		assertEquals("王建国", text(rows.getChildAt(0), R.id.doctorName));
		// The reply arrives after the list has loaded, so the replied status of 问题12 can only
		// appear after a refresh.
		ClinicServer.replyConsult(g[11], "多喝水");
		drag(l, 50, 400);
		waitFor(() -> text(rows.getChildAt(0), R.id.consultStatus).equals(l.getString(R.string.consult_replied)));
		drag(l, 300, 100);
		// Load more appends the two oldest, taking the count to 12, with 问题1, which is g[0], last.
		waitFor(() -> rows.getChildCount() == 12);
		assertEquals("问题1", text(rows.getChildAt(11), R.id.consultTitle));
		rows.getChildAt(11).performClick();
		Intent i = next(l);
		assertEquals(ConsultDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(g[0], i.getSerializableExtra("consultGuid"));
	}

	/** After load more, ending a consult refreshes the list from page 1. */
	@Test
	public void endingRefreshesFromFirstPage() throws Exception {
		String[] g = sendTwelve(user());
		ConsultListActivity l = open(ConsultListActivity.class);
		LinearLayout rows = rows(l);
		drag(l, 300, 100);
		waitFor(() -> rows.getChildCount() == 12);
		// After load more, row 0 is still 问题12, which is g[11].
		rows.getChildAt(0).performClick();
		Intent i = next(l);
		ConsultDetailActivity d = open(ConsultDetailActivity.class, i);
		waitFor(() -> text(d.getWindow().getDecorView(), R.id.doctorName).length() > 0);
		click(d, R.id.saveText);
		waitFor(d::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		assertEquals(3, consult(g[11]).getInt("status"));
		// The detail screen was opened by the test rather than by the list, so its result is
		// handed to the list here; the list then reloads from page 1, back to ten rows running
		// from 问题12 (now finished) to 问题3.
		shadowOf(l).receiveResult(i, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		waitFor(() -> rows.getChildCount() == 10 && rows.getChildAt(0).findViewById(R.id.consultStatus) != null);
		assertEquals("问题12", text(rows.getChildAt(0), R.id.consultTitle));
		assertEquals(l.getString(R.string.consult_finished), text(rows.getChildAt(0), R.id.consultStatus));
		assertEquals("问题3", text(rows.getChildAt(9), R.id.consultTitle));
	}

	/** My consultations rule: load more after a short first page puts the next page's rows below. */
	@Test
	public void loadsMoreAfterShortPage() throws Exception {
		String user = user();
		for (int n = 1; n <= 3; n++) {
			send(user, "旧" + n, null);
		}
		ConsultListActivity l = open(ConsultListActivity.class);
		LinearLayout rows = l.findViewById(R.id.consultListLayout);
		waitFor(() -> rows.getChildCount() == 3 && rows.getChildAt(0).findViewById(R.id.consultTitle) != null);
		sendTwelve(user);
		drag(l, 300, 100);
		// The server now holds 15 consults, newest first: 问题12 to 问题1, then 旧3, 旧2, 旧1. The second
		// page of ten is the last five, 问题2 to 旧1, and these land below the three rows already
		// shown. That gives 3+5=8 rows, with 问题2 at row 3 and 旧1 at row 7.
		waitFor(() -> rows.getChildCount() == 8);
		assertEquals("问题2", text(rows.getChildAt(3), R.id.consultTitle));
		assertEquals("旧1", text(rows.getChildAt(7), R.id.consultTitle));
	}

	static ConsultDetailActivity openDetail(String guid) {
		ConsultDetailActivity d = open(ConsultDetailActivity.class, new Intent(app(), ConsultDetailActivity.class).putExtra("consultGuid", guid));
		// 王建国 is the name shown for d1, the doctor every sent consult goes to; seeing it means the
		// detail has loaded.
		waitFor(() -> text(d.getWindow().getDecorView(), R.id.doctorName).equals("王建国"));
		return d;
	}

	static String lastReply(ConsultDetailActivity d) {
		LinearLayout l = d.findViewById(R.id.consultDetailLayout);
		// The newest message is the last child of consultDetailLayout.
		return text(l.getChildAt(l.getChildCount() - 1), R.id.consultContent);
	}

	/** Consultation detail: content, the picture downloaded into the DB and shown full screen, the doctor's reply, a follow-up, the end. */
	@Test
	public void showsRepliesAndEnds() throws Exception {
		// The icon path points at an image the server serves, so the detail downloads a real
		// picture.
		String g = send(user(), "发烧", "/img/doctor/d1.png");
		ClinicServer.replyConsult(g, "多喝水");
		ConsultDetailActivity d = openDetail(g);
		View v = d.getWindow().getDecorView();
		assertEquals("发烧", text(v, R.id.consultDetailTitle));
		assertEquals("咳嗽三天", text(v, R.id.consultContent));
		assertEquals("多喝水", lastReply(d));
		LinearLayout pics = d.findViewById(R.id.picLayout);
		waitFor(() -> pics.getChildCount() == 1 && pics.getChildAt(0) instanceof ImageView);
		// The downloaded picture is saved as a local file whose path is stored on the consult's
		// database row.
		assertTrue(new File(DBUtils.db.findById(ConsultInfo.class, g).getIconPath()).isFile());
		pics.getChildAt(0).performClick();
		Dialog full = ShadowDialog.getLatestDialog();
		assertTrue(full.isShowing() && full.findViewById(R.id.imageScree) != null);
		full.findViewById(R.id.imageScree).performClick();
		type(d, R.id.replyText, "还是烧");
		click(d, R.id.sendBtn);
		waitFor(() -> lastReply(d).equals("还是烧"));
		JSONArray replies = consult(g).getJSONArray("replyList");
		// Index 0 is the doctor's reply added by replyConsult; the follow-up comes next and is
		// stored with sendType 1.
		assertEquals("还是烧", replies.getJSONObject(1).getString("content"));
		assertEquals(1, replies.getJSONObject(1).getInt("sendType"));
		click(d, R.id.saveText);
		waitFor(d::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		assertEquals(3, consult(g).getInt("status"));
		ConsultDetailActivity e = openDetail(g);
		// After the end, the reply box is GONE and the end button INVISIBLE.
		assertEquals(View.GONE, e.findViewById(R.id.replyLayout).getVisibility());
		assertEquals(View.INVISIBLE, e.findViewById(R.id.saveText).getVisibility());
	}
}
