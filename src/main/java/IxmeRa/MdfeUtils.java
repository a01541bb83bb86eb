package IxmeRa;

import GalnoMex.GerarXMLIncluirDFe;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

public class MdfeUtils {

    /**
     * Grava o texto em UTF-8, criando a pasta quando ela nao existe.
     */
    public static void saveXml(String conteudoXml, String caminhoArquivo) throws Exception {
        GerarXMLIncluirDFe.saveXml(conteudoXml, caminhoArquivo);
    }

    /**
     * Compacta o xml com GZip e devolve o resultado em Base64, como pede a recepcao sincrona.
     */
    public static String GZipBase64(String xml) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        gzip.write(xml.getBytes("UTF-8"));
        gzip.close();
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
