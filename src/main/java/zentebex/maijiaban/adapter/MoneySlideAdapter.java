/*
 * Pager adapter serving fragments from a list given at construction; a null list yields zero
 * pages.
 */
package zentebex.maijiaban.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

// 钱包未审核和流水页面滑动适配
public class MoneySlideAdapter extends FragmentPagerAdapter {
	// 界面列表
	ArrayList<Fragment> list;

	public MoneySlideAdapter(FragmentManager fm, ArrayList<Fragment> list) {
		super(fm);
		this.list = list;
	}

	/**
	 * The null branch is not reached through the pager, since getCount reports zero pages for a
	 * null list.
	 */
	@Override
	public Fragment getItem(int position) {
		// 获取当前滑动选项
		return list != null ? list.get(position) : null;
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	public void update(int item) {
		switch (item) {
		default:
			return;
		}
	}
}
