/*
 * Runs a blocking Redis cluster subscription on its own thread and hands messages on the given
 * channels to the supplied subscriber. The logger name carries the identifier, so output from
 * several instances can be told apart.
 */
package cluster;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;

public class PubSubListener extends Thread {
    private final Logger logger;
    private final PubSubSubscriber pubSubSubscriber;
    private final JedisCluster jedisCluster;
    private final String[] channels;

    public PubSubListener(String identifier, JedisCluster jedisCluster,
                          PubSubSubscriber pubSubSubscriber, String[] channels) {
        super(PubSubListener.class.getName());
        this.logger = LoggerFactory.getLogger(PubSubListener.class.getName()+" ["+identifier+"]");
        this.pubSubSubscriber = pubSubSubscriber;
        this.jedisCluster = jedisCluster;
        this.channels = channels;
    }

    @Override
    public void run() {
        logger.debug("Inside PubSubListener");
        try {
            // Blocks while the subscription is active
            jedisCluster.subscribe(this.pubSubSubscriber, this.channels);
        } catch(Exception e) {
            // Any failure, including one that ends the subscription, is only logged. run then
            // returns, which ends the thread.
            logger.error("subscribe channel error", e);
        }
    }
}
