/*
 * Span tag keys for the Docker tracing helpers, all under the "docker." prefix.
 */
package io.ixmevo.agent.test.trace.integrations.docker;

public interface DockerTags {

    String DOCKER_HOST_NAME = "docker.host.name";
    String DOCKER_IMAGE_NAME = "docker.image.name";
    String DOCKER_CMD_NAME = "docker.cmd.name";
    String DOCKER_CMD_REQUEST = "docker.cmd.request";
    String DOCKER_CMD_RESPONSE = "docker.cmd.response";

}
