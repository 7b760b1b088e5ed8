package io.ixmevo.agent.trace.span;

/**
 * A span whose names can be changed after it started (e.g. once a response tells the resource).
 */
public interface IxmevoMutableSpan extends IxmevoSpan {

    void setClassName(String className);

    void setDomainName(String domainName);

}
