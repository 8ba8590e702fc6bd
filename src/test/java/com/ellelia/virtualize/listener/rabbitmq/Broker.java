package com.ellelia.virtualize.listener.rabbitmq;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The test's own connection to the local broker (localhost:5672, guest/guest), its queues, and
 * the listener's log, which the host stand-in writes to standard error.
 */
final class Broker implements AutoCloseable {

    final Channel channel;
    private final Connection connection;
    private final List<String> queues = new ArrayList<>();
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    /**
     * Kept so close can put back the real standard error.
     */
    private final PrintStream err = System.err;

    Broker() throws Exception {
        connection = new ConnectionFactory().newConnection();
        channel = connection.createChannel();
        // Autoflush so the listener's lines reach the buffer while tests are still running.
        System.setErr(new PrintStream(log, true));
    }

    /** A configuration for the local broker, with the given keys and values added. */
    static Map<String, String> config(String... keysAndValues) {
        Map<String, String> values = new HashMap<>();
        values.put("host", "localhost");
        values.put("username", "guest");
        values.put("password", "guest");
        // keysAndValues must alternate key and value; an odd count throws
        // ArrayIndexOutOfBoundsException. Later pairs override the defaults, for example ("host",
        // " ").
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return values;
    }

    /** A new queue name, deleted on close. */
    String name() {
        String name = "test-" + UUID.randomUUID();
        queues.add(name);
        return name;
    }

    /** A new queue, declared as the listener declares reply queues, deleted on close. */
    String queue() throws Exception {
        // Not durable, not exclusive, not auto-deleted, so it outlives the listener's channel
        // until close deletes it.
        return channel.queueDeclare(name(), false, false, false, null).getQueue();
    }

    /** The next message on queue, waiting up to five seconds; null if none came. */
    GetResponse get(String queue) throws Exception {
        // 50 tries 100 ms apart, about five seconds. With autoAck true a message is removed as it
        // is read.
        for (int i = 0; i < 50; i++) {
            GetResponse response = channel.basicGet(queue, true);
            if (response != null) {
                return response;
            }
            Thread.sleep(100);
        }
        return null;
    }

    String log() {
        return log.toString();
    }

    /** The log once it holds text, waiting up to five seconds. */
    String awaitLog(String text) throws Exception {
        for (int i = 0; i < 50 && !log.toString().contains(text); i++) {
            Thread.sleep(100);
        }
        return log.toString();
    }

    @Override
    public void close() throws Exception {
        // Standard error is restored first, so it is back even if a queue delete fails; the
        // captured log is then replayed into the test output.
        System.setErr(err);
        err.print(log);
        for (String queue : queues) {
            channel.queueDelete(queue);
        }
        connection.close();
    }
}
