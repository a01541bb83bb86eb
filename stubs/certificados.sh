#!/bin/bash
# Gera, na raiz do projeto, o que as execucoes contra o substituto da SEFAZ precisam (nada disso vai para o git):
# - o certificado A1 de teste (senha SENHA_DO_CERTIFICADO) sob os nomes que os mains usam, que no Linux
#   sao nomes relativos a pasta de trabalho;
# - a chave do substituto (stubs/servidor.p12) e a loja de confianca do cliente (stubs/confianca.p12).
set -e
cd "$(dirname "$0")/.."
a1='C:\EMPRESA EXEMPLO LTDA11222333000181.pfx'
if [ ! -f "$a1" ]; then
    keytool -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 -keystore "$a1" \
        -storepass SENHA_DO_CERTIFICADO -alias empresa -dname "CN=EMPRESA EXEMPLO LTDA:11222333000181, C=BR"
    mkdir -p C:
    cp "$a1" 'C:\EMPRESA EXEMPLO LTDA00000000000000.pfx'
    cp "$a1" 'C:/EMPRESA EXEMPLO LTDA00000000000000.pfx'
fi
if [ ! -f stubs/confianca.p12 ]; then
    keytool -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 -keystore stubs/servidor.p12 \
        -storepass changeit -alias sefaz -dname "CN=mdfe.svrs.rs.gov.br" \
        -ext SAN=dns:mdfe.svrs.rs.gov.br,dns:mdfe-homologacao.svrs.rs.gov.br
    keytool -exportcert -rfc -keystore stubs/servidor.p12 -storepass changeit -alias sefaz \
        | keytool -importcert -noprompt -storetype PKCS12 -keystore stubs/confianca.p12 -storepass changeit -alias sefaz
fi
