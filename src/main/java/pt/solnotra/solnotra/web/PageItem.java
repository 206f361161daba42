package pt.solnotra.solnotra.web;

/*
 * A page's cookie (name) and the value it gave (url), e.g. the registration form's cookie and
 * captcha id.
 */
class PageItem {
	String name;
	String url;
	
	boolean isComplete() {
		return name != null && url != null;
	}
}
