/*
 * Parses messages from the sync and freeze channels and turns them into BalanceManager calls.
 * EmptyLease on the sync channel asks this instance to give back lease, and FreezeRequest and
 * UnfreezeRequest on the freeze channel freeze or unfreeze an account. Other types, and messages
 * with fewer than three parts, are ignored.
 */
package cluster;

import balance.BalanceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisPubSub;

/**
 * Hands the requests of other instances, "Type:accountID:identifier", to the BalanceManager.
 * Acknowledgements and completions are answers and change nothing.
 */
public class PubSubSubscriber extends JedisPubSub {
    private final Logger logger;
    private final BalanceManager balanceManager;

    public PubSubSubscriber(BalanceManager balanceManager) {
        this.balanceManager = balanceManager;
        // Putting the manager's identifier in the logger name separates the log lines of several
        // instances running in one process.
        this.logger = LoggerFactory.getLogger(PubSubSubscriber.class.getName() + " [" + balanceManager.getIdentifier() + "]");
    }

    @Override
    public void onMessage(String channel, String message) {
        logger.debug("Got {} on {}", message, channel);
        // The limit of 3 keeps any colons in the identifier inside the third part.
        String[] parts = message.split(BalanceManager.TOKENIZER, 3);
        if (parts.length < 3) {
            return;
        }
        // A non-numeric account id makes parseLong throw NumberFormatException out of onMessage.
        long accountId = Long.parseLong(parts[1]);
        if (BalanceManager.BALANCE_SYNC_CHANNEL.equals(channel)) {
            // an instance's own EmptyLease is no request to itself
            if (BalanceManager.LEASE_EMPTY_STATUS.equals(parts[0]) && !balanceManager.getIdentifier().equals(parts[2])) {
                balanceManager.returnLeaseOnRequest(accountId);
            }
        } else if (BalanceManager.BALANCE_FREEZE_CHANNEL.equals(channel)) {
            if (BalanceManager.FREEZE_REQUEST.equals(parts[0])) {
                balanceManager.processAccFreezeRequest(accountId);
            } else if (BalanceManager.UNFREEZE_REQUEST.equals(parts[0])) {
                balanceManager.processAccUnfreezeRequest(accountId);
            }
        }
    }
}
