/*
 * Shows this month's fund records as a paged list with a total amount. On attach it hands its
 * handler to the host MoneyActivity through set_this_month_handler. When the list comes to rest on
 * its last row, the page number is raised and show_this_month_list is called. The JSON reply comes
 * back to the handler as a message with what 101. The handler keeps only rows whose change_time
 * starts with the current year and month, appends them to arrlistFunds behind the adapter, updates
 * the total footer and the no-data panel, and steps the page back when a reply has no rows;
 * because it reads views, replies must arrive after onCreateView.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本月-资金管理
 */
 public class ThismonthFragment extends Fragment implements AbsListView.OnScrollListener{
	
	public String TAG = AllFragment.class.getName();
	//资金流水记录
	private  ArrayList<Funds> arrlistFunds = new ArrayList<Funds>();
	
	//listview Adapter
	private MoneyManageAdapter listViewAdapter = null;
	private int visibleLastIndex = 0; // 最后的可视项索引
	/**
	 * Raised before each request, so the first request sent from onScrollStateChanged asks for
	 * page 2.
	 */
	private int int_page = 1;// 当前页，默认第一页
	public ListView mThismonth;// 资金流水列表
	
	//显示无数据
	public LinearLayout ll_notransaction;
	//显示底部
	@ViewInject(R.id.ll_amount_box)
	private LinearLayout ll_amount_box;
	//总金额
	@ViewInject(R.id.tv_amount)
	private TextView tv_amount;
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		MoneyActivity mActivity = (MoneyActivity) activity;
		// A host other than MoneyActivity throws ClassCastException here.
		mActivity.set_this_month_handler(mHandler);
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
		mThismonth = (ListView) view.findViewById(R.id.lv_funds);
		ll_notransaction = (LinearLayout) view.findViewById(R.id.ll_notransaction);
		// Built on arrlistFunds, which the handler appends to before notifyDataSetChanged.
		listViewAdapter = new MoneyManageAdapter(getActivity(), R.layout.adapter_moneymanage,arrlistFunds);
		mThismonth.setAdapter(listViewAdapter);
		mThismonth.setOnScrollListener(this);
	}
	/**
	 * 用来通知ThismonthFragment更新界面
	 */
	public Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			try {
				if (msg.what == 101) {// 说明读取成功
					ll_notransaction.setVisibility(View.GONE);//隐藏无数据
					JSONObject jsonObject;
					try {
						// Malformed text or a missing key throws JSONException, caught below,
						// which leaves the no-data panel hidden and the page number unchanged.
						jsonObject = new JSONObject(msg.obj.toString());
						int is_has_db =  jsonObject.getInt("is_has_db");//历史交易
	        			String sum = jsonObject.getString("sum");//总金额
	        			ll_amount_box.setVisibility(View.VISIBLE);//显示底部
	        			tv_amount.setText("￥"+sum);
	        			// Only rows of this month are listed. Any value other than 1 adds no rows and steps the
	        			// page number back; the no-data panel shows while the list is empty.
	        			if(is_has_db == 1){
	        				// Uses the device clock and default time zone, read once per reply;
	        				// the pattern gives a four-digit year, a dash and a two-digit month.
	        				String month = new SimpleDateFormat("yyyy-MM").format(new Date());
	        				JSONArray jsonObjectOrderList = jsonObject.getJSONArray("log");
		      				for (int i = 0; i < jsonObjectOrderList.length(); i++) {
		      					JSONObject Info = new JSONObject(jsonObjectOrderList.getString(i));
		      					// Skipped rows still belong to the page, so a page holding only
		      					// older rows adds nothing yet keeps the raised page number.
		      					if (!Info.getString("change_time").startsWith(month)) {
		      						continue;
		      					}
		      					Funds fundsO = new Funds();
		      					fundsO.add_time = Info.getString("change_time"); //add_time
		      					fundsO.balance = Info.getString("user_money"); //balance
		      					fundsO.balpaytype = Info.getString("change_type"); //balpaytype
		      					fundsO.remarks =  Info.getString("change_desc"); //remarks
		      					arrlistFunds.add(fundsO);
		      				}
		      				listViewAdapter.notifyDataSetChanged();
	        			}else if (int_page > 1) {
	        				int_page--;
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
		
		int itemsLastIndex = listViewAdapter.getCount() - 1; // 数据集最后一项的索引
		// Each idle stop on the last row requests the next page; mHandler steps the page number back
		// when that page has no rows.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == itemsLastIndex) {
			// 滚动到底部时加载下一页
			int_page++;
			((MoneyActivity)  getActivity()).show_this_month_list(int_page);
		}

	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// For example, first visible row 5 with 8 rows on screen gives 12.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}
}
