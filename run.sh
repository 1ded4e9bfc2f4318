#!/usr/bin/env bash
# ./run.sh test     builds the plug-in and runs the tests
# ./run.sh example  builds the plug-in and runs the example
# Either installs dynalite (the local DynamoDB), starts it in memory on 127.0.0.1, and stops it after.
set -euo pipefail
cd "$(dirname "$0")"
port=${DYNALITE_PORT:-4567}
npm ci --no-audit --no-fund --silent
node node_modules/dynalite/cli.js --host 127.0.0.1 --port "$port" --createTableMs 0 --deleteTableMs 0 --updateTableMs 0 &
dynalite=$!
trap 'kill $dynalite' EXIT
for _ in $(seq 100); do
	(exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
	sleep 0.1
done
export DYNAMODB_ENDPOINT="http://127.0.0.1:$port"
case "${1:-}" in
test)
	mvn -B test ;;
example)
	mvn -B -q compile dependency:build-classpath -Dmdep.includeScope=compile -Dmdep.outputFile=target/classpath.txt
	# The SDK comes before target/classes, whose plug-in classes carry the SDK's class names.
	java -cp "$(cat target/classpath.txt):target/classes" valvadex.example.DynamoDbExample ;;
*)
	echo "usage: ./run.sh test|example" >&2; exit 2 ;;
esac
