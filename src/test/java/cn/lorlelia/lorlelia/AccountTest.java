/*
 * Drives the account screens end to end under Robolectric against a test server. It covers login,
 * registration with code check and profile, password reset and change, profile editing and avatar
 * upload. The static helpers use the server's JSON API directly to set up accounts and to read
 * back what was stored. The tests drive activities by typing, clicking and opening each next
 * started intent. Results are checked in the server record, the local UserInfo row in DBUtils.db
 * and the static LoginCallBack.userInfo, which is polled with waitFor because it is set
 * asynchronously.
 */
package cn.lorlelia.lorlelia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.RadioButton;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import cn.lorlelia.lorlelia.callback.LoginCallBack;
import cn.lorlelia.lorlelia.data.UserInfo;
import cn.lorlelia.lorlelia.utils.DBUtils;
import cn.lorlelia.server.ClinicServer;

public class AccountTest extends AppTest {

	static JSONObject api(String path, String json) throws Exception {
		// Prefixes /api/ to path and returns the JSON reply that call gives back.
		return call("/api/" + path, json);
	}

	static String register() throws Exception {
		// Registers PHONE with PASSWORD as user type 1 and returns the guid from the reply's data
		// object. Tests that need an existing account call this first.
		return api("user/register", "{phoneNum:'" + PHONE + "',password:'" + PASSWORD + "',type:1}").getJSONObject("data").getString("guid");
	}

	static boolean canLogin(String password) throws Exception {
		// True only when the server answers returnCode 0, so it checks which password the server
		// accepts without going through any screen.
		return api("user/login", "{phoneNum:'" + PHONE + "',password:'" + password + "',type:1}").getInt("returnCode") == 0;
	}

