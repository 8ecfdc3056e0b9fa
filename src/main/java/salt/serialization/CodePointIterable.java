/*
 * Lets a for-each loop read a string's code points, and each loop gets its own fresh iterator.
 */
package salt.serialization;

import java.util.Iterator;

class CodePointIterable implements Iterable<Integer> {

	private final String data;

	CodePointIterable(String data) {
		this.data = data;
	}

	@Override
	public Iterator<Integer> iterator() {
		return new CodePointIterator(data);
	}
}
