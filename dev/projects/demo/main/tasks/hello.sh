#!/bin/sh
# Prints the task's JSON input with a greeting.
read -r input
echo "hello from demo: $input"
