/*
 * Starts a runnable Eureka client application and gives it a Docker client bean that talks to a
 * real daemon.
 */
package de.alsanor.starter.docker;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.core.DefaultDockerClientConfig;
import com.github.dockerjava.core.DockerClientImpl;
import com.github.dockerjava.zerodep.ZerodepDockerHttpClient;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/** example Eureka client; its Docker daemon is the one named by DOCKER_HOST. */
@SpringBootApplication
public class ExampleApplication {
    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
    
    @Bean
    DockerClient dockerClient() {
        // The default builder takes its Docker settings, such as the daemon host, from the
        // environment and system properties.
        DefaultDockerClientConfig config = DefaultDockerClientConfig.createDefaultConfigBuilder().build();
        // The HTTP transport is pointed at the host from the same config, so the client and its
        // transport reach the same daemon.
        return DockerClientImpl.getInstance(config,
                new ZerodepDockerHttpClient.Builder().dockerHost(config.getDockerHost()).build());
    }
}
