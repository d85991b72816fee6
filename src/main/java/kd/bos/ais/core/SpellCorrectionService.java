/*
 * Lazily created singleton that returns a spell-corrected search input for supported types,
 * remembering each correction in the page cache.
 */
package kd.bos.ais.core;

import kd.bos.ais.model.SearchTypeEnum;
import kd.bos.form.IPageCache;

/**
 * 拼写纠错服务
 */
public class SpellCorrectionService {

    private static class Holder {
        private static final SpellCorrectionService instance = new SpellCorrectionService();
    }

    public static SpellCorrectionService get() {
        return Holder.instance;
    }

    private SpellCorrectionService() {
    }

    /**
     * Unsupported types get the input back; otherwise the page cache is consulted under a key of
     * prefix plus input, and only a miss calls NLUInvoker and stores its result.
     */
    public String spellCorrection(String type, String input, IPageCache pageCache) {
        if (!isSupportSpellCorrection(type)) {
            return input;
        }

        String key = "ais.so.correction." + input;
        String value = pageCache.get(key);
        if (value != null) {
            return value;
        }

        String correctedInput = NLUInvoker.get().spellCorrection(type, input);
        pageCache.put(key, correctedInput);
        return correctedInput;
    }

    private boolean isSupportSpellCorrection(String type) {
        // Matching ignores case: null, All, AppMenu or App is supported, so appmenu passes, while
        // any other type is returned uncorrected.
        if (type == null || type.equalsIgnoreCase(SearchTypeEnum.All.name())) {
            return true;
        }

        return type.equalsIgnoreCase(SearchTypeEnum.AppMenu.name()) || type.equalsIgnoreCase(SearchTypeEnum.App.name());
    }
}