	static JSONObject stored(String guid) throws Exception {
		// Reads the server's copy of the user, so tests can see what the app actually saved.
		return api("user/" + guid, null).getJSONObject("data");
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String toastOf(Activity a, int id) {
		// Resetting first makes toast() report the message raised by this click, not one left from
		// an earlier step.
		ShadowToast.reset();
		click(a, id);
		return toast();
	}

	static LoginActivity loginScreen() {
		LoginActivity l = open(LoginActivity.class);
		type(l, R.id.phoneNumText, PHONE);
		return l;
	}

	static Intent verify(Intent i) {
		VerificationActivity v = open(VerificationActivity.class, i);
		// Types the value ClinicServer.code gives for PHONE, submits it, and returns the intent
		// the screen starts next.
		type(v, R.id.codeText, ClinicServer.code(PHONE));
		click(v, R.id.submitCodeBtn);
		return next(v);
	}

	static void pickIcon(Activity a) {
		// Clearing queued activities first lets the getNextStartedActivityForResult calls below
		// see the photo picker and then the crop request, not earlier launches.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		click(a, R.id.userImg);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.pickPhotoBtn).performClick();
		ShadowActivity s = shadowOf(a);
		// Answers the picker with a content URI. The screen must then ask for a crop, which is
		// answered with a 300 by 300 bitmap under the data extra.
		s.receiveResult(s.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		Intent crop = s.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		s.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
	}

	/** Login: logging in stores the user and opens the user center showing it. */
	@Test
	public void logsIn() throws Exception {
		// The account must exist on the server before the login screen is used. No real name is
		// registered, so the user center is expected to show the phone number. The local row must
		// carry both the password and the server's guid.
		String guid = register();
		LoginActivity l = loginScreen();
		type(l, R.id.passwordText, PASSWORD);
		click(l, R.id.loginBtn);
		Intent i = next(l);
		assertEquals(R.id.userCenterTab, i.getIntExtra("showPage", 0));
		assertEquals(PASSWORD, DBUtils.db.findFirst(UserInfo.class).getPassword());
		MainActivity m = open(MainActivity.class, i);
		assertEquals(View.VISIBLE, m.findViewById(R.id.userCenterLayout).getVisibility());
		assertEquals(PHONE, text(m, R.id.userName));
		assertEquals(guid, DBUtils.db.findFirst(UserInfo.class).getGuid());
	}

	/** Login rules: a wrong password shows the server's message; LoginCallBack turns the birthday into an age. */
	@Test
	public void loginChecksPasswordAndComputesAge() throws Exception {
		String guid = register();
		// The server gets a birth date before login so the age check has one to work from. The
		// wrong password comes first, to prove a refused login leaves LoginCallBack.userInfo null.
		api("user/update", "{guid:'" + guid + "',age:'" + birthday29() + "'}");
		LoginActivity l = loginScreen();
		type(l, R.id.passwordText, "bad");
		assertEquals("手机号码或密码错误", toastOf(l, R.id.loginBtn));
		assertNull(LoginCallBack.userInfo);
		type(l, R.id.passwordText, PASSWORD);
		click(l, R.id.loginBtn);
		waitFor(() -> LoginCallBack.userInfo != null);
		// The expected 29 matches the birth date birthday29 sets; it is read only after waitFor,
		// since the login callback runs later.
		assertEquals(29, LoginCallBack.userInfo.getAgeInt());
	}

	/** Registering: code sent and checked, password set, profile and icon saved, then logged in. */
	@Test
	public void registers() throws Exception {
		// No account exists yet, so registration starts with the code request. Each screen's next
		// intent is then opened in turn: verification, password, then profile.
		LoginActivity l = loginScreen();
		assertEquals("验证码已发送", toastOf(l, R.id.registerBtn));
		Intent p = verify(next(l));
		assertEquals(PasswordActivity.class.getName(), p.getComponent().getClassName());
		PasswordActivity pa = open(PasswordActivity.class, p);
		type(pa, R.id.passwordText, PASSWORD);
		type(pa, R.id.confirmPasswordText, PASSWORD);
		click(pa, R.id.comp_password_btn);
		RegisterUserInfoActivity r = open(RegisterUserInfoActivity.class, next(pa));
		type(r, R.id.userName, "张三");
		type(r, R.id.department, "内科");
		type(r, R.id.sickness, "头痛");
		pickIcon(r);
		click(r, R.id.nextButton);
		// Waits until login after registration has set userInfo and the profile screen has
		// finished. It then checks the server's name, the uploaded icon path, the locally saved
		// icon file and the new password.
		waitFor(() -> LoginCallBack.userInfo != null && r.isFinishing());
		JSONObject u = stored(LoginCallBack.userInfo.getGuid());
		assertEquals("张三", u.getString("realName"));
		assertTrue(u.getString("iconPath").length() > 0);
		assertTrue(new java.io.File(DBUtils.db.findFirst(UserInfo.class).getLocalPath()).isFile());
		assertTrue(canLogin(PASSWORD));
		assertFalse(ClinicServer.overHttp("/api/user/register") || ClinicServer.overHttp("/api/user/login"));
	}

	/** Registering rules: a blank or mismatched password is refused; the profile needs every field; "next time" logs in without it. */
	@Test
	public void registrationChecks() throws Exception {
		// Opened directly with the phone extra, skipping verification. Each refusal is followed by
		// canLogin to prove no account was created with that password.
		PasswordActivity pa = open(PasswordActivity.class, new Intent().putExtra("phoneNum", PHONE));
		assertEquals("请填写所有必填项", toastOf(pa, R.id.comp_password_btn));
		assertFalse(canLogin(""));
		type(pa, R.id.passwordText, PASSWORD);
		type(pa, R.id.confirmPasswordText, "654321");
		assertEquals("两次输入的密码不一致", toastOf(pa, R.id.comp_password_btn));
		assertFalse(canLogin(PASSWORD));
		// Registering here gives the profile screen a real guid. Leaving sickness empty must be
		// refused before anything is saved, which realName still being absent on the server shows.
		String guid = register();
		RegisterUserInfoActivity r = open(RegisterUserInfoActivity.class,
				new Intent().putExtra("userGuid", guid).putExtra("password", PASSWORD).putExtra("phoneNum", PHONE));
		type(r, R.id.userName, "张三");
		type(r, R.id.department, "内科");
		assertEquals("请填写所有必填项", toastOf(r, R.id.nextButton));
		assertFalse(stored(guid).has("realName"));
		// nextTime skips the profile and still logs in as the registered guid.
		click(r, R.id.nextTime);
		waitFor(() -> LoginCallBack.userInfo != null && r.isFinishing());
		assertEquals(guid, LoginCallBack.userInfo.getGuid());
		assertFalse(ClinicServer.overHttp("/api/user/login"));
	}

	/** A forgotten password is reset through the code, back to the login screen. */
	@Test
	public void resetsForgottenPassword() throws Exception {
		// The forgot-password path marks the verification intent with isForgetPassword. For a
		// registered number, verification passes the user's guid on. The update screen then hides
		// the old-password field.
		String guid = register();
		LoginActivity l = loginScreen();
		click(l, R.id.forgetPasswordBtn);
		Intent v = next(l);
		assertTrue(v.getBooleanExtra("isForgetPassword", false));
		Intent u = verify(v);
		assertEquals(guid, u.getStringExtra("userGuid"));
		UpdatePasswordActivity a = open(UpdatePasswordActivity.class, u);
		assertEquals(View.GONE, a.findViewById(R.id.oldPwdLayout).getVisibility());
		type(a, R.id.newPwd, "654321");
		type(a, R.id.confirmPwd, "654321");
		assertEquals("密码已重置，请重新登录", toastOf(a, R.id.save));
		assertEquals(LoginActivity.class.getName(), next(a).getComponent().getClassName());
		assertTrue(canLogin("654321"));
	}

	/** Forgotten password rule (VerificationCallBack): an unregistered number gets un_registered and goes no further. */
	@Test
	public void forgottenPasswordOfUnknownNumber() {
		// No account is registered in this test. Even with a correct code, the screen must show
		// the unregistered message and start nothing.
		LoginActivity l = loginScreen();
		click(l, R.id.forgetPasswordBtn);
		VerificationActivity v = open(VerificationActivity.class, next(l));
		type(v, R.id.codeText, ClinicServer.code(PHONE));
		assertEquals("该手机号未注册", toastOf(v, R.id.submitCodeBtn));
		assertNull(shadowOf(v).getNextStartedActivity());
	}

	/** Password change: from the user center, the old password is checked and the new one stored. */
	@Test
	public void changesPassword() throws Exception {
		// login comes from the shared test setup and leaves a logged-in user. showIndex 3 opens
		// the page that holds the change-password entry.
		login();
		MainActivity m = open(MainActivity.class, new Intent().putExtra("showIndex", 3));
		click(m, R.id.changePasswordEntry);
		UpdatePasswordActivity a = open(UpdatePasswordActivity.class, next(m));
		type(a, R.id.oldPwd, PASSWORD);
		type(a, R.id.newPwd, "654321");
		type(a, R.id.confirmPwd, "654321");
		assertEquals("密码修改成功", toastOf(a, R.id.save));
		// Waits for the screen to finish before checking the new password on both the server and
		// the local row.
		waitFor(a::isFinishing);
		assertTrue(canLogin("654321"));
		assertEquals("654321", DBUtils.db.findFirst(UserInfo.class).getPassword());
	}

	/** Password change rules: new passwords must match; a wrong old password is refused with the server's message. */
	@Test
	public void passwordChangeChecks() throws Exception {
		// The mismatch is tried first with the correct old password, so that message can only come
		// from the confirm check. A wrong old password with matching new ones must then give the
		// server's refusal.
		login();
		UpdatePasswordActivity a = open(UpdatePasswordActivity.class);
		type(a, R.id.oldPwd, PASSWORD);
		type(a, R.id.newPwd, "654321");
		type(a, R.id.confirmPwd, "654320");
		assertEquals("两次输入的新密码不一致", toastOf(a, R.id.save));
		type(a, R.id.oldPwd, "bad");
		type(a, R.id.confirmPwd, "654321");
		assertEquals("原密码错误", toastOf(a, R.id.save));
		// Neither refusal may change the password, either on the server or locally.
		assertTrue(canLogin(PASSWORD));
		assertEquals(PASSWORD, DBUtils.db.findFirst(UserInfo.class).getPassword());
	}

	/** The profile is loaded, saved, and the user center shows the new name; the logged-in user takes the new gender. */
	@Test
	public void editsProfile() throws Exception {
		String guid = login().getGuid();
		// The profile is set on the server first, so the test can see the edit screen load it.
		// Gender 2 must select the female button.
		api("user/update", "{guid:'" + guid + "',realName:'李四',age:'1990-05-06',department:'内科',sickness:'咳嗽',gender:2}");
		MainActivity m = open(MainActivity.class, new Intent().putExtra("showIndex", 3));
		click(m, R.id.editProfileEntry);
		Intent e = next(m);
		RegisterUserInfoActivity r = open(RegisterUserInfoActivity.class, e);
		waitFor(() -> text(r, R.id.userName).equals("李四"));
		assertEquals("1990-05-06", text(r, R.id.userAge));
		assertTrue(((RadioButton) r.findViewById(R.id.genderFemale)).isChecked());
		type(r, R.id.userName, "王五");
		click(r, R.id.nextButton);
		waitFor(r::isFinishing);
		// 100 is the result code the edit screen returns after saving. Passing that code back to
		// MainActivity with the same intent must refresh the shown name.
		assertEquals(100, shadowOf(r).getResultCode());
		assertEquals("王五", stored(guid).getString("realName"));
		assertEquals("王五", DBUtils.db.findFirst(UserInfo.class).getRealName());
		assertEquals(2, LoginCallBack.userInfo.getGender());
		shadowOf(m).receiveResult(e, 100, null);
		assertEquals("王五", text(m, R.id.userName));
	}

	/** A picked and cropped avatar is uploaded, kept by the server and shown. */
	@Test
	public void changesAvatar() throws Exception {
		// Picking the icon from the user center uploads it. The bytes the server serves for the
		// stored iconPath must equal the locally saved file.
		String guid = login().getGuid();
		MainActivity m = open(MainActivity.class, new Intent().putExtra("showIndex", 3));
		pickIcon(m);
		assertEquals("头像上传成功", toast());
		String local = LoginCallBack.userInfo.getLocalPath();
		byte[] kept = new URL("http://api.healthapp.example" + stored(guid).getString("iconPath")).openStream().readAllBytes();
		assertArrayEquals(Files.readAllBytes(Paths.get(local)), kept);
	}
}
