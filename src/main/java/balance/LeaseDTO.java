package balance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;

import util.DisplayFormat;
import util.Functions;

/**
 * Local share of one account's balance in Redis. When the local balance drops to
 * LOCAL_BALANCE_THRESHOLD or below, the object queues itself for a taker thread to refill.
 */
public class LeaseDTO {

    private final Logger logger;
    private final long accountId;
    private static final long BALANCE_EXHAUSTION_THRESHOLD_TIME = 30 * 1000; // 30sec
    /**
     * In seconds, the minimum gap between two full releases.
     */
    private static final long WAIT_TIME_BEFORE_FULL_RELEASE = 10;
    private static final double LOCAL_BALANCE_THRESHOLD = 10;
    private LeaseDTOStatus leaseDTOStatus;
    private final BalanceManager balanceManager;
    private double availableLocalBalance;
    private double localBalanceLeaseChunk;
    private boolean isFrozen;
    private long balanceZeroTime;
    private long fullBalanceReleaseTime;
    private long lastBalanceLeaseTime;

    private final Object localBalanceTransactionLock = new Object();


    /**
     * Construction reaches Redis and possibly the database.
     */
    public LeaseDTO(long accountId, BalanceManager balanceManager) {
        this.accountId = accountId;
        logger = LoggerFactory.getLogger(LeaseDTO.class.getName() + " [" + this.accountId + "]");
        this.balanceManager = balanceManager;
        this.balanceZeroTime = 0;
        this.availableLocalBalance = 0;
        this.fullBalanceReleaseTime =0;
        this.isFrozen = false;
        this.localBalanceLeaseChunk = 0;
        this.lastBalanceLeaseTime = 0;
        this.leaseDTOStatus = LeaseDTOStatus.WORKING;
        logger.debug("Calling loadLeaseInfoToClusterIfNotPresent");
        loadLeaseInfoToClusterIfNotPresent();
    }

    /**
     * Seeds the Redis field from the database when the key is missing. If the increment's result
     * differs from the amount added, another instance seeded it at the same time, so the amount is
     * taken back out. For example, 140 read while another already added 140 gives 280, then 140 is
     * subtracted. A zero balance writes nothing. The identifier is registered even when the key
     * already existed.
     */
    private void loadLeaseInfoToClusterIfNotPresent() {
        String leaseKey = BalanceManager.CLIENT_BALANCE_TABLE + BalanceManager.TOKENIZER + accountId;
        try{
            JedisCluster jedisCluster = balanceManager.getClusterObserver().getClusterConnection();
            if (!jedisCluster.exists(leaseKey)) {
                try {
                    logger.debug("Reading accountId: {} from database", accountId);
                    double balance = balanceManager.readFromDb(accountId);
                    if (balance != 0){
                        double remainingBalance = jedisCluster.hincrByFloat(leaseKey, BalanceManager.BALANCE_FIELD, balance);
                        if (remainingBalance != balance) {
                            jedisCluster.hincrByFloat(leaseKey, BalanceManager.BALANCE_FIELD, -balance);
                        }
                    }
                } catch (Exception e) {
                    logger.debug("Exception", e);
                }
            }
            logger.debug("Trying to update BMId field");
            Functions.executeLuaScript("BMIdInsertion.lua", jedisCluster, leaseKey, balanceManager.getIdentifier());
        }catch ( Exception e){
            logger.debug("Exception", e );
        }

    }


