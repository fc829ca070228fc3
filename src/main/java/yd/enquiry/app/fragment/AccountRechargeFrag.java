/*
 * Shows a screen of three buttons, each writing its own text into textView and then opening
 * another fragment. The first two open EnquiryIndexFrag and the third opens LoginFrag. Nothing is
 * fetched, so loadData and updateView do nothing.
 */
package yd.enquiry.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import yd.enquiry.app.R;

public class AccountRechargeFrag extends BaseFragment {

	@ViewInject(R.id.textView1)
	TextView textView;

	@ViewInject(R.id.button1)
	Button button1;

	@ViewInject(R.id.button2)
	Button button2;

	@ViewInject(R.id.button3)
	Button button3;

	@OnClick(R.id.button1)
	public void btnClick1( View v ){
		// The text is set just before the switch, so it shows only if this view is still on
		// screen.
		textView.setText("text set form button1");
		show(new EnquiryIndexFrag());
	}
	
	@OnClick(R.id.button2)
	public void btnClick2( View v ){
		textView.setText("text set form button2");
		show(new EnquiryIndexFrag());
	}
	
	@OnClick(R.id.button3)
	public void btnClick3( View v ){
		textView.setText("text set form button3");
		show(new LoginFrag());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View viewRoot = inflater.inflate(R.layout.activity_main, container, false);

		ViewUtils.inject(this, viewRoot);
		// The layout's loading view is handed to the base class field even though this fragment
		// never loads anything.
		loading = viewRoot.findViewById(R.id.loading);
		return viewRoot;
	}

	
	@Override
	public void loadData() {
		
	}

	@Override
	public void updateView() {
		
	}
}
