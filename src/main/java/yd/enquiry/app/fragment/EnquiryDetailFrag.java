/*
 * Shows one enquiry's goods detail: the enquiry id passed to newInstance is read back in loadData,
 * fetched from the enquiry show endpoint, parsed into the shared goods field and rendered by
 * updateView. Until that response arrives, goods is the empty placeholder made in onAttach. The
 * quote button and info row both act on goods. showQtn runs a fixed order of checks (expiry, edit
 * count, login, permission, role, store) before opening the quote form, and the image pager reuses
 * one adapter whose list is refilled on each load.
 */
package yd.enquiry.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;

import yd.enquiry.app.Adapter.GoodsImageAdapter;
import yd.enquiry.app.GoodsImageViewActivity;
import yd.enquiry.app.R;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.Enquiry;
import yd.enquiry.app.model.Goods;
import yd.enquiry.app.model.GoodsImage;

/**
 * 查询界面
 */
public class EnquiryDetailFrag extends BaseFragment {

	@ViewInject(R.id.goods_name)
	TextView goods_name;
	@ViewInject(R.id.user_name)
	TextView user_name;
	@ViewInject(R.id.qty)
	TextView qty;
	@ViewInject(R.id.unit)
	TextView unit;
	@ViewInject(R.id.desc)
	TextView desc;
	@ViewInject(R.id.category)
	TextView category;
	@ViewInject(R.id.time_remain)
	TextView time_remain;
	@ViewInject(R.id.create_at)
	TextView create_at;
	@ViewInject(R.id.delivery_time)
	TextView delivery_time;
	@ViewInject(R.id.spot_offers)
	TextView spot_offers;
	@ViewInject(R.id.with_tax)
	TextView with_tax;
	@ViewInject(R.id.goods_desc_row)
	View goods_desc_row;
	@ViewInject(R.id.goods_desc)
	TextView goods_desc;
	@ViewInject(R.id.info_row)
	View info_row;
	@ViewInject(R.id.btnQtn)
	Button btnQtn;
	@ViewInject(R.id.end_time)
	TextView end_time;
	@ViewInject(R.id.qtn_user_name)
	TextView qtn_user_name;
	@ViewInject(R.id.blocked)
	TextView blocked;

	/**
	 * The id is stored under "id" in the arguments bundle, the same key loadData reads with a
	 * default of 0, so both must change together.
	 */
	public static EnquiryDetailFrag newInstance(Context c, long id) {
		Bundle args = new Bundle();
		args.putLong("id", id);
		return (EnquiryDetailFrag) newInstance(c, EnquiryDetailFrag.class.getName(), args);
	}

	/**
	 * Replaced wholesale on each successful load; every view and click handler reads from
	 * whichever instance is current.
	 */
	public Goods goods;
	public GoodsImageAdapter mGoodsImageAdapter;
	public ViewPager mGoodsImagePager;
	public PageIndicator mGoodsImageIndicator;

	@Override
	public String getTitle() {
		return str(R.string.title_enquiry_info);
	}

	public BitmapUtils bitmapUtils;

