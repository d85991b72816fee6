// Stand-in for the host platform's basedata helper: makes the basedata controller plugins from their class names.
package kd.bos.base;

import java.util.ArrayList;
import java.util.List;

public class BasedataHelper {

    private BasedataHelper() {
    }

    public static List<IBasedataController> createPlugin(List<String> classNames) {
        List<IBasedataController> plugins = new ArrayList<>(classNames.size());
        for (String className : classNames) {
            try {
                plugins.add((IBasedataController) Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("basedata controller " + className, e);
            }
        }
        return plugins;
    }
}
