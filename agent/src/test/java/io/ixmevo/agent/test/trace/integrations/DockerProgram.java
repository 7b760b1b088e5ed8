package io.ixmevo.agent.test.trace.integrations;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.async.ResultCallback;
import com.github.dockerjava.api.exception.NotFoundException;
import com.github.dockerjava.api.model.Frame;
import com.github.dockerjava.api.model.PullResponseItem;
import com.github.dockerjava.core.DefaultDockerClientConfig;
import com.github.dockerjava.core.DockerClientImpl;
import com.github.dockerjava.zerodep.ZerodepDockerHttpClient;

import java.net.URI;

/**
 * Child program of DockerIT: pulls an image (async), creates and starts a container (sync), runs an exec in it
 * (create sync, start async) against the Docker Engine API stand-in given as args[0], removes it, and
 * creates one from an image it never pulled (refused).
 */
public class DockerProgram {

    public static void main(String[] args) throws Exception {
        DefaultDockerClientConfig config = DefaultDockerClientConfig.createDefaultConfigBuilder()
                .withDockerHost(args[0]).build();
        DockerClient docker = DockerClientImpl.getInstance(config,
                new ZerodepDockerHttpClient.Builder().dockerHost(URI.create(args[0])).build());

        docker.pullImageCmd("busybox").withTag("latest")
                .exec(new ResultCallback.Adapter<PullResponseItem>()).awaitCompletion();
        String containerId = docker.createContainerCmd("busybox:latest").withCmd("sleep", "60").exec().getId();
        docker.startContainerCmd(containerId).exec();
        String execId = docker.execCreateCmd(containerId).withAttachStdout(true).withCmd("echo", "hello").exec().getId();
        StringBuilder out = new StringBuilder();
        docker.execStartCmd(execId).exec(new ResultCallback.Adapter<Frame>() {
            @Override
            public void onNext(Frame frame) {
                out.append(new String(frame.getPayload()));
            }
        }).awaitCompletion();
        docker.removeContainerCmd(containerId).withForce(true).exec();
        try {
            docker.createContainerCmd("never-pulled").exec();
        } catch (NotFoundException expected) {
            System.out.println("not found: " + expected.getMessage());
        }
        System.out.println("exec output: " + out.toString().trim());
    }
}
