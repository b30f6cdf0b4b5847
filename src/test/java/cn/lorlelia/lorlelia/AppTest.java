package cn.lorlelia.lorlelia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.lorlelia.lorlelia.callback.LoginCallBack;
import cn.lorlelia.lorlelia.data.UserInfo;
import cn.lorlelia.lorlelia.utils.DBUtils;
import cn.lorlelia.server.ClinicServer;

/** Runs each test against a fresh stand-in server and a fresh local database. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void startServer() throws Exception {
		ClinicServer.start();
		DBUtils.createDB(RuntimeEnvironment.getApplication());
		LoginCallBack.userInfo = null;
	}

	@After
	public void stopServer() {
		ClinicServer.stop();
	}

	static final String PHONE = "13800138000";
	static final String PASSWORD = "123456";

	/** Sends a JSON or form body (GET when null) to the stand-in server, as another phone would, and answers the reply. */
	static byte[] bytes(String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("https://api.healthapp.example" + path).openConnection();
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	static JSONObject call(String path, String body) throws Exception {
		return new JSONObject(new String(bytes(path, body), "UTF-8"));
	}

	/** Registers a user on the server, as another phone would, logs in through the login screen and forgets the screens it opened. */
	static UserInfo login() throws Exception {
		call("/api/user/register", "{\"phoneNum\":\"" + PHONE + "\",\"password\":\"" + PASSWORD + "\",\"type\":1}");
		LoginActivity a = open(LoginActivity.class);
		type(a, R.id.phoneNumText, PHONE);
		type(a, R.id.passwordText, PASSWORD);
		click(a, R.id.loginBtn);
		waitFor(() -> LoginCallBack.userInfo != null && a.isFinishing());
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return LoginCallBack.userInfo;
	}

	/** A birthday 30 years ago tomorrow: until then the age is 29. */
	static String birthday29() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, -30);
		c.add(Calendar.DAY_OF_MONTH, 1);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/** Runs the main looper until the condition holds: requests answer from other threads. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static <T extends Activity> T open(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	static <T extends Activity> T open(Class<T> c) {
		return open(c, new Intent(RuntimeEnvironment.getApplication(), c));
	}

	/** The next screen the activity started, waiting for it. */
	static Intent next(Activity a) {
		Intent[] i = new Intent[1];
		waitFor(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
		return i[0];
	}

	static String toast() {
		waitFor(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	static void click(Activity a, int id) {
		assertTrue(a.findViewById(id).performClick());
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
