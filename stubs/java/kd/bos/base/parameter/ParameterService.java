// Stand-in for the host platform's portal parameters.
package kd.bos.base.parameter;

public class ParameterService {

    private ParameterService() {
    }

    /** The portal here opens pages in sub tabs (the new portal). */
    public static boolean isSupportNewPortal() {
        return true;
    }
}
