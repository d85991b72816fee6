/*
 * Turns escaped, nested JSON text into plain JSON.
 */
package kd.bos.ais.util;

public class AisCardUtil {
    private AisCardUtil() {
    }
    
    /**
	 * 转成纯json串
	 */
	public static String convertToPureJson(String configStr) {
        configStr = replaceBackSlach(configStr);
        // Unwraps objects stored as string values: {"c":"{\"x\":1}"} becomes {"c":{"x":1}}; null
        // input throws.
        configStr = configStr.replaceAll("\"\\{", "\\{").replaceAll("\\}\"", "\\}");
        return configStr;
    }

	/**
	 * 反复去掉转义的双引号前的反斜杠，直到不再含有转义双引号
	 */
	public static String replaceBackSlach(String layout) {
        // Each pass removes one escaping level, so \\\" needs three passes.
        while (layout.contains("\\\"")) {
            layout = layout.replaceAll("\\\\\"", "\"");
        }
        return layout;
    }
    
}
