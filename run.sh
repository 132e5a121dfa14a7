#!/bin/sh
# Starts Equinox with the p2 bundles copied into target/ by the build and this
# plug-in (target/classes), all started, and runs the application named in the
# arguments, such as -application org.eclipse.equinox.p2.director.
# Exits with the application's exit code. Build first: mvn -B -DskipTests package
here=$(cd "$(dirname "$0")" && pwd)
bundles="reference:file:$here/target/classes@start"
for f in "$here"/target/bundles/*.jar; do
	bundles="$bundles,reference:file:$f@start"
done
config=$(mktemp -d)
trap 'rm -rf "$config"' EXIT
java -Dosgi.framework="file:$here/target/boot/org.eclipse.osgi.jar" \
	-Dosgi.bundles="$bundles" \
	-Dosgi.install.area="$here/target" \
	-Dosgi.configuration.area="$config" \
	-jar "$here/target/boot/org.eclipse.equinox.launcher.jar" -nosplash -consoleLog "$@"
