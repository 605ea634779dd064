/*
 * Adapter that shows MyDingdanData rows from a caller-supplied list instead of ArrayAdapter's own
 * storage, so getCount and getItem both read ndList. getView wraps the inflated row layout in a
 * LinearLayout, reusing convertView when given, and copies four data fields into its text views.
 */
package zentebex.maijiaban.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import zentebex.maijiaban.R;
import zentebex.maijiaban.bean.MyDingdanData;

import java.util.List;

public class MyDingdanAdapter extends ArrayAdapter<MyDingdanData> {

	private List<MyDingdanData> ndList;
	private int resourceId;
	
	public MyDingdanAdapter(Context context, int resource,List<MyDingdanData> dingdan) {
		// No items are passed to the base class, so edits must go to ndList followed by
		// notifyDataSetChanged.
		super(context, resource);
		resourceId = resource;
		ndList = dingdan;
	}
	
	@Override
	public int getCount() {
		return ndList.size();
	}

	@Override
	public MyDingdanData getItem(int position) {
		return ndList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@SuppressLint("ViewHolder") @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyDingdanData data = getItem(position);
		LinearLayout view;//储存每个item的数据信息
		// With attachToRoot true the row layout becomes a child of the new LinearLayout, so
		// recycled views are always LinearLayouts and the cast in the else branch holds.
		if(convertView==null){
			view = new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi;
			vi = (LayoutInflater)getContext().getSystemService(inflater);
			//解析list中每条数据item的XML文件
			vi.inflate(resourceId, view,true);
		}else{
			view = (LinearLayout)convertView;
		}
		// Every row, new or reused, gets the same Integer tag.
		view.setTag(111);//设置tag
		//绑定对应的UI
		TextView tv_dingdan_state = (TextView)view.findViewById(R.id.tv_repair_state);
		TextView tv_repair_time = (TextView)view.findViewById(R.id.tv_repair_time);
		TextView tv_repair_chanpin = (TextView)view.findViewById(R.id.tv_repair_chanpin);
		TextView tv_repair_address = (TextView)view.findViewById(R.id.tv_repair_address);
		ImageView view2 = (ImageView)view.findViewById(R.id.iv_repair_photo);
		
		// Concatenating with "" converts each field to text, so a null field is shown as the word
		// "null".
		tv_dingdan_state.setText(data.RepairState+"");
		tv_repair_time.setText(data.RepairTime+"");
		tv_repair_chanpin.setText(data.product_name+"");
		tv_repair_address.setText(data.RepairAddress+"");
		
		return view;
	}

}
