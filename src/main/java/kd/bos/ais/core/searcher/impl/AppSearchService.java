package kd.bos.ais.core.searcher.impl;

/**
 * @Description 应用检索服务类
 */
public class AppSearchService {
}
