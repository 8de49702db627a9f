#!/usr/bin/env bash
# Starts the stand-ins for the MPI service and Keycloak in the background, then the service in the
# foreground; stopping the service stops them too. Build first: mvn -B install
# Arguments go to the service, for instance --logging.level.ru.talvatra=DEBUG
set -eu
cd "$(dirname "$0")/.."
trap 'kill $(jobs -p) 2>/dev/null' EXIT
java -jar stubs/mpi/target/mpi-stub-1.0.0-exec.jar &
java -jar stubs/keycloak/target/keycloak-stub-1.0.0-exec.jar &
java -jar 003_omsbarcode/target/oms-barcode-1.0.0.jar "$@"
