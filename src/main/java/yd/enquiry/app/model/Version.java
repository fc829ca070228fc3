/*
 * Carries one version record as a BaseModel: an int code plus version, log and URL strings, each
 * read and written only through its plain getter and setter, with no checks.
 */
package yd.enquiry.app.model;

public class Version extends BaseModel {
	private int code;
	private String version;
	private String log;
	private String url;

	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getLog() {
		return log;
	}
	public void setLog(String log) {
		this.log = log;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
