/*
 * Adapter that lists Funds rows from a list handed in by the caller rather than from
 * ArrayAdapter's own storage, so count and items both come from fundsList. getView builds or
 * reuses one LinearLayout per row and copies four Funds fields into its text views.
 */
package zentebex.maijiaban.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import zentebex.maijiaban.R;
import zentebex.maijiaban.bean.Funds;

import java.util.List;

public class MoneyManageAdapter extends ArrayAdapter<Funds>{
	private List<Funds> fundsList;
	private int resourceId;
	private int clickTemp = -1;
	private Context mContext;
	LayoutInflater inflater;
	
	public MoneyManageAdapter(Context context, int resource,List<Funds> listViewList) {
		// The base class gets no items, so add or remove on the adapter leaves fundsList
		// untouched; change the list, then call notifyDataSetChanged.
		super(context, resource);
		resourceId = resource;
		fundsList = listViewList;
	}
	
	@Override
	public int getCount() {
		return fundsList.size();
	}
	
	@Override
	public Funds getItem(int position) {
		return fundsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Funds data = getItem(position);
		LinearLayout view;
		// A new row inflates the resource into a fresh LinearLayout with attachToRoot true, which
		// is why a recycled convertView can be cast back to LinearLayout.
		if (convertView == null) {
			view = new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(inflater);
			vi.inflate(resourceId, view, true);
		} else {
			view = (LinearLayout) convertView;
		}
		
		TextView tv_time = (TextView) view.findViewById(R.id.txt_date);
		TextView tv_type = (TextView) view.findViewById(R.id.txt_type);
		TextView tv_amount = (TextView) view.findViewById(R.id.txt_amount);
		TextView tv_remarks = (TextView) view.findViewById(R.id.txt_remarks);

		// Concatenating with "" turns any field type into text, and a null field shows as "null".
		tv_time.setText(data.add_time+"");
		tv_type.setText(data.balpaytype+"");
		tv_amount.setText(data.balance+"");
		tv_remarks.setText(data.remarks+"");
		
		return view;
		
	}}
