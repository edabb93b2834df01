/*
 * Callback through which an ObservableItem reports a change, passing itself as caller.
 */
package app.mobile.sync;

public interface ItemListener {
	
	void onItemChanged(ObservableItem caller);

}
