/*
 * Holds one process-wide thread pool; execute hands each Runnable to it and returns without
 * waiting.
 */
package com.talnetor.examinationtreasure.common

import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object ThreadTaskManager {

    /**
     * Because the queue is unbounded, tasks wait for the five core threads instead of growing the
     * pool.
     */
    private val threadPoolExecutor = ThreadPoolExecutor(
        5, //核心线程数
        10, //最大线程数
        49L,
        TimeUnit.SECONDS,
        LinkedBlockingDeque(),
        ThreadPoolExecutor.DiscardPolicy()
    )

    fun execute(action:Runnable){
        threadPoolExecutor.execute(action)
    }

}
