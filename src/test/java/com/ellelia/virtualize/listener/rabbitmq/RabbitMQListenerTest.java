/*
 * Drives a RabbitMQListener through isReady, startup and shutdown against the local broker. It
 * publishes on the test's own channel, reads the resulting queues and checks the log captured from
 * standard error. Each test that starts the listener shuts it down in a finally block, so a failed
 * assertion still stops consumption before the Broker deletes its queues and closes.
 */
package com.ellelia.virtualize.listener.rabbitmq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellelia.api.responder.IMessageHandler;
import com.ellelia.api.responder.MessageHandlerException;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.GetResponse;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/**
 * Runs the listener as the host does, against the local broker.
 */
class RabbitMQListenerTest {

    /**
     * JUnit creates a new test instance for each test method, so each test gets a fresh listener.
     */
    private final RabbitMQListener listener = new RabbitMQListener();

    /**
     * Returns the received body unchanged.
     */
    private static final IMessageHandler ECHO = message -> message.getBodyBytes();

    @Test
    void isReadyOnlyWithHostCredentialsAndKnownMode() throws Exception {
        try (Broker broker = new Broker()) {
            assertTrue(listener.isReady(Broker.config("listen_mode", "Virtualize")::get));
            // A blank host counts as not set.
            assertFalse(listener.isReady(Broker.config("host", " ")::get));

            Map<String, String> noPassword = Broker.config();
            noPassword.remove("password");
            // Without a password the listener is not ready, and the reason is logged.
            assertFalse(listener.isReady(noPassword::get));
            assertTrue(broker.log().contains(Messages.get("invalid.password.empty")));

            // An unknown mode makes isReady return false; the mode error is logged wrapped in the
            // ready warning.
            assertFalse(listener.isReady(Broker.config("listen_mode", "mirror")::get));
            assertTrue(broker.log().contains(Messages.get("listener.ready.warning",
                    Messages.get("invalid.mode", "mirror"))));
        }
    }

    @Test
    void passthroughForwardsMessagesUnchanged() throws Exception {
        try (Broker broker = new Broker()) {
            String listened = broker.queue();
            String forwarded = broker.queue();
            // Binds forwarded to amq.direct under the listened queue's name, so a message
            // forwarded there with its original routing key lands in forwarded.
            broker.channel.queueBind(forwarded, "amq.direct", listened);
            Map<String, String> config = Broker.config("listen_queue", listened,
                    "forward_exchange", "amq.direct", "auto_ack", "false");
            listener.startup(config::get, ECHO);
            try {
                AMQP.BasicProperties props = new AMQP.BasicProperties.Builder()
                        .contentType("text/plain")
                        .headers(Collections.singletonMap("tag", "a")).build();
                // The default exchange routes by queue name, so this goes straight to listened.
                broker.channel.basicPublish("", listened, props, "hello".getBytes());

                GetResponse response = broker.get(forwarded);
                assertEquals("hello", new String(response.getBody()));
                // The forwarded message keeps its routing key, its content type and its headers.
                assertEquals(listened, response.getEnvelope().getRoutingKey());
                assertEquals("text/plain", response.getProps().getContentType());
                assertEquals("a", response.getProps().getHeaders().get("tag").toString());
            } finally {
                listener.shutdown(config::get);
            }
            // Acked, so closing the listener's channel put nothing back.
            assertEquals(0, broker.channel.queueDeclarePassive(listened).getMessageCount());
        }
    }

