/*
 * Axis2 deployment file data built without a backing file, carrying a service object and the HTTP
 * request it came from for later retrieval through its getters.
 */
package coldfusion.xml.rpc.module;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.axis2.deployment.Deployer;
import org.apache.axis2.deployment.repository.util.DeploymentFileData;

public class CFDeploymentFileData extends DeploymentFileData {
    
    private Object serviceObject;
    private HttpServletRequest req;
    
    public CFDeploymentFileData(Deployer deployer,Object serviceObject,HttpServletRequest req){
        super(null, deployer);
        this.serviceObject = serviceObject;
        this.req = req;
    }
    
    public Object getServiceObject() {
        return serviceObject;
    }

    public HttpServletRequest getReq() {
        return req;
    }

}
