/*
 * Groups published items into lists for one consumer callback using an LMAX Disruptor ring buffer.
 * Producers claim sequences, store items in reusable Element slots and publish them. The single
 * handler thread collects items and calls the consumer when the Disruptor marks the end of the
 * currently available events, or when batchSize items have gathered.
 */
package kd.bos.ais.core;

import com.lmax.disruptor.EventFactory;
import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.WaitStrategy;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadFactory;
import java.util.function.Consumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 批处理器。
 * 基于Disruptor，发布数据时自动成组。
 * @param <T> 元素值的类型
 */
public class BatchProcessor<T> {

    private static final Log log = LogFactory.getLog(BatchProcessor.class);

    /**
     * The Disruptor requires a power of two and the value is passed on as is, so a wrong size
     * fails inside the constructor.
     */
    private final int bufferSize;
    private final int batchSize;
    private RingBuffer<Element<T>> ringBuffer;
    private final Consumer<List<T>> consumer;

    /**
     * 构造方法
     *
     * @param bufferSize             缓冲区大小
     * @param producerType           是否多生产者
     * @param waitStrategy           等待策略
     * @param consumerThreadFactory  消费者线程工厂
     * @param consumer               消费者
     * @param batchSize              批次大小
     */
    public BatchProcessor(int bufferSize,
                          ProducerType producerType,
                          WaitStrategy waitStrategy,
                          ThreadFactory consumerThreadFactory,
                          Consumer<List<T>> consumer,
                          int batchSize) {
        this.consumer = consumer;
        this.bufferSize = bufferSize;
        this.batchSize = batchSize;
        init(producerType, waitStrategy, consumerThreadFactory);
    }

    private void init(ProducerType producerType, WaitStrategy waitStrategy, ThreadFactory consumerThreadFactory) {
        Disruptor<Element<T>> disruptor = new Disruptor<>(
                getEventFactory(), bufferSize, consumerThreadFactory, producerType, waitStrategy);
        disruptor.handleEventsWith(getEventHandler());
        disruptor.start();
        ringBuffer = disruptor.getRingBuffer();
    }

    /**
     * 发布单个元素。
     * @param t 元素值
     */
    public void put(T t) {
        // next() blocks while the ring is full, so producers wait for the consumer. publish sits
        // in finally so a claimed slot is always released, even if setting the value fails.
        long seq = ringBuffer.next();
        try {
            Element<T> e = ringBuffer.get(seq);
            e.set(t);
        } finally {
            ringBuffer.publish(seq);
        }
    }

    /**
     * 发布一批元素。
     * @param list 元素列表
     */
    public void put(List<T> list) {
        int n = list.size();
        // next(n) claims n slots and returns the highest sequence, so the first is endSeq - (n -
        // 1); e.g. n = 3 and endSeq = 12 gives slots 10, 11 and 12. An empty list, or n above
        // bufferSize, makes the Disruptor throw.
        long endSeq = ringBuffer.next(n);
        long startSeq = endSeq - (n - 1);
        try {
            for (int i = 0; i < n; i++) {
                long seq = startSeq + i;
                Element<T> event = ringBuffer.get(seq);
                event.set(list.get(i));
            }
        } finally {
            ringBuffer.publish(startSeq, endSeq);
        }
    }

    private EventFactory<Element<T>> getEventFactory() {
        return ()-> new Element<>();
    }

    private EventHandler<Element<T>> getEventHandler(){
        return new EventHandler<Element<T>>() {
            // 批次缓冲区
            private List<T> cache = new ArrayList<>(batchSize);
            @Override
            public void onEvent(Element<T> element, long sequence, boolean endOfBatch) {
                this.process(element, endOfBatch);
            }
            private void process(Element<T> element, boolean endOfBatch){
                try {
                    cache.add(element.get());
                    // endOfBatch is true for the last event available right now, so a slow trickle
                    // of items is handed over at once instead of waiting to fill a batch.
                    if (endOfBatch || (cache.size() >= batchSize)) {
                        log.info(String.format("start batch consume, this batch size is %s. endOfBatch: %s", cache.size(), endOfBatch));
                        // The consumer receives this same list, which is cleared right afterwards,
                        // also when the consumer fails, so it must not keep a reference to it.
                        consumer.accept(cache);
                        cache.clear();
                        log.info("batch end consume.");
                    }
                }catch (Exception e){
                    log.warn("consume error: " + e.getMessage(), e);
                    // Gathered items are dropped, not retried, including those a failing consumer
                    // call had already received.
                    cache.clear();
                }
            }
        };
    }

    /**
     * A slot pre-allocated by the event factory; its value is overwritten on reuse, never cleared.
     */
    private static class Element<T>{
        private T value;

        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }
    }
}
