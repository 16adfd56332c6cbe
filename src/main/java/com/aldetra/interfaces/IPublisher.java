/*
 * Callback through which a caller receives the result of a publisher banners request.
 */
package com.aldetra.interfaces;

import com.aldetra.database.DataController;

public interface IPublisher {
	public void onGetAllPublisherBanners(DataController.RequestState state);
}
