package io.ixmevo.agent.binary.model.impl;

/**
 * Kinds of binary content, each with its content type and the file extension appended to a file
 * name.
 */
public enum BinaryMonitoringDataType {

    PNG("image/png", ".png");

    private final String contentType;
    private final String fileExtension;

    BinaryMonitoringDataType(String contentType, String fileExtension) {
        this.contentType = contentType;
        this.fileExtension = fileExtension;
    }

    public String getContentType() {
        return contentType;
    }

    public String getFileExtension() {
        return fileExtension;
    }

}
