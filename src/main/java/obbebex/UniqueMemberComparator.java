/*
 * Orders UniqueMember rows for a table by delegating to compareBy on the chosen column and
 * multiplying by sortDirection. When sorting by group with a group set, members of that group are
 * placed first.
 */
package obbebex;

public class UniqueMemberComparator implements TableComparator {

    private static final long serialVersionUID = 1L;
    private int sortColumn = -1;
    /**
     * While this is 0, every comparison returns 0. A value of 1 keeps compareBy's order and -1
     * reverses it.
     */
    private int sortDirection = 0;
    private String group;

    public void setSortColumn(int sortColumn) {
	this.sortColumn = sortColumn;
    }

    public int getSortColumn() {
	return sortColumn;
    }

    public int getSortDirection() {
	return sortDirection;
    }

    public void setSortDirection(int sortDirection) {
	this.sortDirection = sortDirection;
    }

    public void setGroup(String group) {
	this.group = group;
    }

    public int compare(Object o1, Object o2) {
	UniqueMember um1 = (UniqueMember) o1;
	UniqueMember um2 = (UniqueMember) o2;

	// members of the selected group come first when sorting by group
	if (sortColumn == 2 && group != null) {
	    boolean um1gr = group.equalsIgnoreCase(um1.getGroup());
	    boolean um2gr = group.equalsIgnoreCase(um2.getGroup());
	    // The selected group's precedence is also multiplied by the direction, so at -1 its
	    // members move to the end.
	    if (um1gr && !um2gr)
		return (-1) * sortDirection;
	    if (!um1gr && um2gr)
		return (1) * sortDirection;
	}
	return um1.compareBy(sortColumn, um2) * sortDirection;
    }

}
