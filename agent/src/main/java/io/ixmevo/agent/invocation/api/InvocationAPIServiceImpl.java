/*
 * Adapts the API's typed setTag overloads to InvocationSupport.setTag, so Boolean, Number and
 * String values become tags on the current context, ignored when none exists.
 */
package io.ixmevo.agent.invocation.api;

import io.ixmevo.agent.api.invocation.annotations.InvocationAPIService;
import io.ixmevo.agent.invocation.InvocationSupport;

public class InvocationAPIServiceImpl implements InvocationAPIService {

    @Override
    public void setTag(String name, Boolean value) {
        InvocationSupport.setTag(name, value);
    }

    @Override
    public void setTag(String name, Number value) {
        InvocationSupport.setTag(name, value);
    }

    @Override
    public void setTag(String name, String value) {
        InvocationSupport.setTag(name, value);
    }

}
