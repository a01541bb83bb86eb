package IxmeRa;

/*
 * Monta a chave de acesso de 44 digitos do MDFe e calcula o seu digito verificador (modulo 11).
 */
public class ChaveAcesso {

    private String cdv = "";

    public ChaveAcesso() {
    }

    // cUF(2) AAMM(4) CNPJ(14) mod(2) serie(3) nMDF(9) tpEmis(1) cMDF(8) cDV(1)
    public String getChaveAcesso(String cUF, String AAMM, String cnpjCpf, String mod, String serie, String tpEmis, String nMDF, String cMDF) {
        String chave = cUF + AAMM + cnpjCpf + mod + String.format("%03d", Integer.parseInt(serie))
                + String.format("%09d", Long.parseLong(nMDF)) + tpEmis + cMDF;
        cdv = String.valueOf(modulo11(chave));
        return chave + cdv;
    }

    private int modulo11(String chave) {
        int soma = 0;
        int peso = 2;
        for (int i = chave.length() - 1; i >= 0; i--) {
            soma += (chave.charAt(i) - '0') * peso;
            peso = peso == 9 ? 2 : peso + 1;
        }
        int resto = soma % 11;
        return resto < 2 ? 0 : 11 - resto;
    }

    public String getCdv() {
        return cdv;
    }
}
