/*
 * One-method string-to-string mapping; each implementation decides the mapping.
 */
package app.config;

/**
 * Maps a string to another, e.g. a password to its hash.
 */
public interface StringLookup
{
	public String lookup(String value);
}
