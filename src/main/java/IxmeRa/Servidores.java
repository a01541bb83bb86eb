/*
 * Holds process-wide static settings read by ConfigurarSSL and the MDF-e service classes: UF code,
 * environment, model, certificate type, certificate location or alias, and password. It also maps
 * a service number to the web-service endpoint for the test or production environment. Setters
 * must run before any use, and no value is checked.
 */
package IxmeRa;

public class Servidores {

    private static String cUf = null;
    private static String ambiente = null;
    private static String modelo = null;
    /**
     * ConfigurarSSL compares this with "A1", "A3" or "WIN", ignoring case.
     */
    private static String tipoCertificado = null;
    /**
     * Its meaning depends on tipoCertificado: a PKCS12 file path for A1, a PKCS11 library path for
     * A3, or an alias in Windows-MY for WIN.
     */
    private static String certificado = null;
    /**
     * Used both to open the key store and to read the key entry; for A3 it is the token PIN.
     */
    private static String senha = null;

    /**
     * tipoServ 1 to 6 selects, in order, synchronous reception, reception result, event reception,
     * consultation, status service and unclosed-document consultation. Any other number returns an
     * empty string.
     */
    public static String getServidorMDFe(int tipoServ) {

        String srv = "";
        // Only "2" selects the homologation host; any other non-null value selects production, and
        // a null ambiente throws here. For example, "2" with tipoServ 5 gives the homologation
        // status-service endpoint.
        if (ambiente.equals("2")) {
            if (tipoServ == 1) srv = "https://mdfe-homologacao.svrs.rs.gov.br/ws/MDFeRecepcaoSinc/MDFeRecepcaoSinc.asmx";
            else if (tipoServ == 2) srv = "https://mdfe-homologacao.svrs.rs.gov.br/ws/MDFeRetRecepcao/MDFeRetRecepcao.asmx";
            else if (tipoServ == 3) srv = "https://mdfe-homologacao.svrs.rs.gov.br/ws/MDFeRecepcaoEvento/MDFeRecepcaoEvento.asmx";
            else if (tipoServ == 4) srv = "https://mdfe-homologacao.svrs.rs.gov.br/ws/MDFeConsulta/MDFeConsulta.asmx";
            else if (tipoServ == 5) srv = "https://mdfe-homologacao.svrs.rs.gov.br/ws/MDFeStatusServico/MDFeStatusServico.asmx";
            else if (tipoServ == 6) srv = "https://mdfe-homologacao.svrs.rs.gov.br/ws/MDFeConsNaoEnc/MDFeConsNaoEnc.asmx";
        } else {
            // The same six service paths, on the production host.
            if (tipoServ == 1) srv = "https://mdfe.svrs.rs.gov.br/ws/MDFeRecepcaoSinc/MDFeRecepcaoSinc.asmx";
            else if (tipoServ == 2) srv = "https://mdfe.svrs.rs.gov.br/ws/MDFeRetRecepcao/MDFeRetRecepcao.asmx";
            else if (tipoServ == 3) srv = "https://mdfe.svrs.rs.gov.br/ws/MDFeRecepcaoEvento/MDFeRecepcaoEvento.asmx";
            else if (tipoServ == 4) srv = "https://mdfe.svrs.rs.gov.br/ws/MDFeConsulta/MDFeConsulta.asmx";
            else if (tipoServ == 5) srv = "https://mdfe.svrs.rs.gov.br/ws/MDFeStatusServico/MDFeStatusServico.asmx";
            else if (tipoServ == 6) srv = "https://mdfe.svrs.rs.gov.br/ws/MDFeConsNaoEnc/MDFeConsNaoEnc.asmx";
        }
        return srv;
    }

    public static String getcUf() {
        return cUf;
    }

    public static void setcUf(String cUf) {
        Servidores.cUf = cUf;
    }

    public static String getAmbiente() {
        return ambiente;
    }

    public static void setAmbiente(String ambiente) {
        Servidores.ambiente = ambiente;
    }

    public static String getTipoCertificado() {
        return tipoCertificado;
    }

    public static void setTipoCertificado(String tipoCertificado) {
        Servidores.tipoCertificado = tipoCertificado;
    }

    public static String getCertificado() {
        return certificado;
    }

    public static void setCertificado(String certificado) {
        Servidores.certificado = certificado;
    }

    public static String getSenha() {
        return senha;
    }

    public static void setSenha(String senha) {
        Servidores.senha = senha;
    }

    public static String getModelo() {
        return modelo;
    }

    public static void setModelo(String modelo) {
        Servidores.modelo = modelo;
    }

}
