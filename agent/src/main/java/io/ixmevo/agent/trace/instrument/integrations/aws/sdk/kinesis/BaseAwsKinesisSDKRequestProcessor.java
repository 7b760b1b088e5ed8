package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.kinesis;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public abstract class BaseAwsKinesisSDKRequestProcessor {

    protected static final String SHARD_ID_PROP_NAME = "IXMEVO::SHARD_ID";
    protected static final String SHARD_ITERATOR_PROP_NAME = "IXMEVO::SHARD_ITERATOR";

    /**
     * Maps a shard iterator to its shard id. Concurrent because processors are fetched in GLOBAL
     * scope and may serve many requesting threads.
     */
    private final ConcurrentMap<String, String> shardIdIteratorMap = new ConcurrentHashMap<String, String>();

    protected void putShardId(String shardIterator, String shardId) {
        shardIdIteratorMap.put(shardIterator, shardId);
    }

    /**
     * Removes as it reads, so each stored iterator yields its shard once; unknown iterators give
     * null.
     */
    protected String removeShardIterator(String shardIterator) {
        return shardIdIteratorMap.remove(shardIterator);
    }

}
