/*
 * Robolectric tests of video consultation. They fill and submit a consult case that enters an
 * AvActivity room, and they leave that room. They also run OpenTok sessions that push invitations
 * start in TokboxActivity, with waiting numbers, doctor streams, a prescription and the
 * evaluation. Tests log in through user before opening screens and seed earlier cases through the
 * consult endpoint. Results are read back from ClinicServer.videoCase and the API. Remote streams
 * come and go through Session.receiveStream and dropStream.
 */
package cn.lorlelia.lorlelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RadioButton;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.opentok.android.Session;

import cn.lorlelia.lorlelia.data.DoctorInfo;
import cn.lorlelia.lorlelia.utils.JsonUtils;
import cn.lorlelia.server.ClinicServer;

public class VideoConsultTest extends AppTest {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static String user() throws Exception {
		return login().getGuid();
	}

	static DoctorInfo doctor(String guid) throws Exception {
		// The doctor's data object is converted to a DoctorInfo, which ConsultCaseActivity
		// receives as an extra.
		String d = call("/api/doctor/" + guid, null).getJSONObject("data").toString();
		return (DoctorInfo) JsonUtils.json2Java(DoctorInfo.class, d);
	}

	static ConsultCaseActivity openCase() throws Exception {
		Intent i = new Intent(app(), ConsultCaseActivity.class).putExtra("doctorInfo", doctor("d1"));
		ConsultCaseActivity a = open(ConsultCaseActivity.class, i);
		// The case screen shows a progress dialog while saved patients load. Waiting for that
		// dialog to exist and then close means the form has been prefilled.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		return a;
	}

	/** Fills the case for the logged-in user and submits it: the AvActivity intent. */
	static Intent enterRoom(ConsultCaseActivity a) {
		// Only the name and age are typed, so the phone must come from the prefill, which needs a
		// logged-in user.
		type(a, R.id.patientName, "张三");
		type(a, R.id.patientAge, "30");
		click(a, R.id.submitButton);
		return next(a);
	}

	/** Video consult case: no saved patient: the user's phone prefilled; the case is sent, the room entered, AvActivity opened. */
	@Test
	public void caseEntersRoom() throws Exception {
		String user = user();
		ConsultCaseActivity a = openCase();
		assertEquals(PHONE, text(a.getWindow().getDecorView(), R.id.patientPhone));
		Intent i = enterRoom(a);
		assertEquals(AvActivity.class.getName(), i.getComponent().getClassName());
		// The case stored for the user supplies the meeting id and the guid that the room intent
		// must carry.
		JSONObject c = new JSONObject(ClinicServer.videoCase(user));
		assertEquals(c.getInt("meetingId"), i.getIntExtra("relationId", 0));
		assertEquals(c.getString("guid"), i.getStringExtra("caseGuid"));
		assertEquals("d1", i.getStringExtra("doctorGuid"));
		assertEquals(user, i.getStringExtra("selfIdentifier"));
		assertTrue(a.isFinishing());
		// Submitting also saves the patient for the user, with the prefilled phone and the typed
		// age.
		JSONObject p = call("/api/user/videoPatient/list?userGuid=" + user, null).getJSONArray("data").getJSONObject(0);
		assertEquals("张三", p.getString("patientName"));
		assertEquals(PHONE, p.getString("phoneNum"));
		assertEquals(30, p.getInt("age"));
	}

