/*
 * Builds an enquiry form and posts it to the server. When the fragment attaches it fetches the
 * form's options (expiry periods, tax types, and categories with their markets). updateView loads
 * these into the spinners, both when the view is created and again when the response arrives.
 * Goods are added or edited in EnquiryAddGoodsActivity and come back as serialized Goods. They are
 * kept in goodsList, in the same order as the child views of goods_added, and each view's tag is
 * its list index. The items and selected arrays are shared between the category listener, the
 * market dialog and submit. Pressing submit runs field validation, then a chain of checks, then a
 * POST of the form fields and resized goods images.
 */
package yd.enquiry.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Required;

import java.io.File;
import java.util.ArrayList;

import yd.enquiry.app.EnquiryAddGoodsActivity;
import yd.enquiry.app.R;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.global.MyHelper;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.Category;
import yd.enquiry.app.model.Enquiry;
import yd.enquiry.app.model.EnquiryForm;
import yd.enquiry.app.model.ExpiryPeriod;
import yd.enquiry.app.model.Goods;
import yd.enquiry.app.model.GoodsImage;
import yd.enquiry.app.model.Market;
import yd.enquiry.app.model.TaxType;

public class EnquiryAddFrag extends BaseFragment implements Validator.ValidationListener {
	/**
	 * Width and height passed to MyHelper.resizeImg for each new goods image before upload.
	 */
	protected static final int UPLOAD_IMAGE_WIDTH = 400;
	protected static final int UPLOAD_IMAGE_HEIGHT = 400;
	@ViewInject(R.id.btnSubmit)
	Button submit;
	/**
	 * delivery_time is the only field here with a validation annotation, so it is the only one the
	 * Validator checks before onValidationSucceeded's own checks.
	 */
	@Required(order=1,message = "请输入交货期")
	@ViewInject(R.id.delivery_time) private EditText delivery_time;
	@ViewInject(R.id.desc) private EditText desc;
	@ViewInject(R.id.target) private RadioGroup target;
	@ViewInject(R.id.spot_offer) private RadioGroup spot_offer;
	@ViewInject(R.id.tax_type) private Spinner tax_type;
	@ViewInject(R.id.with_tax) private RadioGroup with_tax;
	@ViewInject(R.id.expiry_period) private Spinner expiry_period;
	@ViewInject(R.id.category) private Spinner category;
	@ViewInject(R.id.markets) private Button markets;
	@ViewInject(R.id.add_goods) private Button add_goods;
	@ViewInject(R.id.tax_type_row) View tax_type_row;	
	private View goods_added;
    private EnquiryForm enquiryForm;
    private Validator validator;
    private ArrayAdapter<Category> categoryAdapter;
    /**
     * items and selected are parallel arrays, indexed by position in the chosen category's market
     * list. Both are empty until a category is picked.
     */
    private CharSequence[] items = {};
    private boolean[] selected = {};
	public String getTitle() {
		return str(R.string.title_enquiry_add);
	}
	/**
	 * Index i here matches child i of goods_added, because views are only ever appended in the
	 * same order as the list.
	 */
	private final ArrayList<Goods> goodsList = new ArrayList<Goods>();
	/**
	 * These request codes let onActivityResult tell a new goods entry from an edited one.
	 */
	protected static final int GOODS_ADD_REQUEST_CODE = 0;
	protected static final int GOODS_EDIT_REQUEST_CODE = 1;
	
	@OnClick(R.id.btnSubmit)
	public void btnSubmitClicked(View v){
		// The progress dialog opens before validation, and both validation callbacks close it.
		super.loadDataWithProgress(str(R.string.loading_upload));
		validator.validate();
	}
	
	@OnClick(R.id.add_goods)
	public void addGoodsClicked(View v){
		Intent intent =new Intent(getActivity(),EnquiryAddGoodsActivity.class);  
		startActivityForResult(intent,GOODS_ADD_REQUEST_CODE);
	}
	
