/*
 * Shows a two-tab screen of links. The first tab lists entries loaded from data.dat; tapping one
 * opens it in BrowserActivity and moves it to the top. The second tab lists fixed label and URL
 * pairs from resources; tapping one opens the built-in browser, or the system browser for entries
 * marked "brw:". Both tabs go through ListAdapterImpl over a Data list. In the first tab, every
 * add, remove or reorder is saved back to the file right away. New entries arrive through
 * onNewIntent, and the options menu can wipe the whole first list.
 */
package com.zalsavo.android.tobus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.FileNotFoundException;

public class MenuActivity extends Activity implements AdapterView.OnItemLongClickListener {

	/**
	 * Each Data object is shared by reference with its adapter, so changes made through the
	 * adapter are what the lists display.
	 */
	private TabHost mTabs; // TABを作るクラス
	private ListView mListView1; // 更新タブのリスト表示
	private ListAdapterImpl mListAdapter1;
	private ListAdapterImpl mListAdapter2;
	private Data mListData1; // Listの管理
	private Data mListData2; // Listの管理

	private static final String FILE_NAME_OF_DATA = "data.dat";

	/**
	 * 初期化
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) { // アプリ開始時に呼ばれる
		super.onCreate(savedInstanceState);

		FirebaseAnalytics.getInstance(getApplicationContext());

		setContentView(R.layout.list);
		mTabs = findViewById(android.R.id.tabhost);
		mTabs.setup();

		Resources res = getResources(); // タブにタイトルとタブをつける
		TabHost.TabSpec tabSpecs[] = new TabHost.TabSpec[2];
		tabSpecs[0] = mTabs.newTabSpec("tab1"); // タグはユニークであればいい
		tabSpecs[0].setIndicator(res.getText(R.string.label_tab1),
				ContextCompat.getDrawable(getApplicationContext(), android.R.drawable.ic_menu_view));
		tabSpecs[0].setContent(R.id.myList1);
		mTabs.addTab(tabSpecs[0]);

		tabSpecs[1] = mTabs.newTabSpec("tab2");
		tabSpecs[1].setIndicator(res.getText(R.string.label_tab2),
				ContextCompat.getDrawable(getApplicationContext(), android.R.drawable.ic_menu_week));
		tabSpecs[1].setContent(R.id.myList2);
		mTabs.addTab(tabSpecs[1]);

		// Tab 0 is shown by default, but the load below switches to tab 1 when the data file does
		// not exist yet.
		mTabs.setCurrentTab(0); // 最初のタブを表示

		mListView1 = findViewById(R.id.myList1); // 更新情報のタブ
		mListView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String[] item = (String[]) mListAdapter1.getItem(position);
				String url = item[1];
				Intent i = new Intent(getApplicationContext(), BrowserActivity.class);
				i.putExtra("url", url);
				i.putExtra("auto_update", true);
				MenuActivity.this.startActivity(i);
				// This runs after the browser is started, so the tapped entry moves up: position 3
				// becomes position 0 and the old 0 to 2 shift down by one. The new order is also
				// saved.
				mListAdapter1.setItemToFirst(position);
				mListView1.setSelection(0);
			}
		});

		// A missing data file is the only failure caught here; it leaves an empty Data and shows
		// the search tab instead.
		if (mListData1 == null) {
			mListData1 = new Data();
			try {
				mListData1.loadData(getApplicationContext(), FILE_NAME_OF_DATA);
			} catch (FileNotFoundException e) {
				mTabs.setCurrentTab(1);
			}
		}
		mListAdapter1 = new ListAdapterImpl(mListData1);
		mListView1.setAdapter(mListAdapter1); // ここでBindingし、表示する
		mListView1.setOnItemLongClickListener(this);

		/* 読み込み */
		if (mListData2 == null) {
			mListData2 = new Data();
			// The two arrays are paired by index, and the loop runs over the label array's length,
			// so the data array must be at least as long.
			String[] label_list_search = getResources().getStringArray(R.array.label_list_search);
			String[] data_list_search = getResources().getStringArray(R.array.data_list_search);
			for (int i=0; i<label_list_search.length; i++) {
				mListData2.addData(label_list_search[i], data_list_search[i]);
			}
		}
		ListView list = findViewById(R.id.myList2);
		mListAdapter2 = new ListAdapterImpl(mListData2);
		list.setAdapter(mListAdapter2); // ここでBindingし、表示する

