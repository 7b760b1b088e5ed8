/*
 * Contract for receiving named tags with a Boolean, Number or String value.
 */
package io.ixmevo.agent.api.invocation.annotations;

public interface InvocationAPIService {

    void setTag(String key, Boolean value);

    void setTag(String key, Number value);

    void setTag(String key, String value);

}
