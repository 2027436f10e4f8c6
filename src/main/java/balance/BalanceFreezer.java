/*
 * Callbacks through which the embedding program learns that an account here was frozen or
 * unfrozen.
 */
package balance;

/**
 * Told by BalanceManager when another instance's request freezes or unfreezes an account here.
 * The embedding program hands it in through setBalanceFreezer.
 */
public interface BalanceFreezer {
    void onAccFreeze(long accountId);

    void onAccUnfreeze(long accountId);
}
