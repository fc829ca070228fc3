/*
 * Loads an existing enquiry from the server, fills an edit form with it, and posts the changed
 * enquiry with its goods and images back. onAttach starts loadData, a GET to /enquiry/edit; its
 * response becomes enquiryForm, and updateView fills the spinners, radio buttons, text fields and
 * goods rows from it. Choosing a category rebuilds the items and selected market arrays, which the
 * market dialog edits and submit reads. Goods come back from EnquiryAddGoodsActivity through
 * onActivityResult into goodsList, whose order matches the rows in goods_added. The submit button
 * shows progress and runs the validator; onValidationSucceeded then checks goods, category, market
 * and tax type before submit posts everything to /enquiry/update.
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
import java.util.List;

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
import yd.enquiry.app.model.User;

/**
 * Acts as its own Saripaar validation listener: the validator built in onAttach calls back
 * onValidationSucceeded or onValidationFailed.
 */
public class EnquiryEditFrag extends BaseFragment implements Validator.ValidationListener{
	
	/**
	 * The enquiry id travels in the arguments under "id"; loadData and submit read it back, with 0
	 * as the default when it is missing.
	 */
	public static EnquiryEditFrag newInstance(Context context, long id){
		Bundle args = new Bundle();
		args.putLong("id", id);
		return (EnquiryEditFrag)newInstance(context, EnquiryEditFrag.class.getName(),args);
	}
	
	@Override
	public String getTitle() {
		return str(R.string.title_enquiry_edit);
	}
	
	/**
	 * Progress is shown before validation because both validation callbacks close it first; submit
	 * then opens it again for the upload itself.
	 */
	@OnClick(R.id.btnSubmit)
	public void btnSubmitClicked(View v){
		super.loadDataWithProgress(str(R.string.loading_upload));
		validator.validate();
	} 
	
	@OnClick(R.id.add_goods)
	public void addGoodsClicked(View v){
		Intent intent = new Intent(getActivity(), EnquiryAddGoodsActivity.class);
		startActivityForResult(intent,  EnquiryEditFrag.GOODS_ADD_REQUEST_CODE);	
	}
	
	/**
	 * Parallel arrays for the market dialog: items[i] is the name and selected[i] the tick of
	 * market i of the selected category. Both are rebuilt on each category selection and stay
	 * empty until then.
	 */
	private CharSequence[] items = {};
    private boolean[] selected = {};

