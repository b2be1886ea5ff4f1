-- Adds the legacy numeric code (XEP-0086) to the errors prosody sends: the app's Smack 3.2.1 reads only that number
-- (TnXmppException's code), e.g. 401 for a wrong password.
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

local function hook(session)
	filters.add_filter(session, "stanzas/out", add_code);
end

function module.load() filters.add_filter_hook(hook); end
function module.unload() filters.remove_filter_hook(hook); end
