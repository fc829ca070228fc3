/*
 * Supplier-goods form: reuses the goods editor with its own layout, binds the name as a plain
 * TextView, and ignores taps on image slots, so photos cannot be changed.
 */
package yd.enquiry.app;

import android.widget.TextView;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.mobsandgeeks.saripaar.annotation.Required;

/**
 * 询价商品添加
 */
public class EnquiryAddSupplierGoodsActivity extends EnquiryAddGoodsActivity {
    @ViewInject(R.id.goods_name)
    @Required(order = 1, message = "请输入物品名称")
    protected TextView goods_name;

    public void setMyContentView() {
        setContentView(R.layout.frag_enquiry_add_supplier_goods);
    }

    @Override
    public void takePhoto() {

    }
}