	@OnClick(R.id.markets)
	public void marketsClicked(View v){
		
		// Position 0 is the placeholder category that updateView inserts, so no real category
		// means there is no market list to show.
		if(category.getSelectedItemPosition()==0){
			toast(R.string.please_select_category_first);
			return;
		}
		// The dialog ticks a copy, which OK takes, so a dialog dismissed with back leaves the
		// choice as it was.
		final boolean[] ticks=selected.clone();
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.please_select_market)
		.setPositiveButton(str(R.string.ok),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selected=ticks;
				// Joins the ticked names with newlines; for example, names A,B,C ticked
				// {true,false,true} give "A\nC". An empty result restores the placeholder text,
				// which onValidationSucceeded compares against.
				String selectedMarket="";
				for (int i = 0; i < items.length; i++) {
					if(selected[i]){
						if(!selectedMarket.isEmpty()){
							selectedMarket+="\n";
						}
						selectedMarket+=items[i];
					}
				}
				if (selectedMarket.isEmpty()){			
					markets.setText(R.string.please_select_market);
				}else{			
					markets.setText(selectedMarket);
				}
			}
		})
		.setMultiChoiceItems(items,ticks, new DialogInterface.OnMultiChoiceClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int which,
					boolean isChecked) {
				
			}
		});
		builder.create().show();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		// resultCode is tested before data is read, so a cancelled result (RESULT_CANCELED) never
		// reaches data.hasExtra.
		if (requestCode == GOODS_ADD_REQUEST_CODE
        	&& resultCode == Activity.RESULT_OK
			&& data.hasExtra("goods")) {
			
			Goods goods = (Goods)data.getSerializableExtra("goods");
	        // Appends first, because updateGoodsView builds a row only for the last list entry.
	        goodsList.add(goods);
	        updateGoodsView();
		}else if (requestCode == GOODS_EDIT_REQUEST_CODE
            	&& resultCode == Activity.RESULT_OK
    			&& data.hasExtra("goods")) {
    			
    			Goods goods = (Goods) data.getSerializableExtra("goods");
    	        // lastEditIndex was set by goodsClickListener when the edit began, so the edited
    	        // goods replace the entry that was clicked.
    	        goodsList.set(lastEditIndex,goods);
    	        updateGoodsViewWith(lastEditIndex);
    	 }
	
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The validator needs only the fragment, so it is set up here, before the views exist; it
		// runs when btnSubmit is pressed.
		validator=new Validator(this);
		validator.setValidationListener(this);
		enquiryForm=new EnquiryForm();
		// The options request starts as soon as the fragment attaches, and its success handler
		// calls updateView again with the loaded form.
		loadData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View viewRoot = inflater.inflate(R.layout.frag_enquiry_add, container, false);
		// Binds the @ViewInject fields and @OnClick handlers; category and markets must be bound
		// before they are used below.
		ViewUtils.inject(this, viewRoot);

		goods_added = viewRoot.findViewById(R.id.goods_added);
		
		// Starts empty; updateView clears it and fills it with the placeholder plus the loaded
		// categories.
		categoryAdapter=new ArrayAdapter<Category>(getActivity(), android.R.layout.simple_spinner_item, new ArrayList<Category>());
		categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);   
		category.setAdapter(categoryAdapter);
		category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Rebuilds items and selected for the new category with the first market
				// pre-ticked; for example, three markets give {true,false,false}. The button still
				// shows the placeholder, so submit blocks until the user confirms in the market
				// dialog.
				Category item=(Category) parent.getItemAtPosition(position);
				items=new CharSequence[item.getMarkets().size()];
				selected=new boolean[item.getMarkets().size()];
				for (int i = 0; i < item.getMarkets().size(); i++) {
					final Market market = item.getMarkets().get(i);
					items[i] = market.getName();
					selected[i]=false;
					if (i == 0){
						selected[i]=true;
					}
				}				
				markets.setText(R.string.please_select_market);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		updateView();
		return viewRoot;
	}
	@Override
	public void onStart() {	
		super.onStart();
		// Any user whose identity id is not 1 gets the only_for_purchase notice, and the fragment
		// closes.
		if(app().user().getIdentity_id()!=1){
			new AlertDialog.Builder(getActivity())
			.setTitle(R.string.notice)
			.setMessage(R.string.only_for_purchase)
			.setPositiveButton(R.string.ok, null)
			.show();
			this.close();
		}	
	}

	
	@Override
	public void onValidationSucceeded() {
		onLoadCompleteWithProgress();
		// The checks run in order and the first failure shows a toast and stops. The tax type is
		// needed only when the with-tax Yes radio is checked.
		if(goodsList.size()==0){
			toast(str(R.string.please_add_goods));
		}else if(category.getSelectedItemPosition()==0){
			toast(str(R.string.please_select_category));
		}else if(markets.getText().toString().compareTo(str(R.string.please_select_market))==0){
			toast(str(R.string.please_select_market));
		}	
		else if(radioWithTaxYes.isChecked() && tax_type.getSelectedItemPosition()==0){
			toast(str(R.string.please_select_tax_type));
		}
		else if(app().isLogin()){
			submit();
		}else{
			// A user who is not logged in is sent to LoginFrag, and nothing is posted.
			show(new LoginFrag());
		}
	}

	@Override
	public void onValidationFailed(View failedView, Rule<?> failedRule) {
		onLoadCompleteWithProgress();
	    String message = failedRule.getFailureMessage();
	    // An EditText gets focus and an inline error; any other view shows the message as a toast.
	    if (failedView instanceof EditText) {
	        failedView.requestFocus();
	        ((EditText) failedView).setError(message);
	    } else {
	        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	    }
	}
	
	public void submit(){
		// A logged-in user with identity id 2 gets a notice whose Back button closes the fragment.
		if(app().isLogin() && app().user().getIdentity_id()==2){
			new AlertDialog.Builder(getActivity())
			.setTitle(R.string.notice)
			.setMessage(R.string.only_for_purchase)
			.setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					close();
				}
			})
			.show();
			return;
		}
		// Blocks a second POST while a request is running, since this flag is shared with
		// loadData.
		if(is_loading)return;
		is_loading=true;
		super.loadDataWithProgress(str(R.string.loading_upload));
		ExpiryPeriod ep=(ExpiryPeriod) expiry_period.getSelectedItem();
		Category ca=(Category) category.getSelectedItem();
		TaxType tt=(TaxType) tax_type.getSelectedItem();
		
		// Market ids are picked by the same positions as selected and joined with commas; for
		// example, {true,false,true} with ids 5,7,9 gives "5,9". This works because selected was
		// built from this same category.
		ArrayList<Market> markets=ca.getMarkets();
		String selectedMarkets="";
		for (int i = 0; i < selected.length; i++) {
			if(selected[i]){
				if(!selectedMarkets.isEmpty())selectedMarkets+=",";
				selectedMarkets+=markets.get(i).getId();
			}
		}
		
		RequestParams params=getBaseParams();		
		params.addBodyParameter("Enquiry[delivery_time]", delivery_time.getText().toString());
		params.addBodyParameter("Enquiry[desc]", desc.getText().toString());
		// "all" when the open radio is checked, and "favor" for anything else.
		params.addBodyParameter("Enquiry[target]", target.getCheckedRadioButtonId()==R.id.RadioButtonOpen ? "all" : "favor");
		params.addBodyParameter("Enquiry[spot_offers]", spot_offer.getCheckedRadioButtonId()==R.id.radioSpotOfferYes?"1":"0");
		// When with-tax is No the tax spinner may still be on its empty placeholder at position 0,
		// and that item's id is sent.
		params.addBodyParameter("Enquiry[tax_type_id]", tt.getId()+"");
		params.addBodyParameter("Enquiry[with_tax]", with_tax.getCheckedRadioButtonId()==R.id.radioWithTaxYes?"1":"0");
		params.addBodyParameter("Enquiry[expiry_period]", ep.getValue()+"");
		params.addBodyParameter("Enquiry[category_id]", ca.getId()+"");
		params.addBodyParameter("Enquiry[marketIds]", selectedMarkets+"");
	   

	    // Each goods entry is keyed by its list index, for example Goods[0][qty]. Adding "" turns
	    // a null value into the text "null".
	    for (int i=0;i<goodsList.size();i++) {
	    	Goods goods=goodsList.get(i);
	    	params.addBodyParameter("Goods["+i+"][goods_name]",goods.getGoods_name()+"");
	    	params.addBodyParameter("Goods["+i+"][qty]",goods.getQty()+"");
	    	params.addBodyParameter("Goods["+i+"][unit]",goods.getUnit()+"");
	    	params.addBodyParameter("Goods["+i+"][desc]",goods.getDesc()+"");
	    	
	    	// Only images with a new_img_url are resized and sent. The key keeps the image's
	    	// original index j, so the indexes can have gaps.
	    	for (int j = 0; j < goods.getImages().size(); j++) {
	    		GoodsImage goodsImage=goods.getImages().get(j);
	    		if(goodsImage!=null && goodsImage.getNew_img_url()!=null){
	    			File goods_image=MyHelper.resizeImg(getActivity(), goodsImage.getNew_img_url(), UPLOAD_IMAGE_WIDTH, UPLOAD_IMAGE_HEIGHT);
	    			params.addBodyParameter("Images"+i+"["+j+"]",goods_image);
	    		}
			}			
		}
        HttpUtils http =getBaseHttpUtils();
		http.send(HttpRequest.HttpMethod.POST,
				AppUrl.createUrl("/enquiry/create"),
		    params,
		    new RequestCallBack<String>() {
	
		    	@Override
				public void onStart() {				
					
				}	
		    	
		        @Override
		        public void onLoading(long total, long current, boolean isUploading) {
		        	
		        }
	
		        @Override
		        public void onSuccess(ResponseInfo<String> responseInfo) {
		        	sLog(responseInfo.result);
		        	onLoadCompleteWithProgress();
		        	BaseModel.Response response=Enquiry.parseJSONObject(responseInfo.result);	
		        	
	        		// On success, OK moves to MyEnquiryFrag. On failure the dialog only closes and
	        		// the form stays filled in.
	        		if (response.success){	        			
	        			new AlertDialog.Builder(getActivity())
	        			.setTitle(R.string.notice)
	        			.setMessage(response.msg)
	        			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	        				@Override
	        				public void onClick(DialogInterface dialog, int which) {
	        					show(new MyEnquiryFrag());
	        				}
	        			})
	        			.show();
	        		} else {
	        			new AlertDialog.Builder(getActivity())
	        			.setTitle(R.string.notice)
	        			.setMessage(response.msg)
	        			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	        				@Override
	        				public void onClick(DialogInterface dialog, int which) {
	        				}
	        			})
	        			.show();
	        		}
	        		
		        }

		        @Override
		        public void onFailure(HttpException error, String msg) {
		        	onLoadCompleteWithProgress();
		        	// Every failure shows the same loading-time message, whatever its cause.
		        	MyHelper.showErrorText(getActivity(),str(R.string.loading_time_exceeded));
		        }
		});
	}
	
	@ViewInject(R.id.radioWithTaxYes) private RadioButton radioWithTaxYes;	
	@ViewInject(R.id.radioWithTaxNo) private RadioButton radioWithTaxNo;
	@ViewInject(R.id.radioSpotOfferYes) private RadioButton radioSpotOfferYes;	
	@ViewInject(R.id.radioSpotOfferNo) private RadioButton radioSpotOfferNo;
	/**
	 * Written by goodsClickListener before the edit activity starts, and read when its result
	 * comes back.
	 */
	private int lastEditIndex=0;
	
	
	public void updateGoodsView(){
		if (goodsList.size()>0) {
    		// Uses the last index as the row's tag; each call appends one row, so it must run once
    		// per added goods.
    		final int key=goodsList.size()-1;
    		Goods goods = goodsList.get(key);
    		LayoutInflater inflater=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
    		View itemView = inflater.inflate(R.layout.frag_enquiry_add_goods_item, null);    		
    		itemView.setTag(key);
			TextView title=(TextView) itemView.findViewById(R.id.title);
			title.setText(""+goods.getGoods_name());
			TextView qty=(TextView) itemView.findViewById(R.id.qty);
			// Quantity and unit are joined with no separator; for example, 10 and "kg" show as
			// "10kg".
			qty.setText(goods.getQty()+goods.getUnit());
    	    ((ViewGroup) goods_added).addView(itemView);
    	    itemView.setOnClickListener(goodsClickListener);
    	}
	}
	
	public void updateGoodsViewWith(int index) {
		if (goodsList.size()>0) {
    		Goods goods = goodsList.get(index);
    		// The child at index is the row for goodsList[index], because rows and list entries
    		// are only appended together.
    		View itemView = ((ViewGroup) goods_added).getChildAt(index);    		
			TextView title=(TextView) itemView.findViewById(R.id.title);
			title.setText(""+goods.getGoods_name());
			TextView qty=(TextView) itemView.findViewById(R.id.qty);
			qty.setText(goods.getQty()+goods.getUnit());
    	}
	}
	
	View.OnClickListener goodsClickListener=new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			// The tag is the Integer list index set in updateGoodsView.
			lastEditIndex=(Integer) v.getTag();
	        Goods goods=goodsList.get(lastEditIndex);
	        Intent goodsEditIntent =new Intent(getActivity(),EnquiryAddGoodsActivity.class);
	        Bundle bundle=new Bundle();
	        bundle.putSerializable("goods", goods);
    		goodsEditIntent.putExtras(bundle);
	        startActivityForResult(goodsEditIntent,GOODS_EDIT_REQUEST_CODE);		        
		}
	};

	@Override
	public void updateView() {	
		
		// Shows the tax type row only while with-tax Yes is checked.
		radioWithTaxYes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {		
				if(isChecked){
					tax_type_row.setVisibility(View.VISIBLE);
				}else{
					tax_type_row.setVisibility(View.GONE);
				}
			}
		});
		
		ArrayList<ExpiryPeriod> expiryPeriodArr = this.enquiryForm.getExpiry_period();
		ArrayAdapter<ExpiryPeriod> expiryPeriodAdapter=new ArrayAdapter<ExpiryPeriod>(getActivity(), android.R.layout.simple_spinner_item, expiryPeriodArr);
		expiryPeriodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);   
		expiry_period.setAdapter(expiryPeriodAdapter);
		// Selects the second-to-last expiry period; for example, four periods select index 2.
		expiry_period.setSelection(expiryPeriodArr.size()-2);

		ArrayList<TaxType> taxTypeArr = this.enquiryForm.getTax_type();
		// Puts an empty entry at position 0, so position 0 means no tax type chosen, as
		// onValidationSucceeded checks.
		taxTypeArr.add(0, TaxType.createEmptyObject());
		ArrayAdapter<TaxType> taxTypeAdapter=new ArrayAdapter<TaxType>(getActivity(), android.R.layout.simple_spinner_item, taxTypeArr);
		taxTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
		tax_type.setAdapter(taxTypeAdapter);
		
		categoryAdapter.clear();
		// A placeholder with id 0 at position 0, which marketsClicked and onValidationSucceeded
		// treat as no category.
		Category category = new Category();
		category.setId(0L);
		category.setName(str(R.string.please_select_category));
		categoryAdapter.add(category);
		ArrayList<Category> categoryArr = this.enquiryForm.getCategory();
		for (final Category c:categoryArr) {
			categoryAdapter.add(c);
		}
		categoryAdapter.notifyDataSetChanged();
		
		//markets
		String selectedMarket="";
		for (int i = 0; i < items.length; i++) {
			if(selected[i]){
				if(!selectedMarket.isEmpty()){
					selectedMarket+="\n";
				}
				selectedMarket+=items[i];
			}
		}
		if (selectedMarket.isEmpty()){			
			markets.setText(R.string.please_select_market);
		}else{			
			markets.setText(selectedMarket);
		}
		
	}
	
	@Override
	public void loadData() {
		if(is_loading)return;
		is_loading = true;
		super.loadDataWithProgress();	
		RequestParams params=getBaseParams();
	    HttpUtils http =getBaseHttpUtils();
		http.send(HttpRequest.HttpMethod.GET,
				AppUrl.createUrl("/enquiry/edit"),
		    params,
		    new RequestCallBack<String>() {
	
		    	@Override
				public void onStart() {
					
				}	
		    	
		        @Override
		        public void onLoading(long total, long current, boolean isUploading) {
		        	
		        }
	
		        @Override
		        public void onSuccess(ResponseInfo<String> responseInfo) {
		        	onLoadCompleteWithProgress();
		        	try {
	        			BaseModel.Response response=Enquiry.parseJSONObject(responseInfo.result);	
	        			// Replaces the form with the server's options and rebuilds the views. Any
	        			// parse exception is printed and ignored, so the earlier options stay.
	        			enquiryForm = JSON.parseObject(response.obj.toString(),EnquiryForm.class);
	        			updateView();
	        			loading=null;
		        	} catch (Exception e) {
		        		e.printStackTrace();
		        	}
		        	
		        }

		        @Override
		        public void onFailure(HttpException error, String msg) {
		        	onLoadCompleteWithProgress();
		        	MyHelper.showErrorText(getActivity(),str(R.string.loading_time_exceeded));
		        }
		});
	 }
	
}
