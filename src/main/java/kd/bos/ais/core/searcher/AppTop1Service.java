/*
 * Picks one best menu from a candidate list. An empty or null list gives null, and a one-element
 * list returns its only entry. Otherwise each menu becomes an NlpRank holding its app number, the
 * AppMenu type and its bill form id; the NLU service picks the top one, and that choice is matched
 * back to a menu by app number. If the NLU call or the lookup throws, the first menu is returned
 * instead.
 */
package kd.bos.ais.core.searcher;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.ais.core.NLUInvoker;
import kd.bos.ais.model.SearchTypeEnum;
import kd.bos.ais.model.form.MenuModel;
import kd.bos.ais.model.nlp.NlpRank;
import kd.bos.ais.util.CollectionUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AppTop1Service {
    private static Log log = LogFactory.getLog(AppTop1Service.class);

    private AppTop1Service() {}

    public static MenuModel getTop1(List<MenuModel> menus) {
        if (CollectionUtil.isNullOrEmpty(menus)) {
            return null;
        }
        if (menus.size() == 1) {
            return menus.get(0);
        }
        List<NlpRank> rankList = toNlpRank(menus);
        try {
            NlpRank r = NLUInvoker.get().getTop1App(rankList);
            return find(menus, r);
        } catch (Exception e) {
            log.warn(e.getMessage());
            return menus.get(0);
        }
    }

    private static List<NlpRank> toNlpRank(List<MenuModel> menus) {
        return menus.stream().map(e -> {
            NlpRank r = new NlpRank();
            r.setAppid(e.getAppNumber());
            r.setEntitytype(SearchTypeEnum.AppMenu.getNumber());
            r.setFormid(e.getBillFormId());
            return r;
        }).collect(Collectors.toList());
    }

    /**
     * Returns the earliest menu with the ranked app id; with no match it logs and returns null,
     * which getTop1 hands on without falling back.
     */
    private static MenuModel find(List<MenuModel> menus, NlpRank r) {
        for (MenuModel e : menus) {
            if (r.getAppid().equals(e.getAppNumber())) {
                return e;
            }
        }
        log.warn(String.format("app rerank can not find the top 1. appNUm=%s", r.getAppid()));
        return null;
    }

}
