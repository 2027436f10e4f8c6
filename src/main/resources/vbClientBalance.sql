-- Balances that BalanceManager.readFromDb seeds Redis from: usable = balance + credit limit - threshold
CREATE TABLE IF NOT EXISTS vbClientBalance (
    cbAccountID BIGINT NOT NULL PRIMARY KEY,
    cbBalance DECIMAL(20, 4) NOT NULL DEFAULT 0,
    cbCreditLimit DECIMAL(20, 4) NOT NULL DEFAULT 0,
    cbThresholdAmount DECIMAL(20, 4) NOT NULL DEFAULT 0
);
