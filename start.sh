#!/usr/bin/env bash
# 启动：检测服务替身（stubs/CheckService.java，本机回环端口）和 Robolectric 上的 APP，APP 指向替身。
# 从标准输入每行读一个桥调用，见 README。用法：bash start.sh [端口，默认 8090]
set -eu
cd "$(dirname "$0")"
port=${1:-8090}
mvn -q -B process-test-classes dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
java stubs/CheckService.java "$port" >&2 &
stub=$!
trap 'kill $stub 2>/dev/null' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do sleep 0.2; done
java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
    -cp "target/classes:target/test-classes:$(cat target/classpath.txt)" \
    com.velvobex.magic.AppHost "http://127.0.0.1:$port" 2> >(grep -v '^\[Robolectric\] WARN' >&2)
