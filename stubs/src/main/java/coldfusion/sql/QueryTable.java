// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.sql;

// A query result: named columns and rows; rows and columns are 1-based.
public class QueryTable {
	private final String[] columns;
	private final Object[][] rows;

	public QueryTable(String[] columns, Object[][] rows) {
		this.columns = columns;
		this.rows = rows;
	}

	public int getRecordCount() {
		return rows.length;
	}

	public String[] getColumnList() {
		return columns;
	}

	public Object getField(int row, int col) {
		return rows[row - 1][col - 1];
	}
}
