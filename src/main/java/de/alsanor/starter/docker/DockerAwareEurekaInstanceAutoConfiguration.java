package de.alsanor.starter.docker;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.model.ExposedPort;
import com.github.dockerjava.api.model.Ports;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.cloud.netflix.eureka.EurekaClientAutoConfiguration;
import org.springframework.cloud.netflix.eureka.EurekaInstanceConfigBean;
import org.springframework.context.annotation.Configuration;

/**
 * this class is responsible for auto-configuring the non secure port, which the eureka instance
 * will report to eureka server. the ports in use by the eureka instance will differ if it is
 * running inside a docker container.
 */
@Configuration
@AutoConfigureAfter(EurekaClientAutoConfiguration.class)
@ConditionalOnBean({EurekaInstanceConfigBean.class, DockerClient.class})
public class DockerAwareEurekaInstanceAutoConfiguration {
    private static final Log log = LogFactory.getLog(DockerAwareEurekaInstanceAutoConfiguration.class);
    
    public DockerAwareEurekaInstanceAutoConfiguration(EurekaInstanceConfigBean eurekaInstanceConfig, DockerClient dockerClient) {
        try {
            // Docker sets a container's hostname to its short id by default, and inspect accepts
            // that id.
            InspectContainerResponse response = dockerClient.inspectContainerCmd(containerId()).exec();
            Ports ports = response.getNetworkSettings().getPorts();
            // Only the bindings of the service's container port count; each overwrites the previous
            // one. A non-numeric host port spec makes parseInt throw, which ends the loop and keeps
            // whatever port was set before.
            for (Ports.Binding binding : ports.getBindings().get(ExposedPort.tcp(eurekaInstanceConfig.getNonSecurePort()))) {
                eurekaInstanceConfig.setNonSecurePort(Integer.parseInt(binding.getHostPortSpec()));
            }
        } catch (Exception nonFatalException) {
            // Any failure, such as running outside Docker or an unreachable daemon, is only logged
            // so that startup continues with the configured port.
            log.info("unable to determine Docker host port (ignored)", nonFatalException);
        }
    }
    
    /** @return the container id read from /etc/hostname, or the HOSTNAME environment variable if that file cannot be read. */
    static private String containerId() {
        try (InputStream inputStream = new FileInputStream("/etc/hostname");
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, Charset.forName("UTF-8"));
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
            // trim drops the surrounding whitespace so the id matches.
            return bufferedReader.readLine().trim();
        } catch (IOException runningOutsideAContainer) {
            return System.getenv("HOSTNAME");
        }
    }
}
