#!/bin/sh
echo greetings
