/*
 * Wraps the path text. Two Paths with the same text are interchangeable as hash keys, and a null
 * text makes equals and hashCode throw NullPointerException.
 */
package com.pelvabex.record;

/**
 * Path value of a record field, such as "/sc/42/7". Equality and hash follow the path text.
 */
public class Path {
	private String path;

	public Path(String path) {
		this.path = path;
	}

	public boolean equals(Object o) {
		return (o instanceof Path) && path.equals(((Path)o).path);
	}

	public int hashCode() {
		return path.hashCode();
	}

	public String toString() {
		return path;
	}
}
