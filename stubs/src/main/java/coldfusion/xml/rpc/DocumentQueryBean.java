// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.xml.rpc;

/** A query as a bean: column names and rows (document/literal). */
public class DocumentQueryBean {
	private String[] columnList;
	private Object[][] data;

	public String[] getColumnList() { return columnList; }
	public void setColumnList(String[] columnList) { this.columnList = columnList; }
	public Object[][] getData() { return data; }
	public void setData(Object[][] data) { this.data = data; }
}
