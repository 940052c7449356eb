/*
 * Callback the search box calls with the typed text to run a search.
 */
package obbebex.swt;

public interface Findable {
	void findItem(String search, int direction, boolean shiftKey);
}
