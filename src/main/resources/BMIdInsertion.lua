-- Registers the BalanceManager identifier ARGV[2] in the BMId field of the account hash KEYS[1]
-- (also ARGV[1]), a comma separated list; an identifier already listed is not added again.
local ids = redis.call('HGET', KEYS[1], 'BMId')
if not ids then
    return redis.call('HSET', KEYS[1], 'BMId', ARGV[2])
end
for id in string.gmatch(ids, '[^,]+') do
    if id == ARGV[2] then
        return 0
    end
end
return redis.call('HSET', KEYS[1], 'BMId', ids .. ',' .. ARGV[2])
