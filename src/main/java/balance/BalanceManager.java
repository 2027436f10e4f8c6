/*
 * Keeps per-account balance leases for one instance, backed by a shared balance field in a Redis
 * cluster that is seeded from a database. Callers take and give back amounts through getLease and
 * returnLease, which create the account's LeaseDTO on first use. A LeaseDTO whose local balance
 * runs low is queued on leaseDTOsToIncrBalanceQ for the BalanceLeaseFromRedis threads started in
 * init. A pub/sub listener on two channels carries empty-lease notices and freeze requests, and a
 * frozen account hands out nothing and sends its local balance back to Redis. Each constructor
 * calls loadClusterNodes before the publisher and listener take the cluster connection.
 */
package balance;

import cluster.BalanceLeaseFromRedis;
import cluster.ClusterObserver;
import cluster.PubSubListener;
import cluster.PubSubPublisher;
import cluster.PubSubSubscriber;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;

import util.Functions;

public class BalanceManager {

    private final String identifier;
    /** Channel to become notified when LeaseDTOs runs out of their local balance */
    public static final String BALANCE_SYNC_CHANNEL = "EmptyLeaseChannel";
    public static final String BALANCE_FREEZE_CHANNEL = "BalanceFreezeChannel";
    public static final String LEASE_EMPTY_STATUS = "EmptyLease";
    public static final String FREEZE_REQUEST = "FreezeRequest";
    public static final String UNFREEZE_REQUEST = "UnfreezeRequest";
    public static final String ACK_FREEZE_REQUEST = "ACKFreezeRequest"; // i heard, i understood and will perform the freeze operation
    public static final String FREEZE_COMPLETE = "FreezeRequestComplete"; // freeze operation is completed, local information about the account is freed
    public static final String UNFREEZE_COMPLETE = "UnfreezeRequestComplete"; // unfreeze operation is completed
    public static final String TOKENIZER = ":";
    /**
     * Sizes the channels array; init fills both slots.
     */
    private static final int MAX_CHANNEL_COUNT = 2;

    public static final double DEFAULT_LEASE_CHUNK = 50;
    public static final int BALANCE_TAKER_COUNT = 2;
    private double thresholdToReleaseFullAmount;
    private double percentageToRelease;
    private BalanceFreezer balanceFreezer;
    /**
     * Accounts frozen while this instance held no lease for them, keyed and valued by account id.
     * getLease returns 0 while an entry is present.
     */
    private ConcurrentHashMap<Long, Long> frozenAccountsMap;

    private final Logger logger;
    public static final String CLIENT_BALANCE_TABLE = "vbClientBalance";
    public static final String BALANCE_FIELD = "cbBalance";

    private final ClusterObserver clusterObserver;
    private ConcurrentHashMap<Long, LeaseDTO> accountIdLeaseDtoMap;
    /**
     * LeaseDTOs offer themselves here once their local balance falls to their threshold, and the
     * threads in balanceTakers read from it.
     */
    public LinkedBlockingQueue<LeaseDTO> leaseDTOsToIncrBalanceQ;
    private final PubSubPublisher pubSubPublisher;
    private final PubSubSubscriber pubSubSubscriber;
    private final PubSubListener pubSubListener;
    private ArrayList<BalanceLeaseFromRedis> balanceTakers;
    /**
     * Passed to the listener as the list of channels to subscribe to.
     */
    private String[] channels = new String[MAX_CHANNEL_COUNT];

    /**
     * Sets the defaults: a full release when the local balance is at most 20, otherwise 75
     * percent. It also starts BALANCE_TAKER_COUNT taker threads, each of which holds this manager.
     */
    private void init() {
        thresholdToReleaseFullAmount = 20;
        percentageToRelease = 75;
        accountIdLeaseDtoMap = new ConcurrentHashMap<>();
        balanceFreezer = null;
        frozenAccountsMap = new ConcurrentHashMap<>();
        leaseDTOsToIncrBalanceQ = new LinkedBlockingQueue<>();

        channels[0] = BALANCE_SYNC_CHANNEL;
        channels[1] = BALANCE_FREEZE_CHANNEL;

        balanceTakers = new ArrayList<>();
        for (int i = 0; i < BALANCE_TAKER_COUNT; i++) {
            BalanceLeaseFromRedis balanceLeaseFromRedis = new BalanceLeaseFromRedis(this);
            balanceLeaseFromRedis.start();
            balanceTakers.add(balanceLeaseFromRedis);
        }
    }

