/*
 * Refill states of a LeaseDTO: queued, refilling from Redis, or working.
 */
package balance;

public enum LeaseDTOStatus{
    IN_BALANCE_INCREASE_QUEUE,
    BALANCE_INCREASE_ONGOING,
    WORKING
}
