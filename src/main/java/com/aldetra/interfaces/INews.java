/*
 * Callbacks for the news and publisher-category requests; the first carries the outcome, the
 * second only signals that the request ended.
 */
package com.aldetra.interfaces;

import com.aldetra.database.DataController;

public interface INews {
	/**
	 * Called with the outcome of the news request: AUTHORIZED, BAD_COOKIE or NO_INTERNET.
	 */
	public void onNewsReceived(DataController.RequestState state);

	/**
	 * Called once the publisher's categories request has ended, stored or not.
	 */
	public void onGetAllPublishersCategories();
}