    public BalanceManager(String identifier, String redisHost, int redisPort, String redisPass){
        this.identifier = identifier;
        logger = LoggerFactory.getLogger(BalanceManager.class.getName() + " [" + this.identifier + "]");
        logger.debug("BalanceManager(String identifier, String redisHost, int redisPort, String redisPass)");

        clusterObserver =new ClusterObserver(redisHost, redisPort, redisPass);
        // Nodes are loaded before any call to getClusterConnection below.
        clusterObserver.loadClusterNodes();

        logger.debug("Redis connections initialized.");

        init();

        pubSubPublisher = new PubSubPublisher(this.identifier, clusterObserver.getClusterConnection());
        pubSubSubscriber = new PubSubSubscriber(this);
        pubSubListener = new PubSubListener(this.identifier,
                clusterObserver.getClusterConnection(),
                pubSubSubscriber,
                channels);
        pubSubListener.start();
    }

    /**
     * Uses the given observer but still calls loadClusterNodes on it.
     */
    public BalanceManager(String identifier, ClusterObserver clusterObserver) {
        this.identifier = identifier;
        logger = LoggerFactory.getLogger(BalanceManager.class.getName() + " [" + this.identifier + "]");
        logger.debug("BalanceManager(String identifier, ClusterObserver clusterObserver)");

        this.clusterObserver = clusterObserver;
        this.clusterObserver.loadClusterNodes();

        logger.debug("Redis connections initialized.");

        init();

        pubSubPublisher = new PubSubPublisher(this.identifier, this.clusterObserver.getClusterConnection());
        pubSubSubscriber = new PubSubSubscriber(this);
        pubSubListener = new PubSubListener(this.identifier,
                this.clusterObserver.getClusterConnection(),
                pubSubSubscriber,
                channels);
        pubSubListener.start();
    }

    /**
     * Returns balance plus credit limit minus threshold, for example 100 + 50 - 20 = 130. If there
     * is no row or any exception, it returns 0, and the exception is only logged at debug level.
     * With several rows, the last one wins.
     */
    public double readFromDb(long accountId) {
        double balance = 0;
        try {
            Connection connection = DatabaseManager.getInstance().getConnection();
            try (Statement stmt = connection.createStatement();
                 ResultSet resultSet = stmt.executeQuery("select cbBalance, cbCreditLimit, cbThresholdAmount from " + CLIENT_BALANCE_TABLE + " where cbAccountID=" + accountId + ";")) {
                while (resultSet.next()) {
                    // usable balance = balance + credit limit - threshold amount
                    balance = Double.parseDouble(resultSet.getString("cbBalance"));
                    double credit = Double.parseDouble(resultSet.getString("cbCreditLimit"));
                    double threshold = Double.parseDouble(resultSet.getString("cbThresholdAmount"));
                    balance = balance + credit - threshold;
                }
            } finally {
                // The connection is freed in finally, even when the query or parsing fails.
                DatabaseManager.getInstance().freeConnection(connection);
            }
        } catch (Exception e) {
            logger.debug("Got exception: ", e);
        }
        return balance;
    }

    public double getLease(long accountId, double leaseAmount){
        // Covers accounts frozen before a lease existed here; an existing LeaseDTO checks its own
        // frozen flag.
        if(frozenAccountsMap.get(accountId) != null) return 0;
        LeaseDTO leaseDTO;
        // Creation runs under the map lock, so only one LeaseDTO is built per account. Its
        // constructor loads the account into Redis.
        synchronized (accountIdLeaseDtoMap) {
            leaseDTO = accountIdLeaseDtoMap.computeIfAbsent(accountId, (k) -> new LeaseDTO(accountId, this));
        }
        return leaseDTO.getLease(leaseAmount);
    }

    /**
     * Adds an unused amount back to the local balance, creating the LeaseDTO first if the account
     * has none.
     */
    public void returnLease(long accountId, double leaseAmount){
        LeaseDTO leaseDTO;
        synchronized (accountIdLeaseDtoMap) {
            leaseDTO = accountIdLeaseDtoMap.computeIfAbsent(accountId, (k) -> new LeaseDTO(accountId, this));
        }
        leaseDTO.decreaseLeaseAmount(leaseAmount);
    }

    /**
     * Sends part of the local balance back to Redis, and does nothing when there is no lease or
     * the account is frozen. For example, a local balance of 15 is at or below 20, so all of it
     * goes back; with 80, 75 percent sends 60 and keeps 20.
     */
    public void returnLeaseOnRequest(long accountId) {
        LeaseDTO leaseDTOToRelease = accountIdLeaseDtoMap.get(accountId);
        if (leaseDTOToRelease != null && frozenAccountsMap.get(accountId) == null) {
            if (leaseDTOToRelease.getAvailableLocalBalance() <= thresholdToReleaseFullAmount) {
                leaseDTOToRelease.returnAvailableBalancePercentage(100);
            } else {
                leaseDTOToRelease.returnAvailableBalancePercentage(percentageToRelease);
            }
        }
    }