	/**
	 * One listener shared by the quote button and the image view; the quote button gets it in
	 * updateView, so it only responds after data has been rendered.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnQtn:
				showQtn();
				break;
			case R.id.goodsImageView:
				showImageViewer();
			default:
				break;
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Placeholder goods so the field is non-null before the first response replaces it.
		goods = new Goods();
		bitmapUtils = new BitmapUtils(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final ScrollView viewRoot = (ScrollView) inflater.inflate(R.layout.frag_enquiry_detail, container, false);
		ViewUtils.inject(this, viewRoot);
		loading = viewRoot.findViewById(R.id.loading);
		content = viewRoot.findViewById(R.id.content);
		info_row = viewRoot.findViewById(R.id.info_row);

		// Opens the enquirer's profile, telling it whether this user has already quoted, meaning a
		// quote price above zero.
		info_row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				show(EnquiryUserFrag.newInstance(getActivity(), goods.getEnquiry().getId(), goods.getEnquiry().getUser_id(), goods
						.getQtn().getPrice() > 0));
			}
		});

		// Starts with an empty list; updateView later refills this same adapter's data rather than
		// creating a new one, so the pager and indicator stay bound to it.
		mGoodsImageAdapter = new GoodsImageAdapter(getActivity(), new ArrayList<GoodsImage>());
		mGoodsImagePager = (ViewPager) viewRoot.findViewById(R.id.pager);
		mGoodsImagePager.setAdapter(mGoodsImageAdapter);
		CirclePageIndicator indicator = (CirclePageIndicator) viewRoot.findViewById(R.id.indicator);
		mGoodsImageIndicator = indicator;
		indicator.setViewPager(mGoodsImagePager);
		indicator.setSnap(true);

		// Opting into the options menu is what makes onCreateOptionsMenu run, where the menu is
		// then cleared.
		setHasOptionsMenu(true);
		return viewRoot;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reloads on every start, not only on creation; the guard inside loadData prevents
		// overlapping requests.
		loadData();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first removes items added earlier, so this screen shows no menu entries of its
		// own.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Bound by annotation to the glView list; the body is empty, so taps there do nothing.
	 */
	@OnItemClick(R.id.glView)
	public void itemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public void updateView() {

		blocked.setVisibility(goods.getEnquiry().getUser().getIs_blocked() ? View.VISIBLE : View.GONE);

		user_name.setText(new StringBuilder().append(goods.getEnquiry().getUser().getName()).toString());
		// Only the exact value "M" gets the male suffix; any other value, including an empty one,
		// gets the female suffix.
		user_name.append("M".equals(goods.getEnquiry().getUser().getSex()) ? str(R.string.radio_sex_m) : str(R.string.radio_sex_f));

		// Appends the character for "day", so a delivery time of 7 shows as "7天".
		delivery_time.setText(new StringBuilder().append(goods.getEnquiry().getDelivery_time()).append("天").toString());

		spot_offers.setText(goods.getEnquiry().getSpot_offers() ? str(R.string.yes) : str(R.string.no));

		// A tax type id of zero or below means untaxed and shows "no"; otherwise the linked tax
		// type's name is shown.
		with_tax.setText(goods.getEnquiry().getTax_type_id() > 0 ? goods.getEnquiry().getTaxType().getName() : str(R.string.no));

		// Empty descriptions leave the layout's default text in place instead of showing a bare
		// "desc: " label.
		if (!goods.getEnquiry().getDesc().isEmpty()) {
			desc.setText(new StringBuilder().append(getString(R.string.desc)).append(": ").append(goods.getEnquiry().getDesc())
					.toString());
		}

		create_at.setText(new StringBuilder().append(goods.getEnquiry().getCreated_at()).toString());

		time_remain.setText(new StringBuilder().append(goods.getEnquiry().getTime_remain()).toString());

		// Expiry overrides the remaining-time text set just above and greys it out.
		if (goods.getEnquiry().getIs_expired()) {
			time_remain.setText(str(R.string.qtn_expired));
			time_remain.setTextColor(getResources().getColor(R.color.gray70));
		}

		category.setText(new StringBuilder().append(goods.getEnquiry().getCategory().getName()).toString());

		end_time.setText(new StringBuilder().append(goods.getEnquiry().getEnd_time()).toString());

		// Clear, refill and notify in this order so the pager shows exactly the new image list,
		// with no stale entries from a previous load.
		mGoodsImageAdapter.data.clear();
		mGoodsImageAdapter.data.addAll(goods.getImages());
		mGoodsImageAdapter.notifyDataSetChanged();

		goods_name.setText(new StringBuilder().append(goods.getGoods_name()).toString());

		qty.setText(new StringBuilder().append(goods.getQty()).toString());

		unit.setText(new StringBuilder().append(goods.getUnit()).toString());

		goods_desc.setText(new StringBuilder().append(goods.getDesc()).toString());
		if (goods.getDesc().isEmpty())
			goods_desc.setVisibility(View.GONE);

		btnQtn.setOnClickListener(onClickListener);

		// Branch order sets priority: quoting not allowed wins, then an existing quote (price
		// above zero), then expiry, and only otherwise is the button shown as active.
		if (!goods.getEnquiry().getIs_allow_qtn()) {
			btnQtn.setText(str(R.string.post_qtn));
			btnQtn.setBackgroundResource(R.drawable.btn_provide_qtn_disable);
		} else if (goods.getQtn().getPrice() > 0) {
			btnQtn.setText(R.string.already_quote);
			btnQtn.setBackgroundResource(R.drawable.btn_provide_qtn);
		} else if (goods.getEnquiry().getIs_expired()) {
			btnQtn.setText(str(R.string.post_qtn));
			btnQtn.setBackgroundResource(R.drawable.btn_provide_qtn_disable);

			qtn_user_name.getText().length();
		} else {
			btnQtn.setText(str(R.string.post_qtn));
			btnQtn.setBackgroundResource(R.drawable.btn_provide_qtn);
		}
	}

