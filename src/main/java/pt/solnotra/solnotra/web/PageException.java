/*
 * Reporting happens inside the constructor, so merely creating the exception sends a report even
 * if it is never thrown. The two-argument form always reports, and a null page drops only the
 * attached HTML, not the report itself.
 */
package pt.solnotra.solnotra.web;

import pt.solnotra.solnotra.SolnoTraApplication;

/*
 * The page received isn't the expected one. Unless told otherwise, it is reported with the page.
 */
public class PageException extends Exception {
	public PageException(SMSBorlixHTTPConnector connector, String page) {
		this(connector, page, true);
	}
	
	public PageException(SMSBorlixHTTPConnector connector, String page, boolean report) {
		super("Unexpected page");
		if (report) {
			if (page != null) {
				SolnoTraApplication.putCustomReportData("HTML_PAGE_KEY", page);
			}
			SolnoTraApplication.reportException(this);
		}
	}
}
