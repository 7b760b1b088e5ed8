package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.kinesis;

import io.ixmevo.agent.core.util.StringUtils;
import io.ixmevo.agent.trace.span.IxmevoSpan;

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

    /**
     * Puts the stream name before the shard id ("stream:shard"), so a GetRecords call on the
     * iterator can name its stream; Kinesis stream names and shard ids hold no ':'. Without a
     * stream name the shard id stays as it is.
     */
    protected static String joinStreamName(String streamName, String shardId) {
        return StringUtils.isNullOrEmpty(streamName) ? shardId : streamName + ":" + shardId;
    }

    /**
     * Tags the span with the stream name that joinStreamName put before the shard id, and returns
     * the bare shard id.
     */
    protected static String splitStreamName(IxmevoSpan span, String shardId) {
        int separator = shardId.indexOf(':');
        if (separator <= 0) {
            return shardId;
        }
        span.setTag("aws.kinesis.stream.name", shardId.substring(0, separator));
        return shardId.substring(separator + 1);
    }

}
