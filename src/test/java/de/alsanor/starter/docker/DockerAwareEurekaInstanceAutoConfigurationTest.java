/*
 * Tests that a running context takes the Eureka instance's non-secure port from the host port that
 * Docker publishes for the container. Each test first stubs the mocked Docker client, then starts
 * a context through the shared runner and reads the port from EurekaInstanceConfigBean.
 */
package de.alsanor.starter.docker;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.*;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.model.ExposedPort;
import com.github.dockerjava.api.model.Ports;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.cloud.netflix.eureka.EurekaInstanceConfigBean;

class DockerAwareEurekaInstanceAutoConfigurationTest {
    /**
     * Deep stubs let the whole inspect chain be stubbed in one statement without mocking each
     * intermediate object.
     */
    private final DockerClient docker = mock(DockerClient.class, RETURNS_DEEP_STUBS);
    /**
     * Turning off registration and registry fetching lets the context start without a reachable
     * Eureka server.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(Application.class).withBean(DockerClient.class, () -> docker)
            .withPropertyValues("eureka.client.register-with-eureka=false", "eureka.client.fetch-registry=false");

    @EnableAutoConfiguration
    static class Application {
    }

    @Test
    void reportsThePublishedHostPort() {
        // LinkedHashMap keeps the insertion order; 8081 has null bindings, so it is not published,
        // and the expected 32768 is the host port bound to 8080 rather than 9090's 32769.
        Map<ExposedPort, Ports.Binding[]> bindings = new LinkedHashMap<>();
        bindings.put(ExposedPort.tcp(8081), null);
        bindings.put(ExposedPort.tcp(8080), new Ports.Binding[] {Ports.Binding.bindPort(32768)});
        bindings.put(ExposedPort.tcp(9090), new Ports.Binding[] {Ports.Binding.bindPort(32769)});
        when(docker.inspectContainerCmd(any()).exec().getNetworkSettings().getPorts().getBindings()).thenReturn(bindings);
        runner.run(context -> assertThat(context.getBean(EurekaInstanceConfigBean.class).getNonSecurePort()).isEqualTo(32768));
    }

    @Test
    void keepsTheConfiguredPortWhenDockerCannotTell() {
        // Failing the inspect call stands for an unreachable daemon, and the expected 8080 is the
        // port the context has without Docker's answer.
        when(docker.inspectContainerCmd(any()).exec()).thenThrow(new RuntimeException("no daemon"));
        runner.run(context -> assertThat(context.getBean(EurekaInstanceConfigBean.class).getNonSecurePort()).isEqualTo(8080));
    }
}
