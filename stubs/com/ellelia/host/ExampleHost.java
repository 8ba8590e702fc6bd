/*
 * Example host: a stand-in for the service-virtualization host that loads the RabbitMQ listener.
 * It reads the listener configuration from the properties file named on the command line, starts
 * the listener with a responder that describes each message it receives, and shuts the listener
 * down when a line is entered or standard input ends.
 */
package com.ellelia.host;

import com.ellelia.api.ICustomMessage;
import com.ellelia.api.responder.ICustomMessageListenerConfiguration;
import com.ellelia.virtualize.listener.rabbitmq.RabbitMQListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public final class ExampleHost {

    private ExampleHost() {
    }

    public static void main(String[] args) throws IOException {
        Properties properties = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            properties.load(in);
        }
        ICustomMessageListenerConfiguration config = properties::getProperty;

        RabbitMQListener listener = new RabbitMQListener();
        if (!listener.isReady(config)) {
            System.out.println("The listener is not ready; check " + args[0]);
            return;
        }
        listener.startup(config, ExampleHost::respond);
        System.out.println("Listening; press Enter to stop.");
        new BufferedReader(new InputStreamReader(System.in)).readLine();
        listener.shutdown(config);
    }

    /** The responder: answers with what it read from the message. */
    static byte[] respond(ICustomMessage<Object> message) {
        String reply = "content type: " + message.getContentType() + "\nencoding: "
                + message.getCharacterEncoding() + "\n" + message.getHeaders() + "body: "
                + message.getBodyString();
        return reply.getBytes(StandardCharsets.UTF_8);
    }
}
