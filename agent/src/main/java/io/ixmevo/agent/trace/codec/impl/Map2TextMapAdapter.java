package io.ixmevo.agent.trace.codec.impl;

import io.ixmevo.agent.thirdparty.io.opentracing.propagation.TextMap;

import java.util.Iterator;
import java.util.Map;

/**
 * TextMap carrier over a plain map: injection puts into it, extraction iterates its entries.
 */
public class Map2TextMapAdapter implements TextMap {

    private final Map<String, String> map;

    public Map2TextMapAdapter(Map<String, String> map) {
        this.map = map;
    }

    @Override
    public Iterator<Map.Entry<String, String>> iterator() {
        return map.entrySet().iterator();
    }

    @Override
    public void put(String key, String value) {
        map.put(key, value);
    }

}
