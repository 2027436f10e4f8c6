-- Takes the BalanceManager identifier ARGV[2] out of the BMId field of the account hash KEYS[1]
-- (also ARGV[1]); the other identifiers stay.
local ids = redis.call('HGET', KEYS[1], 'BMId')
if not ids then
    return 0
end
local kept = {}
for id in string.gmatch(ids, '[^,]+') do
    if id ~= ARGV[2] then
        table.insert(kept, id)
    end
end
if #kept == 0 then
    return redis.call('HDEL', KEYS[1], 'BMId')
end
return redis.call('HSET', KEYS[1], 'BMId', table.concat(kept, ','))
