// Stand-in for the host platform's string utilities (kd.bos.util): the same checks as kd.bos.dataentity.utils.
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