    /**
     * Requests are rounded first; one that rounds to 0 returns 0. For example, with 30 local and
     * 50 asked, 30 is given, local drops to 0, and leases are refused for 2 seconds.
     */
    public double getLease(double lease) {
        if (isFrozen) {
            return 0;
        }
        lease = DisplayFormat.getRoundedDecimal(lease, DisplayFormat.getDefaultDecimalPoint());
        if(lease==0) return lease;
        if(lease < 0 ){
            logger.error("Negative lease: " + lease + " was asked from: " + Functions.getStackTrace());
            return 0;
        }
        
//        After the local balance has run out, no lease is given for two seconds.
        if(System.currentTimeMillis() - balanceZeroTime < 2000){
            logger.warn("zero or negative balance has been detected, holding lease giving for 2 seconds");
            return 0;
        }
        
//		The lease is deducted from the local balance, so that we don't lease more than we have.
        synchronized (localBalanceTransactionLock) {
//			If the local balance is smaller than the lease, only the remaining local balance is given.
            if (availableLocalBalance >= lease) {
                availableLocalBalance -= lease;
                availableLocalBalance = DisplayFormat.getRoundedDecimal(availableLocalBalance, DisplayFormat.getDefaultDecimalPoint());
            } else if (availableLocalBalance > 0) {
                lease = availableLocalBalance; //return the balance as the lease
                availableLocalBalance = 0;
                balanceZeroTime = System.currentTimeMillis();
            } else { //availableLocalBalance is ZERO or Negative
                lease = 0;
                balanceZeroTime = System.currentTimeMillis();
            }
            // The status check keeps this object in the queue at most once until increaseBalance
            // sets it back to WORKING.
            if(availableLocalBalance <=LOCAL_BALANCE_THRESHOLD
                    && leaseDTOStatus == LeaseDTOStatus.WORKING) {
            	//queue this lease for the balance takers to refill it from redis
                leaseDTOStatus = LeaseDTOStatus.IN_BALANCE_INCREASE_QUEUE;
                // The chunk is fixed before queueing, so the taker uses this value.
                localBalanceLeaseChunk = DisplayFormat.getRoundedDecimal(determineLocalLeaseChunk(lastBalanceLeaseTime, localBalanceLeaseChunk), DisplayFormat.getDefaultDecimalPoint());
                balanceManager.leaseDTOsToIncrBalanceQ.offer(this);
            }
        }
        return lease;
    }
    
//	Returns unused lease back to the local balance
    public void decreaseLeaseAmount(double extraLease) {
    	if(extraLease == 0){
            return;
        } else if (extraLease <0){
            logger.warn("Returning negative lease: " + extraLease + " calledFrom: " + Functions.getStackTrace());
        }
        
        
        synchronized (localBalanceTransactionLock) {
            availableLocalBalance += extraLease;
            availableLocalBalance = DisplayFormat.getRoundedDecimal(availableLocalBalance, DisplayFormat.getDefaultDecimalPoint());
            logger.debug("Returned lease: {} result {}", extraLease, availableLocalBalance);
        }
    }

    /**
     * Full (100 percent) releases of a lease that is not frozen happen at most once per
     * WAIT_TIME_BEFORE_FULL_RELEASE; later ones in that window are dropped. An amount that Redis
     * does not take stays local. Waits out a running refill so the amount is taken from the
     * refilled balance. For example, 80 local at 75 percent sends 60 to Redis and keeps 20.
     */
    public void returnAvailableBalancePercentage(double percentage) {
        double releaseAmount, availableAmountInRedis;
        if (availableLocalBalance == 0) {
            return;
        }

        if (percentage == 100 && !isFrozen) {
            if (System.currentTimeMillis() - fullBalanceReleaseTime < WAIT_TIME_BEFORE_FULL_RELEASE * 1000) {
                logger.debug("Balance release time is under threshold " + WAIT_TIME_BEFORE_FULL_RELEASE + " seconds");
                return;
            }
            fullBalanceReleaseTime = System.currentTimeMillis();
        }

        while (leaseDTOStatus == LeaseDTOStatus.BALANCE_INCREASE_ONGOING) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                logger.debug("Exception", e);
            }
        }
        synchronized (localBalanceTransactionLock) {
            releaseAmount = availableLocalBalance * percentage / 100;
            availableLocalBalance -= releaseAmount;
        }

        String leaseKey = BalanceManager.CLIENT_BALANCE_TABLE + BalanceManager.TOKENIZER + accountId;
        long startTime = System.currentTimeMillis();
        JedisCluster jedisCluster;
        try {
            jedisCluster = balanceManager.getClusterObserver().getClusterConnection();
            releaseAmount = DisplayFormat.getRoundedDecimal(releaseAmount, DisplayFormat.getDefaultDecimalPoint());
			availableAmountInRedis = jedisCluster.hincrByFloat(leaseKey, BalanceManager.BALANCE_FIELD, releaseAmount);
			long time = System.currentTimeMillis() - startTime;
			availableAmountInRedis = DisplayFormat.getRoundedDecimal(availableAmountInRedis, DisplayFormat.getDefaultDecimalPoint());
			logger.debug("Returned lease: {}, availableAmountInRedis: {}, Time: {} ms", releaseAmount, availableAmountInRedis, time);
        } catch (Exception e) {
            logger.debug("Exception", e);
            synchronized (localBalanceTransactionLock) {
                availableLocalBalance = DisplayFormat.getRoundedDecimal(availableLocalBalance + releaseAmount, DisplayFormat.getDefaultDecimalPoint());
            }
        }
    }

    
