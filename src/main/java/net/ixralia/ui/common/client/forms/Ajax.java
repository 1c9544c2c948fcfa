package net.ixralia.ui.common.client.forms;

import com.google.gwt.user.client.Cookies;

public class Ajax {

	/**
	 * The session that the sign-in left in the browser, as the BMSessionId cookie.
	 */
	public static final Ajax TOKEN = new Ajax();

	public String getSessionId() {
		return Cookies.getCookie("BMSessionId");
	}
}
