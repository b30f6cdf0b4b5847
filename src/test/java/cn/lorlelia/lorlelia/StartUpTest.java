package cn.lorlelia.lorlelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.Test;

import cn.lorlelia.lorlelia.task.TopDepartmentQueryTask;

public class StartUpTest extends AppTest {

	/** J1: the launcher loads the lists, then opens the main screen. */
	@Test
	public void startsUpAndOpensMain() {
		FirstScreenActivity a = open(FirstScreenActivity.class);
		waitFor(() -> !FirstScreenActivity.networkHospitalList.isEmpty() && !TopDepartmentQueryTask.deptList.isEmpty());
		Intent i = next(a);
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
		assertFalse(cn.lorlelia.lorlelia.utils.CityXMLContentHandler.cityList.isEmpty());
	}

	@Test
	public void logsIn() throws Exception {
		assertEquals(PHONE, login().getPhoneNum());
	}
}