//	Scales the previous lease chunk by 30 sec divided by the time since the last lease, so that
//	the request rate stays roughly constant.
    private double determineLocalLeaseChunk(long prevLeaseTime, double prevLeaseChunk) {
        // For example, a chunk of 50 refilled 10 s ago becomes 50 * 30000 / 10000 = 150. If more
        // than 30 s have passed, the chunk stays 50.
        if(prevLeaseTime == 0 || prevLeaseChunk == 0 ) return BalanceManager.DEFAULT_LEASE_CHUNK;
        if(prevLeaseTime < 0 || prevLeaseChunk < 0 ) return 0;
        
        if(System.currentTimeMillis() - prevLeaseTime > BALANCE_EXHAUSTION_THRESHOLD_TIME){
            return prevLeaseChunk;
        }else{
            return (prevLeaseChunk * BALANCE_EXHAUSTION_THRESHOLD_TIME)/(System.currentTimeMillis() - prevLeaseTime);
        }
    }
    
//	increase the local balance from redis (used by the balance takers)
    public void increaseBalance() {
        // While this status is set, returnAvailableBalancePercentage waits. The reset at the end
        // runs even after an exception, which lets getLease queue the object again.
        leaseDTOStatus = LeaseDTOStatus.BALANCE_INCREASE_ONGOING;
        String leaseKey = BalanceManager.CLIENT_BALANCE_TABLE + BalanceManager.TOKENIZER + getAccountId();
        JedisCluster jedisCluster =  balanceManager.getClusterObserver().getClusterConnection();
        try {
            double balanceInRedis = jedisCluster.hincrByFloat(leaseKey, BalanceManager.BALANCE_FIELD, -localBalanceLeaseChunk);
            
            lastBalanceLeaseTime = System.currentTimeMillis();
            balanceInRedis = DisplayFormat.getRoundedDecimal(balanceInRedis, DisplayFormat.getDefaultDecimalPoint());
            //Can Go With Balance
            if (balanceInRedis >= 0) {
                synchronized (localBalanceTransactionLock) {
                    availableLocalBalance += localBalanceLeaseChunk;
                    availableLocalBalance = DisplayFormat.getRoundedDecimal(availableLocalBalance, DisplayFormat.getDefaultDecimalPoint());
                }
                //Can partially Go With Balance
            } else if (-balanceInRedis < localBalanceLeaseChunk) {
                double returnBalance = -balanceInRedis;
                returnBalance = DisplayFormat.getRoundedDecimal(returnBalance, DisplayFormat.getDefaultDecimalPoint());
                jedisCluster.hincrByFloat(leaseKey, BalanceManager.BALANCE_FIELD, returnBalance);
                
                synchronized (localBalanceTransactionLock) {
                	//we increase the local balance by the lease chunk minus the returned balance
                    availableLocalBalance += localBalanceLeaseChunk - returnBalance;
                    availableLocalBalance = DisplayFormat.getRoundedDecimal(availableLocalBalance, DisplayFormat.getDefaultDecimalPoint());
                }
                logger.warn("Returned back negative lease {} and doing partial lease {} ", returnBalance, localBalanceLeaseChunk - returnBalance);
                //Cannot Go with Balance
            } else {
                // Redis had nothing to give: the whole chunk goes back to the field and other
                // instances are told this account's lease is empty.
                balanceInRedis = jedisCluster.hincrByFloat(leaseKey, BalanceManager.BALANCE_FIELD, localBalanceLeaseChunk);
                balanceInRedis = DisplayFormat.getRoundedDecimal(balanceInRedis, DisplayFormat.getDefaultDecimalPoint());
                logger.debug("Returned lease: {} result {}", localBalanceLeaseChunk, balanceInRedis);
                balanceManager.getPubSubPublisher().publishEmptyLeaseStatus(getAccountId());
            }
        } catch (Exception e) {
            logger.debug("Exception, ", e);
        }
        leaseDTOStatus = LeaseDTOStatus.WORKING;
    }

    //<editor-fold desc="Getter & Setter">
    public long getAccountId() {
        return accountId;
    }

    public double getAvailableLocalBalance() {
        return availableLocalBalance;
    }

    public void setFrozen(boolean isFrozen) {
        this.isFrozen = isFrozen;
    }
    //</editor-fold>
}
