#!/bin/bash
# Starts the Eclipse IDE workbench with the WelmeVex plug-ins on a workspace folder and the current
# DISPLAY. Further arguments go to the Java VM, e.g. -Dwelmevex.repository.location=http://localhost:8080
set -e
[ $# -ge 1 ] || { echo "usage: $0 <workspace folder> [-D<name>=<value> ...]"; exit 2; }
workspace=$(realpath -m "$1")
shift
cd "$(dirname "$0")"
plugins=$PWD/site/target/repository/plugins
[ -d "$plugins" ] || ./mvnw -q verify -DskipTests
bundles=""
for jar in "$plugins"/*.jar; do
	case $(basename "$jar") in
		org.eclipse.osgi_* | org.eclipse.equinox.launcher_*) ;;
		org.eclipse.equinox.common_* | org.apache.felix.scr_* | org.eclipse.equinox.event_* | org.apache.aries.spifly.dynamic.bundle_*)
			bundles+="reference:file:$jar@2:start," ;;
		org.eclipse.core.runtime_*) bundles+="reference:file:$jar@4:start," ;;
		*) bundles+="reference:file:$jar," ;;
	esac
done
configuration=$workspace/.metadata/.ide-configuration
mkdir -p "$configuration"
cat > "$configuration/config.ini" <<EOC
osgi.framework=file:$(ls "$plugins"/org.eclipse.osgi_*.jar)
osgi.bundles=${bundles%,}
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
EOC
exec "$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)/bin/java" "$@" -jar "$plugins"/org.eclipse.equinox.launcher_*.jar \
	-configuration "$configuration" -data "$workspace" -consoleLog
