/*
 * Joins an enquiry to a market through their ids and also carries the Market object itself. That
 * object starts non-null, and setMarket ignores null, so getMarket never returns null.
 */
package yd.enquiry.app.model;

public class MarketEnquiry extends BaseModel{
	
	private static final long serialVersionUID = 1L;
	private long id;
	private long enquiry_id;
	private long market_id;
	private Market market = new Market();
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getEnquiry_id() {
		return enquiry_id;
	}
	public void setEnquiry_id(long enquiry_id) {
		this.enquiry_id = enquiry_id;
	}
	public long getMarket_id() {
		return market_id;
	}
	public void setMarket_id(long market_id) {
		this.market_id = market_id;
	}
	public Market getMarket() {
		return market;
	}
	public void setMarket(Market market) {
		if(market != null)
		this.market = market;
	}
	
}
