/*
 * Integration tests of BalanceManager. Each test seeds an account row in MariaDB and clears its
 * Redis hash, then drives a manager through getLease, returnLease and published channel messages.
 * It checks the Redis balance field, the BMId field and the messages caught by a recorder
 * subscribed to both channels. One shared manager serves most tests, while others start and shut
 * down their own. Helpers poll with await because the manager reacts asynchronously.
 */
package balance;

import cluster.ClusterObserver;

import databasemanager.DatabaseManager;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPubSub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs BalanceManager against the Redis Cluster and MariaDB that scripts/services.sh starts.
 */
class BalanceManagerTest {
    private static String password;
    private static ClusterObserver clusterObserver;
    private static JedisCluster redis;
    /** Everything published on the sync and freeze channels while the tests run. */
    private static final List<String> messages = new CopyOnWriteArrayList<>();
    private static final JedisPubSub recorder = new JedisPubSub() {
        @Override
        public void onMessage(String channel, String message) {
            messages.add(message);
        }
    };
    private static BalanceManager manager;

    @BeforeAll
    static void connect() throws Exception {
        Properties settings = new Properties();
        try (InputStream in = BalanceManagerTest.class.getClassLoader().getResourceAsStream("balance.properties")) {
            settings.load(in);
        }
        password = settings.getProperty("redis.password");
        clusterObserver = new ClusterObserver("127.0.0.1", 7000, password);
        clusterObserver.loadClusterNodes();
        redis = clusterObserver.getClusterConnection();
        // subscribe blocks until unsubscribe, so it runs on its own thread; waiting for
        // isSubscribed ensures no later publish is missed.
        new Thread(() -> redis.subscribe(recorder, BalanceManager.BALANCE_SYNC_CHANNEL, BalanceManager.BALANCE_FREEZE_CHANNEL)).start();
        await(recorder::isSubscribed);
        // Started after the recorder, so every message this shared manager publishes is recorded.
        manager = start("test", null);
    }

    @AfterAll
    static void disconnect() {
        manager.onProcessShutdown();
        // Ends the blocking subscribe, letting the recorder's thread finish.
        recorder.unsubscribe();
    }

    @Test
    void leasesAreRefilledFromTheBalanceSeededFromTheDatabase() {
        // Seeded so that 100 + 50 - 10 = 140 is usable, as readFromDb shows in the last test.
        seed(9001, 100, 50, 10);
        BalanceManager balanceManager = start("lease", clusterObserver);
        // With no local balance yet, the first ask gives nothing; the sleep lets the first chunk
        // arrive.
        assertEquals(0, balanceManager.getLease(9001, 20));
        sleep(2100);
        assertEquals(90, balance(9001)); // 140 seeded, the first chunk of 50 taken
        // The manager's identifier joins BMId once it has taken a chunk of this account.
        assertTrue(redis.hget(key(9001), "BMId").contains(balanceManager.getIdentifier()));
        // 50 were taken into local balance, so two asks of 20 leave 10 locally.
        assertEquals(20, balanceManager.getLease(9001, 20));
        assertEquals(20, balanceManager.getLease(9001, 20));
        await(() -> Math.abs(balance(9001)) < 0.001); // the next chunk is larger than what Redis has left
        // All 90 left in Redis came over, so local holds 10 + 90 = 100, and an ask of 500 gives
        // just that.
        assertEquals(100, balanceManager.getLease(9001, 500));
        balanceManager.onProcessShutdown();
    }

    @Test
    void aUsedUpBalanceGivesWhatIsLeftThenNothingAndPublishesEmptyLease() {
        seed(9002, 50, 0, 0);
        assertEquals(0, manager.getLease(9002, 20));
        sleep(2100);
        // All 50 usable were taken as one chunk, so Redis is at 0 after the wait.
        assertEquals(0, balance(9002));
        assertEquals(20, manager.getLease(9002, 20));
        assertEquals(20, manager.getLease(9002, 20));
        // The manager does not act on its own EmptyLease, so Redis stays at 0.
        await(() -> messages.contains("EmptyLease:9002:" + manager.getIdentifier()));
        assertEquals(0, balance(9002));
        // Of the 50, 40 are out, so an ask of 20 gets the last 10, and the next gets nothing.
        assertEquals(10, manager.getLease(9002, 20));
        assertEquals(0, manager.getLease(9002, 20));
    }

