/*
 * Shared constants; IO_ERROR pairs an error code with a localized message that is loaded once,
 * when the class initializes.
 */
package kd.bos.ais.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 常量
 */
public class Constants {

    private Constants() {
    }

    /**
     * 连不上搜索库（ES）或NLP服务
     */
    public static final ErrorCode IO_ERROR = new ErrorCode("bos.ais.core.io.err",
            ResManager.loadKDString("无法连接搜索服务，请稍后再试", "Constants_0", "bos-ais-core"));
}
