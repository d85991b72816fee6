// Stand-in for the host platform's parameter helper service.
package kd.bos.param.service;

public interface IParameterHelperService {

    long getParamRootOrgId();
}
