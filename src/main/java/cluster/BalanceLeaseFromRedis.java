/*
 * Runs on its own named thread, taking each lease from the balance manager's blocking queue and
 * calling increaseBalance on it. It repeats until shutdown clears the loop flag and interrupts the
 * thread.
 */
package cluster;

import balance.BalanceManager;
import balance.LeaseDTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BalanceLeaseFromRedis extends Thread {
    private final Logger logger = LoggerFactory.getLogger(BalanceLeaseFromRedis.class);
    private final BalanceManager balanceManager;
    private boolean running;

    public BalanceLeaseFromRedis(BalanceManager balanceManager) {
        super(BalanceLeaseFromRedis.class.getName());
        this.balanceManager = balanceManager;
        this.running = true;
    }

    @Override
    public void run() {
        while (running) {
            try {
                // take blocks until a lease is queued, and the interrupt from shutdown wakes it so
                // the loop can recheck running.
                LeaseDTO leaseDTO = balanceManager.leaseDTOsToIncrBalanceQ.take();
                leaseDTO.increaseBalance();
            } catch (InterruptedException e) {
                logger.debug("Exception, ", e);
            }
        }
    }

    public void shutdown() {
        this.running = false;
        this.interrupt();
    }
}
