function share(text) { _dsbridge.call("share", text); }
