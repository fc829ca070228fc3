/*
 * Describes one image of a goods entry, linked by goods_id and ordered by sort_order. The img,
 * thumb and source getters return stored relative paths prefixed with AppUrl.base, leaving null or
 * empty values as they are. new_img_url is returned exactly as stored, and to_delete is an integer
 * flag that starts at 0.
 */
package yd.enquiry.app.model;

import yd.enquiry.app.global.AppUrl;

public class GoodsImage  extends BaseModel{
	
	private static final long serialVersionUID = 604629064500926432L;
	
	private long id = 0;
	private long goods_id = 0;
	private String img_url;
	private String thumb_url;
	private String source_url;
	private String img_desc;
	private int sort_order;
	private int to_delete = 0;
	private String new_img_url;
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getGoods_id() {
		return goods_id;
	}

	public void setGoods_id(long goods_id) {
		this.goods_id = goods_id;
	}

	public String getImg_url() {
		// Adds the base only to a non-empty path, so null stays null and "" stays "".
		if(img_url != null && !img_url.isEmpty())
			return AppUrl.base + img_url;
		return img_url;
	}

	public void setImg_url(String img_url) {
		this.img_url = img_url;
	}

	public String getThumb_url() {
		if(thumb_url != null && !thumb_url.isEmpty())
			return AppUrl.base + thumb_url;
		return thumb_url;
	}

	public void setThumb_url(String thumb_url) {
		this.thumb_url = thumb_url;
	}

	public String getSource_url() {
		if(source_url != null && !source_url.isEmpty())
			return AppUrl.base + source_url;
		return source_url;
	}

	public void setSource_url(String source_url) {
		this.source_url = source_url;
	}

	public String getImg_desc() {
		return img_desc;
	}

	public void setImg_desc(String img_desc) {
		this.img_desc = img_desc;
	}

	public int getSort_order() {
		return sort_order;
	}

	public void setSort_order(int sort_order) {
		this.sort_order = sort_order;
	}

	public int getTo_delete() {
		return to_delete;
	}

	public void setTo_delete(int to_delete) {
		this.to_delete = to_delete;
	}

	/**
	 * Unlike the other path getters, this one adds no AppUrl.base prefix.
	 */
	public String getNew_img_url() {
		return new_img_url;
	}

	public void setNew_img_url(String new_img_url) {
		this.new_img_url = new_img_url;
	}
	
}