	/** Video consult case: saved patients: the newest prefilled, another picked from the dropdown (its blank fields too); a wrong phone stops the case. */
	@Test
	public void patientDropdownAndPhoneCheck() throws Exception {
		String user = user();
		// Two earlier cases are sent as form data so that two saved patients exist. The later one
		// is the newest and is the one prefilled.
		call("/consult.do", "guid=d1&userGuid=" + user + "&patientName=李四&phoneNum=13900000001&age=60&gender=1&married=1&nativePlace=北京&address=&allergy=");
		call("/consult.do", "guid=d1&userGuid=" + user + "&patientName=王五&phoneNum=13900000002&age=8&gender=2&married=2&nativePlace=上海&address=人民路&allergy=青霉素");
		ConsultCaseActivity a = openCase();
		View v = a.getWindow().getDecorView();
		assertEquals("王五", text(v, R.id.patientName));
		// As these assertions show, married=2 checks the unmarried button and married=1 checks the
		// married one.
		assertTrue(((RadioButton) a.findViewById(R.id.unmarried)).isChecked());
		AutoCompleteTextView name = a.findViewById(R.id.patientName);
		name.showDropDown();
		ListView list = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
		// Dropdown position 1 is the older patient, since the newest comes first.
		View row = list.getAdapter().getView(1, null, list);
		assertTrue(text(row, R.id.contentTextView).contains("李四"));
		list.performItemClick(row, 1, 1);
		assertEquals("李四", text(v, R.id.patientName));
		assertEquals("13900000001", text(v, R.id.patientPhone));
		assertEquals("60", text(v, R.id.patientAge));
		assertEquals("北京", text(v, R.id.patientNative));
		// The picked patient's blank address and allergy clear those fields instead of keeping the
		// previous patient's values, so their joined text is empty.
		assertEquals("", text(v, R.id.address) + text(v, R.id.allergy));
		assertTrue(((RadioButton) a.findViewById(R.id.married)).isChecked());
		// A seven-digit phone fails the check before any request, so no dialog is showing and the
		// patient count stays at 2.
		type(a, R.id.patientPhone, "1390000");
		click(a, R.id.submitButton);
		assertEquals(a.getString(R.string.wrong_phone_num), toast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, call("/api/user/videoPatient/list?userGuid=" + user, null).getJSONArray("data").length());
	}

	/** Video room: the room shows its number; leaving closes the room and the video context. */
	@Test
	public void leavingClosesRoom() throws Exception {
		user();
		Intent i = enterRoom(openCase());
		AvActivity av = open(AvActivity.class, i);
		assertTrue(text(av.getWindow().getDecorView(), R.id.roomInfo).contains(String.valueOf(i.getIntExtra("relationId", 0))));
		click(av, R.id.leaveRoomBtn);
		// Leaving ends in a broadcast whose action ends with ACTION_CLOSE_ROOM_COMPLETE. Only
		// after it is the screen finishing and the video context cleared.
		waitFor(() -> shadowOf(app()).getBroadcastIntents().stream().anyMatch(b -> b.getAction().endsWith("ACTION_CLOSE_ROOM_COMPLETE")));
		assertTrue(av.isFinishing());
		assertNull(((JKApplication) app()).getQavsdkControl().getAVContext());
	}

