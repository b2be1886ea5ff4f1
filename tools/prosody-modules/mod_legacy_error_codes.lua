-- Errors in the form the app's Smack 3.2.1 reads: stanza errors get the legacy numeric code (XEP-0086) it takes as
-- TnXmppException's code (401 for a wrong password); stream errors lose their <text>, as Smack takes the last child
-- for the condition (so it sees "conflict" when the account logs in elsewhere).
local filters = require "util.filters";

local codes = {
	["bad-request"] = "400"; ["not-authorized"] = "401"; ["forbidden"] = "403"; ["item-not-found"] = "404";
	["not-allowed"] = "405"; ["not-acceptable"] = "406"; ["registration-required"] = "407"; ["conflict"] = "409";
	["internal-server-error"] = "500"; ["feature-not-implemented"] = "501"; ["service-unavailable"] = "503";
};

local function add_code(stanza)
	local error = stanza.attr and stanza.attr.type == "error" and stanza:get_child("error");
	if error and not error.attr.code then
		for condition in error:childtags(nil, "urn:ietf:params:xml:ns:xmpp-stanzas") do
			error.attr.code = codes[condition.name];
		end
	end
	return stanza;
end

local function strip_text(data)
	if data:sub(1, 14) == "<stream:error>" then
		return (data:gsub("<text[^>]*>.-</text>", ""));
	end
	return data;
end

local function hook(session)
	filters.add_filter(session, "stanzas/out", add_code);
	filters.add_filter(session, "bytes/out", strip_text);
end

function module.load() filters.add_filter_hook(hook); end
function module.unload() filters.remove_filter_hook(hook); end
