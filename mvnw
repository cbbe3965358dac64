#!/bin/bash
# Runs Maven 3.9.16 on Temurin 25; on first use Debian's Maven resolves that distribution by name into ~/.m2.
set -e
M=~/.m2/apache-maven-3.9.16
if [ ! -x $M/bin/mvn ]; then
	mkdir -p ~/.m2
	(cd ~/.m2 && mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:unpack \
		-Dartifact=org.apache.maven:apache-maven:3.9.16:tar.gz:bin -DoutputDirectory=$HOME/.m2)
fi
export JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)
exec $M/bin/mvn -B -f "$(dirname "$0")" "$@"
