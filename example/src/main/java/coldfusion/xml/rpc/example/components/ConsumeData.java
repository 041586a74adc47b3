package coldfusion.xml.rpc.example.components;

import coldfusion.xml.rpc.CFComponentSkeleton;
import coldfusion.xml.rpc.QueryBean;

import java.util.Arrays;

import org.w3c.dom.Document;

/** ws/ConsumeData.cfc: takes a query and XML, returns XML, and answers slowly, for the consuming side. */
public class ConsumeData extends CFComponentSkeleton
{
	/** The columns, then each row, as text: "a,b;1,x;2,y". */
	public String queryText(QueryBean query)
	{
		StringBuilder text = new StringBuilder(String.join(",", query.getColumnList()));
		for (Object[] row : query.getData())
		{
			text.append(';').append(Arrays.toString(row));
		}
		return text.toString();
	}

	/** The given XML back. */
	public Document echoXml(Document doc)
	{
		return doc;
	}

	public String slow(int millis) throws InterruptedException
	{
		Thread.sleep(millis);
		return "done";
	}
}
