#!/bin/bash
# Comando de teste do README: gera os certificados, sobe o substituto da SEFAZ, compila e testa,
# e derruba o substituto no fim.
set -e
cd "$(dirname "$0")/.."
bash stubs/certificados.sh
java stubs/SefazMDFe.java &
sefaz=$!
trap 'kill $sefaz 2>/dev/null' EXIT
for i in $(seq 60); do
    (echo > /dev/tcp/127.0.0.1/443) 2>/dev/null && break
    sleep 1
done
mvn -B package "$@"
