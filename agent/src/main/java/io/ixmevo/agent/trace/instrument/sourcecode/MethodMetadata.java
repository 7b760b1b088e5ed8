/*
 * Holds, in final fields set once by the constructor, a source code reference together with one
 * method's start line, end line and body text.
 */
package io.ixmevo.agent.trace.instrument.sourcecode;

public class MethodMetadata {

    private final SourceCode sourceCode;
    /**
     * The constructor stores the line numbers as given, with no check that the start line comes
     * before the end line.
     */
    private final int startLine;
    private final int endLine;
    private final String body;

    public MethodMetadata(SourceCode sourceCode, int startLine, int endLine, String body) {
        this.sourceCode = sourceCode;
        this.startLine = startLine;
        this.endLine = endLine;
        this.body = body;
    }

    public SourceCode getSourceCode() {
        return sourceCode;
    }

    public int getStartLine() {
        return startLine;
    }

    public int getEndLine() {
        return endLine;
    }

    public String getBody() {
        return body;
    }
}