    @Test
    void virtualizeRepliesToReplyToOrToReplyRouting() throws Exception {
        try (Broker broker = new Broker()) {
            // A random key keeps this test's binding on the shared amq.direct exchange apart from
            // others.
            String routing = UUID.randomUUID().toString();
            String replyTo = broker.queue();
            // Only a name is taken here; the queue is not declared, so it exists only if generate
            // declares it.
            String replyRouting = broker.name();
            Map<String, String> config = Broker.config("listen_mode", "virtualize",
                    "listen_exchange", "amq.direct", "listen_routing", routing,
                    "reply_routing", replyRouting, "generate", "true");
            AtomicReference<String> seen = new AtomicReference<>();
            // Records what the handler saw and answers with a UTF-8 reply built from the body.
            listener.startup(config::get, message -> {
                seen.set(message.getContentType() + "|" + message.getHeaders() + "|"
                        + message.getBodyString());
                return ("re: " + message.getBodyString()).getBytes(StandardCharsets.UTF_8);
            });
            try {
                // No reply_to: the reply goes to reply_routing, a queue that generate declares.
                // It is answered before the next message, so the queue exists once that reply came.
                // Its header has a void value.
                broker.channel.basicPublish("amq.direct", routing, new AMQP.BasicProperties.Builder()
                        .headers(Collections.singletonMap("void", null)).build(), "two".getBytes());
                AMQP.BasicProperties props = new AMQP.BasicProperties.Builder()
                        .contentType("text/plain").contentEncoding("ISO-8859-1").replyTo(replyTo)
                        .headers(Collections.singletonMap("tag", "a")).build();
                // é is a single byte in ISO-8859-1, so seeing "café" in the handler shows that the
                // body was decoded by contentEncoding.
                broker.channel.basicPublish("amq.direct", routing, props,
                        "caf\u00e9".getBytes(StandardCharsets.ISO_8859_1));
                GetResponse reply = broker.get(replyTo);
                assertEquals("re: caf\u00e9", new String(reply.getBody(), StandardCharsets.UTF_8));
                // Headers render as "name: value" lines, each ending in a newline.
                assertEquals("text/plain|tag: a\n|caf\u00e9", seen.get());
                assertEquals("re: two", new String(broker.get(replyRouting).getBody()));
            } finally {
                listener.shutdown(config::get);
            }
        }
    }

    @Test
    void handlerErrorIsLoggedAndNextMessageAnswered() throws Exception {
        try (Broker broker = new Broker()) {
            String listened = broker.queue();
            String replyTo = broker.queue();
            Map<String, String> config = Broker.config("listen_mode", "virtualize",
                    "listen_queue", listened);
            listener.startup(config::get, message -> {
                if (message.getBodyString().equals("bad")) {
                    // Throws for "bad" and echoes every other body.
                    throw new MessageHandlerException("no answer");
                }
                return message.getBodyBytes();
            });
            try {
                AMQP.BasicProperties props = new AMQP.BasicProperties.Builder()
                        .replyTo(replyTo).build();
                broker.channel.basicPublish("", listened, props, "bad".getBytes());
                broker.channel.basicPublish("", listened, props, "good".getBytes());

                // The reply to "good" shows that the failed message did not stop the consumer.
                assertEquals("good", new String(broker.get(replyTo).getBody()));
                // The log may be written after the reply arrives, so the test waits for the text.
                assertTrue(broker.awaitLog("no answer").contains("no answer"));
            } finally {
                listener.shutdown(config::get);
            }
        }
    }

    @Test
    void shutdownStopsConsumingAndIsSafeBeforeStartup() throws Exception {
        try (Broker broker = new Broker()) {
            String listened = broker.queue();
            Map<String, String> config = Broker.config("listen_queue", listened);

            // Shutting down before any startup only logs a warning and does not throw.
            listener.shutdown(config::get);
            assertTrue(broker.log().contains(Messages.get("listener.shutdown.warning")));

            listener.startup(config::get, ECHO);
            listener.shutdown(config::get);
            // Published after shutdown, the message stays on the queue, which shows that no
            // consumer is left.
            broker.channel.basicPublish("", listened, null, "late".getBytes());
            assertEquals("late", new String(broker.get(listened).getBody()));
        }
    }

    @Test
    void startupErrorsAreLoggedNotThrown() throws Exception {
        try (Broker broker = new Broker()) {
            // A non-numeric port is reported in the log, together with the bad value, rather than
            // thrown.
            listener.startup(Broker.config("port", "abc")::get, ECHO);
            assertTrue(broker.log().contains(Messages.get("listener.error")));
            assertTrue(broker.log().contains("abc"));

            listener.startup(Broker.config("listen_mode", "mirror")::get, ECHO);
            assertTrue(broker.log().contains(Messages.get("invalid.mode", "mirror")));

            // A port where no broker listens gives a connection failure; the test waits for it in
            // the log and expects it at ERROR.
            listener.startup(Broker.config("port", "1")::get, ECHO);
            String log = broker.awaitLog("Connection refused");
            assertTrue(log.contains("ERROR") && log.contains("Connection refused"), log);
        }
    }
}