	static void push(String json) {
		app().sendBroadcast(new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE").putExtra("content", json));
	}

	static TokboxActivity invite(String token) {
		// token, apiKey, sessionID and doctorGuid together make the app treat a push as an
		// invitation.
		push("{\"token\":\"" + token + "\",\"apiKey\":\"k1\",\"sessionID\":\"s1\",\"doctorGuid\":\"d1\"}");
		// A one-slot array lets the lambda keep the started intent, because a lambda can only
		// capture effectively final locals.
		Intent[] i = new Intent[1];
		waitFor(() -> (i[0] = shadowOf(app()).getNextStartedActivity()) != null);
		assertEquals(TokboxActivity.class.getName(), i[0].getComponent().getClassName());
		return open(TokboxActivity.class, i[0]);
	}

	/** OpenTok consult: an invitation opens the session: publish, waiting number, the doctor's stream, evaluate and finish. */
	@Test
	public void invitationConsultEvaluated() throws Exception {
		// Another user's case, sent first, is ahead in the doctor's queue, so this user's waiting
		// number is 1.
		String other = call("/api/user/register", "{\"phoneNum\":\"13700000000\",\"password\":\"x\"}").getJSONObject("data").getString("guid");
		String user = user();
		call("/consult.do", "guid=d1&userGuid=" + other + "&patientName=A");
		call("/consult.do", "guid=d1&userGuid=" + user + "&patientName=B");
		TokboxActivity t = invite("t1");
		View v = t.getWindow().getDecorView();
		waitFor(() -> text(v, R.id.waitingNum).equals(t.getString(R.string.waiting_num_label) + 1));
		// Publishing puts the user's own video view in myVideo.
		assertEquals(1, ((LinearLayout) t.findViewById(R.id.myVideo)).getChildCount());
		Session.receiveStream("doctor-1");
		LinearLayout remote = t.findViewById(R.id.remoteVideo);
		// remoteVideo holds one child more than the streams received, so one doctor stream gives
		// 2.
		waitFor(() -> remote.getChildCount() == 2);
		assertEquals(View.GONE, t.findViewById(R.id.waitingNum).getVisibility());
		// The prescription push during the session shows a toast. It is also kept: the evaluation
		// dialog shows the prescription tip and the stored case has p9.
		push("{\"prescriptionGuid\":\"p9\"}");
		assertEquals(t.getString(R.string.new_prescription), toast());
		click(t, R.id.evaluate);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, d.findViewById(R.id.prescriptionTip).getVisibility());
		((RatingBar) d.findViewById(R.id.levelRate)).setRating(5);
		((RatingBar) d.findViewById(R.id.abilityRate)).setRating(4);
		((RatingBar) d.findViewById(R.id.attitudeRate)).setRating(3);
		// Submitting the ratings finishes the screen and stores the case with status 3 and the
		// three marks as strings.
		d.findViewById(R.id.submitBtn).performClick();
		waitFor(t::isFinishing);
		JSONObject c = new JSONObject(ClinicServer.videoCase(user));
		assertEquals(3, c.getInt("status"));
		assertEquals("5", c.getString("level"));
		assertEquals("4", c.getString("abilityMark"));
		assertEquals("3", c.getString("attitudeMark"));
		assertEquals("p9", c.getString("prescriptionGuid"));
		// The other user's case is still queued, so the doctor's waiting number is 1 afterwards.
		assertEquals(1, call("/api/doctor/d1", null).getJSONObject("data").getInt("waitingNum"));
	}

	/** OpenTok consult rule: a session that keeps failing, here for an empty token, stops reconnecting and frees the screen. */
	@Test
	public void failingSessionGivesUp() throws Exception {
		user();
		TokboxActivity t = invite("");
		// Five one-second steps of the main looper give the reconnect attempts time to run. After
		// them the dialog must be closed and the network error toast shown.
		for (int n = 0; n < 5; n++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(t.getString(R.string.notify_network_error), ShadowToast.getTextOfLatestToast());
	}

	/** OpenTok consult: queue messages, two streams leaving, and back twice to evaluate. */
	@Test
	public void tokboxMessagesDropAndBack() throws Exception {
		user();
		TokboxActivity t = invite("t1");
		View v = t.getWindow().getDecorView();
		// With no one else queued, the user is head of the queue. A waitingNum push of 3 shows
		// that count, and 0 goes back to head of queue.
		waitFor(() -> text(v, R.id.waitingNum).equals(t.getString(R.string.head_of_queue)));
		push("{\"waitingNum\":3}");
		waitFor(() -> text(v, R.id.waitingNum).equals(t.getString(R.string.waiting_num_label) + 3));
		push("{\"waitingNum\":0}");
		waitFor(() -> text(v, R.id.waitingNum).equals(t.getString(R.string.head_of_queue)));
		Session.receiveStream("doctor-1");
		Session.receiveStream("doctor-2");
		waitFor(() -> ((LinearLayout) t.findViewById(R.id.remoteVideo)).getChildCount() == 3);
		// Only after every remote stream has dropped does the label switch to doctor offline and
		// show again.
		Session.dropStream("doctor-1");
		Session.dropStream("doctor-2");
		waitFor(() -> text(v, R.id.waitingNum).equals(t.getString(R.string.doctor_video_offline)));
		assertEquals(View.VISIBLE, t.findViewById(R.id.waitingNum).getVisibility());
		// The first back press only warns with a toast. The second opens the evaluation dialog,
		// recognised by its level rating bar.
		t.onBackPressed();
		assertEquals(t.getString(R.string.exist_consult_tip), ShadowToast.getTextOfLatestToast());
		t.onBackPressed();
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.levelRate) != null);
	}
}
