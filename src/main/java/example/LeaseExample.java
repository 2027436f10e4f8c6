/*
 * Minimal client of BalanceManager. It connects through the local cluster node on port 7000 and
 * registers a freezer that prints notices. It then asks for 20 eight times, 700 ms apart, gives
 * back half of the last grant and shuts the manager down.
 */
package example;

import balance.BalanceFreezer;
import balance.BalanceManager;

import java.io.InputStream;
import java.util.Properties;

/**
 * The embedding program's part: leases from the account given as the first argument, gives part
 * of one back and shuts down.
 */
public class LeaseExample {
    public static void main(String[] args) throws Exception {
        // The account id must be the first argument; without it this throws before anything
        // connects.
        long accountId = Long.parseLong(args[0]);
        Properties settings = new Properties();
        try (InputStream in = LeaseExample.class.getClassLoader().getResourceAsStream("balance.properties")) {
            settings.load(in);
        }
        // The process id in the identifier keeps concurrently running examples apart.
        BalanceManager balanceManager = new BalanceManager("example-" + ProcessHandle.current().pid(),
                "127.0.0.1", 7000, settings.getProperty("redis.password"));
        balanceManager.setBalanceFreezer(new BalanceFreezer() {
            @Override
            public void onAccFreeze(long accountId) {
                System.out.println("account " + accountId + " frozen");
            }

            @Override
            public void onAccUnfreeze(long accountId) {
                System.out.println("account " + accountId + " unfrozen");
            }
        });

        double lease = 0;
        for (int i = 0; i < 8; i++) {
            lease = balanceManager.getLease(accountId, 20);
            System.out.println("asked 20 from account " + accountId + ", got " + lease);
            Thread.sleep(700);
        }
        // Only the last getLease result is halved: 10 goes back when that ask got all 20, and 0
        // when it got nothing.
        balanceManager.returnLease(accountId, lease / 2);
        System.out.println("returned " + lease / 2 + " unused");
        balanceManager.onProcessShutdown();
    }
}
