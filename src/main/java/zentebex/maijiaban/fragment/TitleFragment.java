/*
 * Shows a title bar fragment whose heading depends on which host activity it is attached to.
 * onCreateView inflates fragment_title, lets xUtils fill the annotated view fields and bind the
 * two button handlers, then calls initView. initView compares the host's fully qualified class
 * name against three activity names. The host can pass an int through callbackFun, which stores it
 * in both flag and role. The two image buttons only show a short toast.
 */
package zentebex.maijiaban.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import zentebex.maijiaban.R;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class TitleFragment extends Fragment implements ActivityCallBack{

	private String TAG=TitleFragment.class.getName();
	private int flag;//  role of the Activities that user is rank holder 
	private int role;//   role of the Activities 
	
	@ViewInject(R.id.id_fragment_title)
	private Fragment nav;
	
	@ViewInject(R.id.frg_title)
	private TextView frg_title;
	@ViewInject(R.id.ibtn_title_left)
	private ImageButton ibtn_title_left;
	@ViewInject(R.id.ibtn_title_right)
	private ImageButton ibtn_title_right;
		
	FragmentCallBack fragmentCallBack = null;
	
	
	@OnClick(R.id.ibtn_title_left)
	public void ibtn_title_left_Listener(View view){
		Toast.makeText(getActivity(), "i am an ibtn_title_left in TitleFragment ! ", Toast.LENGTH_SHORT).show();
	}
	@OnClick(R.id.ibtn_title_right)
	public void ibtn_title_right_Listener(View view){
		Toast.makeText(getActivity(), "i am an ibtn_title_right in TitleFragment ! ", Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_title, container, false);
		// Must run before initView, because injection is what assigns frg_title; without it
		// setText would be called on a null field.
		ViewUtils.inject(this,view);
		initView();
		Log.i(TAG, "TitleFragment   onCreateView()运行");
		return view;
		
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		String activityName =getActivity().getClass().getName(); 
	}

	
	//callbackFun(int flag)   function can be called in the other Activities , 
	//it received the flag of roles from one of Activities  which is implements ActivityCallBack
	@Override
	public void callbackFun(int flag) {
		this.flag =flag;
		role =flag;
	}

	//init UI
	private void initView() {
		// Matching uses exact fully qualified names, so a renamed or moved activity, or any other
		// host, leaves the title as the layout defines it.
		String className =getActivity().getClass().getName();
		if("zentebex.maijiaban.ComplaintActivity".equals(className)){
			frg_title.setText(getResources().getString(R.string.title_tousu));
		}else if("zentebex.maijiaban.CommentActivity".equals(className)){
			frg_title.setText(getResources().getString(R.string.title_comment));
		}else if("zentebex.maijiaban.AccountManagerActivity".equals(className)){
			frg_title.setText(getResources().getString(R.string.title_account));
		}
	
	}
	

}
