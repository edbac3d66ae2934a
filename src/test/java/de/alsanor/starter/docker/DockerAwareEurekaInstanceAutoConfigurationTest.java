package de.alsanor.starter.docker;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.*;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.model.ExposedPort;
import com.github.dockerjava.api.model.Ports;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.cloud.netflix.eureka.EurekaInstanceConfigBean;

class DockerAwareEurekaInstanceAutoConfigurationTest {
    private final DockerClient docker = mock(DockerClient.class, RETURNS_DEEP_STUBS);
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(Application.class).withBean(DockerClient.class, () -> docker)
            .withPropertyValues("eureka.client.register-with-eureka=false", "eureka.client.fetch-registry=false");

    @EnableAutoConfiguration
    static class Application {
    }

    @Test
    void reportsThePublishedHostPort() {
        when(docker.inspectContainerCmd(any()).exec().getNetworkSettings().getPorts())
                .thenReturn(new Ports(ExposedPort.tcp(8080), Ports.Binding.bindPort(32768)));
        runner.run(context -> assertThat(context.getBean(EurekaInstanceConfigBean.class).getNonSecurePort()).isEqualTo(32768));
    }

    @Test
    void keepsTheConfiguredPortWhenDockerCannotTell() {
        when(docker.inspectContainerCmd(any()).exec()).thenThrow(new RuntimeException("no daemon"));
        runner.run(context -> assertThat(context.getBean(EurekaInstanceConfigBean.class).getNonSecurePort()).isEqualTo(8080));
    }
}
