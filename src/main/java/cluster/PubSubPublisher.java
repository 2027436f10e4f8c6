/*
 * Publishes lease and freeze status messages to Redis cluster channels. Each message is a type
 * tag, the account ID and this publisher's identifier, joined by colons.
 */
package cluster;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;

public class PubSubPublisher {
    private final Logger logger;
    private final String identifier;
    private final JedisCluster jedisCluster;

    public PubSubPublisher(String identifier, JedisCluster jedisCluster) {
        this.identifier = identifier;
        this.logger = LoggerFactory.getLogger(PubSubPublisher.class.getName()+" ["+this.identifier+"]");
        this.jedisCluster = jedisCluster;
    }
    public void publishEmptyLeaseStatus(long accountID) {
        // For account 42 and identifier bm1, this sends EmptyLease:42:bm1 on EmptyLeaseChannel.
        String message = "EmptyLease:"+accountID+":"+identifier;
        jedisCluster.publish("EmptyLeaseChannel", message);
    }

    public void ackFreezeRequest(long accountID) {
        String message = "ACKFreezeRequest:"+accountID+":"+identifier;
        // The acknowledgement, freeze-complete and unfreeze-complete messages all go to
        // BalanceFreezeChannel and differ only by their leading tag.
        jedisCluster.publish("BalanceFreezeChannel", message);
    }

    public void publishCompletedFreeze(long accountID) {
        String message = "FreezeRequestComplete:"+accountID+":"+identifier;
        jedisCluster.publish("BalanceFreezeChannel", message);
    }

    public void publishCompletedUnfreeze(long accountID) {
        String message = "UnfreezeRequestComplete:"+accountID+":"+identifier;
        jedisCluster.publish("BalanceFreezeChannel", message);
    }
}