    @Test
    void aReturnedLeaseIsAddedLocallyForANewAccount() {
        seed(9003, 0, 0, 0);
        manager.returnLease(9003, 30);
        // No Redis round trip is needed: the 30 returned are already local.
        assertEquals(20, manager.getLease(9003, 20));
    }

    @Test
    void leaseRequestsOfZeroOrLessGiveNothing() {
        seed(9004, 0, 0, 0);
        manager.returnLease(9004, 30);
        assertEquals(0, manager.getLease(9004, 0));
        assertEquals(0, manager.getLease(9004, 0.001));
        assertEquals(0, manager.getLease(9004, -5));
        // The refused asks took nothing, so all 30 are still there.
        assertEquals(30, manager.getLease(9004, 30));
    }

    @Test
    void emptyLeaseFromAnotherInstanceReleasesLocalBalance() {
        seed(9005, 0, 0, 0);
        seed(9006, 0, 0, 0);
        seed(9007, 0, 0, 0);
        manager.returnLease(9005, 80);
        manager.returnLease(9006, 10);
        // Published in this order through one node, so once 9006's balance appears the two earlier
        // messages have been handled as well.
        publish(BalanceManager.BALANCE_SYNC_CHANNEL, "EmptyLease:9005:" + manager.getIdentifier());
        publish(BalanceManager.BALANCE_SYNC_CHANNEL, "EmptyLease:9007:other");
        publish(BalanceManager.BALANCE_SYNC_CHANNEL, "EmptyLease:9006:other");
        await(() -> balance(9006) == 10); // at the threshold of 20: all of it
        assertFalse(redis.hexists(key(9005), BalanceManager.BALANCE_FIELD)); // its own request
        assertFalse(redis.exists(key(9007))); // not leased here
        publish(BalanceManager.BALANCE_SYNC_CHANNEL, "EmptyLease:9005:other");
        await(() -> balance(9005) == 60); // 75 percent of 80
        seed(9016, 0, 0, 0);
        manager.returnLease(9016, 30);
        redis.hset(key(9016), BalanceManager.BALANCE_FIELD, "unreadable"); // Redis refuses the increment
        manager.returnLeaseOnRequest(9016);
        assertEquals(30, manager.getLease(9016, 30)); // what could not go back stays local
    }

    @Test
    void releasePolicyTakesOnlyValidValues() {
        BalanceManager balanceManager = start("policy", null);
        // Each of these values is out of range and leaves the defaults of 20 and 75 unchanged.
        balanceManager.setThresholdToReleaseFullAmount(-1);
        balanceManager.setPercentageToRelease(0);
        balanceManager.setPercentageToRelease(100.5);
        assertEquals(20, balanceManager.getThresholdToReleaseFullAmount());
        assertEquals(75, balanceManager.getPercentageToRelease());
        balanceManager.setThresholdToReleaseFullAmount(5);
        balanceManager.setPercentageToRelease(50);
        seed(9008, 0, 0, 0);
        balanceManager.returnLease(9008, 8);
        publish(BalanceManager.BALANCE_SYNC_CHANNEL, "EmptyLease:9008:other");
        // 8 is above the new threshold of 5, so 50 percent goes back: 4.
        await(() -> balance(9008) == 4);
        balanceManager.onProcessShutdown();
    }

