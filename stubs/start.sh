#!/usr/bin/env bash
# Starts the stand-ins for the MPI service and Keycloak in the background, then the service in the
# foreground with the CryptoPro JCP stand-in installed; stopping the service stops them too.
# Build first: mvn -B install
# Arguments go to the service, for instance --cryptopro.enabled=true or --logging.level.ru.talvatra=DEBUG
set -eu
cd "$(dirname "$0")/.."
trap 'kill $(jobs -p) 2>/dev/null' EXIT
java -jar stubs/mpi/target/mpi-stub-1.0.0-exec.jar &
java -jar stubs/keycloak/target/keycloak-stub-1.0.0-exec.jar &
java -Djava.security.properties=stubs/jcp/java.security \
     -cp "stubs/jcp/target/jcp-stub-1.0.0.jar:stubs/jcp/target/lib/*:003_omsbarcode/target/oms-barcode-1.0.0.jar" \
     org.springframework.boot.loader.JarLauncher "$@"
