/*
 * Two lookups keyed by file name, one returning a string and one a yes-or-no answer.
 */
package app.config;

/**
 * Lookups by file name: getString gives the MIME type, hasKey tells whether the file is an image.
 */
public interface Preferences
{
	public String getString(String fileName);

	public boolean hasKey(String fileName);
}
