#!/bin/bash
# Runs Maven 3.9.16 (fetched from Maven Central on first use) on Temurin 25.
set -e
M=~/.m2/apache-maven-3.9.16
if [ ! -x $M/bin/mvn ]; then
	mkdir -p ~/.m2
	curl -sSfL https://repo.maven.apache.org/maven2/org/apache/maven/apache-maven/3.9.16/apache-maven-3.9.16-bin.tar.gz | tar xz -C ~/.m2
fi
export JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)
exec $M/bin/mvn -B -f "$(dirname "$0")" "$@"
