package cn.lorlelia.lorlelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import cn.lorlelia.lorlelia.callback.LoginCallBack;
import cn.lorlelia.lorlelia.data.UserInfo;
import cn.lorlelia.lorlelia.task.TopDepartmentQueryTask;
import cn.lorlelia.lorlelia.utils.DBUtils;
import cn.lorlelia.lorlelia.utils.JsonUtils;
import cn.lorlelia.server.ClinicServer;

public class StartUpTest extends AppTest {

	/** Start-up: the launcher loads the lists, then opens the main screen and ends its timer; a second start in the same process lists each entry once. */
	@Test
	public void startsUpAndOpensMain() {
		FirstScreenActivity a = open(FirstScreenActivity.class);
		waitFor(() -> !FirstScreenActivity.networkHospitalList.isEmpty() && !TopDepartmentQueryTask.deptList.isEmpty());
		Intent i = next(a);
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Timer-")));
		assertFalse(cn.lorlelia.lorlelia.utils.CityXMLContentHandler.cityList.isEmpty());
		int depts = TopDepartmentQueryTask.deptList.size(), hospitals = FirstScreenActivity.networkHospitalList.size();
		next(open(FirstScreenActivity.class));
		assertEquals(depts, TopDepartmentQueryTask.deptList.size());
		assertEquals(hospitals, FirstScreenActivity.networkHospitalList.size());
	}

	/** Start-up (FirstScreenCallBack): a stored user is logged in again, over https and with the age in full years, before the main screen opens. */
	@Test
	public void logsStoredUserInAgain() throws Exception {
		String guid = login().getGuid();
		call("/api/user/update", "{guid:'" + guid + "',age:'" + birthday29() + "'}");
		LoginCallBack.userInfo = null;
		Intent i = next(open(FirstScreenActivity.class));
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(guid, LoginCallBack.userInfo.getGuid());
		assertEquals(29, LoginCallBack.userInfo.getAgeInt());
		assertFalse(ClinicServer.overHttp("/api/user/login"));
		assertEquals(1, DBUtils.db.findAll(UserInfo.class).size());
	}

	/** Start-up (FirstScreenCallBack): a stored user the server refuses is deleted, and nobody is logged in. */
	@Test
	public void deletesRefusedStoredUser() throws Exception {
		DBUtils.db.save(JsonUtils.json2Java(UserInfo.class, "{guid:'gone',phoneNum:'" + PHONE + "',password:'wrong'}"));
		assertEquals(1, DBUtils.db.findAll(UserInfo.class).size());
		Intent i = next(open(FirstScreenActivity.class));
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(DBUtils.db.findAll(UserInfo.class).isEmpty());
		assertNull(LoginCallBack.userInfo);
	}
}
