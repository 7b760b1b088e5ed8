/*
 * Mutable record of one source line's data: its number, source text, duration, local-variable
 * snapshots and the ids of spans reached from it. The line number is fixed at construction. Every
 * other field can be filled later through its setter.
 */
package io.ixmevo.agent.trace.instrument.value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LineInfo {

    private int line;
    private String source;
    private long duration;
    private LocalVariableInfo[] localVars;
    /**
     * Stays null until setNextSpanIds or the first addNextSpanId call, so readers of
     * getNextSpanIds must handle null.
     */
    private List<String> nextSpanIds;

    public LineInfo(int line) {
        this.line = line;
    }

    public LineInfo(int line, String source, long duration, LocalVariableInfo[] localVars) {
        this.line = line;
        this.source = source;
        this.duration = duration;
        this.localVars = localVars;
    }

    public int getLine() {
        return line;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Returns the stored array itself, so changes made to it through this reference are seen by
     * this object.
     */
    public LocalVariableInfo[] getLocalVars() {
        return localVars;
    }

    public void setLocalVars(LocalVariableInfo[] localVars) {
        this.localVars = localVars;
    }

    public List<String> getNextSpanIds() {
        return nextSpanIds;
    }

    public void setNextSpanIds(List<String> nextSpanIds) {
        this.nextSpanIds = nextSpanIds;
    }

    /**
     * Creates the list on first use, then appends. Duplicates are kept, and a null id is appended
     * like any other value.
     */
    public void addNextSpanId(String nextSpanId) {
        if (this.nextSpanIds == null) {
            this.nextSpanIds = new ArrayList<String>();
        }
        this.nextSpanIds.add(nextSpanId);
    }

    @Override
    public String toString() {
        // localVars is printed through Arrays.toString, so a null array shows as "null" and the
        // elements use their own toString.
        return "LineInfo{" +
                "line=" + line +
                ", source='" + source + '\'' +
                ", duration=" + duration +
                ", localVars=" + Arrays.toString(localVars) +
                ", nextSpanIds=" + nextSpanIds +
                '}';
    }

}
