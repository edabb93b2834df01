/*
 * Incremental hash: update feeds bytes, digest returns the hash, reset starts over.
 */
package app.core;

public interface Digest {
	void update(byte[] b);
	byte[] digest();
	void reset();
}
