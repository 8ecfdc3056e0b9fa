/*
 * Walks a string one Unicode code point at a time, stepping past both halves of a surrogate pair
 * together.
 */
package salt.serialization;

import java.util.Iterator;

class CodePointIterator implements Iterator<Integer> {

	private final String data;
	int nextIndex;

	CodePointIterator(String data) {
		this.data = data;
		this.nextIndex = 0;
	}

	@Override
	public boolean hasNext() {
		return nextIndex < data.length();
	}

	@Override
	public Integer next() {
		int result = data.codePointAt(nextIndex);
		// Moves two chars for a supplementary code point and one otherwise.
		nextIndex += Character.charCount(result);
		return result;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