	@OnClick(R.id.markets)
	public void marketsClicked(View v){
		// Position 0 is the placeholder category that updateView puts first in the spinner.
		if(category.getSelectedItemPosition() == 0){
			toast(R.string.please_select_category_first);
			return;
		}
		// The dialog ticks a copy, so a dialog dismissed with back leaves the choice as it was.
		final boolean[] ticks = selected.clone();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
            .setTitle(R.string.please_select_market)
            .setPositiveButton(str(R.string.ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The dialog writes each tick straight into the array it was given, which OK
					// takes. That is why the multi-choice listener below can stay empty and this
					// loop still sees the final choice.
					selected = ticks;
					// Ticked names are joined with newlines, e.g. ticks [true,false,true] over A,
					// B, C show A and C on two lines; with none ticked the prompt text comes back,
					// which onValidationSucceeded reads as no market chosen.
					String selectedMarket = "";
			        for(int i = 0; i < items.length; ++i){
			            if(selected[i])
			            {
			            	if(!selectedMarket.isEmpty()){
			            		selectedMarket += "\n";
			            	}
			            	selectedMarket += items[i];
			            }
			        }
			        if(selectedMarket.isEmpty()){
			        	markets.setText(R.string.please_select_market);
			        }else{
			        	markets.setText(selectedMarket);
			        }
				}
			})
            .setMultiChoiceItems(items, ticks,
                new DialogInterface.OnMultiChoiceClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface,
							int item, boolean b) { }
                });
        builder.create().show();
	}
	
	/**
	 * Index i of an entry is its row's tag, its child index in goods_added and the i in its
	 * Goods[i] upload fields, so order has to stay in step with the rows.
	 */
	private final ArrayList<Goods> goodsList = new ArrayList<Goods>();
	
	/**
	 * Request codes tell onActivityResult whether a returned goods entry is appended or replaces
	 * the one at lastEditIndex.
	 */
	protected static final int GOODS_ADD_REQUEST_CODE = 0;
	protected static final int GOODS_EDIT_REQUEST_CODE = 1;
	/**
	 * Bounds passed to MyHelper.resizeImg for each newly picked goods image before it is uploaded.
	 */
	protected static final int UPLOAD_IMAGE_WIDTH = 400;
	protected static final int UPLOAD_IMAGE_HEIGHT = 400;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, or one without the goods extra, changes nothing.
		if(requestCode == GOODS_ADD_REQUEST_CODE){
			if(resultCode ==  Activity.RESULT_OK){ 
				if(data.hasExtra("goods")){
					Goods goods = (Goods)(data.getSerializableExtra("goods"));
					goodsList.add(goods);
					updateGoodsView();
				}
			}
		}else
		if(requestCode == GOODS_EDIT_REQUEST_CODE){
			if(resultCode ==  Activity.RESULT_OK){ 
				if(data.hasExtra("goods")){
					Goods goods = (Goods)(data.getSerializableExtra("goods"));
					// Replaces in place, so the row at the same index in goods_added is refreshed
					// instead of a new row being added.
					goodsList.set(lastEditIndex, goods);
					updateGoodsViewWith(lastEditIndex);
				}
			}
		}
	}
	
	/**
	 * Null until loadData succeeds; updateView and the category selection listener read from it.
	 */
	private EnquiryForm enquiryForm;
	
	/**
	 * Set by goodsClickListener before the edit activity starts and read when its result comes
	 * back.
	 */
	private int lastEditIndex = 0;
	
	/**
	 * The clicked row's entry is passed to the add-goods activity under the same "goods" key that
	 * onActivityResult reads back.
	 */
	View.OnClickListener goodsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			lastEditIndex =  (Integer)v.getTag();
			Goods goods = goodsList.get(lastEditIndex);
			Intent intent = new Intent();
			intent.setClass(getActivity(), EnquiryAddGoodsActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("goods", goods);				  
			intent.putExtras(bundle);
			startActivityForResult(intent,  EnquiryEditFrag.GOODS_EDIT_REQUEST_CODE);	
		}
	};
	
	private Validator validator;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The validator is bound to this fragment, whose annotated fields it checks when validate
		// is called.
		validator = new Validator(this);
		validator.setValidationListener(this);
		// The request starts as soon as the fragment is attached; its response later fills the
		// views through updateView.
		loadData();
	}
	
	@ViewInject(R.id.RadioButtonOpen)
	private RadioButton radioButtonOpen;
	
	@ViewInject(R.id.RadioButtonFavor)
	private RadioButton radioButtonFavor;
	
	@ViewInject(R.id.radioWithTaxYes)
	private RadioButton radioWithTaxYes;
	
	@ViewInject(R.id.radioWithTaxNo)
	private RadioButton radioWithTaxNo;
	
	@ViewInject(R.id.radioSpotOfferYes)
	private RadioButton radioSpotOfferYes;
	
	@ViewInject(R.id.radioSpotOfferNo)
	private RadioButton radioSpotOfferNo;
	
	@ViewInject(R.id.add_goods)
	private Button add_goods;
	
	/**
	 * Empty input fails validation, and onValidationFailed puts the annotation's message on this
	 * field as an error.
	 */
	@ViewInject(R.id.delivery_time) @Required(order=1, message="请输入交货期")
	private EditText delivery_time;
	
	@ViewInject(R.id.desc)
	private EditText desc;
	
	@ViewInject(R.id.expiry_period)
	private Spinner expiry_period;
	
	@ViewInject(R.id.tax_type)
	private Spinner tax_type;
	
	private ArrayAdapter<Category> categoryAdapter;
	
	@ViewInject(R.id.category)
	private Spinner category;
	
	@ViewInject(R.id.markets)
	private Button markets;
	
	private View goods_added;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View viewRoot = inflater.inflate(R.layout.frag_enquiry_edit, container, false);
		ViewUtils.inject(this, viewRoot);
		goods_added = viewRoot.findViewById(R.id.goods_added);
       // Starts empty; updateView adds the placeholder and the loaded categories once the form
       // data arrives.
       categoryAdapter=new ArrayAdapter<Category>(getActivity(), android.R.layout.simple_spinner_item, new ArrayList<Category>());
		categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		category.setAdapter(categoryAdapter);
		category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Rebuilds both market arrays for the chosen category and pre-ticks them by id.
				// Example: markets with ids 3, 5, 7 and an enquiry holding market 5 give selected
				// [false,true,false], and the button shows only the second name.
				Category item =  (Category)parent.getItemAtPosition(position);				
				ArrayList<Market> marketArr = enquiryForm.getEnquiry().getMarkets();
				boolean hasSelectedMarket = false;
				items = new CharSequence[item.getMarkets().size()];
				selected = new boolean[item.getMarkets().size()];
				// pre-select the markets already stored on the enquiry
				for(int i=0;i < item.getMarkets().size();++i){
					Market market = item.getMarkets().get(i);
					items[i] = market.getName();
					selected[i] = false;
					for(int j=0;j<marketArr.size();++j){
						Market marketEnquiry = marketArr.get(j);
						if(market.getId() == marketEnquiry.getId()){ 
							selected[i] = true;
							hasSelectedMarket = true;
						}
					}							
				}
				if(hasSelectedMarket){
					String selectedMarket = "";
			        for(int i = 0; i < items.length; ++i){
			            if(selected[i])
			            {
			            	if(!selectedMarket.isEmpty()){
			            		selectedMarket += "\n";
			            	}
			            	selectedMarket += items[i];
			            }
			        }
			        markets.setText(selectedMarket);
				}else{
					markets.setText(R.string.please_select_market);
				}
			}
	
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
	    });
		return viewRoot;
	}
	
	@Override 
	public void onStart(){
		super.onStart();
	}

	@Override
	public void onValidationSucceeded() {
		// Progress is closed first because each branch below either just shows a toast or lets
		// submit open it again.
		onLoadCompleteWithProgress();	
		
    	// Checks run in this order and only the first failing one is reported. The market check
    	// compares the button text with the prompt string; the tax type check applies only when
    	// with-tax is Yes, position 0 being the empty entry added in updateView.
    	if(goodsList.size() == 0){
    		toast(str(R.string.please_add_goods));
    	}else 
    	if(category.getSelectedItemPosition() == 0){
    		toast(str(R.string.please_select_category));
    	}else
    	if(markets.getText().toString().compareTo(str(R.string.please_select_market)) == 0){
    		toast(str(R.string.please_select_market));
    	}else
    	if(radioWithTaxYes.isChecked() && tax_type.getSelectedItemPosition() == 0){
    		toast(str(R.string.please_select_tax_type));
    	}else{
    		submit();
    	}
	}

	@Override
	public void onValidationFailed(View failedView, Rule<?> failedRule) {
		// A failed text field gets focus and an inline error; a failure on any other view is shown
		// as a toast.
		onLoadCompleteWithProgress();
        String message = failedRule.getFailureMessage();
        if(failedView instanceof EditText) {
            failedView.requestFocus();
           ((EditText)failedView).setError(message);
        } else {
           Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
	}
	
	public void submit() {	
        // A second submit while is_loading is true is ignored.
        if(!is_loading){
    		is_loading = true;	
    		super.loadDataWithProgress(str(R.string.loading_upload));
    		String id = String.valueOf(getArguments().getLong("id", 0));
    		ExpiryPeriod ep = (ExpiryPeriod)expiry_period.getSelectedItem();
    		Category ca = (Category)category.getSelectedItem();
    		TaxType tt = (TaxType)tax_type.getSelectedItem();
    		ArrayList<Market> markets = ca.getMarkets();
    		String selectedMarkets = "";
    		// selected is matched by index to the markets of the selected category, so it has to
    		// have been built for this same category by the selection listener. Example: ticks
    		// [true,false,true] over ids 3, 5, 7 give "3,7".
    		for(int i=0;i<selected.length;++i){
    			if(selected[i]){
    				if(!selectedMarkets.isEmpty()){
    					selectedMarkets += ",";
    				}
    				selectedMarkets += markets.get(i).getId();
    			}
    		}
    		RequestParams params = getBaseParams();  
    		params.addBodyParameter("id", id);
    		params.addBodyParameter("Enquiry[delivery_time]", delivery_time.getText().toString());
    		params.addBodyParameter("Enquiry[desc]", desc.getText().toString());
			// Checked radio ids map to the server's values: target becomes all or favor, spot
			// offers and with tax become 1 or 0.
			params.addBodyParameter("Enquiry[target]", target.getCheckedRadioButtonId() == R.id.RadioButtonOpen? "all" : "favor");
			params.addBodyParameter("Enquiry[spot_offers]", spot_offer.getCheckedRadioButtonId() == R.id.radioSpotOfferYes? "1" : "0");
    		params.addBodyParameter("Enquiry[tax_type_id]", tt.getId() + "");
    		params.addBodyParameter("Enquiry[with_tax]",with_tax.getCheckedRadioButtonId() == R.id.radioWithTaxYes?"1":"0");		
    		params.addBodyParameter("Enquiry[expiry_period]", ep.getValue() + "");
    		params.addBodyParameter("Enquiry[category_id]", ca.getId() + "");	
    		params.addBodyParameter("Enquiry[marketIds]", selectedMarkets + "");	
    		// If anything in the goods loop throws, the stack trace is printed, the user is told
    		// and nothing is sent, so no goods or images are lost on the server.
    		try{
	    		// The image ids to delete, of all the goods, go in one field.
	    		List<Long> delImages = new ArrayList<Long>();
	    		for(int i=0;i<goodsList.size();++i){
	    			Goods goods = goodsList.get(i);
	    			
	    			// Fields are indexed by list position, so the server receives Goods[0],
	    			// Goods[1] and so on in goodsList order.
	    			params.addBodyParameter("Goods[" + i+"][id]", "" + goods.getId());
	    			params.addBodyParameter("Goods[" + i+"][goods_name]", goods.getGoods_name());
	    			params.addBodyParameter("Goods[" + i+"][qty]", "" + goods.getQty());
	    			params.addBodyParameter("Goods[" + i+"][unit]", goods.getUnit());
	    			params.addBodyParameter("Goods[" + i+"][desc]", goods.getDesc());
	    			
	    			for(int j=0;j<goods.getImages().size();++j){
	    				GoodsImage goodsImage = goods.getImages().get(j);
	    				if(goodsImage == null)
	    					continue;
	    				// Only images with a new local path are resized and attached, under a name
	    				// holding both the goods index and the image index, e.g. Images1[2] for
	    				// the third image of the second goods entry.
	    				if(goodsImage.getNew_img_url()!=null){
		    				File goods_image = MyHelper.resizeImg(getActivity(),goodsImage.getNew_img_url(), UPLOAD_IMAGE_WIDTH, UPLOAD_IMAGE_HEIGHT);
		    				params.addBodyParameter("Images" + i + "[" + j + "]", goods_image);
	    				}
	    				// An image already stored on the server, with an id above 0, and marked
	    				// for deletion has its id collected for imgDel.
	    				if(goodsImage.getId()>0 && goodsImage.getTo_delete()>0){
		    				delImages.add(goodsImage.getId());	    				
	    				}
	    			}
	    		}
	    		// The list always starts with 0, so the field is never empty: ids 12 and 15 give
	    		// "0, 12, 15", and no ids give "0".
	    		StringBuilder builder = new StringBuilder();
	    		builder.append(0);
	    		for(Long l : delImages){
	    			builder.append(", ");
	    			builder.append(l);
	    		}
	    		params.addBodyParameter("imgDel" , builder.toString());
    		}catch(Exception e){
    			e.printStackTrace();
    			onLoadCompleteWithProgress();
    			MyHelper.showErrorText(getActivity(), str(R.string.update_failed));
    			return;
    		}

    		HttpUtils http = getBaseHttpUtils();
    		http.send(HttpRequest.HttpMethod.POST,
    		    AppUrl.createUrl("/enquiry/update"),
    		    params,
    		    new RequestCallBack<String>(){

    				@Override
    				public void onStart() {
    					
    				}

    				@Override
    				public void onLoading(long total, long current,
    						boolean isUploading) {
    									
    				}

    				@Override
    				public void onSuccess(ResponseInfo<String> responseInfo) {
    					onLoadCompleteWithProgress();		  					
    					// Only success and msg of the response are used: on success the OK button
    					// calls closeAndRefresh, otherwise the dialog just closes and the form
    					// stays open for changes.
    					BaseModel.Response response = User.parseJSONObject(responseInfo.result) ;
    					if(response.success){
    						new AlertDialog.Builder(getActivity())
		    				.setTitle( R.string.notice)   
		    				.setMessage(response.msg) 
		    				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    					@Override  
		    					public void onClick(DialogInterface dialog, int which) {    
		    						closeAndRefresh();  
		    					}  
		    				})
		    				.show();  
    					}else{
    						new AlertDialog.Builder(getActivity())
		    				.setTitle( R.string.notice)   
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
    					// Every failure, whatever its cause, shows the same time-exceeded message.
    					onLoadCompleteWithProgress();
    					MyHelper.showErrorText(getActivity(), str(R.string.loading_time_exceeded));
    				}
    			});
        }
	}
	
	/**
	 * Renders only the last entry of goodsList, so it has to be called once after each single add
	 * to keep rows in list order.
	 */
	public void updateGoodsView(){
		if(goodsList.size() > 0){
			int key = goodsList.size()-1;
			Goods goods = goodsList.get(key);
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View itemView = inflater.inflate(R.layout.frag_enquiry_add_goods_item, null);
			// This index is read back as an Integer in goodsClickListener to find which goods entry
			// to edit.
			itemView.setTag(key);
			TextView title = (TextView)itemView.findViewById(R.id.title);
			title.setText(goods.getGoods_name() + "");
			TextView qty = (TextView)itemView.findViewById(R.id.qty);
			qty.setText(goods.getQty() + "" + goods.getUnit());
			ViewGroup viewGroup = ((ViewGroup)goods_added);
			viewGroup.addView(itemView);
			itemView.setOnClickListener(goodsClickListener);			
		}
	}
	
	/**
	 * index has to be an existing row, since the child at that position in goods_added is updated
	 * in place.
	 */
	public void updateGoodsViewWith(int index){
		if(goodsList.size() > 0){
			Goods goods = goodsList.get(index);
			ViewGroup viewGroup = ((ViewGroup)goods_added);
			View itemView = viewGroup.getChildAt(index);
			TextView title = (TextView)itemView.findViewById(R.id.title);
			title.setText(goods.getGoods_name() + "");
			TextView qty = (TextView)itemView.findViewById(R.id.qty);
			qty.setText(goods.getQty() + "" + goods.getUnit());		
		}
	}


	@ViewInject(R.id.target)
	private RadioGroup target;
	
	@ViewInject(R.id.spot_offer)
	private RadioGroup spot_offer;
	
	@ViewInject(R.id.with_tax)
	private RadioGroup with_tax;
	
	/**
	 * Shown only while with-tax is Yes, by the listener registered in updateView.
	 */
	@ViewInject(R.id.tax_type_row)
	View tax_type_row;
	
	@Override
	public void updateView() {
		// Registered before the radio buttons are set below, so checking Yes or No there already
		// shows or hides the tax type row.
		radioWithTaxYes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			    if (isChecked) {
			         tax_type_row.setVisibility(View.VISIBLE);
			    } else {
			         tax_type_row.setVisibility(View.GONE);
			    }
			}
		});
		ArrayList<ExpiryPeriod> expiryPeriodArr = enquiryForm.getExpiry_period();
		ArrayAdapter<ExpiryPeriod> expiryPeriodAdapter=new ArrayAdapter<ExpiryPeriod>(getActivity(), android.R.layout.simple_spinner_item, expiryPeriodArr);
		expiryPeriodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		expiry_period.setAdapter(expiryPeriodAdapter);
		
		ArrayList<TaxType> taxTypeArr = enquiryForm.getTax_type();
		// The empty entry is inserted at index 0 of the loaded list itself, so spinner position 0
		// means no tax type.
		taxTypeArr.add(0, TaxType.createEmptyObject());
		ArrayAdapter<TaxType> taxTypeAdapter = new ArrayAdapter<TaxType>(getActivity(), android.R.layout.simple_spinner_item, taxTypeArr);
        taxTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tax_type.setAdapter(taxTypeAdapter);
        // The entry whose id is the stored tax type id is selected. An id of 0, or one not in the
        // list, selects the empty entry.
        tax_type.setSelection(MyHelper.getIndex(enquiryForm.getEnquiry().getTax_type_id(), taxTypeAdapter));

		// The placeholder goes first, so a matching category at list index i is selected at
		// spinner position i+1; e.g. a match at i=2 selects position 3, and no match leaves
		// position 0.
		ArrayList<Category> categoryArr = enquiryForm.getCategory();
		int selectedCatIdx = 0;
		Category _empty = new Category();
		_empty.setId(0);
		_empty.setName(str(R.string.please_select_category));
		this.categoryAdapter.add(_empty);
		for(int i=0;i<categoryArr.size();++i){
			Category ca = categoryArr.get(i);
			this.categoryAdapter.add(ca);
			if(enquiryForm.getEnquiry().getCategory().getId() == ca.getId()){
				selectedCatIdx = i+1;
			}
		}
		this.categoryAdapter.notifyDataSetChanged();
		this.category.setSelection(selectedCatIdx);
		
		// The prompt set here is replaced by the category selection listener with the pre-ticked
		// markets when it runs.
		this.markets.setText(R.string.please_select_market);
	
		// Any target other than "all" checks the favor button.
		if(enquiryForm.getEnquiry().getTarget().compareTo("all") == 0){
			this.radioButtonOpen.setChecked(true);
		}else{
			this.radioButtonFavor.setChecked(true);
		}

		// The first period whose value equals the stored one is selected; with no match the
		// spinner keeps its first entry.
		for(int i=0;i<expiryPeriodArr.size();++i){
			ExpiryPeriod ep = expiryPeriodArr.get(i);
			if(enquiryForm.getEnquiry().getExpiry_period() == ep.getValue()){
				this.expiry_period.setSelection(i);
				break;
			}
		}
		// A stored tax type id above 0 means the enquiry is with tax.
		if(enquiryForm.getEnquiry().getTax_type_id() > 0){
			radioWithTaxYes.setChecked(true);
		}else{
			radioWithTaxNo.setChecked(true);
		}

		if(enquiryForm.getEnquiry().getSpot_offers()){
			radioSpotOfferYes.setChecked(true);
		}else{
			radioSpotOfferNo.setChecked(true);
		}
		
		this.delivery_time.setText(enquiryForm.getEnquiry().getDelivery_time() + "");
		this.desc.setText(enquiryForm.getEnquiry().getDesc() + "");
		
		List<Goods> goodsArr = enquiryForm.getEnquiry().getGoods();		
		// updateGoodsView only renders the last entry, so add the goods one by one
		for(Goods goods : goodsArr){
			this.goodsList.add(goods);
			updateGoodsView();
		}
	}

	@Override
	public void loadData() {
		// Ignored while a load is already running.
		if(!is_loading){
    		is_loading = true;	
    		super.loadDataWithProgress();
    		String id = String.valueOf(getArguments().getLong("id", 0));
    		RequestParams params = getBaseParams();    		

    		// The id goes in the query string of this GET, unlike submit, which sends it in the
    		// POST body.
    		params.addQueryStringParameter("id", id);

    		HttpUtils http = getBaseHttpUtils();
    		http.send(HttpRequest.HttpMethod.GET,
    		    AppUrl.createUrl("/enquiry/edit"),
    		    params,
    		    new RequestCallBack<String>(){

    				@Override
    				public void onStart() {
    					
    				}

    				@Override
    				public void onLoading(long total, long current,
    						boolean isUploading) {
    									
    				}

    				@Override
    				public void onSuccess(ResponseInfo<String> responseInfo) {
    					onLoadCompleteWithProgress();		  					
    					try {
    						BaseModel.Response response = Enquiry.parseJSONObject(responseInfo.result) ;  				
    						// The response's obj is turned back into text and parsed as an
    						// EnquiryForm; any exception while parsing or in updateView is only
    						// printed, leaving the form unfilled.
    						enquiryForm = JSON.parseObject(response.obj.toString(), EnquiryForm.class);
    						updateView();
    						loading = null;
    					} catch (Exception e) {
    						e.printStackTrace();
    					}
    				}

    				@Override
    				public void onFailure(HttpException error, String msg) {
    					onLoadCompleteWithProgress();
    					MyHelper.showErrorText(getActivity(), str(R.string.loading_time_exceeded));
    				}
    			});
        }
		
	}
	
	
	@ViewInject(R.id.btnSubmit)
	Button submit;
	

}
