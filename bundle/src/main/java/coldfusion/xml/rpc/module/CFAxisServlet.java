/*
 * Starts the Axis servlet with a wrapped configuration, then points Axis at the application's
 * client-config.wsdd.
 */
package coldfusion.xml.rpc.module;

import coldfusion.runtime.ServletConfigWrapper;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;

import org.apache.axis.AxisProperties;
import org.apache.axis.transport.http.AxisServlet;

public class CFAxisServlet extends AxisServlet
{

    public CFAxisServlet()
    {
    }

    @Override
    public void init(ServletConfig config) throws ServletException
    {
        super.init(new ServletConfigWrapper(config));
        ServletContext application = getServletConfig().getServletContext();
        // A client config file already set as a property is kept; otherwise the real path under
        // WEB-INF is used.
        String client_config = AxisProperties.getProperty("axis.ClientConfigFile");
        if (client_config == null)
        {
            String config_path = application.getRealPath("/WEB-INF/client-config.wsdd");
            AxisProperties.setProperty("axis.ClientConfigFile", config_path);
        }
    }

}
