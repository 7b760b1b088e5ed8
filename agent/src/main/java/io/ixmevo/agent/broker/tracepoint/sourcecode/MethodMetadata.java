/*
 * Immutable value holding a source file name, the inclusive 1-based line span of one method in it,
 * and that method's text; SourceCodeHelper stores the text Java-escaped, so body holds no raw line
 * breaks.
 */
package io.ixmevo.agent.broker.tracepoint.sourcecode;

public class MethodMetadata {

    private final String sourceFileName;
    private final int startLine;
    private final int endLine;
    private final String body;

    public MethodMetadata(String sourceFileName, int startLine, int endLine, String body) {
        this.sourceFileName = sourceFileName;
        this.startLine = startLine;
        this.endLine = endLine;
        this.body = body;
    }

    public String getSourceFileName() {
        return sourceFileName;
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
