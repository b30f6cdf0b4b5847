/*
 * Fills a favorites list from a paged reply in the same way as the doctor query, and also decides
 * from the page fields whether more pages remain. Entries under data.data become FavoritesInfo
 * objects appended to the adapter. The first footer is then removed, and the load-more footer is
 * added only when currentPage is below the computed page count. The list view, adapter and both
 * footers must be set before the reply arrives.
 */
package cn.lorlelia.lorlelia.callback;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import cn.lorlelia.lorlelia.adapter.FavoritesListAdapter;
import cn.lorlelia.lorlelia.data.FavoritesInfo;
import cn.lorlelia.lorlelia.utils.JsonUtils;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 收藏信息查询回调类
 * 
 */
public class FavoritesQueryCallBack extends BaseRequestCallBack {

	private ListView listView;
	private View footer;
	private FavoritesListAdapter adapter;
	/**
	 * Added only when more pages remain; no code in this class removes it.
	 */
	private View loadMoreFooter;

	public FavoritesQueryCallBack(Activity activity) {
		super(activity);
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public void setAdapter(FavoritesListAdapter adapter) {
		this.adapter = adapter;
	}

	public void setFooter(View footer) {
		this.footer = footer;
	}

	public void setLoadMoreFooter(View loadMoreFooter) {
		this.loadMoreFooter = loadMoreFooter;
	}

	@Override
	public void onFailure(HttpException error, String msg) {
		super.onFailure(error, msg);
		// Also reached for unreadable bodies through the base onSuccess.
		listView.removeFooterView(footer);
	}

	@Override
	protected void processResult(JSONObject jsonObj) {
		try {
			JSONObject pageJson = jsonObj.getJSONObject("data");
			JSONArray favoritesArray = pageJson.getJSONArray("data");
			for (int i = 0; i < favoritesArray.length(); i++) {
				JSONObject favoritesJson = (JSONObject) favoritesArray.get(i);
				FavoritesInfo favoritesInfo = JsonUtils.json2Java(FavoritesInfo.class, favoritesJson.toString());
				adapter.addFavorites(favoritesInfo);
			}

			listView.removeFooterView(footer);
			int totalSize = pageJson.getInt("totalSize");
			int pageSize = pageJson.getInt("pageSize");
			// Ceiling division: totalSize 25 and pageSize 10 give 3 pages, 20 gives 2. A pageSize
			// of 0 throws and is logged below, where the list is still refreshed.
			int totalPage = totalSize % pageSize == 0 ? (totalSize / pageSize) : (totalSize / pageSize + 1);
			int currentPage = pageJson.getInt("currentPage");
			// With totalPage 3, a currentPage of 2 adds the load-more footer and a currentPage of
			// 3 does not.
			if (currentPage < totalPage) {
				listView.addFooterView(loadMoreFooter);
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			LogUtils.e("query favorites list error", e);
			listView.removeFooterView(footer);
			adapter.notifyDataSetChanged();
		}
	}
}
