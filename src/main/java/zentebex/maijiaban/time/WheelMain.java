/*
 * Sets up three cyclic number wheels for day, hour and minute inside a given view, then reads the
 * chosen values back as text; initDateTimePicker must run before getTime.
 */
package zentebex.maijiaban.time;

import android.view.View;

import zentebex.maijiaban.NumericWheelAdapter;
import zentebex.maijiaban.R;
import zentebex.maijiaban.WheelView;

/**
 * 日期选择框
 */
public class WheelMain {

	private View view;//选择器面板
	private WheelView wv_day;//日
	private WheelView wv_hours;//时
	private WheelView wv_mins;//分
	/**
	 * Must be set before initDateTimePicker; a value of 0 gives text size 0.
	 */
	public int screenheight;//屏幕高度
	
	//getView
	public View getView() {
		return view;
	}
	//setView
	public void setView(View view) {
		this.view = view;
	}

	public WheelMain(View view) {
		super();
		this.view = view;
		setView(view);
	}
	/**
	 * The arguments are item indexes: on the day wheel index 0 is day 1, while on the hour and
	 * minute wheels the index equals the value.
	 */
	public void initDateTimePicker(int day,int hour,int minite) {
		//日
        wv_day = (WheelView) view.findViewById(R.id.day);
        wv_day.setAdapter(new NumericWheelAdapter(1, 31));
        wv_day.setCyclic(true);
        wv_day.setLabel("日");//添加文字
        wv_day.setCurrentItem(day);
		//时
		wv_hours = (WheelView) view.findViewById(R.id.hour);
		wv_hours.setAdapter(new NumericWheelAdapter(0, 23));
		wv_hours.setCyclic(true);// 可循环滚动
		wv_hours.setLabel("时");// 添加文字
		wv_hours.setCurrentItem(hour);
		//分
		wv_mins = (WheelView) view.findViewById(R.id.mimute);
		wv_mins.setAdapter(new NumericWheelAdapter(0, 59));
		wv_mins.setCyclic(true);
		wv_mins.setLabel("分");
		wv_mins.setCurrentItem(minite);

		// The division comes first, so a height of 1280 gives 12 * 4 = 48, below the exact 51.2.
		int textSize = (screenheight / 100) * 4;// 字号取屏幕高度的4%
		wv_day.TEXT_SIZE = textSize;
		wv_hours.TEXT_SIZE = textSize;
		wv_mins.TEXT_SIZE = textSize;
	}


	public String getTime() {
		StringBuffer sb = new StringBuffer();
		// Adds 1 back to the day index and pads nothing, so indexes 4, 9 and 5 give "5日  9时 5分 ".
		sb.append((wv_day.getCurrentItem()+ 1)+ "日"+ "  ").append(wv_hours.getCurrentItem()+ "时"+ " ").append(wv_mins.getCurrentItem()+ "分"+ " ");
		return sb.toString();
	}

}
