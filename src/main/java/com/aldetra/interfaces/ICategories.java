/*
 * Callbacks through which DataController's category requests report a RequestState: fetching the
 * blocked categories, toggling one, or turning all on or off.
 */
package com.aldetra.interfaces;

import com.aldetra.database.DataController;

public interface ICategories {
	public void onGetBlockedCategories(DataController.RequestState state);

	public void onToggleCategory(DataController.RequestState state);

	public void onAllCategoriesEnabled(DataController.RequestState state);

	public void onAllCategoriesDisabled(DataController.RequestState state);
}