    /**
     * With no lease here, the account is only recorded as frozen, and no ack or completion is
     * published.
     */
    public void processAccFreezeRequest(long accountId) {
        LeaseDTO leaseDTOToRelease = accountIdLeaseDtoMap.get(accountId);
        if (leaseDTOToRelease == null) {
            frozenAccountsMap.put(accountId, accountId);
            return;
        }

        // Freezing comes before the full release so that getLease returns 0 from here on, and so
        // the 100 percent release is not dropped by the LeaseDTO's 10-second full-release window.
        leaseDTOToRelease.setFrozen(true); //stop handing out leases for this account
        pubSubPublisher.ackFreezeRequest(accountId);

        if (balanceFreezer != null) {
            balanceFreezer.onAccFreeze(accountId);
        }

        // Completion is published only after the local balance has been offered back to Redis.
        leaseDTOToRelease.returnAvailableBalancePercentage(100);
        pubSubPublisher.publishCompletedFreeze(accountId);
    }

    /**
     * The frozen mark is removed first, so new leases can be created even when no LeaseDTO exists.
     */
    public void processAccUnfreezeRequest(long accountId) {
        frozenAccountsMap.remove(accountId);

        LeaseDTO leaseDTOToRelease = accountIdLeaseDtoMap.get(accountId);
        // Without a lease here, no unfreeze completion is published.
        if (leaseDTOToRelease == null) return;

        if (balanceFreezer != null) {
            balanceFreezer.onAccUnfreeze(accountId);
        }

        // The flag is cleared after the freezer callback and before completion is announced.
        leaseDTOToRelease.setFrozen(false);
        pubSubPublisher.publishCompletedUnfreeze(accountId);
    }

    /**
     * Takers are shut down before the local balances go back to Redis. Each lease is frozen first,
     * so its full release is not skipped for one made in the last 10 seconds. Each account key then
     * has this identifier removed by script.
     */
    public void onProcessShutdown() {
        JedisCluster jedisCluster = clusterObserver.getClusterConnection();

        // No taker can refill a lease while the balances below are being returned.
        for (BalanceLeaseFromRedis balanceLeaseFromRedis : balanceTakers) {
            balanceLeaseFromRedis.shutdown();
        }

        //clear identifiers
        for (LeaseDTO dto : accountIdLeaseDtoMap.values()) {
            dto.setFrozen(true);
            dto.returnAvailableBalancePercentage(100);
            // Uses the same table:accountId key that LeaseDTO uses for the balance field.
            Functions.executeLuaScript("BMIdRemoval.lua", jedisCluster, CLIENT_BALANCE_TABLE + TOKENIZER + dto.getAccountId(), identifier);
        }

        // Unsubscribing comes last, after every lease has been returned and every identifier
        // removed.
        pubSubSubscriber.unsubscribe();
    }

    //<editor-fold desc="Getter & Setter">
    public String getIdentifier() {
        return identifier;
    }

    public ClusterObserver getClusterObserver() {
        return clusterObserver;
    }

    public double getThresholdToReleaseFullAmount() {
        return thresholdToReleaseFullAmount;
    }

    public void setThresholdToReleaseFullAmount(double thresholdToReleaseFullAmount) {
        // Negative values are rejected and the old value is kept. 0 is accepted, and then only a
        // local balance at or below 0 counts as small enough for a full release.
        if (thresholdToReleaseFullAmount < 0) {
            logger.error("Trying to set thresholdToReleaseFullAmount to an invalid format. Setting it to {}", this.thresholdToReleaseFullAmount);
            return;
        }
        this.thresholdToReleaseFullAmount = thresholdToReleaseFullAmount;
    }

    public double getPercentageToRelease() {
        return percentageToRelease;
    }

    public void setPercentageToRelease(double percentageToRelease) {
        // Accepts values in (0, 100]. At 100 every requested release is a full one, so it falls
        // under the LeaseDTO's 10-second window.
        if (percentageToRelease > 100 || percentageToRelease <= 0) {
            logger.error("Trying to set percentageToRelease to an invalid value. Setting it to {}", this.percentageToRelease);
            return;
        }
        this.percentageToRelease = percentageToRelease;
    }

    public PubSubPublisher getPubSubPublisher() {
        return pubSubPublisher;
    }

    public BalanceFreezer getBalanceFreezer() {
        return balanceFreezer;
    }

    /**
     * May stay null; freeze and unfreeze then skip the callbacks.
     */
    public void setBalanceFreezer(BalanceFreezer balanceFreezer) {
        this.balanceFreezer = balanceFreezer;
    }
    //</editor-fold>

}
