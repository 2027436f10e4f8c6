/*
 * Keeps one JedisCluster connection, opened lazily by loadClusterNodes through a single seed node
 * with a password; the client finds the rest of the cluster from that node. Callers must call
 * loadClusterNodes before getClusterConnection, which otherwise returns null, and every caller
 * then shares the same connection.
 */
package cluster;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;

/**
 * Holds the connection to the Redis Cluster reached through one of its nodes.
 */
public class ClusterObserver {
    private final Logger logger = LoggerFactory.getLogger(ClusterObserver.class);
    /**
     * Only the seed node; JedisCluster learns the other nodes from it.
     */
    private final String redisHost;
    private final int redisPort;
    private final String redisPass;
    private JedisCluster jedisCluster;

    public ClusterObserver(String redisHost, int redisPort, String redisPass) {
        this.redisHost = redisHost;
        this.redisPort = redisPort;
        this.redisPass = redisPass;
    }

    /**
     * Connects once; a later call keeps the connection already made.
     */
    public synchronized void loadClusterNodes() {
        // Because the method is synchronized, two concurrent first calls cannot open two
        // connections.
        if (jedisCluster != null) {
            return;
        }
        jedisCluster = new JedisCluster(Set.of(new HostAndPort(redisHost, redisPort)),
                DefaultJedisClientConfig.builder().password(redisPass).build());
        logger.debug("Connected to the cluster through {}:{}, nodes: {}", redisHost, redisPort, jedisCluster.getClusterNodes().keySet());
    }

    public JedisCluster getClusterConnection() {
        return jedisCluster;
    }
}