    @Test
    void aFullReleaseHappensAtMostOnceInTenSeconds() {
        BalanceManager balanceManager = start("release", null);
        seed(9009, 0, 0, 0);
        balanceManager.returnLease(9009, 10);
        publish(BalanceManager.BALANCE_SYNC_CHANNEL, "EmptyLease:9009:other");
        await(() -> balance(9009) == 10);
        balanceManager.returnLease(9009, 10);
        // Called inside the ten seconds after the first full release, so nothing moves and Redis
        // stays at 10.
        balanceManager.returnLeaseOnRequest(9009);
        assertEquals(10, balance(9009));
        balanceManager.onProcessShutdown(); // shutdown gives everything back all the same
        assertEquals(20, balance(9009));
    }

    @Test
    void freezeRequestStopsLeasingAndGivesTheBalanceBack() {
        List<String> calls = freezer();
        seed(9010, 0, 0, 0);
        seed(9011, 0, 0, 0);
        manager.returnLease(9010, 10);
        // Redis holds 10 afterwards, and the freeze below still gives back within those ten
        // seconds, so the limit does not hold back a freeze.
        manager.returnLeaseOnRequest(9010); // a full release, just before the freeze
        manager.returnLease(9010, 30);
        publish(BalanceManager.BALANCE_FREEZE_CHANNEL, "FreezeRequest:9011:admin");
        publish(BalanceManager.BALANCE_FREEZE_CHANNEL, "FreezeRequest:9010:admin");
        // both go out through any node of the cluster, so they can arrive in either order
        await(() -> messages.containsAll(List.of("ACKFreezeRequest:9010:" + manager.getIdentifier(), "FreezeRequestComplete:9010:" + manager.getIdentifier())));
        // 9011 had no lease object here, so the freezer hears only of 9010.
        assertEquals(List.of("freeze 9010"), calls);
        // 10 from the full release plus the 30 held locally when the freeze came.
        assertEquals(40, balance(9010));
        manager.returnLease(9010, 30);
        // A lease returned while frozen cannot be taken: asks give 0.
        assertEquals(0, manager.getLease(9010, 10));
        assertEquals(0, manager.getLease(9011, 10));
        assertFalse(redis.exists(key(9011))); // refused before a lease object was made
        assertFalse(messages.contains("ACKFreezeRequest:9011:" + manager.getIdentifier()));
    }

    @Test
    void unfreezeRequestLiftsTheFreeze() {
        List<String> calls = freezer();
        seed(9012, 0, 0, 0);
        seed(9015, 0, 0, 0);
        manager.returnLease(9012, 30);
        publish(BalanceManager.BALANCE_FREEZE_CHANNEL, "FreezeRequest:9015:admin");
        publish(BalanceManager.BALANCE_FREEZE_CHANNEL, "UnfreezeRequest:9015:admin");
        publish(BalanceManager.BALANCE_FREEZE_CHANNEL, "FreezeRequest:9012:admin");
        publish(BalanceManager.BALANCE_FREEZE_CHANNEL, "UnfreezeRequest:9012:admin");
        // Sent through one node in order, so this last completion means the earlier requests are
        // done.
        await(() -> messages.contains("UnfreezeRequestComplete:9012:" + manager.getIdentifier()));
        // 9015 was frozen and unfrozen before it had a lease object, so only 9012 reaches the
        // freezer.
        assertEquals(List.of("freeze 9012", "unfreeze 9012"), calls);
        manager.returnLease(9012, 30);
        // After the unfreeze the account leases again from a freshly returned local balance.
        assertEquals(10, manager.getLease(9012, 10));
        manager.getLease(9015, 10);
        assertTrue(redis.exists(key(9015))); // leased again, so its lease object was made
    }

    @Test
    void shutdownGivesLocalBalancesBackAndRemovesOnlyItsIdentifier() {
        seed(9013, 0, 0, 0);
        BalanceManager first = start("first", clusterObserver);
        BalanceManager second = start("second", clusterObserver);
        first.returnLease(9013, 30);
        second.returnLease(9013, 5);
        // Counted before the shutdown, so the drop when first's listener unsubscribes can be seen.
        long subscribed = subscribers();
        first.onProcessShutdown();
        // Only first's 30 went back; second still holds its 5 locally.
        assertEquals(30, balance(9013));
        assertEquals(second.getIdentifier(), redis.hget(key(9013), "BMId"));
        await(() -> subscribers() < subscribed);
        second.onProcessShutdown();
    }