	@Override
	public void clearData() {
		super.clearData();

	}

	/**
	 * Decides what tapping the quote button does. Expiry is checked first: an expired enquiry with
	 * a quote shows that quote, e.g. price 12.5 becomes "12.50" followed by the quoter's name.
	 * Next, an edit count above zero blocks editing, and only then are login, quote permission,
	 * supplier role (identity id 2) and a registered store checked before the quote form opens.
	 */
	public void showQtn() {
		if (goods.getEnquiry().getIs_expired()) {
			if (goods.getQtn().getPrice() > 0) {
				toast(new StringBuilder().append(str(R.string.dollar_sign))
						.append(String.format("%.2f", goods.getQtn().getPrice())).append(", ").append(str(R.string.qtn_user_name))
						.append(": ").append(goods.getQtn().getUser_name()).toString());
			} else {
				toast(R.string.enquiry_expired);
			}
		} else if (goods.getQtn().getEdit_count() > 0) {
			toast(R.string.edit_count_exceeded);

		} else if (app().isLogin()) {
			if (!goods.getEnquiry().getIs_allow_qtn()) {
				new AlertDialog.Builder(getActivity()).setTitle(R.string.notice).setMessage(R.string.qtn_for_favor_supp)
						.setPositiveButton(R.string.ok, null).show();
			} else if (app().user().getIdentity_id() != 2) {
				toast(R.string.only_for_supplier);
			} else if (app().user().getStore().getId() > 0) {
				// A positive store id counts as a registered company; the quote form receives both
				// the enquiry id and the goods id.
				show(EnquiryQtnPostFrag.newInstance(getActivity(), goods.getEnquiry().getId(), goods.getId()), true);
			} else {
				new AlertDialog.Builder(getActivity()).setTitle(R.string.notice).setMessage(R.string.no_company_registered)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								show(new AccountCompanyEditFrag(), true);
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancelling the company-registration prompt closes this detail
								// screen as well.
								close();
							}
						}).show();
			}
		} else {
			show(new LoginFrag());
		}
	}

	/**
	 * Collects every image URL and opens the full-screen viewer with them and the goods id;
	 * nothing happens when the goods has no images.
	 */
	public void showImageViewer() {
		ArrayList<String> urls = new ArrayList<String>();
		ArrayList<GoodsImage> arr = goods.getImages();
		for (GoodsImage goodsImage : arr) {
			urls.add(goodsImage.getImg_url());
		}

		if (urls.size() > 0) {
			Intent intent = new Intent(getActivity(), GoodsImageViewActivity.class);
			intent.putExtra("goods_id", goods.getId());
			intent.putExtra("images", urls);
			startActivity(intent);
		}
	}

	@Override
	public void loadData() {
		// Skips the request while one is in flight or once no_more_data is set; is_loading is
		// raised before sending so repeated onStart calls do not stack requests.
		if (!is_loading && !no_more_data) {
			is_loading = true;
			super.loadData();
			String id = String.valueOf(getArguments().getLong("id", 0));
			RequestParams params = getBaseParams();
			params.addQueryStringParameter("id", id);

			HttpUtils http = getBaseHttpUtils();
			http.send(HttpRequest.HttpMethod.GET, AppUrl.createUrl("/enquiry/show"), params, new RequestCallBack<String>() {

				@Override
				public void onStart() {

				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					// onLoadComplete runs before parsing, so it happens even if parsing fails
					// below.
					onLoadComplete();
					try {
						BaseModel.Response response = Enquiry.parseJSONObject(responseInfo.result);
						// The response's obj part is parsed as the goods and replaces the
						// placeholder; updateView then renders it.
						goods = JSON.parseObject(response.obj.toString(), Goods.class);
						updateView();
						// Any parse or render exception is swallowed, leaving the previous goods
						// and views unchanged.
						loading = null;
					} catch (Exception e) {
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					onLoadComplete();
				}

				@Override
				public void onLoading(long total, long current, boolean isUploading) {

				}
			});
		}
	}
}
