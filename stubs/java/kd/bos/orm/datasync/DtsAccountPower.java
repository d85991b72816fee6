// Stand-in for the host platform's data-sync switch of the account: always on.
package kd.bos.orm.datasync;

public class DtsAccountPower {

    public static boolean isAccountDtsEnable() {
        return true;
    }
}
