-- A deleted account's stored roster is purged, but prosody keeps the rosters of offline users in a cache that outlives
-- the account: a new account of the same name (the API stand-in reuses uids) would start with the old contacts.
module:hook_global("user-deleted", function(event)
	local host = prosody.hosts[event.host];
	if host and host.roster_cache then
		host.roster_cache:set(event.username .. "@" .. event.host, nil);
	end
end);