    @Test
    void usableBalanceFromTheDatabase() {
        seed(9014, 100, 50, 10);
        assertEquals(140, manager.readFromDb(9014));
        // An account with no row reads as 0.
        assertEquals(0, manager.readFromDb(-9014));
    }

    /** Records the calls of a BalanceFreezer handed to the shared manager. */
    private static List<String> freezer() {
        List<String> calls = new CopyOnWriteArrayList<>();
        manager.setBalanceFreezer(new BalanceFreezer() {
            @Override
            public void onAccFreeze(long accountId) {
                calls.add("freeze " + accountId);
            }

            @Override
            public void onAccUnfreeze(long accountId) {
                calls.add("unfreeze " + accountId);
            }
        });
        return calls;
    }

    /** Starts a manager, on the given observer or else on its own connection, and waits until its listener has subscribed. */
    private static BalanceManager start(String name, ClusterObserver observer) {
        long subscribed = subscribers();
        String identifier = name + "-" + ProcessHandle.current().pid();
        BalanceManager balanceManager = observer == null ? new BalanceManager(identifier, "127.0.0.1", 7000, password)
                : new BalanceManager(identifier, observer);
        // Waiting for the freeze-channel subscriber count to grow ensures the new manager hears
        // messages published right afterwards.
        await(() -> subscribers() > subscribed);
        return balanceManager;
    }

    /** Subscribers of the freeze channel on all nodes. */
    private static long subscribers() {
        long count = 0;
        for (String node : redis.getClusterNodes().keySet()) {
            try (Jedis jedis = new Jedis(HostAndPort.from(node), DefaultJedisClientConfig.builder().password(password).build())) {
                count += jedis.pubsubNumSub(BalanceManager.BALANCE_FREEZE_CHANNEL).get(BalanceManager.BALANCE_FREEZE_CHANNEL);
            }
        }
        return count;
    }

    /** Writes the account's row and clears its Redis hash, so the next lease object seeds it again. */
    private static void seed(long accountId, double balance, double creditLimit, double threshold) {
        try {
            Connection connection = DatabaseManager.getInstance().getConnection();
            // REPLACE overwrites a row left by an earlier run; the four values go in column order.
            try (PreparedStatement statement = connection.prepareStatement("REPLACE INTO vbClientBalance VALUES (?, ?, ?, ?)")) {
                statement.setLong(1, accountId);
                statement.setDouble(2, balance);
                statement.setDouble(3, creditLimit);
                statement.setDouble(4, threshold);
                statement.executeUpdate();
            }
            DatabaseManager.getInstance().freeConnection(connection);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        redis.del(key(accountId));
    }

    private static String key(long accountId) {
        // Built from BalanceManager's constants, so the test reads the same hash the manager
        // writes.
        return BalanceManager.CLIENT_BALANCE_TABLE + BalanceManager.TOKENIZER + accountId;
    }

    private static double balance(long accountId) {
        String balance = redis.hget(key(accountId), BalanceManager.BALANCE_FIELD);
        // A missing hash or field reads as 0, which the tests on untouched accounts rely on.
        return balance == null ? 0 : Double.parseDouble(balance);
    }

    /** Publishes through one node, so that messages arrive in the order they are sent. */
    private static void publish(String channel, String message) {
        try (Jedis jedis = new Jedis(HostAndPort.from("127.0.0.1:7000"), DefaultJedisClientConfig.builder().password(password).build())) {
            jedis.publish(channel, message);
        }
    }

    private static void await(BooleanSupplier condition) {
        // Polls every 20 ms and fails the test with "timed out" after five seconds.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            sleep(20);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
