/*
 * Axis handler that prints the SOAP request and response to standard output, each under its own
 * banner. It prints only once the message is past the pivot and skips whichever message is absent.
 */
package coldfusion.xml.rpc.module;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;

public class SOAPMonitor extends BasicHandler
{
  public void invoke(MessageContext msgContext) throws AxisFault {
    // Before the pivot the response does not exist yet, so the handler prints nothing on that
    // pass.
    if( msgContext.getPastPivot() ) {
      Message inMsg  = msgContext.getRequestMessage();
      Message outMsg = msgContext.getResponseMessage();
      if( inMsg != null ) {
        System.out.println();
        System.out.println( ":::SOAP Request:::" );
        System.out.println();
        System.out.println( inMsg.getSOAPPartAsString() );
      }
      if( outMsg != null ) {
        System.out.println();
        System.out.println( ":::SOAP Response:::" );
        System.out.println();
        System.out.println( outMsg.getSOAPPartAsString() );
        System.out.println();
      }
    }
  }

  /**
   * There is nothing to roll back, since invoke only writes output.
   */
  public void undo(MessageContext msgContext){
	}
}
