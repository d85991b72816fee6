/*
 * Runs background warm-up work for the current tenant and account without blocking or failing the
 * calling request. prepare() tries once to take a fast distributed lock keyed by tenant and
 * account. The holder runs the user-level step and then the tenant-level steps on a pooled thread,
 * and that worker closes the lock when they end. Callers that miss the lock run only the
 * user-level step.
 */
package kd.bos.ais.core;

import kd.bos.ais.core.db.PortalFunctionCache;
import kd.bos.ais.core.db.SearchEntityUserCache;
import kd.bos.ais.core.sync.EsDataUpdater;
import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * ais准备
 *
 */
public class AisPrepareService {

    private static Log log = LogFactory.getLog(AisPrepareService.class);

    /**
     * This pool is shared by all prepare calls, so warm-up never runs on the caller's thread.
     */
    private ThreadPool threadPool = ThreadPools.newCachedThreadPool("bos.ais.prepare", 10, 50);

    private static class Holder {
        private static AisPrepareService instance = new AisPrepareService();
    }

    private static AisPrepareService get() {
        return Holder.instance;
    }

    private AisPrepareService() {
    }

    /**
     * 准备的唯一入口。
     * 这里捕获任何异常，以免影响原始链路。
     */
    public static void prepare() {
        try {
            get().prepareOfWithLock();
        } catch (Exception e) {
            log.warn("ais prepare error: " + e.getMessage(), e);
        }
    }

    private void prepareOfWithLock() {
        RequestContext ctx = RequestContext.get();
        // The id holds both tenant and account, e.g. tenant t1 with account a1 locks
        // sys/ais/ais-prepare/t1_a1, so other accounts prepare independently.
        String id = String.format("sys/ais/ais-prepare/%s_%s", ctx.getTenantId(), ctx.getAccountId());
        // 分布式锁
        DLock lock = DLock.create(id).fastMode();
        // 尝试立即获取一次锁
        if (lock.tryLock()) {
            // Only the lock holder runs the tenant-level steps, and the lock is held until they
            // end. A pool rejection here releases it and is logged, not thrown, so the caller's
            // request is unaffected.
            try {
                // 异步执行用户级别和租户级别的准备
                threadPool.execute(() -> {
                    // try-with-resources closes the lock even when a step throws. prepareOfUser
                    // catches its own errors, so a failure there still lets the tenant-level steps
                    // run.
                    try (lock) {
                        prepareOfUser();
                        prepareOfDBCenter();
                    }
                });
            } catch (Exception e) {
                lock.close();
                log.warn("ais-prepare error：" + CommonUtil.getStackTrace(e));
            }
        } else {//获取锁失败只执行用户级别的准备。
            // Unlike the locked branch, a pool rejection here is not caught locally; it reaches
            // prepare(), which logs it.
            threadPool.execute(() -> prepareOfUser());
        }
    }

    /**
     * 与租户级别相关的准备
     */
    private void prepareOfDBCenter() {
        //预加载应用导航条功能
        PortalFunctionCache.checkAppListIsChange();
        //根据db中积累的es数据写操作记录更新ES
        EsDataUpdater.get().update();
        //数传智能平台相关数据初始化
        DtsPortalConfigInitialize.get().initDtsConfig();

    }

    /**
     * 与用户相关的准备。
     */
    private void prepareOfUser() {
        try {
            // 预加载单据
            SearchEntityUserCache.get().getSearchableBillForm();
        }catch (Exception e){
            log.warn("ais-prepareOfUser error："+CommonUtil.getStackTrace(e));
        }

    }

}
