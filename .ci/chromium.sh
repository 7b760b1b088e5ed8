#!/bin/bash
# Chromium and chromedriver for the Selenium integration test: Debian packages chromium and
# chromium-driver (/usr/bin/chromium, /usr/bin/chromedriver). The test starts chromedriver itself on 127.0.0.1.
# Runs as root with no stdin; safe to run again (skips the install when both are present).
export DEBIAN_FRONTEND=noninteractive
if ! command -v chromium >/dev/null 2>&1 || ! command -v chromedriver >/dev/null 2>&1; then
  apt-get update -qq && apt-get install -y -qq --no-install-recommends chromium chromium-driver </dev/null
fi
chromium --version && chromedriver --version
