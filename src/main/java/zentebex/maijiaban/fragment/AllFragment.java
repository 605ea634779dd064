/*
 * Shows all fund records as a paged list with a total amount. On attach it hands its handler to
 * the host MoneyActivity. When the list comes to rest on its last row, the page number is raised
 * and that activity is asked to load the page. The JSON reply comes back to the handler as a
 * message with what 101. The handler appends rows to arrlistFunds, which backs the adapter,
 * updates the total footer and the no-data panel, and steps the page back when a reply has no
 * rows; because it reads views, replies must arrive after onCreateView.
 */
package zentebex.maijiaban.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import zentebex.maijiaban.MoneyActivity;
import zentebex.maijiaban.R;
import zentebex.maijiaban.adapter.MoneyManageAdapter;
import zentebex.maijiaban.bean.Funds;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有-资金管理
 */
 public class AllFragment  extends Fragment implements AbsListView.OnScrollListener{
	public String TAG = AllFragment.class.getName();
	//资金流水记录
	private  ArrayList<Funds> arrlistFunds = new ArrayList<Funds>();
	//listview 
	@ViewInject(R.id.lv_funds)
	private ListView mThismonth;
	@ViewInject(R.id.ll_amount_box)
	private LinearLayout ll_amount_box;
	//listview Adapter
	private MoneyManageAdapter listViewAdapter = null;
	/**
	 * Set by onScroll, and stays 0 until the first onScroll call.
	 */
	private int visibleLastIndex = 0; // 最后的可视项索引
	/**
	 * Raised before each request, so the first request sent from onScrollStateChanged asks for
	 * page 2.
	 */
	private int all_int_page = 1;// 当前页，默认第一页
	public ListView mAll;// 资金流水列表
	@ViewInject(R.id.tv_amount)
	private TextView tv_amount;
	//显示无数据
	@ViewInject(R.id.ll_notransaction)
	private LinearLayout ll_notransaction;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host other than MoneyActivity throws ClassCastException here.
		MoneyActivity mActivity = (MoneyActivity) activity;
		mActivity.setHandler(mHandler);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.funds_list, container, false);
		// Fills the @ViewInject fields; tv_amount and ll_amount_box are set only here, not in
		// initViews.
		ViewUtils.inject(this, view);
		initViews(view);
		return view;
	}
	
	/** 初始化View **/
	private void initViews(View view) {
		mAll = (ListView) view.findViewById(R.id.lv_funds);
		ll_notransaction = (LinearLayout) view.findViewById(R.id.ll_notransaction);
		// Built on arrlistFunds, which the handler appends to before calling notifyDataSetChanged.
		listViewAdapter = new MoneyManageAdapter(getActivity(), R.layout.adapter_moneymanage,arrlistFunds);
		mAll.setAdapter(listViewAdapter);
		mAll.setOnScrollListener(this);
	}
	/**
	 * 用来通知AllFragment更新界面
	 */
	public Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			try {
				// Messages with any other what value are ignored.
				if (msg.what == 101) {// 说明读取成功
					ll_notransaction.setVisibility(View.GONE);//隐藏无数据
					JSONObject jsonObject;
					try {
						// Malformed text or a missing key throws JSONException, caught below; the
						// no-data panel then stays hidden and the page number is not stepped back.
						jsonObject = new JSONObject(msg.obj.toString());
						int is_has_db =  jsonObject.getInt("is_has_db");//历史交易
	        			String sum = jsonObject.getString("sum");//总金额
	        			ll_amount_box.setVisibility(View.VISIBLE);//显示底部
	        			tv_amount.setText("￥"+sum);
	        			// Any is_has_db other than 1 adds no rows and steps the page number back, so the next
	        			// scroll asks for that page again; the no-data panel shows while the list is empty.
	        			if(is_has_db == 1){
	        				JSONArray jsonObjectOrderList = jsonObject.getJSONArray("log");
		      				for (int i = 0; i < jsonObjectOrderList.length(); i++) {
		      					// Rows are appended to those already shown, so the list grows page
		      					// by page.
		      					JSONObject Info = new JSONObject(jsonObjectOrderList.getString(i));
		      					Funds fundsO = new Funds();
		      					fundsO.add_time = Info.getString("change_time"); //add_time
		      					fundsO.balance = Info.getString("user_money"); //balance
		      					fundsO.balpaytype = Info.getString("change_type"); //balpaytype
		      					fundsO.remarks =  Info.getString("change_desc"); //remarks
		      					arrlistFunds.add(fundsO);
		      				}
		      				listViewAdapter.notifyDataSetChanged();
	        			}else if (all_int_page > 1) {
	        				all_int_page--;
	        			}
	        			if (arrlistFunds.isEmpty()) {
	        				ll_notransaction.setVisibility(View.VISIBLE);//显示无数据
	        			}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};

	};

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		// An empty adapter gives -1 here, so paging fires only if onScroll last reported no
		// visible items. The page number advances before the request; mHandler steps it back when
		// that page has no rows.
		int itemsLastIndex = listViewAdapter.getCount() - 1; // 数据集最后一项的索引
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == itemsLastIndex) {
			// 滚动到底部时加载下一页
			all_int_page++;
			((MoneyActivity)  getActivity()).show_all_order(all_int_page);
		}

	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// For example, first visible row 5 with 8 rows on screen gives 12; with nothing visible
		// the value becomes firstVisibleItem - 1.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}
}
