package com.zalsanix.milan.api.pojo;

/**
 * An HTML banner as the loadup feed gives it. Fields stay null until the parser sets them.
 */
public class Banner {

	private String id;
	private String htmltext;
	private String name;

	/* id */
	public void setId(String id) {
		this.id = id;
	}

	/* htmltext */
	public String getHtmltext() {
		return htmltext;
	}

	public void setHtmltext(String htmltext) {
		this.htmltext = htmltext;
	}

	/* name */
	public void setName(String name) {
		this.name = name;
	}
}
