/*
 * Builds one binary monitoring item with a fixed trace id, the PNG content type, a file name made
 * from the PNG extension and Base64 text as content, then reports it through BinarySupport;
 * BinaryIT asserts each of these values on the collector side.
 */
package io.ixmevo.agent.binary;

import io.ixmevo.agent.binary.model.impl.BinaryMonitoringDataType;
import io.ixmevo.agent.binary.model.impl.StandardBinaryMonitoringData;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Child program of BinaryIT: reports one PNG binary through BinarySupport.
 */
public class BinaryProgram {

    public static void main(String[] args) {
        StandardBinaryMonitoringData binary = StandardBinaryMonitoringData.builder()
                .withTraceId("binary-trace")
                .withContentType(BinaryMonitoringDataType.PNG.getContentType())
                .withContentData(Base64.getEncoder().encodeToString("not really a png".getBytes(StandardCharsets.UTF_8)))
                .withFileName("screenshot" + BinaryMonitoringDataType.PNG.getFileExtension())
                .build();
        BinarySupport.reportBinary(binary);
    }

}
