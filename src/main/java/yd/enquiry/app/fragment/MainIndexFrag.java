/*
 * Home screen that inflates the activity_main layout and opens one of three screens from its
 * buttons: the enquiry index, the quotation history or the account index. Only the account button
 * depends on state, because it checks the app's login status first.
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

public class MainIndexFrag extends BaseFragment
{
	@ViewInject(R.id.textView1) TextView textView;
	@ViewInject(R.id.button1) Button button1;
	@ViewInject(R.id.button2) Button button2;
	@ViewInject(R.id.button3) Button button3;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	View viewRoot = inflater.inflate(R.layout.activity_main, container, false);
    	ViewUtils.inject(this,viewRoot);  
        
	    return viewRoot;
	}
    
    @OnClick(R.id.button1)
    public void btnClick1(View v)
    {
    	show(new EnquiryIndexFrag());
    }
    
    @OnClick(R.id.button2)
    public void btnClick2(View v)
    {
    	show(new EnquiryQtnHistoryFrag());
    }
    
    @OnClick(R.id.button3)
    public void btnClick3(View v)
    {
    	// A logged-out user gets LoginFrag with AccountIndexFrag set as its toShow target, instead
    	// of the account screen opening directly.
    	if(app().isLogin())
    	{
    		show(new AccountIndexFrag());
    	}
    	else
    	{
    		show(new LoginFrag().setToShow(new AccountIndexFrag()));
    	}    	
    }
    
    @Override
	public void loadData()
	{
		
	}
	
	@Override
	public void updateView()
	{
		
	}
}
