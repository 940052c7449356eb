/*
 * Serializable comparator whose ordering is chosen by a column index.
 */
package obbebex;

import java.io.Serializable;
import java.util.Comparator;

public interface TableComparator extends Comparator, Serializable {
    
    public void setSortColumn(int columnIndex);
}
