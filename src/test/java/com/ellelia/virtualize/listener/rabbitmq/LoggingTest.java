/*
 * Checks, through real configurations, which levels each log_level setting enables, and checks the
 * exact debug line produced when a virtualize listener starts.
 */
package com.ellelia.virtualize.listener.rabbitmq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellelia.virtualize.listener.rabbitmq.shaded.slf4j.Logger;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The log_level setting and the lines that the listener's logger writes.
 */
class LoggingTest {

    @Test
    void logLevelSelectsTheLevelOfTheLoggerSettings() {
        // 1 = error, 2 = warn, 3 = info, 4 = debug, 5 = trace
        for (int level = 1; level <= 5; level++) {
            // Each pass builds a fresh configuration whose log_level is 1 through 5, then reads
            // the levels enabled on its logger.
            Logger logger = new RabbitMQConfig(Broker.config("log_level", "" + level)::get)
                    .getLogger();
            boolean[] enabled = { logger.isTraceEnabled(), logger.isDebugEnabled(),
                    logger.isInfoEnabled(), logger.isWarnEnabled(), logger.isErrorEnabled() };
            for (int i = 0; i < enabled.length; i++) {
                // The array runs from trace to error, so log_level L enables the indices from 5 -
                // L upwards: for 3, indices 2 to 4 (info, warn, error) are on, and trace and debug
                // are off.
                assertEquals(i >= 5 - level, enabled[i], "log_level " + level + ", level " + i);
            }
        }
    }

    @Test
    void debugLineCarriesLevelNameAndConfiguredValues() throws Exception {
        try (Broker broker = new Broker()) {
            // At log_level 4 the debug lines are enabled; starting and then stopping the listener
            // is enough to write the handler line to the captured standard error.
            Map<String, String> config = Broker.config("log_level", "4", "listen_mode",
                    "virtualize", "reply_exchange", "amq.direct", "reply_routing", "r1",
                    "durable", "true", "auto_delete", "true");
            RabbitMQListener listener = new RabbitMQListener();
            listener.startup(config::get, message -> message.getBodyBytes());
            listener.shutdown(config::get);

            // The leading "] " is the end of the thread name, so this also confirms that the
            // thread name, the level and the logger name come before the message.
            assertTrue(broker.log().contains("] DEBUG " + RabbitMQConfig.class.getName()
                    + ".4.RabbitMQConfig - Creating virtualize handler with exchange=amq.direct"
                    + " routingKey=r1 generate=false durable=true autodelete=true"), broker.log());
        }
    }
}
