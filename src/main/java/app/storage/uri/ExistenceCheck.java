/*
 * Marker type for existence checks, with the three outcomes a listener can receive.
 */
package app.storage.uri;

public interface ExistenceCheck {

	public static interface ExistenceCheckListener {

		void onCheckFailed(ExistenceCheck call);

		void onFileFound(ExistenceCheck call);

		void onFileNotFound(ExistenceCheck call);

	}

}