		/* タップされたときの処理 */
		list.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String[] item = (String[]) mListAdapter2.getItem(position);
				String url = item[1];
				// ブラウザのURI遷移を行う場合
				if(url != null && url.startsWith("brw:")) {

					// replace removes every "brw:" in the string, not only the prefix, and the
					// rest is handed to the system as a URI.
					url = url.replace("brw:", "");
					jumpToBrowser(url);

				// それ以外は内部ブラウザ
				} else {

					Intent i = new Intent(getApplicationContext(), BrowserActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("url", url);
					startActivity(i);
				}
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String title = intent.getStringExtra("title");
		String url = intent.getStringExtra("url");
		// All three checks must pass; an intent missing either extra, or arriving before onCreate
		// has built the adapter, is ignored.
		if(title != null && url != null && mListAdapter1 != null) {
			mListAdapter1.addData(title, url);
			// Index getCount() - 1 is the last entry, which is then moved to the top.
			// setItemToFirst also redraws the list and saves the new order.
			mListAdapter1.setItemToFirst(mListAdapter1.getCount() - 1);
			mTabs.setCurrentTab(0);
		}
	}

	/* 各種設定 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item id 0 given here is the value that onOptionsItemSelected switches on.
		MenuItem reset = menu.add(Menu.NONE, 0, Menu.NONE, getResources().getText(R.string.reset));
		reset.setIcon(android.R.drawable.ic_delete);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0: // リセット
			// Reset deletes the file first, then swaps in an empty Data and a new adapter. The
			// list view is rebound so it no longer shows the old entries.
			mListData1.deleteData(getApplicationContext(), FILE_NAME_OF_DATA);
			mListData1 = new Data();
			mListAdapter1 = new ListAdapterImpl(mListData1);
			mListView1.setAdapter(mListAdapter1);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		new AlertDialog.Builder(MenuActivity.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.dialog_title_remove_item)
				.setMessage(R.string.dialog_text_remove_item)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The position was captured when the long press began and is used when OK
						// is tapped. The removal is saved to the file, and notifyDataSetChanged
						// redraws the list.
						mListAdapter1.removeData(position);
						mListAdapter1.notifyDataSetChanged();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create()
				.show();
		return true;
	}

	/**
	 * ブラウザへ遷移する
	 * @param url URL
	 */
	private void jumpToBrowser(String url) {

		Uri uri = Uri.parse(url);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(i);
	}

	/**
	 * Adapter over a Data list of String[] {label, url}. addData, removeData and setItemToFirst
	 * save to data.dat.
	 */
	private class ListAdapterImpl extends BaseAdapter implements ListAdapter {

		private Data mData;

		ListAdapterImpl(Data data) {
			mData = data;
		}

		void setItemToFirst(int index) {
			mData.setDataToFirst(index);
			mData.saveData(getApplicationContext(), FILE_NAME_OF_DATA);
			notifyDataSetChanged();
		}

		void addData(String title, String url) {
			mData.addData(title, url);
			mData.saveData(getApplicationContext(), FILE_NAME_OF_DATA);
		}

		void removeData(int position) {
			mData.removeData(position);
			mData.saveData(getApplicationContext(), FILE_NAME_OF_DATA);
		}

		@Override
		public int getCount() {
			return mData.getList().size();
		}

		@Override
		public Object getItem(int position) {
			return mData.getList().get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the row index, so ids change whenever entries are reordered or
			// removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				// Rows are inflated only when there is no recycled view to reuse; index 0 of each
				// entry is its label.
				v = getLayoutInflater().inflate(R.layout.rowdata, parent, false);
			}
			TextView txt = v.findViewById(R.id.TextView);
			txt.setText(mData.getList().get(position)[0]);
			return txt;
		}
	}

}
