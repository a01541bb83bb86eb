package IxmeRa;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/*
 * Monta o mdfeProc: o MDFe assinado seguido do protMDFe devolvido pela SEFAZ na autorizacao.
 */
public class GerarProc {

    public GerarProc() {
    }

    /**
     * Le o MDFe assinado e o retorno gravados para numeroMDFe, grava o mdfeProc em MDFeArq/envio/
     * e devolve o seu texto.
     */
    public String GerarProtMDFe(String numeroMDFe, String chaveMDFe) throws Exception {
        String mdfeAssinado = new String(Files.readAllBytes(Paths.get("MDFeArq/envio/assinadas/" + numeroMDFe + "-mdfe.xml")), StandardCharsets.UTF_8);
        String retorno = new String(Files.readAllBytes(Paths.get("MDFeArq/envio/retorno/" + numeroMDFe + "-mdfe.xml")), StandardCharsets.UTF_8);

        String protMDFe = retorno.substring(retorno.indexOf("<protMDFe"), retorno.indexOf("</protMDFe>") + "</protMDFe>".length());

        StringBuilder xml = new StringBuilder();
        xml.append("<mdfeProc versao=\"3.00\" xmlns=\"http://www.portalfiscal.inf.br/mdfe\">")
                .append(mdfeAssinado)
                .append(protMDFe)
                .append("</mdfeProc>");

        MdfeUtils.saveXml(xml.toString(), "MDFeArq/envio/" + chaveMDFe + "-procMDFe.xml");
        return xml.toString();
    }
}
