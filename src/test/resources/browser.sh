#!/bin/sh
# Stands in for the system browser in the tests: records the URL it is given.
echo "$1" >> "$BROWSER_LOG"
