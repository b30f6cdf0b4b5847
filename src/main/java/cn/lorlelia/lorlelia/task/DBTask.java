/*
 * Runs DBUtils.initData with the supplied Context on the AsyncTask background thread, producing no
 * result.
 */
package cn.lorlelia.lorlelia.task;

import android.content.Context;
import android.os.AsyncTask;

import cn.lorlelia.lorlelia.utils.DBUtils;

public class DBTask extends AsyncTask<Void, Void, Void> {
	private Context context;
	
	public DBTask(Context context) {
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void... params) {
		DBUtils.initData(context);
		return null;
	}
}
