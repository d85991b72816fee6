/*
 * Gives the ES searchers one shared place to be looked up by type number. A lazily created
 * singleton builds the app-menu, app, main-page card and entity searchers once, and getSearcher
 * falls back to the entity searcher for any number without its own searcher.
 */
package kd.bos.ais.core.searcher.impl;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.ais.core.searcher.IESDomainSearcher;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description ES域检索工厂 若不存在指定的专有检索器，则使用基础数据检索器检索这个实体
 **/
public class ESDomainSearcherFactory {
    private static Log log = LogFactory.getLog(ESDomainSearcherFactory.class);
    private Map<String, IESDomainSearcher> searchers;
    /**
     * 基础数据实体检索器
     */
    private EntitySearcher entitySearcher;

    /**
     * The holder class is loaded only on the first get() call, so construction is lazy and happens
     * once under the JVM's class-initialisation guarantee.
     */
    private static class Holder{
        private static ESDomainSearcherFactory instance = new ESDomainSearcherFactory();
    }

    public static ESDomainSearcherFactory get(){return Holder.instance;}

    private ESDomainSearcherFactory(){
        try {
            // Any exception from init is logged and swallowed, so the factory still exists but may
            // have no searcher map.
            init();
        } catch (Exception e) {
            log.warn("ais--DomainSearcherFactory init fail. " + e.getMessage(), e);
        }
    }

    private void init(){
        entitySearcher = new EntitySearcher();
        List<IESDomainSearcher> list = Arrays.asList(
                new AppMenuSearcher()
                ,new AppSearcher()
                ,new MainPageQingCardSearcher()
                ,entitySearcher
        );
        // Collectors.toMap throws IllegalStateException on two equal numbers, so every searcher
        // must return a distinct getNumber().
        searchers = list.stream().collect(Collectors.toMap(IESDomainSearcher::getNumber, e -> e));
    }

    /**
     * 获取所有搜索器
     * @return
     */
    public Collection<IESDomainSearcher> getAllSearcher(){
        return searchers.values();
    }

    /**
     * 获取指定搜索器，当不存在时 使用基础数据检索器进行检索
     * @param number
     * @return
     */
    public IESDomainSearcher getSearcher(String number){
        // An unknown or null number gets the same entity searcher instance that is also registered
        // in the map.
        IESDomainSearcher s =  searchers.get(number);
        if(s == null) {
            s = entitySearcher;
        }
        return s;
    }
}
