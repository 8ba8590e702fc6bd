/*
 * Reads settings through RabbitMQConfig getters, built over the local-broker defaults plus given
 * pairs, and checks the values, the defaults and the errors they produce.
 */
package com.ellelia.virtualize.listener.rabbitmq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * How RabbitMQConfig reads and checks the listener's settings.
 */
class RabbitMQConfigTest {

    private static RabbitMQConfig config(String... keysAndValues) {
        return new RabbitMQConfig(Broker.config(keysAndValues)::get);
    }

    @Test
    void portIsUnsetOrAPositiveNumber() throws Exception {
        // An unset port reads as -1; 0 is rejected with the message for a non-positive port.
        assertEquals(-1, config().getPort());
        assertEquals(5673, config("port", "5673").getPort());
        assertEquals(Messages.get("invalid.port.negative", 0),
                assertThrows(InvalidConfigException.class, () -> config("port", "0").getPort())
                        .getMessage());
        // The value is not trimmed, so a leading space makes it fail as not a number, unlike
        // log_level below.
        assertEquals(Messages.get("invalid.port.nan", " 5672"),
                assertThrows(InvalidConfigException.class, () -> config("port", " 5672").getPort())
                        .getMessage());
    }

    @Test
    void modeDefaultsToPassthroughAndIgnoresCase() throws Exception {
        assertEquals(RabbitMQConfig.Mode.PASSTHROUGH, config().getMode());
        // "Virtualize" matches VIRTUALIZE, so case is ignored; an unknown name such as "mirror"
        // throws.
        assertEquals(RabbitMQConfig.Mode.VIRTUALIZE, config("listen_mode", "Virtualize").getMode());
        assertThrows(InvalidConfigException.class, () -> config("listen_mode", "mirror").getMode());
    }

    @Test
    void booleansKeepTheirOwnDefaults() {
        RabbitMQConfig unset = config();
        assertTrue(unset.isAutoRecover() && unset.isTopologyRecover() && unset.isAutoAck());
        assertFalse(unset.generateReplyToQueue() || unset.replyToDurability()
                || unset.autoDeleteReplyTo() || unset.getUseSsl());
        // auto_recover defaults to true, yet "yes" reads as false: only "true", in any case,
        // counts as true.
        assertFalse(config("auto_recover", "yes").isAutoRecover());
        assertTrue(config("generate", "TRUE").generateReplyToQueue());
    }

    @Test
    void logLevelIsTrimmedAndOutOfRangeFallsBackToDefault() {
        // The value is trimmed before parsing, so " 4 " gives 4.
        assertEquals(4, config("log_level", " 4 ").getLogLevel());
        // 0 and 6 lie outside 1 to 5, and "four" is not a number; all three give the default
        // rather than an error.
        assertEquals(RabbitMQConfig.DEFAULT_LOG_LEVEL, config("log_level", "0").getLogLevel());
        assertEquals(RabbitMQConfig.DEFAULT_LOG_LEVEL, config("log_level", "6").getLogLevel());
        assertEquals(RabbitMQConfig.DEFAULT_LOG_LEVEL, config("log_level", "four").getLogLevel());
    }
}
